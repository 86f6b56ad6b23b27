// Stand-in for BetterVideoPlayer, Kotlin edition (com.halilibo.bvpkotlin.VideoCallback): the player's events.
package com.halilibo.bvpkotlin;

public interface VideoCallback {
    void onStarted(BetterVideoPlayer player);
    void onPaused(BetterVideoPlayer player);
    void onPreparing(BetterVideoPlayer player);
    void onPrepared(BetterVideoPlayer player);
    void onBuffering(int percent);
    void onError(BetterVideoPlayer player, Exception e);
    void onCompletion(BetterVideoPlayer player);
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
