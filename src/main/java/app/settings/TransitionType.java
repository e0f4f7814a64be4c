/*
 * Lists the transition styles with integer codes 0 to 2. fromValue maps a stored code back and
 * returns NONE for any unknown code, e.g. 5.
 */
package app.settings;

public enum TransitionType
{
	/**
	 * No transition.
	 */
	NONE(0),

	/**
	 * Rotation transition.
	 */
	ROTATE(1),

	/**
	 * Slide and fade transition.
	 */
	SLIDE_FADE(2);

	private int value;

	TransitionType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static TransitionType fromValue(int val)
	{
		for (TransitionType t: TransitionType.values())
		{
			if (t.getValue() == val)
				return t;
		}

		return TransitionType.NONE;
	}

}
