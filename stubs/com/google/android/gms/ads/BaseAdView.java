// Stand-in for com.google.android.gms.ads.BaseAdView (Google Mobile Ads SDK, not obtainable here).
// An empty view: it never requests, loads or shows an ad, and never calls its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {
	private AdListener adListener = null;
	private AdSize adSize = null;
	private String adUnitId = "";

	protected BaseAdView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	/** Loads nothing. */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
