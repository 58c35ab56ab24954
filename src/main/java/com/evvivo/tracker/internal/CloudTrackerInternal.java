/*
 * Cloud tracker that sends recognition requests through the adapter and can repeat them on a
 * timer. While handling is active, a recognized target cancels the timer and a lost target
 * restarts it with the last interval. Pause cancels the timer but keeps the interval for resume,
 * whereas stop clears it. Results, failures, interruptions and loading events come in through the
 * protected methods and go to every listener.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.CloudTrackerEventListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTrackerInternal extends BaseTrackerInternal<CloudTracker, CloudTrackerEventListener> implements CloudTracker {
	
	private final String authenticationToken;
	private final String collectionId;
    private boolean loaded;
    
	/**
	 * A non-null interval means recognition should run, even while the timer is cancelled by pause
	 * or by a recognized target.
	 */
	private Timer continuousTimer = null;
	private Integer continuousInterval = null;
    /**
     * Once cleared it stays false, as nothing here sets it back, so target events stop touching
     * the timer.
     */
    private boolean continuousHandlingActive = true;
	
	/**
	 * Constructor for {@code CloudTrackerInternal}
	 * 
	 * @param authenticationToken_ authentication token required to run a cloud recognition.
	 * @param collectionId_ collection ID of the indexed images that correspond to the recognizable targets.
	 */
	public CloudTrackerInternal(TrackerManagerInternal manager_, String authenticationToken_, String collectionId_) {
		super(TrackingType.Tracking_2D, manager_);
		
		authenticationToken = authenticationToken_;
		collectionId = collectionId_;
	}
	
	private void restartContinuousRecognition() {
		if (continuousInterval != null) {
			startContinuousRecognition(continuousInterval);
		}
	}
	
	void cancelContinuousTimer() {
		// Both fields are required, so the native stop is sent only while a timer exists; any call
		// after the first does nothing.
		if (continuousTimer != null && continuousInterval != null) {
			_adapter.dispatchStopContinuousRecognition(this);
			
			continuousTimer.cancel();
			continuousTimer = null;
		}
	}

    public void pauseContinuousRecognition() {
        this.cancelContinuousTimer();
    }

    public void resumeContinuousRecognition() {
        this.restartContinuousRecognition();
    }
	
	protected void continuousInterruptionEncountered(double suggestedInterval_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onRecognitionInterruption(CloudTrackerInternal.this, suggestedInterval_);
		}
	}

    @Override
    public void deactivateContinuousRecognitionHandling() {
        this.continuousHandlingActive = false;
    }

    protected void errorLoading(String message_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onTrackerLoadingError(this, message_);
		}
	}

	@Override
	public String getAuthenticationToken() {
		return authenticationToken;
	}

	@Override
	public String getCollectionId() {
		return collectionId;
	}

	protected void recognitionFailed(int errorCode_, String message_) {
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onRecognitionFailed(CloudTrackerInternal.this, errorCode_, message_);
		}
	}
	
	@Override
	public void recognize() {
		_adapter.dispatchRecognizeUsingCloud(CloudTrackerInternal.this);
	}

	@Override
	public void startContinuousRecognition(double interval_) {
		// The interval is truncated to whole milliseconds, e.g. 1500.9 becomes 1500; a value below
		// 1 gives a period that scheduleAtFixedRate rejects with IllegalArgumentException, after
		// the native start was already sent.
		_adapter.dispatchStartContinuousRecognition(CloudTrackerInternal.this, (int)interval_);
		
		continuousInterval = (int)interval_;
		
		// Without this cancel, a second start would leave two timers calling recognize.
		if (continuousTimer != null) {
			continuousTimer.cancel();
		}
		
		continuousTimer = new Timer();
		// Delay 0 runs the first recognize at once; later runs repeat every interval on the
		// Timer's own background thread.
		continuousTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				recognize();
			}
			
		}, 0, continuousInterval);
	}

	@Override
	public void stopContinuousRecognition() {
		cancelContinuousTimer();
		
		// With the interval gone, resume and target-lost events leave recognition off.
		continuousInterval = null;
	}
	
	@Override
	protected void targetLost(String targetName_) {
		super.targetLost(targetName_);
		
		if (continuousHandlingActive) {
			restartContinuousRecognition();
		}
	}
	
	@Override
	protected void targetRecognized(String targetName_) {
		super.targetRecognized(targetName_);
		
		if (continuousHandlingActive) {
			cancelContinuousTimer();
		}
	}

    protected void trackerFinishedLoading() {
        loaded = true;
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onTrackerFinishedLoading(this);
		}
    }
	
    protected void trackingData(boolean targetRecognized_, String additionalData_) {
		JSONObject jsonObject = null;
		
		// Invalid JSON is swallowed, so listeners then receive null as the additional data.
		try {
			jsonObject = new JSONObject(additionalData_);
		}
		catch (JSONException e) {}
		
		for (int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onRecognitionSuccessful(CloudTrackerInternal.this, targetRecognized_, jsonObject);
		}
    }

}
