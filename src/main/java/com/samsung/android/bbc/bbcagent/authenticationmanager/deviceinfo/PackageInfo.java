/*
 * Holds a package name and public key string, both null until set. DataManager fills it from
 * PackageInfoCollector before JSON serialization.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo;

public class PackageInfo {
    private String mPackageName = null;
    private String mPublickey = null;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setPublickey(String publickey) {
        mPublickey = publickey;
    }

    public String getPublickey() {
        return mPublickey;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
