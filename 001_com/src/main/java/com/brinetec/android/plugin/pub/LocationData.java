package com.brinetec.android.plugin.pub;

/**
 * 经纬度数据结构
 * 
 */
public class LocationData {
	/** 经度 */
	public double lon;
	/** 纬度 */
	public double lat;
}
