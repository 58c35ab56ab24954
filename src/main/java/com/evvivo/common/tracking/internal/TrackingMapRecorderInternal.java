/*
 * Bridges a native tracking-map recorder to Java listeners. startRecording, stopRecording and
 * cancelRecording forward to native calls, guarded by two flags: isCurrentlyRecording and
 * trackingMapFilename. The public callback methods pass each event on to every registered
 * listener, in the order they were added. The constructor creates the native object, gives it the
 * SDK pointer and hands this object to native code through initCallback, all before the storage
 * path is kept.
 */
package com.evvivo.common.tracking.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.common.tracking.TrackingMapRecorderEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackingMapRecorderInternal extends NativeBinding implements TrackingMapRecorder {

    /**
     * An ArrayList with no removal method, so adding the same listener twice delivers every event
     * to it twice.
     */
    private List<TrackingMapRecorderEventListener> listeners = new ArrayList<>();
    /**
     * Null means no stop has happened since the last start. A non-null value blocks both
     * stopRecording and cancelRecording.
     */
    private String trackingMapFilename = null;
    private final String storageDirectoryPath;

    private boolean isCurrentlyRecording = false;
    /**
     * Sent to native code as enableStateChangeCallback. When true,
     * trackingMapRecordingChangedState also clears isCurrentlyRecording.
     */
    private boolean keepRecordingOnStateChange = false;

    public TrackingMapRecorderInternal( long nativeSDKPtr, String storageDirectoryPath ) {
        // The native object has to exist before the pointer and callback are set on it.
        createNative();
        setNativeSDKPtr( nativeSDKPtr );
        initCallback( this );

        this.storageDirectoryPath = storageDirectoryPath;
    }

    @Override
    protected native void createNative();

    @Override public File getTrackingMapStorageLocation() {
        // Builds a new File on each call and does not check whether the directory exists.
        return new File( storageDirectoryPath );
    }

    private native void startRecordingInCore(boolean enableStateChangeCallback);
    private native void cancelRecordingInCore();
    private native void stopRecordingInCore(String filepath);

    private native void setNativeSDKPtr( long nativeSDKPtr );
    private native void initCallback( TrackingMapRecorderInternal callback );

    @Override
    protected native void destroyNative();

    @Override
    public boolean isRecording() {
        return isCurrentlyRecording;
    }

    @Override
    public void startRecording() {
        // Calling this again while recording does nothing. keepRecordingOnStateChange is passed on
        // as enableStateChangeCallback. A new recording has no file name yet.
        if ( !isCurrentlyRecording ) {
            trackingMapFilename = null;
            isCurrentlyRecording = true;
            startRecordingInCore( keepRecordingOnStateChange );
        }
    }

    @Override
    public void stopRecording(String filePath) {
        // trackingMapFilename is set here and cleared when the next recording starts, so after a
        // stop, stopRecording and cancelRecording do nothing until then.
        if ( trackingMapFilename == null && isCurrentlyRecording ) {
            // For example, start then stop("a") sets the name to "a" and the flag to false. A
            // second stop is then a no-op until the next start clears the name.
            trackingMapFilename = filePath;
            stopRecordingInCore( trackingMapFilename );
            isCurrentlyRecording = false;
        }
    }

    @Override
    public void cancelRecording() {
        if ( trackingMapFilename == null && isCurrentlyRecording ) {
            cancelRecordingInCore();
            // Cancel leaves trackingMapFilename null and clears the flag inside
            // canceledTrackingMapRecording, so a later start works as usual.
            canceledTrackingMapRecording();
        }
    }

    @Override
    public void registerTrackingMapRecorderEventListener ( TrackingMapRecorderEventListener listener ) {
        listeners.add( listener );
    }

    public void canceledTrackingMapRecording() {
        // The flag is cleared before listeners run, so isRecording() already returns false inside
        // onTrackingMapRecordingCanceled.
        isCurrentlyRecording = false;
        for ( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).onTrackingMapRecordingCanceled();
        }
    }

    public void failedToSaveMap( String message ) {
        for ( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).onErrorSavingTrackingMap( message );
        }
    }

    public void finishedSavingTrackingMap( String url ) {
        for ( int i = 0; i < listeners.size(); i++ ) {
            // The url string is wrapped in a File unchanged, without checking that the file
            // exists.
            listeners.get( i ).onFinishedSavingTrackingMap( new File( url ) );
        }
    }

    public void trackingMapRecordingQualityChanged( int oldQuality, int newQuality ) {
        for ( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).onTrackingMapRecordingQualityChanged( oldQuality, newQuality );
        }
    }

    @Override
    public void trackingMapRecordingDidUpdate( RecognizedTarget recognizedTarget ) {
        for ( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).onTrackingMapRecordingUpdate( recognizedTarget );
        }
    }

    public void trackingMapRecordingChangedState( boolean recording ) {
        // Listeners are notified either way, but the recording flag is only reset when this option
        // is on.
        if ( keepRecordingOnStateChange ) {
            isCurrentlyRecording = false;
        }

        for ( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).onTrackingMapRecordingStateChanged( recording );
        }
    }
}
