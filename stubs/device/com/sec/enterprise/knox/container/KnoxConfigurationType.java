/*
 * Stand-in for the device platform's container configuration type (not the platform's code): the
 * configuration named by the BBC_CONTAINER broadcast.
 */
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    private final String mName;

    public KnoxConfigurationType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
