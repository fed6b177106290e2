/*
 * A message's text and timestamp, both kept as plain strings with no parsing or checks.
 */
package com.cylalin.model;

public class Messages {

	private String messageContent;
	private String messageTimeStamp;

	public String getMessageContent() {
		return messageContent;
	}
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}
	public String getMessageTimeStamp() {
		return messageTimeStamp;
	}
	public void setMessageTimeStamp(String messageTimeStamp) {
		this.messageTimeStamp = messageTimeStamp;
	}
}
