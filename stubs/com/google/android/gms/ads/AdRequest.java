// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not obtainable here).
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
