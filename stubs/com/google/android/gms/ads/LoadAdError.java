// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not obtainable here).
package com.google.android.gms.ads;

public class LoadAdError {
}
