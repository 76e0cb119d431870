/*
 * Reads and writes the app's settings in a private SharedPreferences file named AppData through
 * one shared instance. Each typed getter and setter maps to a fixed key, every write is committed
 * at once, and missing keys read as false, 0 or the empty string. getStringData and setStringData
 * build the key by joining group and key, so callers can keep values for many groups in the same
 * file.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, kept in one SharedPreferences file.
 */
public class AppData {
	public static String WXAppId = "wx0000000000000000";

	private static AppData instance;
	/**
	 * Kept so that GetInstance can tell whether a caller belongs to the same application context.
	 */
	private Context appContext;
	private SharedPreferences sp;
	/**
	 * When true, WebService logs each request and response.
	 */
	public boolean isLog = false;

	private AppData(Context context) {
		// The application context is held instead of the caller's, so a screen passed in is not
		// kept alive by the shared instance.
		appContext = context.getApplicationContext();
		sp = appContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	public static synchronized AppData GetInstance(Context context) {
		// A new application context (a new process, or a new test) gets its own instance.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new AppData(context);
		}
		return instance;
	}

	private boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	private void setBoolean(String key, boolean value) {
		// commit() writes synchronously before it returns, so the value is on disk when the setter
		// returns, at the cost of blocking the calling thread.
		sp.edit().putBoolean(key, value).commit();
	}

	private int getInt(String key) {
		return sp.getInt(key, 0);
	}

	private void setInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	private String getString(String key) {
		// Absent keys read as the empty string, not null.
		return sp.getString(key, "");
	}

	private void setString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public boolean getAlarmAlert() {
		return getBoolean("AlarmAlert");
	}

	public void setAlarmAlert(boolean value) {
		setBoolean("AlarmAlert", value);
	}

	public boolean getAlertSound() {
		return getBoolean("AlertSound");
	}

	public void setAlertSound(boolean value) {
		setBoolean("AlertSound", value);
	}

	public boolean getAlertVibration() {
		return getBoolean("AlertVibration");
	}

	public void setAlertVibration(boolean value) {
		setBoolean("AlertVibration", value);
	}

	public boolean getLoginRemember() {
		return getBoolean("LoginRemember");
	}

	public void setLoginRemember(boolean value) {
		setBoolean("LoginRemember", value);
	}

	/**
	 * 0 account, 1 device (plate).
	 */
	public int getLoginType() {
		return getInt("LoginType");
	}

	public void setLoginType(int value) {
		setInt("LoginType", value);
	}

	/**
	 * 1 Google, 2 Baidu; 0 means not chosen yet (Login then picks by language).
	 */
	public int getMapType() {
		return getInt("MapType");
	}

	public void setMapType(int value) {
		setInt("MapType", value);
	}

	/**
	 * 0 means no device selected.
	 */
	public int getSelectedDevice() {
		return getInt("SelectedDevice");
	}

	public void setSelectedDevice(int value) {
		setInt("SelectedDevice", value);
	}

	public int getSelectedDeviceModel() {
		return getInt("SelectedDeviceModel");
	}

	public void setSelectedDeviceModel(int value) {
		setInt("SelectedDeviceModel", value);
	}

	public int getUserId() {
		return getInt("UserId");
	}

	public void setUserId(int value) {
		setInt("UserId", value);
	}

	public void setVoiceShowDevice(int value) {
		setInt("VoiceShowDevice", value);
	}

	public String getSelectedDeviceName() {
		return getString("SelectedDeviceName");
	}

	public void setSelectedDeviceName(String value) {
		setString("SelectedDeviceName", value);
	}

	public String getSelectedModelName() {
		return getString("SelectedModelName");
	}

	public void setSelectedModelName(String value) {
		setString("SelectedModelName", value);
	}

	public String getTimeZone() {
		return getString("TimeZone");
	}

	public void setTimeZone(String value) {
		setString("TimeZone", value);
	}

	public String getUserName() {
		return getString("UserName");
	}

	public void setUserName(String value) {
		setString("UserName", value);
	}

	public String getUserPass() {
		return getString("UserPass");
	}

	public void setUserPass(String value) {
		setString("UserPass", value);
	}

	public String getPhoneNumber() {
		return getString("PhoneNumber");
	}

	public void setPhoneNumber(String value) {
		setString("PhoneNumber", value);
	}

	public void setAlarmSet(String value) {
		setString("AlarmSet", value);
	}

	public void setCommand(String value) {
		setString("Command", value);
	}

	public String getStringData(String group, String key) {
		// The two parts are joined with no separator, so group "ab" with key "c" and group "a"
		// with key "bc" both map to the stored key "abc".
		return getString(group + key);
	}

	public void setStringData(String group, String key, String value) {
		setString(group + key, value);
	}
}
