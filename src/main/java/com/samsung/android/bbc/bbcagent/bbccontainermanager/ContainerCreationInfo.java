/*
 * Holds the values for one pending container creation in static fields, so all callers share them
 * whatever instance they use. The other classes reach them only through these static setters and
 * the single params getter. ContainerCreationHelper.resetCreationInfo sets the name, password,
 * backup PIN and params back to null, the password type to 0, and both flags to false.
 */
package com.samsung.android.bbc.bbcagent.bbccontainermanager;

import com.samsung.android.bbccommon.ContainerParamsWrapper;

import java.util.List;

public class ContainerCreationInfo {
    private static String knoxName = null;
    private static String password = null;
    private static int passwordType = 0;
    private static String backupPin = null;
    /**
     * Read by the ContainerCreationHelper constructor and by the receiver's background task at the
     * moment it runs.
     */
    private static ContainerParamsWrapper containerCreationParams = null;
    private static List<String> containerAppList = null;
    private static int securityTimeOut = -1;
    private static String backupPinForPattern = null;
    private static boolean isFingerprintPlus = false;
    private static boolean simplePassword = false;
    public ContainerCreationInfo() {
    }
    public static void setFingerprintPlus(boolean isFingerPlus) {
        isFingerprintPlus = isFingerPlus;
    }
    public static void setName(String name) {
        knoxName = name;
    }

    public static void setPassword(String pwd) {
        password = pwd;
    }

    public static void setPasswordType(int lockType) {
        passwordType = lockType;
    }

    public static void setBackupPin(String pin) {
        backupPin = pin;
    }

    public static void setContainerCreationParams(ContainerParamsWrapper param) {
        containerCreationParams = param;
    }

    public static ContainerParamsWrapper getContainerCreationParams() {
        return containerCreationParams;
    }
    public static void setSimplePassword(boolean value) {
        simplePassword = value;
    }
}
