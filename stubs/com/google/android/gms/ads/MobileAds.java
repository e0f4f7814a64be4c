// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not obtainable here).
// There is no SDK to start: initialize never completes, so no ad is ever requested.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
	}

	public static void setRequestConfiguration(RequestConfiguration configuration) {
		if (configuration != null) {
			requestConfiguration = configuration;
		}
	}

	public static RequestConfiguration getRequestConfiguration() {
		return requestConfiguration;
	}
}
