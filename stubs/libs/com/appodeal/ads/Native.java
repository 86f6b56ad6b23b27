// Stand-in for the Appodeal SDK 2.x Native (com.appodeal.ads.Native): the native ad type setting.
package com.appodeal.ads;

public final class Native {
    private Native() {}

    public enum NativeAdType {
        Auto, NoVideo
    }
}
