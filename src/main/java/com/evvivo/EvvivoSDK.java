/*
 * Public entry point that forwards each call to one EvvivoSDKInternal created in the constructor
 * and kept for the object's lifetime. The two constructors differ only in the rendering object
 * passed on, so the external or internal rendering mode is fixed at construction. The activity
 * lifecycle methods map onto the internal object, with onCreate running its initialize step using
 * both contexts and the startup configuration.
 */
package com.evvivo;

import android.content.Context;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tracker.TrackerManager;

public class EvvivoSDK {
    /**
     * Final and set by either constructor, so every method reaches the same internal instance.
     */
    private final EvvivoSDKInternal _evvivoSDKInternal;

    public EvvivoSDK(ExternalRendering rendering_) {
        _evvivoSDKInternal = new EvvivoSDKInternal(rendering_);
    }

    public EvvivoSDK(InternalRendering rendering_) {
        _evvivoSDKInternal = new EvvivoSDKInternal(rendering_);
    }

    public void clearCache() {
        _evvivoSDKInternal.clearCache();
    }

    public CameraManager getCameraManager() {
        return _evvivoSDKInternal.getCameraManager();
    }

    public PluginManager getPluginManager() {
        return _evvivoSDKInternal.getPluginManager();
    }

    public TrackerManager getTrackerManager() {
        return _evvivoSDKInternal.getTrackerManager();
    }

    public TrackingMapRecorder getTrackingMapRecorder() {
        return _evvivoSDKInternal.getTrackingMapRecorder();
    }

    public String getVersion() {
        return _evvivoSDKInternal.getVersion();
    }

    /**
     * The only place initialize is invoked, so this is where the license key and camera settings
     * from the configuration reach the SDK.
     */
    public void onCreate(Context applicationContext_, Context activityContext_, EvvivoSDKStartupConfiguration startupConfiguration_) {
        _evvivoSDKInternal.initialize(applicationContext_, activityContext_, startupConfiguration_);
    }

    public void onDestroy() {
        _evvivoSDKInternal.onDestroy();
    }

    public void onPause() {
        _evvivoSDKInternal.onPause();
    }

    public void onResume() {
        _evvivoSDKInternal.onResume();
    }

    /**
     * Builds nothing here; it returns whatever render surface view the internal object currently
     * holds.
     */
    public RenderSurfaceView setupEvvivoGLSurfaceView() {
        return _evvivoSDKInternal.getRenderSurfaceView();
    }
}
