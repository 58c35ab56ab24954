/*
 * Brings up the native SDK core on Android and connects it to the camera, rendering, sensors,
 * trackers and plugins. initialize builds the service manager and storage paths, creates the
 * native core and then passes its pointer to every component before starting the core. It may also
 * send a one-time usage request. onResume, onPause and onDestroy forward to the render loop,
 * trackers, services and orientation listener. Camera callbacks pass the camera parameters on to
 * the controller, the render extension and any camera manager. Most fields stay null until
 * initialize runs, so it must come before the lifecycle and camera methods.
 */
package com.evvivo.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;

import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.internal.CameraManagerInternal;
import com.evvivo.common.camera.internal.CameraController;
import com.evvivo.common.camera.internal.CameraEventListener;
import com.evvivo.common.camera.internal.PlatformCamera;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderExtensionInternal;
import com.evvivo.common.rendering.internal.RenderExtensionInternal.SurfaceSizeListener;
import com.evvivo.common.rendering.internal.RenderLoop;
import com.evvivo.common.services.sensors.internal.SensorService;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.common.tracking.internal.TrackingMapRecorderInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.services.internal.ServiceManagerInternal;
import com.evvivo.tracker.TrackerManager;
import com.evvivo.tracker.internal.TrackerManagerInternal;

import java.io.File;

/**
 * initialize passes this object to CameraController as its event listener, which is how the
 * onCamera methods below are reached.
 */
public class EvvivoSDKInternal extends NativeBinding implements CameraEventListener {

    private static final String CORE_DIRECTORY_NAME = "evvivo-sdk-core";

    private enum RenderingMode {
        INTERNAL, EXTERNAL
    }

    private Context context;
    private long nativeSDKPtr;
    private Display display;

    private int lastRotation = 0;
    /**
     * Forces the first orientation event to be reported, even though the rotation matches the
     * initial lastRotation of 0.
     */
    private boolean hasRotation = false;

    /**
     * Written by renderSizeListener and read by the orientation listener. Both stay 0 until the
     * render extension reports a surface size.
     */
    int surfaceWidth, surfaceHeight;

    private ServiceManagerInternal serviceManager;
    private TrackerManagerInternal trackerManager;
    private AssetManager assetManager;
    private OrientationEventListener orientationListener;
    private String storageRoot;

    private CameraManagerInternal cameraManager;
    private CameraController cameraController;
    private RenderSurfaceView renderSurfaceView;
    private Camera.Parameters cameraParameters;
    private PluginManagerInternal pluginManager;
    private TrackingMapRecorderInternal trackingMapRecorder;

    private RenderingMode renderingMode;

    private InternalRendering internalRendering;
    private ExternalRendering externalRendering;
    private RenderLoop renderLoop;

    private RenderExtensionInternal renderExtension;
    private NativeRenderer nativeRenderer;

