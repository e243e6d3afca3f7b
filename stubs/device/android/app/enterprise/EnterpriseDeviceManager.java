/*
 * Stand-in for the device platform's "enterprise_policy" system service (not the platform's code).
 */
package android.app.enterprise;

import android.content.Context;

import com.samsung.android.bbccommon.KnoxHelper;

public class EnterpriseDeviceManager {
    private final Context mContext;
    private final ApplicationPolicy mApplicationPolicy = new ApplicationPolicy();

    public EnterpriseDeviceManager(Context context) {
        mContext = context;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return mApplicationPolicy;
    }

    /** The same flag that KnoxHelper.isAdminRemovable reads. */
    public boolean setAdminRemovable(boolean removable) {
        KnoxHelper.setAdminRemovable(mContext, removable);
        return true;
    }
}
