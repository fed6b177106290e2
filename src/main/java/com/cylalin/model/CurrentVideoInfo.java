/*
 * Holds the playback position to resume a video from, written through setResumeTime.
 */
package com.cylalin.model;

public class CurrentVideoInfo {

	private long resumeTime;

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}
}
