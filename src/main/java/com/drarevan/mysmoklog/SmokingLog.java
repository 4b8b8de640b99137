/*
 * Holds one logged entry: its time in milliseconds, an interval, and a Date built from that time
 * for calendar fields.
 */
package com.drarevan.mysmoklog;

import java.util.Date;

public class SmokingLog {
	private Date mDate;
	private long mTime;
	private long mInterval;
	
	// constructor
	public SmokingLog(long time, long interval) {
		mDate = new Date(time);
		mTime = time;
		mInterval = interval;
	}
	
	// getters
	public long getTime() { return mTime; }
	public long getInterval() { return mInterval; }
	
	// getters
	public int getYear() { return mDate.getYear() + 1900; }
	/**
	 * Months run from 0 to 11.
	 */
	public int getMonth() { return mDate.getMonth(); }
	public int getDay() { return mDate.getDate(); }
}
