/*
 * Callbacks a tracker sends its listeners when a target is recognized or lost, on each tracking
 * update, and when extended tracking quality moves from an old to a new value.
 */
package com.evvivo.tracker;

import com.evvivo.common.tracking.RecognizedTarget;

public interface TrackerEventListener {
	public void onTargetLost(Tracker tracker, String targetName);
	public void onTargetRecognized(Tracker tracker, String targetName);
	public void onTracking(Tracker tracker, RecognizedTarget recognizedTarget);
	public void onExtendedTrackingQualityUpdate(Tracker tracker, String targetName, int oldTrackingQuality, int newTrackingQuality);
}
