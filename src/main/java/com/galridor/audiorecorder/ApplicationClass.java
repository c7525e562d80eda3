/*
 * Application subclass that starts crash reporting as the base context attaches, then in onCreate
 * keeps a static handle from d.a and initializes Logger; getTracker builds one tracker from that
 * handle on first use and caches it.
 */
package com.galridor.audiorecorder;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.h;
import com.galridor.util.Logger;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mailTo = "developer@app.example",
        mode = ReportingInteractionMode.SILENT)
public class ApplicationClass extends Application {

    private static d googleAnalytics;
    private static h tracker;
    public HashMap<Object,h> trackers = new HashMap<>();
    public static int counter = 0;


    /**
     * Synchronized so that racing first callers share one tracker; call it only after onCreate has
     * set googleAnalytics.
     */
    public final synchronized h getTracker() {
        if (tracker == null) {
            tracker = googleAnalytics.c();
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        googleAnalytics = d.a(this);
        Logger.init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
