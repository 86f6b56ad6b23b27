// Stand-in for CameraView 1.6 Facing (com.otaliastudios.cameraview).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
