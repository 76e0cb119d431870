/*
 * Plain data holder for one tracked item's position, latest time, status, course, speed and stop
 * state; it has no behavior, so callers fill and read the public fields directly.
 */
package com.fw.gps.model;

/**
 * 
 * 设备位置经纬度 ,
 * */
public class Location {
	/**
	 * 车辆lotNo
	 */
	public int deviceid;

	public double lat;
	public double lng;

	/**
	 * 最后时间
	 */
	public String time;

	/**
	 * 车型id
	 */
	public int model;

	/**
	 * 车辆名称
	 */
	public String name;

	/**
	 * 航向
	 */
	public String course;

	/**
	 * 图标id
	 */
	public int intStatus;

	public double speed;

	public String strStatus;

	public int isGPS;

	/**
	 * 停车时间
	 */
	public String StopTime;
	
	/**
	 * 停车标志
	 */
	public boolean isStop;
	
	public String modelName;
}
