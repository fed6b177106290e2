/*
 * Data of one remote race: id, name, video and date as public fields, plus a web link, contact and
 * start window reachable only through getters. The constructor takes all seven strings in that
 * order, with no checks.
 */
package com.cylalin.model;

public class RemoteRace {

	public String raceId;
	public String raceName;
	public String raceVideo;
	public String raceDate;
	private String webLink;
	private String contact;
	private String startRaceWindow;

	public RemoteRace(String raceId, String raceName, String raceVideo,
			String raceDate, String webLink, String contact,
			String startRaceWindow) {
		this.raceId = raceId;
		this.raceName = raceName;
		this.raceVideo = raceVideo;
		this.raceDate = raceDate;
		this.webLink = webLink;
		this.contact = contact;
		this.startRaceWindow = startRaceWindow;
	}

	public String getRaceVideo() {
		return raceVideo;
	}
	public String getWebLink() {
		return webLink;
	}
	public String getContact() {
		return contact;
	}
	public String getStartRaceWindow() {
		return startRaceWindow;
	}
}
