// Stand-in for Firebase Performance's Trace: logs its duration when stopped, records nothing.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace
{
    private final String name;
    private long startTime;

    public Trace(String name)
    {
        this.name = name;
    }

    public void start()
    {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop()
    {
        Log.d("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
