// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
// SDK, not obtainable here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