    /**
     * Given to RenderExtensionInternal in both rendering modes, so surface sizes are tracked
     * either way.
     */
    private SurfaceSizeListener renderSizeListener = new SurfaceSizeListener() {

        @Override public void onSurfaceSizeChanged(int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
    };

    private EvvivoSDKInternal() {
        super();
        // The library has to be loaded before createNative, a native method, runs at the end of
        // this constructor.
        System.loadLibrary( "nativesdk" );
        trackerManager = null;
        serviceManager = null;
        assetManager = null;
        cameraController = null;
        renderSurfaceView = null;
        cameraParameters = null;
        pluginManager = null;
        trackingMapRecorder = null;

        internalRendering = null;
        externalRendering = null;
        renderingMode = null;
        renderLoop = null;

        renderExtension = null;
        nativeRenderer = null;

        cameraManager = null;
        createNative();
    }

    public EvvivoSDKInternal( final InternalRendering pInternalRendering ) {
        this();
        // Only the field for the chosen mode is set; the other rendering object stays null.
        internalRendering = pInternalRendering;
        renderingMode = RenderingMode.INTERNAL;
    }

    public EvvivoSDKInternal( final ExternalRendering pExternalRendering ) {
        this();
        externalRendering = pExternalRendering;
        renderingMode = RenderingMode.EXTERNAL;
    }

    /**
     * Order matters: createEvvivoCore must run before getNativeSDKPtr, and that pointer is
     * handed to the plugin manager, sensor service, renderer and tracker manager. pActivityContext
     * must be an Activity, or the cast below throws.
     */
    public void initialize( final Context pApplicationContext, final Context pActivityContext, EvvivoSDKStartupConfiguration configuration) {
        context = pApplicationContext;
        assetManager = pApplicationContext.getResources().getAssets();

        serviceManager = new ServiceManagerInternal();

        // The trailing separator lets paths be appended directly. The same root is later given to
        // the tracking map recorder.
        storageRoot = getStorageDirectory( pApplicationContext ).getAbsolutePath() + File.separator;
        createEvvivoCore( serviceManager, assetManager, getCoreDirectory( pApplicationContext ).getAbsolutePath(), storageRoot );
        // The pointer only exists after createEvvivoCore, and every component built below depends
        // on it.
        nativeSDKPtr = getNativeSDKPtr();

        // Created here, so the lazy branch in getPluginManager only runs if it is called before
        // initialize.
        pluginManager = new PluginManagerInternal( nativeSDKPtr );

        display = ((Activity) pActivityContext).getWindowManager().getDefaultDisplay();

        orientationListener = new OrientationEventListener( pActivityContext, SensorManager.SENSOR_DELAY_GAME ) {

            @Override
            public void onOrientationChanged( int rotation ) {
                int newRotation = display.getRotation();

                // The degree argument is ignored; only the display rotation matters. For example,
                // the first event at rotation 0 is reported, later events at 0 are skipped, and a
                // change to 1 is reported with the current surface size.
                if ( !hasRotation || newRotation != lastRotation ) {

                    lastRotation = newRotation;
                    hasRotation = true;

                    updateOrientation( newRotation, surfaceWidth, surfaceHeight );
                }
            }
        };

        // REGISTER SENSOR SERVICE
        serviceManager.addService( "sensors", new SensorService( pActivityContext, nativeSDKPtr ) );

        // CREATE CAMERA CONTROLLER
        cameraController = new CameraController( pApplicationContext, pActivityContext, this, pluginManager );
        // The controller is registered under its own service name, so native code can reach it
        // through the service manager.
        serviceManager.addService( cameraController.getServiceName(), cameraController );

        cameraController.setCameraPosition( configuration.getCameraPosition() );
        cameraController.setFocusMode( configuration.getCameraFocusMode() );

        // create native renderer
        nativeRenderer = new NativeRenderer( nativeSDKPtr );

        // CREATE OPENGL SURFACE VIEW and RENDER LOOP
        if ( renderingMode == RenderingMode.INTERNAL ) {
            renderExtension = new RenderExtensionInternal( pApplicationContext, nativeRenderer, internalRendering.provideRenderExtension(), renderSizeListener );
            renderSurfaceView = new RenderSurfaceView( pApplicationContext, renderExtension );
            renderLoop = new RenderLoop( renderSurfaceView, 30 );
        } else if ( renderingMode == RenderingMode.EXTERNAL ) {
            // External mode creates no surface view or render loop. getRenderSurfaceView then
            // returns null, and onResume and onPause skip the loop calls.
            renderExtension = new RenderExtensionInternal( pApplicationContext, nativeRenderer, null, renderSizeListener );
            externalRendering.onRenderExtensionCreated( renderExtension );
        }

        trackerManager = new TrackerManagerInternal( nativeSDKPtr );

        // Start EvvivoSDK
        startEvvivoCore( configuration.getLicenseKey(), configuration.getTextureId_(), pApplicationContext.getPackageName() );

        // SEND TRACKING REQUEST
        if ( getDoTracking() && !isUsageTracked() ) {
            sendUsageTrackingRequest( getVersion(), trackingOriginIdentifierFromString(configuration.getOrigin()), trackingPlatformIdentifierFromString( "android" ) );
            markUsageTracked();
        }
    }

    public void onDestroy() {
        // Teardown order: the renderer is released, then services are destroyed, and the native
        // object goes last.
        nativeRenderer.release();
        serviceManager.onDestroy();
        destroyNative();
    }

    public void onResume() {
        if ( renderingMode == RenderingMode.INTERNAL ) {
            renderSurfaceView.onResume();
            renderLoop.start();
        }

        trackerManager.resumeAllCloudTrackers();
        serviceManager.onResume();

        // The orientation listener is enabled last here and disabled first in onPause.
        orientationListener.enable();
    }

    @Override
    public void onCameraOpened( Camera pCamera ) {
        // The parameters are read once, and the same object goes to the controller, the render
        // extension and init.
        cameraParameters = pCamera.getParameters();

        cameraController.setCamera( pCamera );
        cameraController.setCameraParameters( cameraParameters );
        cameraController.setPlatformCamera( new PlatformCamera( nativeSDKPtr ) );

        renderExtension.updateCameraParameters( cameraParameters );

        // hand the parameters to the camera service
        cameraController.init( cameraParameters );

        // A camera manager exists only after getCameraManager has been called, so earlier camera
        // events reach no manager.
        if ( cameraManager != null ) {
            cameraManager.notifyCameraOpened( pCamera, cameraController );
        }
    }

    @Override
    public void onCameraStarted() {
        if ( cameraManager != null ) {
            cameraManager.notifyCameraStarted();
        }
    }

    @Override
    public void onCameraStopped() {
        if ( cameraManager != null ) {
            cameraManager.notifyCameraStopped();
        }
    }

    public void onPause() {
        orientationListener.disable();

        if ( renderingMode == RenderingMode.INTERNAL ) {
            renderLoop.stop();
            renderSurfaceView.onPause();
        }

        trackerManager.pauseAllCloudTrackers();
        serviceManager.onPause();
    }

    public void clearCache() {
        clearCacheInternal();
    }

    public RenderSurfaceView getRenderSurfaceView() {
        return renderSurfaceView;
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    private native boolean getDoTracking();

    private native String trackingOriginIdentifierFromString(String origin );

    private native String trackingPlatformIdentifierFromString(String platform );

    private native boolean sendUsageTrackingRequest( String pVersion, String pOrigin, String pPlatform );

    public native String getVersion();

    private native void createEvvivoCore( ServiceManagerInternal pServiceManager, AssetManager pAssetManager, String pCoreDirectory, String pStorageDirectory );

    private native long getNativeSDKPtr();

    private native void clearCacheInternal();

    private native void pauseEvvivoCore();

    private native void resumeEvvivoCore();

    private native void updateOrientation( int pOrientation, int width, int height );

    private native void startEvvivoCore( String pLicense, int pTextureId, String package_name );

    public TrackerManager getTrackerManager() {
        return trackerManager;
    }

    public CameraManager getCameraManager() {
        if ( cameraManager == null ) {
            // Created once from the current controller and reused on later calls.
            cameraManager = new CameraManagerInternal( cameraController );
        }

        return cameraManager;
    }

    public PluginManager getPluginManager() {
        if ( pluginManager == null ) {
            pluginManager = new PluginManagerInternal( nativeSDKPtr );
        }

        return pluginManager;
    }

    public TrackingMapRecorder getTrackingMapRecorder() {
        if ( trackingMapRecorder == null ) {
            // Depends on nativeSDKPtr and storageRoot, both set in initialize.
            trackingMapRecorder = new TrackingMapRecorderInternal( nativeSDKPtr, storageRoot );
        }

        return trackingMapRecorder;
    }

    private static File getCoreDirectory( Context pContext ) {

        File coreDirectory = null;

        try {
            coreDirectory = new File( pContext.getFilesDir(), CORE_DIRECTORY_NAME );
            if ( !coreDirectory.exists() ) {
                // The result of mkdirs is not checked. Only a thrown exception leads to the
                // fallback to the plain files directory.
                coreDirectory.mkdirs();
            }
        } catch ( Exception ex ) {
            coreDirectory = pContext.getFilesDir();
        }

        return coreDirectory;
    }

    private static File getStorageDirectory( Context pContext ) {

        File storageDirectory = null;

        // Uses app-specific external storage when it is mounted; otherwise falls back to the core
        // directory under internal files.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            storageDirectory = new File( pContext.getExternalFilesDir( null ).getAbsolutePath() );

            if ( !storageDirectory.exists() ) {
                storageDirectory.mkdirs();
            }
        } else {
            storageDirectory = getCoreDirectory( pContext );
        }

        return storageDirectory;
    }

    private boolean isUsageTracked() {
        // A missing key reads as 0.
        return context.getSharedPreferences( "WTTRACKED", Context.MODE_PRIVATE ).getLong( "value", 0 ) == computeUsageTrackingId();
    }

    private void markUsageTracked() {
        // commit writes synchronously, so the mark is stored before initialize returns.
        context.getSharedPreferences( "WTTRACKED", Context.MODE_PRIVATE ).edit().putLong( "value", computeUsageTrackingId() ).commit();
    }

    private long computeUsageTrackingId() {
        String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        // A null or blank ANDROID_ID is replaced by brand plus model, so the id is still stable
        // per device model.
        if ( androidId == null || androidId.trim().equals( "" ) ) {
            androidId = Build.BRAND + Build.MODEL;
        }

        String hash = "wiki" + androidId + "tude";
        // String.hashCode gives an int, which is widened to the long stored in preferences.
        return hash.hashCode();
    }

}
