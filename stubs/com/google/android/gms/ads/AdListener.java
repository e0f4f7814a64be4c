// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not obtainable here).
// Only the callbacks the app overrides; the stand-in AdView never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
