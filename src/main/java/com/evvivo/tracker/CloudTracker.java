/*
 * Contract for a cloud recognition tracker: its token and collection id, one-shot recognition, and
 * starting, stopping or deactivating handling of continuous recognition.
 */
package com.evvivo.tracker;

public interface CloudTracker extends Tracker<CloudTrackerEventListener> {
	public String getAuthenticationToken();
	public String getCollectionId();
    public void recognize();
	public void startContinuousRecognition(double interval_);
	public void stopContinuousRecognition();
    public void deactivateContinuousRecognitionHandling();
}
