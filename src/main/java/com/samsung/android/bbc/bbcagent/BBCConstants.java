package com.samsung.android.bbc.bbcagent;

/*
 *  This class will maintain the constants which are used in BBC app
 */
public class BBCConstants {


    /**inner class which will hold all the constants used for communication with Network Manager part
     *
     */
    public static class NetworkManager {
        /**
         * Each constant pairs a serial number string with a short alias.
         */
        public enum PUBSerialNumber {
            BBC_SN("FB71E6097C387475CDFD65AA5C78FDD0EDFA3EA43E8BD5F90E9305D5D197B6A1", "bbc-agent");

            private String alias = null;
            private String mPUBSerialNumber = null;

            PUBSerialNumber(String serialNumber, String mAlias) {
                mPUBSerialNumber = serialNumber;
                alias = mAlias;
            }

            public String getSerialNumebr() {
                return mPUBSerialNumber;
            }

            public String getAlias() {
                return alias;
            }
        }

        public enum ServerConnectionType {
            HTTPS
        }
    }
}
