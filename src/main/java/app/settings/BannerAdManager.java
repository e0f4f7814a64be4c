/*
 * Places one Google Mobile Ads banner among registered container views, so that each container
 * shows either its AdView child or its other children. registerContainer adds a hidden AdView to
 * each container. initialize starts the ads SDK once; on completion it sets the shared static
 * initialized flag and fires the listener, whose default reaction is refreshAds. Loading runs
 * postLoad, then loadAd 10 ms later, then showAd once the ad has loaded; showAd swaps the chosen
 * container to the ad and records it in recentContainers for advanceQueue. With ads disabled, each
 * path hides the whole container instead.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.alvario.easyview.image.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import app.util.FileUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BannerAdManager implements Closeable
{
	/**
	 * Managers waiting for SDK initialization. Only initialize adds to it and close removes from
	 * it; onInitialized empties it and calls each listener.
	 */
	private final List<BannerAdManager> instances = new ArrayList<>();
	/**
	 * Registered containers in registration order, each kept at most once; refreshAds shows the ad
	 * in the first one.
	 */
	private final List<ViewGroup> containers = new ArrayList<>();
	/**
	 * Containers that showed the ad, most recent first; showAd moves a container to the front, and
	 * advanceQueue drops the front and falls back to the next.
	 */
	private final List<ViewGroup> recentContainers = new ArrayList<>();
	/**
	 * Static, so it is shared by all managers: once any manager's SDK initialization completes,
	 * every manager treats the SDK as ready.
	 */
	private static boolean initialized;
	/**
	 * Per-instance guard so this manager calls MobileAds.initialize at most once while the SDK is
	 * not ready.
	 */
	private boolean initRequested = false;
	/**
	 * The AdView last taken by loadAd; loadPending schedules loads only while it is null.
	 */
	private AdView adView = null;
	/**
	 * Set when the SDK reports a loaded ad and cleared only by close; showAd and refreshAds swap
	 * containers to the ad only while it is set.
	 */
	private boolean adLoaded = false;
	private ViewGroup currentContainer = null;
	private BannerListener listener = null;
	/**
	 * Read through isSuppressed, which also reports true whenever the app is ad-free.
	 */
	private boolean suppressed = false;

	public BannerAdManager(Context context)
	{

	}

	/**
	 * Restores every container to its non-ad children before the lists are emptied, because
	 * afterwards updateChildren can no longer reach them.
	 */
	private void clearContainers()
	{
		refreshAll();
		containers.clear();
		recentContainers.clear();
	}

	/**
	 * Converts the available width to density-independent pixels for an anchored adaptive banner.
	 * It uses the parent's width, or the screen width while the parent has width 0; e.g. 1080 px
	 * at density 2.625 gives 411 dp. Any exception, including a context that is not an Activity,
	 * yields AdSize.BANNER.
	 */
	private AdSize adSizeFor(Context context, ViewGroup parent)
	{
		try
		{
			Activity activity = (Activity)context;

			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			float density = metrics.density;
			float adWidthPixels = parent.getWidth();

			if (adWidthPixels == 0)
				adWidthPixels = metrics.widthPixels;

			int adWidth = (int)(adWidthPixels / density);

			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
		}
		catch (Exception ex)
		{
			return AdSize.BANNER;
		}
	}

	private void refreshAll()
	{
		updateAllContainers();

	}

	/**
	 * Shows the container's own content: AdView children are hidden and all other children shown.
	 * With ads disabled the whole container is hidden instead.
	 */
	private void updateChildren(ViewGroup container)
	{
		if (container == null)
			return;

		if (isAdsDisabled())
		{
			FileUtils.hideView(container);

			return;
		}

		try
		{
			for (int j = 0; j < container.getChildCount(); j++)
			{
				if ((container.getChildAt(j) instanceof AdView))
					FileUtils.hideView(container.getChildAt(j));
				else
					FileUtils.showView(container.getChildAt(j));
			}
		}
		catch (Exception ignored) { }
	}

	private void updateAllContainers()
	{
		try
		{
			for (ViewGroup container : containers)
				updateChildren(container);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Non-forced load, so it does nothing while the manager is suppressed.
	 */
	private void scheduleLoad(final Context context, final ViewGroup container)
	{
		postLoad(context, container, false);
	}

	/**
	 * With no containers registered it only hides the AdView. Otherwise, unless suppressed without
	 * force, it records the container as current and posts loadAdSafely on the container's queue
	 * 10 ms later, so the load runs on the UI thread after the caller returns.
	 */
	private void postLoad(final Context context,
		final ViewGroup container, boolean force)
	{
		try
		{
			if (isAdsDisabled())
				return;

			if (container == null)
				return;

			if (containers.size() == 0)
			{
				refreshAll();
				FileUtils.hideView(adView);
			}
			else
			{
				if ((!isSuppressed() || force))
				{
					currentContainer = container;

					container.postDelayed(() -> loadAdSafely(context, container), 10);
				}
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Either an ad-free user or ads switched off in AppSettings is enough to disable ads.
	 */
	private static boolean isAdsDisabled()
	{
		return AppSettings.isAdFree() || !AppSettings.isAdEnabled();
	}

	/**
	 * Runs when MobileAds.initialize completes. The waiting list is copied and cleared before any
	 * listener runs, so a listener that calls initialize again can re-add its manager without
	 * disturbing this loop. The null view means no particular container is meant.
	 */
	private void onInitialized(InitializationStatus status)
	{
		try
		{
			initialized = true;

			List<BannerAdManager> list = new ArrayList<>(instances);
			instances.clear();

			for (BannerAdManager inst : list)
			{
				if (inst.listener != null)
				{
					inst.listener.onAdReady(null);
				}
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Target of the delayed post; exceptions from loadAd are dropped so the posted runnable cannot
	 * crash.
	 */
	private void loadAdSafely(final Context context, final ViewGroup container)
	{
		try
		{
			loadAd(context, container);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Resets all containers to their content, takes the container's AdView, attaches the load
	 * listener on first use, sends a fresh ad request and then calls showAd. onAdLoaded sets
	 * adLoaded and passes the container to the BannerListener (the default one runs refreshAds),
	 * or shows the ad directly when there is none. If no AdView can be obtained, the method
	 * returns before requesting.
	 */
	private void loadAd(final Context context, final ViewGroup container)
	{
		if (isAdsDisabled())
			return;

		if (container == null)
			return;

		try
		{
			refreshAll();
			adView = getOrCreateAdView(container);

			if (adView == null)
				return;

			if (adView.getAdListener() == null)
			{
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onAdFailedToLoad(LoadAdError error)
					{
						super.onAdFailedToLoad(error);

						try
						{
							if (listener != null)
								listener.onAdFailed(container);
						}
						catch (Exception ignored) { }
					}

					@Override public void onAdOpened() { }
					@Override public void onAdClosed() { }

					@Override
					public void onAdLoaded()
					{
						adLoaded = true;;

						try
						{
							if (listener != null)
								listener.onAdReady(container);
							else
								showAd(context, container);
						}
						catch (Exception ignored) { }
					}
				});
			}
			else if (adLoaded)
			{
				showAd(context, container);
			}
		}
		catch (Exception ignored) { }

		try
		{
			if (adView != null)
			{
				AdRequest adRequest = new AdRequest.Builder().build();

				if (adRequest != null)
					adView.loadAd(adRequest);
			}
		}
		catch (Exception ignored) { }

		// Before any ad has loaded, showAd only shows the container's content, so the switch to
		// the ad waits for onAdLoaded.
		showAd(context, container);
	}

	/**
	 * With no AdView yet it starts a load instead. Once the SDK is initialized and an ad has
	 * loaded, the container moves to the front of recentContainers (removed first, so it appears
	 * once) and shows the ad while other containers keep their state; otherwise the container
	 * shows its content.
	 */
	private void showAd(final Context context, final ViewGroup container)
	{
		try
		{
			if (isAdsDisabled())
				return;

			if (adView == null)
			{
				loadAd(context, container);
			}
			else if (container != null)
			{
				currentContainer = container;

				if (initialized && adLoaded)
				{
					recentContainers.remove(container);
					recentContainers.add(0, container);
					refreshContainers(container, false);
				}
				else
				{
					updateChildren(container);
				}
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Shows the ad in parentView only if it is a registered container (compared by identity),
	 * hiding its other children. With all set, every other registered container goes back to its
	 * content.
	 */
	private void refreshContainers(ViewGroup parentView, boolean all)
	{
		if (parentView == null)
			return;

		if (isAdsDisabled())
		{
			FileUtils.hideView(parentView);

			return;
		}

		try
		{
			for (ViewGroup ctn : containers)
			{
				if (ctn == parentView)
				{
					for (int k = 0; k < ctn.getChildCount(); k++)
					{
						if (!(ctn.getChildAt(k) instanceof AdView))
							FileUtils.hideView(ctn.getChildAt(k));
						else
							FileUtils.showView(ctn.getChildAt(k));
					}
				}
				else if (all)
				{
					updateChildren(ctn);
				}
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Registers the container once, makes sure it holds an AdView (created hidden) and shows its
	 * content. Returns that AdView, or null on failure or when ads are disabled, in which case the
	 * container is hidden.
	 */
	public AdView registerContainer(ViewGroup container)
	{
		if (container == null)
			return null;

		if (isAdsDisabled())
		{
			FileUtils.hideView(container);

			return null;
		}

		try
		{
			if (!containers.contains(container))
				containers.add(container);

			AdView av = getOrCreateAdView(container);
			updateChildren(container);

			return av;
		}
		catch (Exception ignored) { }

		return null;
	}

	/**
	 * Drops the front of recentContainers and shows the ad in the next one. Example: with [B, A],
	 * B is dropped and showAd(A) puts A back in front, leaving [A]. A single entry is just
	 * removed.
	 */
	public void advanceQueue(final Context context)
	{
		if (!initialized)
			return;

		if (isAdsDisabled())
			return;

		if (adView == null)
			return;

		try
		{
			if (recentContainers.size() == 0)
				return;

			recentContainers.remove(0);

			if (recentContainers.size() == 0)
				return;

			ViewGroup next = recentContainers.get(0);
			showAd(context, next);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Returns the container's first AdView child, so a new one is made only when none exists. A
	 * new AdView is appended, sized from the container through adSizeFor, given the banner unit id
	 * from resources and kept hidden until the ad is shown.
	 */
	public AdView getOrCreateAdView(ViewGroup container)
	{
		if (container == null)
			return null;

		try
		{
			if (isAdsDisabled())
			{
				FileUtils.hideView(container);

				return null;
			}

			/* Try to find in the container first. */
			for (int i = 0; i < container.getChildCount(); i++)
			{
				if (container.getChildAt(i) instanceof AdView)
					return (AdView)container.getChildAt(i);
			}

			/* Create one and add it to the container. */
			AdView av = new AdView(container.getContext());
			container.addView(av);

			av.setAdSize(adSizeFor(container.getContext(), container));
			String adId = FileUtils.getStringRes(container.getContext(), R.string.banner_ad_unit_id);
			av.setAdUnitId(adId);
			FileUtils.hideView(av);

			return av;
		}
		catch (Exception ignored) { }

		return null;
	}

	/**
	 * Installs a default listener that runs refreshAds whenever an ad becomes ready and starts SDK
	 * initialization once per manager. It returns at once when the app is ad-free or the manager
	 * is suppressed. If the shared SDK is already initialized, the listener fires immediately with
	 * a null view.
	 */
	public void initialize(final Context context)
	{
		try
		{
			if (AppSettings.isAdFree() || isSuppressed())
				return;

			if (listener == null)
			{
				listener = new BannerListener()
				{
					@Override
					public void onAdReady(ViewGroup view)
					{
						refreshAds(context);
					}

					@Override
					public void onAdFailed(ViewGroup view)
					{

					}
				};
			}

			if (!instances.contains(this))
				instances.add(this);

			if (!initialized)
			{
				final BannerAdManager inst = this;

				if (!initRequested)
				{
					initRequested = true;

					MobileAds.initialize(context,
						status -> inst.onInitialized(status));

					// Marks the listed id as a test device for later ad requests.
					RequestConfiguration configuration
						= new RequestConfiguration.Builder().setTestDeviceIds(
							Collections.singletonList(
								"TEST_DEVICE_ID_PLACEHOLDER")).build();
				    MobileAds.setRequestConfiguration(configuration);
				}
			}
			else
			{
				listener.onAdReady(null);
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Schedules a load for every registered container, but only while adView is null. Each
	 * postLoad overwrites currentContainer, so the last container ends up current.
	 */
	public void loadPending(final Context context)
	{
		try
		{
			if (isAdsDisabled())
				return;

			if (adView != null)
				return;

			if (containers.size() == 0)
				return;;

			for (final ViewGroup container : containers)
				postLoad(context, container, false);
		}
		catch (Exception ignored) { }
	}

	public boolean isAdLoaded()
	{
		return adLoaded;
	}

	public boolean isSuppressed()
	{
		if (AppSettings.isAdFree())
			return true;

		return suppressed;
	}

	/**
	 * Once the SDK is initialized, it destroys each container's AdView, restores and clears the
	 * containers and resets the load state, so that later registration and loading start fresh.
	 * Before initialization it only leaves the waiting list.
	 */
	@Override
	public void close()
	{
		try { instances.remove(this); } catch (Exception ignored) { }

		try
		{
			if (!initialized)
				return;

			for (ViewGroup container : containers)
			{
				BaseAdView adView = getOrCreateAdView(container);

				if (adView == null)
					continue;

				try { adView.destroy(); } catch (Exception ignored) { }
			}

			clearContainers();
			this.adView = null;
			currentContainer = null;
			adLoaded = false;
		}
		catch (Exception ignored) { }
	}

	/**
	 * Pauses each container's AdView; nothing happens before SDK initialization.
	 */
	public void pauseAds(final Context context)
	{
		try
		{
			if (!initialized)
				return;

			for (ViewGroup container : containers)
			{
				BaseAdView adView = getOrCreateAdView(container);

				if (adView == null)
					continue;

				try { adView.pause(); } catch (Exception ignored) { }
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * First calls initialize when given a context; initialize returns early when ad-free or
	 * suppressed. Then, once the SDK is initialized, each container gets a scheduled load if no ad
	 * has loaded, or else has its AdView resumed.
	 */
	public void resumeAds(Context context)
	{
		try
		{
			if (context != null)
				initialize(context);

			if (!initialized)
				return;

			boolean loaded = isAdLoaded();

			for (ViewGroup container : containers)
			{
				BaseAdView adView = getOrCreateAdView(container);

				if (adView == null)
					continue;

				try
				{
					if (!loaded)
						scheduleLoad(container.getContext(), container);
					else
						adView.resume();
				}
				catch (Exception ignored) { }
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Decides what every container shows. When suppressed, all show content; when no ad has
	 * loaded, all show content and loads are scheduled; otherwise the first registered container
	 * shows the ad and the rest show content.
	 */
	public void refreshAds(final Context context)
	{
		try
		{
			if (containers.size() <= 0)
				return;

			if (isSuppressed())
			{
				updateAllContainers();

				return;
			}

			if (!isAdLoaded())
			{
				updateAllContainers();
				loadPending(context);

				return;
			}

			ViewGroup layer = containers.get(0);
			currentContainer = layer;

			refreshContainers(layer, true);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Called with the container that should now hold the ad; blocked updates or a null layer
	 * change nothing. A ready, unsuppressed ad moves to layer, otherwise all containers show
	 * content. resumeAds then gets a null context, so it skips initialize and acts only if the SDK
	 * is already initialized.
	 */
	public void onContainerChanged(ViewGroup layer)
	{
		try
		{
			if (AppSettings.isAdUpdateBlocked())
				return;

			if (layer == null)
				return;
		}
		catch (Exception ignored) { }

		if (AppSettings.isAdUpdateBlocked())
			return;

		if (layer == null)
			return;

		 try
		{
			if (!isSuppressed() && initialized && isAdLoaded())
				refreshContainers(layer, true);
			else
				updateAllContainers();

			Context context = null;
			resumeAds(context);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Suppression is forced on whenever ads are disabled, whatever val is; otherwise it takes val.
	 */
	public void setSuppressed(boolean val)
	{
		suppressed = true;

		if (!isAdsDisabled())
			suppressed = val;
	}

	/**
	 * onAdReady gets the container whose ad loaded, or null after SDK initialization; onAdFailed
	 * gets the container whose load failed.
	 */
	public interface BannerListener
	{
		void onAdReady(ViewGroup view);
		void onAdFailed(ViewGroup view);
	}
}
