/*
 * Holds the four device values (device ID, sales code, country ISO and MCC) that setBBCServerAddr
 * fills from DeviceInfoCollector and CreateJSON turns into the redirection request; every field
 * starts null and is returned exactly as set.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

/**
 * devide id ,salescode, countoryiso, mcc 제공한다.
 */
public class RedirectionRequestInfo {

    private String mDeviceID = null;
    private String mCountryISO = null;
    private String mSalesCode = null;
    private String mMCC = null;

    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
    }

    public void setCountryISO(String countryISO) {
        this.mCountryISO = countryISO;
    }

    public void setSalesCode(String salesCode) {
        this.mSalesCode = salesCode;
    }

    public void setMCC(String MCC) {
        this.mMCC = MCC;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getCountryISO() {
        return mCountryISO;
    }

    public String getSalesCode() {
        return mSalesCode;
    }

    public String getMCC() {
        return mMCC;
    }

}
