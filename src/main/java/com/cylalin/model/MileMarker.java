/*
 * One marker's position, fixed at construction; DashboardActivity lists these positions when miles
 * are chosen.
 */
package com.cylalin.model;

public class MileMarker {

	private int markerPosition;

	public MileMarker(int markerPosition) {
		this.markerPosition = markerPosition;
	}

	/** Seconds into the video. */
	public int getMarkerPosition() {
		return markerPosition;
	}
}
