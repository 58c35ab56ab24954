package com.evvivo.common.services.sensors.internal;

import android.content.Context;

import com.evvivo.common.jni.internal.NativeBinding;

/**
 * The service state starts as STOPPED and changes only in a() and b(), and only when a reader
 * exists.
 */
public class SensorService extends NativeBinding implements com.evvivo.common.a, c {

    private final Context context;

    private d sensorReader;

    private com.evvivo.common.a.a_2 state = com.evvivo.common.a.a_2.STOPPED;

    public SensorService(Context context, long nativeSdkPtr) {
        this.context = context;
        createNative();
        setNativeSDKPtr(nativeSdkPtr);
    }

    private native void setNativeSDKPtr(long nativeSdkPtr);

    private native void updateDeviceAlignment(float[] matrix, float displayRotation);

    @Override
    public String g() {
        return "sensors";
    }

    @Override
    public void a(int accuracy) {

    }

    /**
     * Each matrix and display rotation is forwarded directly to native code.
     */
    @Override
    public void a(float[] matrix, float displayRotation) {
        updateDeviceAlignment(matrix, displayRotation);
    }

    @Override
    public void c() {

    }

    @Override
    public void d() {

    }

    /**
     * Without a reader the state stays STOPPED, yet this still returns true.
     */
    @Override
    public boolean a() {
        if (sensorReader != null) {
            state = com.evvivo.common.a.a_2.STARTED;
            sensorReader.c();
            sensorReader.a(this);
        }
        return true;
    }

    @Override
    public void b(int value) {

    }

    @Override
    public void c(int value) {

    }

    /**
     * The asset argument is ignored. Each call replaces the reader with a fresh one.
     */
    @Override
    public boolean a(Object asset) {
        sensorReader = new d(context, 0);
        return true;
    }

    /**
     * The reader, if one was loaded, is released, and the native object made in the constructor is
     * destroyed.
     */
    @Override
    public void e() {
        if (sensorReader != null) {
            sensorReader.f();
        }
        destroyNative();
    }


    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    @Override
    public boolean f() {
        // Reports the stored state only, so it is true just after a() ran with a reader.
        return state.equals(com.evvivo.common.a.a_2.STARTED);
    }

    @Override
    public void b() {
        if (sensorReader != null) {
            state = com.evvivo.common.a.a_2.STOPPED;
            sensorReader.d();
            sensorReader.b(this);
        }
    }
}
