package com.evvivo.common.services.sensors.internal;

import android.content.Context;

import com.evvivo.common.NativeService;
import com.evvivo.common.jni.internal.NativeBinding;

/**
 * The service state starts as STOPPED and changes only in start() and stop(), and only when a
 * reader exists.
 */
public class SensorService extends NativeBinding implements NativeService, SensorReaderListener {

    private final Context context;

    private SensorReader sensorReader;

    private NativeService.State state = NativeService.State.STOPPED;

    public SensorService(Context context, long nativeSdkPtr) {
        this.context = context;
        createNative();
        setNativeSDKPtr(nativeSdkPtr);
    }

    private native void setNativeSDKPtr(long nativeSdkPtr);

    private native void updateDeviceAlignment(float[] matrix, float displayRotation);

    @Override
    public String getServiceName() {
        return "sensors";
    }

    @Override
    public void onAccuracyChanged(int accuracy) {

    }

    /**
     * Each matrix and display rotation is forwarded directly to native code.
     */
    @Override
    public void onDeviceAlignmentChanged(float[] matrix, float displayRotation) {
        updateDeviceAlignment(matrix, displayRotation);
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    /**
     * Without a reader the state stays STOPPED, yet this still returns true.
     */
    @Override
    public boolean start() {
        if (sensorReader != null) {
            state = NativeService.State.STARTED;
            sensorReader.start();
            sensorReader.registerListener(this);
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
    public boolean init(Object asset) {
        sensorReader = new SensorReader(context, 0);
        return true;
    }

    /**
     * The reader, if one was loaded, is released, and the native object made in the constructor is
     * destroyed.
     */
    @Override
    public void destroy() {
        if (sensorReader != null) {
            sensorReader.release();
        }
        destroyNative();
    }


    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    @Override
    public boolean isRunning() {
        // Reports the stored state only, so it is true just after start() ran with a reader.
        return state.equals(NativeService.State.STARTED);
    }

    @Override
    public void stop() {
        if (sensorReader != null) {
            state = NativeService.State.STOPPED;
            sensorReader.stop();
            sensorReader.unregisterListener(this);
        }
    }
}
