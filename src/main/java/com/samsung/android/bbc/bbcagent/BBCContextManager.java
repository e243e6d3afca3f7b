/*
 * Stores the Application instance statically in onCreate so code without a Context can fetch one;
 * the field is null before then.
 */
package com.samsung.android.bbc.bbcagent;

import android.app.Application;
import android.content.Context;

public class BBCContextManager extends Application {

    private static Context bbcContext;

    @Override
    public void onCreate() {
        super.onCreate();
        bbcContext = this;
    }

    public static Context getBBCContext() {
        return bbcContext;
    }
}
