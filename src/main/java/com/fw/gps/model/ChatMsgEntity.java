/*
 * Holds one voice message for the voice list: ChatMsgViewAdapter reads fromMe to pick the left or
 * right row layout, shows date and time as plain text, and plays the file at path when the row is
 * tapped.
 */
package com.fw.gps.model;

/**
 * One voice message of the voice screen.
 */
public class ChatMsgEntity {
	private String id;
	/**
	 * Where the voice file is played from.
	 */
	private String path;
	/**
	 * Shown exactly as stored in the row's date text; it is not parsed in these files.
	 */
	private String date;
	/**
	 * The length as shown, e.g. 4".
	 */
	private String time;
	/**
	 * true when the user sent it, false when the device did.
	 */
	private boolean fromMe;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	public void setFromMe(boolean fromMe) {
		this.fromMe = fromMe;
	}
}
