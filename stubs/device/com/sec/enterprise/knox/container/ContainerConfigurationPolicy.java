/*
 * Stand-in for the device platform's container configuration policy (not the platform's code): it
 * keeps each setting the agent makes.
 */
package com.sec.enterprise.knox.container;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ContainerConfigurationPolicy {
    final Map<String, Boolean> mSettings = new HashMap<>();

    public boolean setEnforceAuthForContainer(boolean enforce) {
        mSettings.put("enforceAuth", enforce);
        return true;
    }

    public boolean enableNFC(boolean enable, Bundle data) {
        mSettings.put("nfc", enable);
        return true;
    }

    public boolean enableBluetooth(boolean enable, Bundle data) {
        mSettings.put("bluetooth", enable);
        return true;
    }

    public boolean enableExternalStorage(boolean enable) {
        mSettings.put("externalStorage", enable);
        return true;
    }

    public boolean enableUsbAccess(boolean enable, Bundle data) {
        mSettings.put("usbAccess", enable);
        return true;
    }
}
