/*
 * Forwards debug, info, warning and error messages and stack-trace formatting to
 * android.util.secutil.Log, passing tag and message unchanged.
 */
package com.samsung.android.bbc.bbcagent.utils;

public class BBCLog {
    public static void d(String TAG,String msg){
        android.util.secutil.Log.d(TAG, msg);
    }
    public static void i(String TAG,String msg){
        android.util.secutil.Log.i(TAG, msg);
    }
    public static void w(String TAG,String msg){
        android.util.secutil.Log.w(TAG, msg);
    }
    public static void e(String TAG,String msg){
        android.util.secutil.Log.e(TAG, msg);
    }
    public static String getStackTraceString(Throwable tr){
       return android.util.secutil.Log.getStackTraceString(tr);
    }


}
