/*
 * Reports whether the device has a TEE container file and a TUI device node by checking fixed
 * filesystem paths. Each check logs its result and turns any exception into false.
 * isKinibiAvailable needs both checks to pass; it runs the container check first and skips the TUI
 * check when that fails.
 */
package com.talnobex.kinibi.checker.utils;

import com.samsung.android.bbc.bbcagent.utils.Log;

import java.io.File;

public class Checker {
    public static boolean isContainerAvailable() {
        try {
            // The loop returns at the first path that is an existing non-directory, so the search
            // order decides which path gets logged. An empty array falls through to false.
            for (int i = 0; i < Constants.CONTAINER_SEARCH_PATH.length; i++) {
                File tcContainerFile = new File(Constants.CONTAINER_SEARCH_PATH[i]);
                if (tcContainerFile.exists() && !tcContainerFile.isDirectory()) {
                    Log.d("Checker", "isContainerAvailable() found : " + tcContainerFile.getAbsolutePath());
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d("Checker", "isContainerAvailable() exception has occured");
            e.printStackTrace();
        }
        Log.d("Checker", "isContainerAvailable() not found. return false");
        return false;
    }

    public static boolean isTuiAvailable() {
        try {
            File tuiDeviceFile = new File("/dev/t-base-tui");
            if (tuiDeviceFile.exists() && !tuiDeviceFile.isDirectory()) {
                Log.d("Checker", "isTuiAvailable() found : " + tuiDeviceFile.getAbsolutePath());
                return true;
            }
        } catch (Exception e) {
            Log.d("Checker", "isTuiAvailable() exception has occured");
            e.printStackTrace();
        }
        Log.d("Checker", "isTuiAvailable() not found. return false");
        return false;
    }

    public static boolean isKinibiAvailable() {
        return isContainerAvailable() && isTuiAvailable();
    }
}
