package com.talnotia.neerus.ui;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;

import java.util.HashMap;

/**
 * The application. It loads the preferences at start, so that components started without an
 * activity (the GCM service, the keyword sync) find them, and hands out the analytics trackers.
 */
public class TalnotiaApplication extends Application {

    /** GLOBAL_TRACKER reports to AppConstant.GLOBAL_TRACKING_ID, APP_TRACKER to AppConstant.GA_TRACKING_ID. */
    public enum TrackerName {
        GLOBAL_TRACKER,
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.getInstance().init(this);
    }

    /** The tracker for trackerName, created on first use; never null. */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = mTrackers.get(trackerName);
        if (tracker == null) {
            String trackingId = (trackerName == TrackerName.GLOBAL_TRACKER)
                    ? AppConstant.GLOBAL_TRACKING_ID : AppConstant.GA_TRACKING_ID;
            tracker = GoogleAnalytics.getInstance(this).getTracker(trackingId);
            mTrackers.put(trackerName, tracker);
        }
        return tracker;
    }
}
