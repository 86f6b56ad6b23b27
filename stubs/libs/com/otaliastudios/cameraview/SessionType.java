// Stand-in for CameraView 1.6 SessionType (com.otaliastudios.cameraview).
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
