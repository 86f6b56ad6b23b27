// Stand-in for CameraView 1.6 CameraListener (com.otaliastudios.cameraview): as in the library, an abstract
// class whose methods do nothing unless overridden.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
