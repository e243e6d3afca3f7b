/*
 * Lets this package call BBCLog's static logging methods as Log.
 */
package com.samsung.android.bbc.bbcagent.utils;

public class Log extends BBCLog {
	
}
