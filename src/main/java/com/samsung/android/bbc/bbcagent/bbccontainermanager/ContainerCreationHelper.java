/*
 * Shares one pending container-creation setup through a lazily created instance that copies the
 * creation params from ContainerCreationInfo, along with their configuration type, into static
 * fields. Creation counts as initialized while the params are non-null. resetCreationInfo clears
 * these fields and ContainerCreationInfo's values and drops the instance, so the next getInstance
 * rebuilds it from whatever ContainerCreationInfo then holds.
 */
package com.samsung.android.bbc.bbcagent.bbccontainermanager;

import com.samsung.android.bbccommon.ContainerParamsWrapper;
import com.sec.enterprise.knox.container.KnoxConfigurationType;

public class ContainerCreationHelper {
    private static ContainerCreationHelper instance = null;
    private static ContainerParamsWrapper containerCreationParams = null;
    private static KnoxConfigurationType knoxConfigurationtype = null;
    /**
     * Picks up params already stored in ContainerCreationInfo, so after a reset a fresh instance
     * starts with null.
     */
    private ContainerCreationHelper() {
        containerCreationParams = ContainerCreationInfo.getContainerCreationParams();
        if(containerCreationParams != null) {
            knoxConfigurationtype = containerCreationParams.getConfigurationType();
        }
    }
    public static ContainerCreationHelper getInstance() {
        if(instance == null) {
            instance = new ContainerCreationHelper();
        }
        return instance;
    }
    /**
     * A null param clears the params but keeps the previous configuration type.
     */
    public void setContainerCreationParam(ContainerParamsWrapper param) {
        containerCreationParams = param;
        if(containerCreationParams != null) {
            knoxConfigurationtype = containerCreationParams.getConfigurationType();
        }
    }
    public boolean isContainerCreationInitialized() {
        if(containerCreationParams != null)
            return true;
        else
            return false;
    }
    public void resetCreationInfo() {
        // Dropping the instance makes the next getInstance run the constructor again.
        instance = null;
        containerCreationParams = null;
        knoxConfigurationtype = null;
        ContainerCreationInfo.setName(null);
        ContainerCreationInfo.setPassword(null);
        ContainerCreationInfo.setPasswordType(0);
        ContainerCreationInfo.setBackupPin(null);
        ContainerCreationInfo.setContainerCreationParams(null);
        ContainerCreationInfo.setFingerprintPlus(false);
        ContainerCreationInfo.setSimplePassword(false);
    }
}
