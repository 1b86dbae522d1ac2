// Stand-in for the Facebook SDK's AppEventsLogger: events are only written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
    private AppEventsLogger()
    {
    }

    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)
    {
        Log.d("AppEventsLogger", "event " + eventName);
    }
}
