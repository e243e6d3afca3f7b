/*
 * Stand-in for the device platform's container manager (not the platform's code). Like the
 * platform's setup wizard, createContainer answers with the BBC_CONTAINER broadcast to the agent.
 */
package com.sec.enterprise.knox.container;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import com.samsung.android.bbccommon.BBCHelper;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;

public class KnoxContainerManager {
    private static int sNextRequestId = 0;
    private final ClientCertificateManager mCCM = new ClientCertificateManager();
    private final ContainerConfigurationPolicy mPolicy = new ContainerConfigurationPolicy();

    public KnoxContainerManager() {
    }

    /** A request id (>= 0), answered by the BBC_CONTAINER broadcast; -1 when a container exists. */
    public static int createContainer(String type) {
        Application app = ActivityThread.currentApplication();
        if (BBCHelper.getBBCContainerId(app, false) >= 100) {
            return -1;
        }
        int requestId = sNextRequestId++;
        Intent intent = new Intent("com.sec.knox.install.BBC_CONTAINER");
        intent.setPackage(app.getPackageName());
        intent.putExtra("configurationType", type);
        intent.putExtra("requestId", requestId);
        app.sendBroadcast(intent);
        return requestId;
    }

    /** 0 when the container user was dropped with its packages, -1 when there is none. */
    public static int removeContainer(int id) {
        return BBCHelper.removeUser(id) ? 0 : -1;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return mCCM;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return mPolicy;
    }
}
