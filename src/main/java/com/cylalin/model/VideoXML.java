/*
 * Plain mutable holder for one video's attributes: name, size, duration, audio track, calibration,
 * distance and a list of MileMarker entries, each read and written through a getter and setter
 * pair with no validation or derived values.
 */
package com.cylalin.model;

import java.util.ArrayList;

public class VideoXML {

	private String name;
	/**
	 * The float fields read as 0 until their setters are called.
	 */
	private float totalSize;
	private float totalDuration;
	private String audioTrack;
	private float videoCalibration;
	private float totalDistance;
	/**
	 * Stays null until setArrMileMarker is called; the list is stored and returned by reference,
	 * so callers share and can mutate it.
	 */
	private ArrayList<MileMarker> arrMileMarker;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(float totalSize) {
		this.totalSize = totalSize;
	}
	public float getTotalDuration() {
		return totalDuration;
	}
	public void setTotalDuration(float totalDuration) {
		this.totalDuration = totalDuration;
	}
	public String getAudioTrack() {
		return audioTrack;
	}
	public void setAudioTrack(String audioTrack) {
		this.audioTrack = audioTrack;
	}
	public float getVideoCalibration() {
		return videoCalibration;
	}
	public void setVideoCalibration(float videoCalibration) {
		this.videoCalibration = videoCalibration;
	}
	public float getTotalDistance() {
		return totalDistance;
	}
	public void setTotalDistance(float totalDistance) {
		this.totalDistance = totalDistance;
	}
	public ArrayList<MileMarker> getArrMileMarker() {
		return arrMileMarker;
	}
	public void setArrMileMarker(ArrayList<MileMarker> arrMileMarker) {
		this.arrMileMarker = arrMileMarker;
	}
}
