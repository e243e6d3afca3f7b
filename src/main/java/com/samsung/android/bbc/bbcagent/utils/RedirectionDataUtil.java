/*
 * Keeps one process-wide wrapper around the private "GSLBInfo" SharedPreferences file, storing the
 * server address list as a JSON string and reading it and a second URL key back.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public class RedirectionDataUtil {
  // singleton instance
  private static RedirectionDataUtil sPreferences;
  // SharedPreferences instance
  final SharedPreferences mSharedPreferences;

  private RedirectionDataUtil(Context context) {
    mSharedPreferences = context.getSharedPreferences("GSLBInfo", Context.MODE_PRIVATE);
  }

  /**
   * Only the first call's context opens the preferences; later calls return the same instance.
   */
  public static synchronized RedirectionDataUtil getRedirectionDataUtil(Context context) {
    if (sPreferences == null) {
      sPreferences = new RedirectionDataUtil(context);
    }
    return sPreferences;
  }

  public void setBBCServerAddr(JSONArray value) {
    // commit() writes synchronously; getBBCServerAddr returns this string, or null if nothing was
    // stored.
    mSharedPreferences.edit().putString("BBC_SERVER_ADDR", value.toString()).commit();
  }
  public String getBBCServerAddr() {
    return mSharedPreferences.getString("BBC_SERVER_ADDR", null);
  }
  public String getSURL(){
    return mSharedPreferences.getString("S_BBC_URL", null);
  }

}
