/*
 * Java handle for a native camera object tied to the SDK's native instance through a pointer. The
 * constructor creates the native object first and then attaches the SDK pointer, and release
 * destroys it. The native methods pass preview frames as bytes with an orientation, along with
 * preview size, field of view, orientation, mirroring and sensor settings.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

public class PlatformCamera extends NativeBinding {

    /**
     * The native object is created before the SDK pointer is handed to it.
     */
    public PlatformCamera(long nativeSDKPtr) {
        createNative();
        setNativeSDK(nativeSDKPtr);
    }

    /**
     * Destroys the native object made in the constructor.
     */
    public void release() {
        destroyNative();
    }

    private native void setNativeSDK(long nativeSDKPtr);

    public native void SetCameraLandscape(boolean isLandscape);

    public native void SetCameraMirrored(boolean isMirrored);

    public native void SetCoreRendering(boolean coreRendering);

    public native void Update(byte[] bytes, int orientation);

    public native void UpdateHorizontalFieldOfView(float fov);

    public native void UpdatePreviewSize(int width, int height);

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    public native void setSensorPositioning(boolean useSensorCoordinateSystem, boolean isDeviceTilted);

    public native void updateMatrixValues(int renderOrderSide, float value);
}
