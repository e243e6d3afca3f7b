/*
 * Stand-in for the device platform's enterprise manager (not the platform's code).
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.samsung.android.bbccommon.BBCHelper;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {
    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();
    private final ClientCertificateManager mOwnerCCM = new ClientCertificateManager();
    private KnoxContainerManager mContainerManager;
    private int mContainerId = -1;

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    /** The manager of the container user, or null when id is not the container. */
    public synchronized KnoxContainerManager getKnoxContainerManager(Context context, int id) {
        if (!BBCHelper.isBBCContainer(id)) {
            return null;
        }
        if (mContainerManager == null || mContainerId != id) {
            mContainerManager = new KnoxContainerManager();
            mContainerId = id;
        }
        return mContainerManager;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy(Context context) {
        return mOwnerCCM;
    }
}
