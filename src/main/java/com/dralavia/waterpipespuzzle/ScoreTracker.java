/*
 * Static helpers over one private preferences file that holds the furthest level reached and the
 * sound on/off setting. Each call opens the file through the given context, so no state is kept
 * between calls.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.content.SharedPreferences;

public class ScoreTracker
{

    public static int getCurrentLevel(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);

        // Defaults to 1 when nothing is stored.
        int level = sp.getInt("com.dralavia.waterpipespuzzle.currentlevel", 1);
        return level;
    }

    public static boolean isSoundOn(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        // Sound counts as on until setSoundOn stores false.
        boolean isSoundOn = sp.getBoolean("com.dralavia.waterpipespuzzle.isSoundOn", true);
        return isSoundOn;
    }

    public static void saveCurrentLevel(Context context, int level)
    {
        SharedPreferences sp = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int curLevel = getCurrentLevel(context);
        // Only ever raises the stored level: with 5 stored, saving 3 leaves 5 and saving 7 stores
        // 7. Equal or lower values write nothing.
        if (level > curLevel)
        {
            editor.putInt("com.dralavia.waterpipespuzzle.currentlevel", level);
            editor.apply();
        }
    }

    public static void setSoundOn(Context context, boolean isSoundOn)
    {
        SharedPreferences sp = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("com.dralavia.waterpipespuzzle.isSoundOn", isSoundOn);
        editor.apply();
    }
}
