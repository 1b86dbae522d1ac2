/*
 * Holds the screen size in static fields and turns percentages of width or diagonal into pixels.
 * It also scales text by the physical screen diagonal. The size getters throw ScreenSizeException
 * while the fields still hold -1, so setScreenSize must be called first.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dralavia.waterpipespuzzle.MainMenu;

public final class ScreenUtils {
    /**
     * -1 means not yet set.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    /**
     * Converts pixels to inches with the dpi and divides the diagonal by 5.5. A 3x4 inch screen
     * has a 5-inch diagonal, giving scale 0.909, so size 24 becomes about 21.8. JP and KR country
     * codes subtract 4 first, so 24 becomes 20 before scaling.
     */
    public static float scaledTextSize(WindowManager manager, Context context, int defaultTextSize){
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        float diagonalScale = (float) Math.sqrt(Math.pow(xInches,2)+Math.pow(yInches,2))/5.5f;
        if(MainMenu.getLocale(context).getCountry().equals("JP")) defaultTextSize -=4;

        if(MainMenu.getLocale(context).getCountry().equals("KR")) defaultTextSize -=4;
        return defaultTextSize*diagonalScale;
    }
    public static void setScreenSize(int w, int h){
        screenWidth = w;
        screenHeight = h;
    }
    public static int percentOfWidth(float percent){
        if(screenHeight < 0) throw new ScreenSizeException();
        return (int)((percent/100)*screenWidth);
    }
    /**
     * For 1080x1920 the diagonal is about 2202.9, so 3 percent gives 66 px.
     */
    public static int percentOfDiagonal(float percent){
        if(screenHeight < 0 || screenWidth < 0) throw new ScreenSizeException();
        float diagonal = (float)Math.sqrt(screenHeight * screenHeight + screenWidth * screenWidth);
        return (int)(percent * (diagonal / 100));
    }
    public static int percentOfWidthChecked(float percent){
        if(screenWidth < 0) throw new ScreenSizeException();
        return (int)((percent/100)*screenWidth);
    }
    public static int getHeight(){
        if(screenHeight < 0 || screenWidth < 0) throw new ScreenSizeException();
        return screenHeight;
    }
    public static int getWidth(){
        if(screenHeight < 0 || screenWidth < 0) throw new ScreenSizeException();
        return screenWidth;
    }
    private static class ScreenSizeException extends RuntimeException{
        private static String message = "Screen size was not initialized. Call GeneraUtil.initScreenSize() to initialize";

        private ScreenSizeException() {
            super(message);
        }
    }
}
