/*
 * Callbacks a cloud tracker adds to the base events: recognition failure with an error code and
 * message, interruption with a suggested interval, success with JSON data that can be null, and
 * loading outcome.
 */
package com.evvivo.tracker;

import org.json.JSONObject;

public interface CloudTrackerEventListener extends TrackerEventListener {
	public void onRecognitionFailed(CloudTracker tracker, int error, String errorMessage);
	public void onRecognitionInterruption(CloudTracker tracker, double suggestedInterval);
	public void onRecognitionSuccessful(CloudTracker tracker, boolean targetRecognized, JSONObject additionalData);
	public void onTrackerLoadingError(CloudTracker tracker, String errorMessage);
	public void onTrackerFinishedLoading(CloudTracker tracker);
}
