package com.cylalin.model;

/**
 * One run as kept in the "List History" and "ListPRRecords" preferences.
 */
public class History {

	/**
	 * All fields are plain strings; nothing is parsed or checked here.
	 */
	public String dateTime;
	public String distance;
	public String time;
	public String averagePace;
	public String videoName;
}
