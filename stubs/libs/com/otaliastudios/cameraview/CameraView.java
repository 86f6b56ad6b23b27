// Stand-in for CameraView 1.6 (com.otaliastudios.cameraview.CameraView): a camera device stand-in. The preview
// is a plain colour; a picture is a generated plain JPEG frame handed to onPictureTaken; a video is a small
// placeholder MP4 file (in the app's cache dir unless a file is given) handed to onVideoTaken when capture is
// stopped or the maximum duration elapses. Listeners are called on the main looper, as the real view does.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    // An MP4 'ftyp' box: the placeholder video's whole content.
    private static final byte[] PLACEHOLDER_MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Runnable maxDurationReached = this::stopCapturingVideo;
    private LifecycleOwner lifecycleOwner;
    private final LifecycleHook lifecycleObserver = new LifecycleHook();
    private SessionType sessionType = SessionType.PICTURE;
    private Facing facing = Facing.BACK;
    private int videoMaxDuration;
    private boolean started;
    private File videoFile;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        lifecycleOwner = owner;
        if (owner != null) owner.getLifecycle().addObserver(lifecycleObserver);
    }

    public void setSessionType(SessionType type) {
        sessionType = type;
    }

    public void setVideoMaxDuration(int millis) {
        videoMaxDuration = millis;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
        if (started) showPreview();
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Unlike the library, whose start() first checks the camera permission and asks for it when it
     * is missing, this stub starts at once with no permission check and opens no camera.
     */
    public void start() {
        if (started) return;
        started = true;
        showPreview();
    }

    public void stop() {
        if (!started) return;
        if (videoFile != null) stopCapturingVideo();
        started = false;
        setBackgroundColor(Color.BLACK);
    }

    public void destroy() {
        stop();
        listeners.clear();
        setLifecycleOwner(null);
    }

    public void capturePicture() {
        if (!started) return;
        // The picture is always a 480 by 640 frame of one colour, the same colour the preview
        // shows for the current facing, whatever size a real camera would deliver.
        Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        frame.eraseColor(previewColor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        main.post(() -> {
            for (CameraListener l : new ArrayList<>(listeners)) l.onPictureTaken(jpeg);
        });
    }

    public void startCapturingVideo(File file) {
        if (sessionType != SessionType.VIDEO) throw new IllegalStateException("Can't record video while session type is picture");
        if (!started || videoFile != null) return;
        videoFile = file != null ? file : new File(getContext().getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
        if (videoMaxDuration > 0) main.postDelayed(maxDurationReached, videoMaxDuration);
    }

    public void stopCapturingVideo() {
        if (videoFile == null) return;
        main.removeCallbacks(maxDurationReached);
        final File video = videoFile;
        videoFile = null;
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(PLACEHOLDER_MP4);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the video file " + video, e);
        }
        main.post(() -> {
            for (CameraListener l : new ArrayList<>(listeners)) l.onVideoTaken(video);
        });
    }

    private int previewColor() {
        return facing == Facing.FRONT ? Color.rgb(214, 170, 140) : Color.rgb(90, 120, 150);
    }

    private void showPreview() {
        setBackgroundColor(previewColor());
    }

    // Starts, stops and releases the camera with the owner's resume, pause and destroy.
    private final class LifecycleHook implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            start();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            stop();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            destroy();
        }
    }
}
