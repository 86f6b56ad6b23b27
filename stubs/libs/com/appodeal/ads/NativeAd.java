// Stand-in for the Appodeal SDK 2.x NativeAd (com.appodeal.ads.NativeAd); the stand-in never loads one.
package com.appodeal.ads;

public interface NativeAd {
    String getTitle();
}
