/*
 * Holds a package name and derives its public key string on demand through
 * Utility.getSHA256HexFormatOfPublicKey.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo;

import com.samsung.android.bbc.bbcagent.utils.Utility;

public class PackageInfoCollector {
    private String mPackageName = null;
    private String mPublickey = null;

    public PackageInfoCollector(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPublickey() {
        // Recomputed on every call, overwriting the previous value.
        mPublickey = Utility.getSHA256HexFormatOfPublicKey(mPackageName);

        return mPublickey;
    }
}
