/*
 * Answers device-capability questions from a Context: a quality tier chosen from screen density,
 * and total RAM with a low-memory test against a fixed byte threshold.
 */
package com.dralavia.waterpipespuzzle;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class AnimationSettings {
    public enum QualityLevel {
        LOW,
        MEDIUM,
        HIGH;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }

    /**
     * Returns only LOW or HIGH: LOW at or below the low-density bucket, HIGH for every denser
     * screen.
     */
    public static QualityLevel getDeviceTier(Context context) {
        if(context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_LOW)
            return QualityLevel.LOW;
        else
            return QualityLevel.HIGH;
    }

    public static long getTotalMemory(Context context) {
        // With no Context or no ActivityManager, the result equals the threshold, so isLowMemory
        // then reports true.
        long totalMemory = 1100000000L;
        if(context == null) return 1100000000L;
        ActivityManager mActivityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (mActivityManager != null) {
            mActivityManager.getMemoryInfo(mi);
            totalMemory = mi.totalMem;
        }
        return totalMemory;
    }

    public static boolean isLowMemory(Context context) {
        return getTotalMemory(context) <= 1100000000L;
    }
}
