/*
 * Java handle for a native renderer tied to the SDK's native instance through a pointer. The
 * constructor creates the native object and then attaches the pointer, and release destroys it.
 * The remaining native methods pass GL surface events to the native side: creation, size and
 * orientation changes, drawing each frame, and pause or resume.
 */
package com.evvivo.common.rendering.internal;

import com.evvivo.common.jni.internal.NativeBinding;

public class NativeRenderer extends NativeBinding {

    /**
     * The native object must exist before the SDK pointer is set on it, hence this order.
     */
    public NativeRenderer(long nativeSDKPtr) {
        createNative();
        setNativeSDK(nativeSDKPtr);
    }

    public void release() {
        destroyNative();
    }

    private native void setNativeSDK(long nativeSDKPtr);

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    public native void onAngleOfViewHorizontalChanged(float aov);

    public native void onDrawFrame();

    public native void onPause();

    public native void onResume();

    public native void onSurfaceChanged(int width, int height);

    public native void onSurfaceChangedWithScreenOrientationUpdate(int angle, int display, int width, float height);

    public native void onSurfaceCreated();
}
