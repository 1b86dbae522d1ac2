// Stand-in for Firebase Analytics: events are only written to the log, nothing is kept or sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        Log.d("FirebaseAnalytics", "event " + name + (params != null ? " " + params : ""));
    }

    public static class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param
    {
        public static final String ITEM_NAME = "item_name";
    }
}
