/*
 * Common tracker contract: 2D or 3D tracking type, listeners of a tracker-specific type, and
 * stopping extended tracking.
 */
package com.evvivo.tracker;

public interface Tracker<ListenerType extends TrackerEventListener> {
	
	public enum TrackingType {Tracking_2D, Tracking_3D};
	
	public TrackingType getTrackingType();
	public void registerTrackerEventListener(ListenerType listener_);
	public void stopExtendedTracking();
    
}
