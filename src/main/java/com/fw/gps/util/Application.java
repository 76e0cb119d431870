/*
 * Keeps app-wide state in the single Application object. onCreate publishes it through static
 * getters, it holds the device list last handed to SetDeviceListArray, and it tracks the open
 * screens that BaseActivity adds and removes, so finishAll can close them on logout.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds the device list of the signed-in account and the open screens, so logout can close them
 * all.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private JSONArray deviceListArray = new JSONArray();
	private String deviceListResult;
	private List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	public static Application getInstance() {
		return instance;
	}

	public static JSONArray GetDeviceListArray() {
		// Reads a field of instance, so it needs onCreate to have run first.
		return instance.deviceListArray;
	}

	/**
	 * array is the "arr" of GetDeviceList, result the whole answer it came from.
	 */
	public void SetDeviceListArray(JSONArray array, String result) {
		deviceListArray = array;
		deviceListResult = result;
	}

	public void addActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every screen still open.
	 */
	public void finishAll() {
		// Walks a copy so that removeActivity calls made while screens finish cannot change the
		// list being iterated.
		List<Activity> list = new ArrayList<Activity>(activityList);
		for (int i = 0; i < list.size(); i++) {
			if (!list.get(i).isFinishing()) {
				list.get(i).finish();
			}
		}
		activityList.clear();
	}
}
