// Stand-in for Firebase Performance Monitoring: traces only write log lines.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance
{
    public static Trace startTrace(String traceName)
    {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
