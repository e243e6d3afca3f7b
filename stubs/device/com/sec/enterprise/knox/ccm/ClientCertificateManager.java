/*
 * Stand-in for the device platform's client certificate manager (not the platform's code). There
 * is no secure key store on this machine: no version and no default certificate.
 */
package com.sec.enterprise.knox.ccm;

import java.util.HashSet;
import java.util.Set;

public class ClientCertificateManager {
    CCMProfile mProfile;
    final Set<String> mExemptPackages = new HashSet<>();

    public boolean setCCMProfile(CCMProfile profile) {
        mProfile = profile;
        return true;
    }

    public String getCCMVersion() {
        return null;
    }

    public boolean addPackageToExemptList(String packageName) {
        mExemptPackages.add(packageName);
        return true;
    }

    public String getDefaultCertificateAlias() {
        return null;
    }
}
