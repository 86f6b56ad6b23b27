// Stand-in for BetterVideoPlayer, Kotlin edition (com.halilibo.bvpkotlin.BetterVideoPlayer): plays its source
// with the platform VideoView and reports the VideoCallback events from the VideoView's listeners. Playback
// starts once prepared; a tap pauses or resumes it.
package com.halilibo.bvpkotlin;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Map;

/**
 * Shows only the platform VideoView, with none of the real player's controls, toolbar or seek bar,
 * and never calls onToggleControls.
 */
public class BetterVideoPlayer extends FrameLayout {
    private final VideoView video;
    private VideoCallback callback;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(mp -> {
            mp.setOnBufferingUpdateListener((player, percent) -> {
                if (callback != null) callback.onBuffering(percent);
            });
            if (callback != null) callback.onPrepared(this);
            play();
        });
        video.setOnCompletionListener(mp -> {
            if (callback != null) callback.onCompletion(this);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            if (callback != null) callback.onError(this, new Exception("Playback error (what " + what + ", extra " + extra + ")"));
            return true;
        });
        setOnClickListener(v -> {
            if (video.isPlaying()) {
                video.pause();
                if (callback != null) callback.onPaused(this);
            } else {
                play();
            }
        });
    }

    public void setCallback(VideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        setSource(source, null);
    }

    public void setSource(Uri source, Map<String, String> headers) {
        if (callback != null) callback.onPreparing(this);
        if (headers == null) video.setVideoURI(source);
        else video.setVideoURI(source, headers);
    }

    private void play() {
        video.start();
        if (callback != null) callback.onStarted(this);
    }
}
