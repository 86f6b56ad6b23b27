// Stand-in for CameraView 1.6 CameraUtils (com.otaliastudios.cameraview): decodes a picture off the main thread
// and hands the Bitmap to the callback on the main thread.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public final class CameraUtils {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private CameraUtils() {}

    public static void decodeBitmap(final byte[] source, final BitmapCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Bitmap bitmap = source == null ? null : BitmapFactory.decodeByteArray(source, 0, source.length);
            main.post(() -> callback.onBitmapReady(bitmap));
        }, "CameraUtilsDecoder").start();
    }
}
