/*
 * Maps a device's course in degrees and its status code to a marker drawable and a heading label.
 * direction turns any course into one of eight compass sectors, and that index picks an entry in
 * the ICONS row chosen by status, or an entry in COURSES for the label.
 */
package com.fw.gps.util;

import com.yw.mk.rsgps.R;

/**
 * Marker icons and heading names for a device's course and status.
 */
public class CaseData {

	// Icons per status (0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears), each in
	// heading order N, NE, E, SE, S, SW, W, NW.
	private static final int[][] ICONS = {
			{ R.drawable.car_notenabled_n, R.drawable.car_notenabled_ne, R.drawable.car_notenabled_e,
					R.drawable.car_notenabled_se, R.drawable.car_notenabled_s, R.drawable.car_notenabled_sw,
					R.drawable.car_notenabled_w, R.drawable.car_notenabled_nw },
			{ R.drawable.car_moving_n, R.drawable.car_moving_ne, R.drawable.car_moving_e,
					R.drawable.car_moving_se, R.drawable.car_moving_s, R.drawable.car_moving_sw,
					R.drawable.car_moving_w, R.drawable.car_moving_nw },
			{ R.drawable.car_stationary_n, R.drawable.car_stationary_ne, R.drawable.car_stationary_e,
					R.drawable.car_stationary_se, R.drawable.car_stationary_s, R.drawable.car_stationary_sw,
					R.drawable.car_stationary_w, R.drawable.car_stationary_nw },
			{ R.drawable.car_offline_n, R.drawable.car_offline_ne, R.drawable.car_offline_e,
					R.drawable.car_offline_se, R.drawable.car_offline_s, R.drawable.car_offline_sw,
					R.drawable.car_offline_w, R.drawable.car_offline_nw },
			{ R.drawable.car_arrears_n, R.drawable.car_arrears_ne, R.drawable.car_arrears_e,
					R.drawable.car_arrears_se, R.drawable.car_arrears_s, R.drawable.car_arrears_sw,
					R.drawable.car_arrears_w, R.drawable.car_arrears_nw } };

	/**
	 * Heading labels in the same N..NW order as each ICONS row, so one direction index serves both
	 * tables.
	 */
	private static final int[] COURSES = { R.string.course_n, R.string.course_ne, R.string.course_e,
			R.string.course_se, R.string.course_s, R.string.course_sw, R.string.course_w,
			R.string.course_nw };

	/**
	 * The heading as 0..7 (N, NE, ... NW): eight 45-degree sectors centred on 0, 45, ... 315, so
	 * 338..22 is north. Courses outside 0..359 are wrapped.
	 */
	private static int direction(int course) {
		// Java's % keeps the sign of the dividend, so adding 360 and applying % again brings
		// negatives into 0..359: -10 gives (-10 + 360) % 360 = 350.
		course = ((course % 360) + 360) % 360;
		// Adding 22 moves the sector edges by half a sector: 350 gives 372 / 45 = 8, which % 8
		// folds back to 0 (north), and 100 gives 122 / 45 = 2 (east).
		return ((course + 22) / 45) % 8;
	}

	public static int returnIconInt(int course, int status) {
		// An unknown status is drawn as not enabled.
		if (status < 0 || status >= ICONS.length)
			status = 0;
		return ICONS[status][direction(course)];
	}

	public static int returnCourse(int course) {
		return COURSES[direction(course)];
	}
}
