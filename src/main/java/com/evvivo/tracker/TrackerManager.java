/*
 * Creates and destroys trackers: 2D client trackers from a resource URL, 2D cloud trackers from a
 * token and collection id, both optionally with extended targets, and 3D client trackers; it also
 * selects the cloud recognition server region.
 */
package com.evvivo.tracker;

public interface TrackerManager {

    public enum ServerRegion {AMERICAS, CHINA, EUROPE}

	public ClientTracker create2dClientTracker(String url_);
	public ClientTracker create2dClientTracker(String url_, String[] extendedTarget_);
	
	public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionID_);
	public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionID_, String[] extendedTarget_);
	
	public ClientTracker create3dClientTracker(String url_);

	public void destroyTracker(Tracker tracker_);
    public void setCloudRecognitionServerRegion(TrackerManager.ServerRegion region_);
}
