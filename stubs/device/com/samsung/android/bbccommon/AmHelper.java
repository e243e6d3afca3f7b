/*
 * Stand-in for the device platform's activity manager helper (not the platform's code): it keeps
 * which users run and hands activity calls on to the host.
 */
package com.samsung.android.bbccommon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmHelper {
    static final Set<Integer> sRunning = Collections.synchronizedSet(new HashSet<>(Collections.singleton(0)));

    public static boolean startUserInBackground(int userId) {
        if (userId != 0 && !BBCHelper.isBBCContainer(userId)) {
            return false;
        }
        sRunning.add(userId);
        return true;
    }

    public static boolean isUserRunning(int userId, boolean orStopping) {
        return sRunning.contains(userId);
    }

    public static int stopUser(int userId) {
        return sRunning.remove(userId) ? 0 : -1;
    }

    public static void startActivityAsCaller(Activity activity, Intent intent, IBinder resultTo, int userId) {
        if (userId == UserHandle.USER_OWNER) {
            activity.startActivity(intent);
        } else {
            activity.startActivityAsUser(intent, UserHandle.of(userId));
        }
    }

    public static void setContentUserHint(Intent intent, int userId) {
        intent.prepareToLeaveUser(userId);
    }

    public static List<ActivityManager.RecentTaskInfo> getRecentTasksForUser(ActivityManager am, int maxNum, int flags, int userId) {
        return am.getRecentTasks(maxNum, flags);
    }
}
