/*
 * Shares one broadcast receiver among handlers, so that only the most recently added handler
 * receives each broadcast. addHandler registers the receiver on first use and puts the handler at
 * the front, replacing an earlier handler with the same owner. removeHandler drops an owner's
 * handler and unregisters the receiver once none remain. The receiver listens for time ticks,
 * battery changes, media buttons, and file-scheme media mount and removal.
 */
package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverHub
{
	/**
	 * Newest first; index 0 receives every broadcast.
	 */
	private static final List<ActionHandler> handlers = new ArrayList<>();
	private static BroadcastReceiver receiver = null;

	public static class ActionHandler
	{
		private final ViewType owner;

		public ActionHandler(ViewType owner)
		{
			this.owner = owner;
		}

		public ViewType getOwner()
		{
			return owner;
		}

		public void onAction(Context context, String action, Intent intent)
		{

		}
	}

	/**
	 * Owners are compared by reference. Scanning from the end, only the first match is removed,
	 * which is enough because addHandler keeps at most one handler per owner.
	 */
	private static void removeHandlersFor(ViewType owner)
	{
		try
		{
			if (handlers.size() <= 0)
				return;

			for (int idx = handlers.size() - 1; idx >= 0; idx--)
			{
				if (handlers.get(idx).getOwner() == owner)
				{
					handlers.remove(idx);
					return;
				}
			}
		}
		catch (Exception ignored) { }
	}

	public static void register(Context context, ActionHandler handler)
	{
		addHandler(context, handler);
	}

	public static void addHandler(Context context, ActionHandler handler)
	{
		if (context == null)
			return;

		// Start the receiver if not started.
		registerReceiver(context);

		// A null handler still leaves the receiver registered.
		if (handler == null)
			return;

		try { removeHandlersFor(handler.getOwner()); } catch (Exception ignored) { }
		handlers.add(0, handler);
	}

	public static void registerReceiver(Context context)
	{
		if (context == null)
			return;

		try
		{
			// Start the receiver if not started.
			if (receiver != null)
				return;

			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					try
					{
						if (handlers == null)
							return;

						if (handlers.size() <= 0)
							return;

						if (intent == null)
							return;

						String action = intent.getAction();

						if (intent.getAction() == null)
							return;

						if (handlers.size() <= 0)
							return;

						// Only the front handler is called; older handlers receive nothing until
						// the ones in front are removed.
						handlers.get(0).onAction(context, action, intent);
					}
					catch (NullPointerException ignored) { }
					catch (Exception ignored) { }
				}
			};

			// A filter with a data scheme matches only intents that carry such data, so the time,
			// battery and button actions need a filter without one.
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
			context.registerReceiver(receiver, iFilter);

			IntentFilter mFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			mFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			mFilter.addDataScheme("file");
			context.registerReceiver(receiver, mFilter);
		}
		catch (Exception ignored) { }
	}

	public static void unregister(Context context, ViewType owner)
	{
		removeHandler(context, owner);

	}

	public static void removeHandler(Context context, ViewType owner)
	{
		if (context == null)
			return;

		removeHandlersFor(owner);

		try
		{
			// Unregistering uses the given context. Any failure is ignored and the reference is
			// cleared anyway, so the next addHandler registers afresh.
			if (receiver != null && handlers.size() == 0)
			{
				try { context.unregisterReceiver(receiver); } catch (Exception ignored) { }
				receiver = null;
			}
		}
		catch (Exception ignored) { }
	}
}
