// Stand-in for the Appodeal SDK 2.x NativeCallbacks (com.appodeal.ads.NativeCallbacks).
package com.appodeal.ads;

public interface NativeCallbacks {
    void onNativeLoaded();
    void onNativeFailedToLoad();
    void onNativeShown(NativeAd nativeAd);
    void onNativeShowFailed(NativeAd nativeAd);
    void onNativeClicked(NativeAd nativeAd);
    void onNativeExpired();
}
