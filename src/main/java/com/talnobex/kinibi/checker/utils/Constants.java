/*
 * Holds the fixed filesystem paths that Checker.isContainerAvailable checks, in array order.
 */
package com.talnobex.kinibi.checker.utils;

public class Constants {
    // Locations where a TEE container file may be found.
    public static final String[] CONTAINER_SEARCH_PATH = {
        "/efs/00000000.authtokcont",
        "/efs/00000000.authtokcont.backup",
        "/efs/TEE/00000000.authtokcont",
        "/efs/TEE/00000000.authtokcont.backup",
        "/data/app/mcRegistry/00000000.authtokcont",
        "/data/app/mcRegistry/00000000.authtokcont.backup",
        "/data/app/mcRegistry/00000000.rootcont",
    };
}
