// Stand-in for the Appodeal SDK 2.x static API (com.appodeal.ads.Appodeal): the ad service stand-in. There is
// no ad content: interstitials and rewarded videos count as loaded once initialized or cached, and a shown ad
// reports its callbacks (shown, then finished for rewarded, then closed) at once on the main looper, to the
// callbacks registered when they run. No native ads are ever loaded.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ignores the app key, the cache count and the placement given to canShow, all of which the real
 * SDK uses; disabled networks and the location and native settings are only logged. A cache of
 * native ads always reports a failed load, and a shown rewarded video always reports an amount of
 * 1 named "reward". Only interstitial and rewarded video can be shown here, where the real SDK
 * also shows banners.
 */
public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;
    public static final int NATIVE = 512;

    private static final String TAG = "Appodeal";
    private static final Set<String> disabledNetworks = new HashSet<>();
    private static boolean locationPermissionCheck = true;
    private static Native.NativeAdType nativeAdType = Native.NativeAdType.Auto;
    private static int initializedTypes, loadedTypes;
    private static NativeCallbacks nativeCallbacks;
    private static RewardedVideoCallbacks rewardedCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;

    private Appodeal() {}

    public static void disableLocationPermissionCheck() {
        locationPermissionCheck = false;
    }

    public static void setNativeAdType(Native.NativeAdType type) {
        nativeAdType = type;
    }

    public static void disableNetwork(Context context, String network) {
        disabledNetworks.add(network);
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i(TAG, "initialize " + adTypes + " (no ad networks here; disabled " + disabledNetworks
            + ", location check " + locationPermissionCheck + ", native type " + nativeAdType + ")");
        initializedTypes |= adTypes;
        cache(activity, adTypes, 1);
    }

    public static void cache(Activity activity, final int adTypes, int count) {
        final int types = adTypes & initializedTypes;
        loadedTypes |= types & (INTERSTITIAL | REWARDED_VIDEO);
        new Handler(Looper.getMainLooper()).post(() -> {
            if ((types & INTERSTITIAL) != 0 && interstitialCallbacks != null) interstitialCallbacks.onInterstitialLoaded(false);
            if ((types & REWARDED_VIDEO) != 0 && rewardedCallbacks != null) rewardedCallbacks.onRewardedVideoLoaded(false);
            if ((types & NATIVE) != 0 && nativeCallbacks != null) nativeCallbacks.onNativeFailedToLoad();
        });
    }

    // Brings the ad state back after the activity resumes: ad types that were initialized are cached again.
    public static void onResume(Activity activity, int adTypes) {
        loadedTypes |= adTypes & initializedTypes & (INTERSTITIAL | REWARDED_VIDEO);
    }

    public static boolean isLoaded(int adType) {
        return (loadedTypes & adType) == adType;
    }

    public static boolean canShow(int adType, String placement) {
        return isLoaded(adType);
    }

    public static boolean show(Activity activity, int adType) {
        return show(activity, adType, "default");
    }

    public static boolean show(Activity activity, final int adType, String placement) {
        if (adType != INTERSTITIAL && adType != REWARDED_VIDEO || !isLoaded(adType)) {
            Log.w(TAG, "show " + adType + " at " + placement + ": not loaded (initialize first)");
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adType == REWARDED_VIDEO) {
                if (rewardedCallbacks == null) return;
                rewardedCallbacks.onRewardedVideoShown();
                rewardedCallbacks.onRewardedVideoFinished(1, "reward");
                rewardedCallbacks.onRewardedVideoClosed(true);
            } else if (interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialShown();
                interstitialCallbacks.onInterstitialClosed();
            }
        });
        return true;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }
}
