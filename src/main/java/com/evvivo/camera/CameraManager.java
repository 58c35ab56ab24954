package com.evvivo.camera;

import com.evvivo.common.camera.CameraSettings;

/**
 * Camera controls obtained from EvvivoSDK.getCameraManager. Flash, focus mode, position, zoom
 * and listener each pair a getter with a setter.
 */
public interface CameraManager {
    void disableCameraFlashLight();
    void enableCameraFlashLight();
    CameraSettings.CameraFocusMode getFocusMode();
    CameraSettings.CameraPosition getCameraPosition();
    CameraManagerListener getListener();
    float getMaxZoomLevel();
    float getCurrentZoomLevel();
    boolean isCameraFlashLightEnabled();
    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);
    void setFocusMode(CameraSettings.CameraFocusMode focusMode);
    void setListener(CameraManagerListener listener);
    void setZoomLevel(float zoomValue);
}
