/*
 * Holds one static method taking an int, whose body does nothing.
 */
package com.samsung.android.bbc.bbcagent.utils;

public class BBCVersion {

	public static void writeVersionInProperty(int CSCVersion){
	}
}
