/*
 * Stand-in for the device platform's container creation parameters (not the platform's code), as
 * the BBC_CONTAINER broadcast carries them.
 */
package com.samsung.android.bbccommon;

import android.content.Intent;

import com.sec.enterprise.knox.container.KnoxConfigurationType;

public class ContainerParamsWrapper {
    final KnoxConfigurationType mType;
    final int mRequestId;
    String mName;
    String mPassword;
    boolean mLockTypeSet;

    private ContainerParamsWrapper(KnoxConfigurationType type, int requestId) {
        mType = type;
        mRequestId = requestId;
    }

    /** Null when the broadcast names no configuration type or carries no request id. */
    public static ContainerParamsWrapper parse(Intent intent) {
        String type = intent.getStringExtra("configurationType");
        int requestId = intent.getIntExtra("requestId", -1);
        if (type == null || requestId < 0) {
            return null;
        }
        return new ContainerParamsWrapper(new KnoxConfigurationType(type), requestId);
    }

    public KnoxConfigurationType getConfigurationType() {
        return mType;
    }

    public void setName(String name) {
        mName = name;
    }

    /** The container is locked by the password set below. */
    public void setLockType() {
        mLockTypeSet = true;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
