/*
 * Holds one command of a device model's command format as a plain bean: each field is set on its
 * own and read back unchanged, with no checks or defaults beyond Java's (0 for the ints, null for
 * the strings).
 */
package com.fw.gps.model;

/**
 * One command of a device model's command format.
 */
public class CommandModel {
	private int model;
	private String name;
	/**
	 * A URL, or the name of a local drawable.
	 */
	private String pic;
	/**
	 * Returned by getType exactly as set; no range is enforced here.
	 */
	private int type;
	private String command;
	private int request;
	private String config;

	public void setModel(int model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setRequest(int request) {
		this.request = request;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
