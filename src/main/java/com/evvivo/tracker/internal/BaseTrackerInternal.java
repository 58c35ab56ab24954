/*
 * Holds the tracking type, the adapter that carries commands out of the tracker, and the
 * registered listeners, and relays each tracker event to every listener in registration order.
 * Subclasses call the protected notifiers as events arrive and override them to act after the
 * fan-out, as the cloud tracker does.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTrackerInternal<TrackerType extends Tracker, ListenerType extends TrackerEventListener> implements Tracker<ListenerType> {
	protected final TrackerAdapter _adapter;
	protected final List<ListenerType> _listeners = new ArrayList<ListenerType>();
	protected final TrackingType _trackingType;
	
	protected BaseTrackerInternal(TrackingType trackingType_, TrackerAdapter adapter_) {
		_trackingType = trackingType_;
		_adapter = adapter_;
	}
	
	@Override
	public TrackingType getTrackingType() {
		return _trackingType;
	}
	
	@Override
	public void registerTrackerEventListener(ListenerType listener_) {
		// There is no duplicate check, so a listener added twice gets each event twice.
		_listeners.add(listener_);
	}
	
	@Override
	public void stopExtendedTracking() {
		_adapter.dispatchStopExtendedTracking(BaseTrackerInternal.this);
	}
	
	protected void targetLost(String targetName_) {
		// The size is reread on each pass, so a listener added during dispatch is called in the
		// same pass.
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onTargetLost(BaseTrackerInternal.this, targetName_);
		}
	}
	
	protected void targetRecognized(String targetName_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onTargetRecognized(BaseTrackerInternal.this, targetName_);
		}
	}
	
	protected void tracking(final RecognizedTarget recognizedTarget_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onTracking(BaseTrackerInternal.this, recognizedTarget_);
		}
	}
	
	protected void updatedExtendedTrackingQuality(String targetName_, int oldTrackingQuality_, int newTrackingQuality_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onExtendedTrackingQualityUpdate(BaseTrackerInternal.this, targetName_, oldTrackingQuality_, newTrackingQuality_);
		}
	}
	
}
