/*
 * Stand-in for the device platform's client certificate manager profile (not the platform's code).
 */
package com.sec.enterprise.knox.ccm;

public class CCMProfile {
    public boolean whiteListAllPackages = false;
}
