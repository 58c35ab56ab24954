/*
 * Binds trackers to the native core: each create method builds a Java tracker, registers it
 * natively and adds it to the tracked list, and destroyTracker reverses that. As the adapter, it
 * turns tracker commands into native calls, choosing the client or cloud variant by interface
 * type. Pause and resume walk the tracked list to suspend and restart continuous cloud
 * recognition.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerManager;

import java.util.ArrayList;
import java.util.List;

public class TrackerManagerInternal extends NativeBinding implements TrackerManager, TrackerAdapter {
	
	/**
	 * Every tracker created here is appended; destroyTracker removes it.
	 */
	private final List<Tracker> trackers = new ArrayList<Tracker>();
	
	/**
	 * The native side is created first, then given this object for callbacks and the SDK pointer.
	 */
	public TrackerManagerInternal(long nativeSDKPtr_) {
		createNative();
		setupCallback(this);
		setNativeSDK(nativeSDKPtr_);
	}
	
	private native void destroyClientTracker(Tracker tracker_);
	private native void destroyCloudTracker(Tracker tracker_);
	private native void recognizeUsingCloudInternal(Tracker tracker_);
	private native void registerClientTrackerInCore(ClientTracker tracker_, String trackingDimension_, String resourceURL_, String[] extendedTargets, boolean targetRecognizedByDefault_);
	private native void registerCloudTrackerInCore(CloudTracker tracker_, String authenticationToken, String collectionId_, String[] extendedTargets);
	private native void setCloudServerRegion(String region_);
	private native void setNativeSDK(long nativeSDKPtr_);
	private native void setupCallback(TrackerManagerInternal manager_);
	private native void startContinuousRecognitionInternal(Tracker tracker_, int interval);

	private native void stopContinuousRecognitionInternal(Tracker tracker_);
	private native void stopExtendedClientTracking(Tracker tracker_);

	private native void stopExtendedCloudTracking(Tracker tracker_);

    /**
     * Pausing keeps each tracker's interval, so resumeAllCloudTrackers restarts the same schedule;
     * trackers already stopped stay off.
     */
    public void pauseAllCloudTrackers() {
        for (Tracker tracker : trackers) {
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).pauseContinuousRecognition();
            }
        }
    }
	
	@Override
	public void dispatchStopExtendedTracking(Tracker tracker_) {
		// ClientTracker is tested first, so an object implementing both interfaces is treated as a
		// client; any other tracker throws.
		if (tracker_ instanceof ClientTracker) {
			stopExtendedClientTracking(tracker_);
		} else if (tracker_ instanceof CloudTracker) {
			stopExtendedCloudTracking(tracker_);
		} else {
			throw new RuntimeException("This type of tracker is not supported.");
		}
	}

	@Override
	public void dispatchStartContinuousRecognition(Tracker tracker_, int interval) {
		startContinuousRecognitionInternal(tracker_, interval);
	}

    public void resumeAllCloudTrackers() {
        for (Tracker tracker : trackers) {
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).resumeContinuousRecognition();
            }
        }
    }
	
	@Override
	public void dispatchRecognizeUsingCloud(Tracker tracker_) {
		recognizeUsingCloudInternal(tracker_);
	}
	
	@Override
	public void dispatchStopContinuousRecognition(Tracker tracker_) {
		stopContinuousRecognitionInternal(tracker_);
	}

	@Override
	public ClientTracker create2dClientTracker(String url_) {
		if (!(url_.startsWith("file") || url_.startsWith("http") || url_.startsWith("www"))) {
			if (url_.startsWith("/")) {
				url_ = "file:///android_asset" + url_;
			} else {
				url_ = "file:///android_asset/" + url_;
			}
		}
		
		// The two-argument overload does no rewriting, so a URL passed to it directly is used as
		// is.
		return create2dClientTracker(url_, new String[] {});
	}
	
	@Override
	public ClientTracker create2dClientTracker(String url_, String[] extendedTarget_) {
		ClientTrackerInternal tracker = new ClientTrackerInternal(this, TrackingType.Tracking_2D, url_);
		// Client trackers are always registered with targetRecognizedByDefault set to false.
		registerClientTrackerInCore(tracker, "2d", url_, extendedTarget_, false);
		
		trackers.add(tracker);
		
		return tracker;
	}

	@Override
	public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionID_) {
		return create2dCloudTracker(authenticationToken_, collectionID_, new String[] {});
	}
	
	@Override
	public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionID_, String[] extendedTarget_) {
		CloudTrackerInternal tracker = new CloudTrackerInternal(this, authenticationToken_, collectionID_);
		// The native registration gets the same token and collection id the tracker stores, plus
		// the extended targets.
		registerCloudTrackerInCore(tracker, authenticationToken_, collectionID_, extendedTarget_);
		
		trackers.add(tracker);
		
		return tracker;
	}

	@Override
	public ClientTracker create3dClientTracker(String url_) {
		// The tracker object keeps the URL as given, while the native registration below receives
		// the rewritten one.
		ClientTrackerInternal tracker = new ClientTrackerInternal(this, TrackingType.Tracking_3D, url_);
		
		if (!(url_.startsWith("file") || url_.startsWith("http") || url_.startsWith("www"))) {
			url_ = "file://" + url_;
		}
		
		registerClientTrackerInCore(tracker, "3d", url_, new String[] {}, false);

		trackers.add(tracker);
		
		return tracker;
	}

	@Override
	protected native void createNative();

	@Override
	protected native void destroyNative();

	@Override
	public void destroyTracker(Tracker tracker_) {
		// The native destroy call is chosen by interface type, and the tracker leaves trackers, so
		// pause and resume no longer reach it. A cloud tracker's recognition timer stops first.
		if (tracker_ instanceof ClientTracker) {
			destroyClientTracker(tracker_);
		} else if (tracker_ instanceof CloudTracker) {
			((CloudTracker) tracker_).stopContinuousRecognition();
			destroyCloudTracker(tracker_);
		} else {
			throw new RuntimeException("This type of tracker is not supported.");
		}
		trackers.remove(tracker_);
	}

    @Override
    public void setCloudRecognitionServerRegion(ServerRegion region_) {
        // The native side receives the enum constant's name, e.g. "EUROPE".
        setCloudServerRegion(region_.name());
    }
}
