/*
 * Stand-in for LitePal's LitePalApplication (LitePal is not served by a registry here): an
 * Application that makes its context known to LitePal.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context sContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = base;
    }

    public static Context getContext() {
        return sContext;
    }
}
