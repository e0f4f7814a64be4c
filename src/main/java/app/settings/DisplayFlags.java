/*
 * Plain holder of eight public display flags, all true by default except locked; copyFrom copies
 * every flag from another instance.
 */
package app.settings;

public class DisplayFlags
{
	public boolean visible;
	public boolean enabled;
	public boolean anchored;
	public boolean persistent;
	public boolean animated;
	public boolean focusable;
	public boolean interactive;
	public boolean locked;

	public DisplayFlags()
	{
		this.visible = true;
		this.enabled = true;
		this.anchored = true;
		this.persistent = true;
		this.animated = true;
		this.focusable = true;
		this.interactive = true;
		this.locked = false;
	}

	/**
	 * Passing true starts locked; passing false gives the same state as the no-argument
	 * constructor.
	 */
	public DisplayFlags(boolean locked)
	{
		this();

		if (locked)
			this.locked = true;
	}

	/**
	 * Copies all eight flags, including locked; other must not be null.
	 */
	public void copyFrom(DisplayFlags other)
	{
		visible = other.visible;
		enabled = other.enabled;
		anchored = other.anchored;
		persistent = other.persistent;
		animated = other.animated;
		focusable = other.focusable;
		interactive = other.interactive;
		locked = other.locked;
	}

	public boolean getVisible() { return visible; }
	public boolean getFocusable() { return focusable; }
	public boolean getInteractive() { return interactive; }
	public boolean getAnimated() { return animated; }
	public boolean getPersistent() { return persistent; }
	public boolean getAnchored() { return anchored; }
	public boolean getEnabled() { return enabled; }
}
