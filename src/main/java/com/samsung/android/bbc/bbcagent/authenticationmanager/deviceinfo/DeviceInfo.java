package com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo;

/**
 * Plain holder for request fields; several fields have no setter here and stay null.
 */
public class DeviceInfo {
    private String mIMEI = null;
    private String mModel = null;
    private String mAndroidVersion = null;
    private String mBuildNumber = null;
    private String mMCC = null;
    private String mEsdkVer = null;
    private String mDeviceCarrier = null;
    private String mSimCarrier1 = null;
    private String mSimCarrier2 = null;
    private String mClientTimeZone = null;
    private String mCountryCode = null;

    /**
     * @param iMEI the mIMEI to set
     */
    public void setIMEI(String iMEI) {
        mIMEI = iMEI;
    }

    /**
     * @param model the mModel to set
     */
    public void setModel(String model) {
        mModel = model;
    }

    /**
     * @param androidVersion the mAndroidVersion to set
     */
    public void setAndroidVersion(String androidVersion) {
        mAndroidVersion = androidVersion;
    }

    /**
     * @param mCC the mMCC to set
     */
    public void setMCC(String mCC) {
        mMCC = mCC;
    }

    public void setSimCarrier1(String simCarrier) {
        this.mSimCarrier1 = simCarrier;
    }

    public void setSimCarrier2(String simCarrier) {
        this.mSimCarrier2 = simCarrier;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    /**
     * @return the mIMEI
     */
    public String getIMEI() {
        return mIMEI;
    }

    /**
     * @return the mModel
     */
    public String getModel() {
        return mModel;
    }

    /**
     * @return the mAndroidVersion
     */
    public String getAndroidVersion() {
        return mAndroidVersion;
    }

    /**
     * @return the mMCC
     */
    public String getMCC() {
        return mMCC;
    }

    /**
     * @return the mSimCarrier1
     */
    public String getSimCarrier1() {
        return mSimCarrier1;
    }

    /**
     * @return the mSimCarrier2
     */
    public String getSimCarrier2() {
        return mSimCarrier2;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
