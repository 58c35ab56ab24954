/*
 * Callbacks for camera open success, open failure and camera release.
 */
package com.evvivo.camera;

import android.hardware.Camera;

public interface CameraManagerListener {

    void onCameraOpen(Camera camera);

    void onCameraOpenFailure();

    void onCameraReleased();
}
