/*
 * Derives a character level and progress bar from LevelStateManager's points, persists them, and
 * maps levels to portraits and unlockable packs. State is static and shared; getInstance builds
 * the single instance once, loading 30 asset images, and recalculates the level on every call, so
 * values track point changes.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class GameProgress {
    private static GameProgress instance;
    private static int level = 1;
    private static int progress;
    private static int baseXp = 30;
    private static int xpStep = 5;
    private static int xpToNextLevel = 30;
    /**
     * Index i holds the image for level i + 1; filled once by the constructor.
     */
    private static final Drawable[] characterImages = new Drawable[30];

    public static int getImageCount() {
        return characterImages.length;
    }

    /**
     * Levels from 30 up reuse the last image; level is at least 1, so level - 1 stays in range.
     */
    public Drawable getCurrentImage() {
        if(level >= 30)
            return characterImages[characterImages.length-1];
        return characterImages[level-1];
    }

    public static GameProgress getInstance(Context context) {
        if(instance == null)
            instance = new GameProgress(context);
        instance.recalculateLevel(context);
        return instance;
    }

    private GameProgress(Context context) {
        for(int i = 0; i < characterImages.length; i++) {
            characterImages[i] = MainMenu.loadAssetDrawable(
                    context.getApplicationContext(), "character_images/" + (i + 1) + ".png"
            );
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * xpToNextLevel is at least 30, so no division by zero; e.g. progress 5 of 40 gives 12.
     */
    public int getProgressPercent() {
        return progress * 100 / xpToNextLevel;
    }

    public int getXpToNextLevel() {
        return xpToNextLevel;
    }

    public int getXpForLevel(int lvl) {
        return baseXp + (int) ((lvl - 1) * xpStep);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Each level costs 5 more than the last, starting at 30; leftover points become progress. E.g.
     * 700 stored points give 70: pay 30 (level 2, 40 left), pay 35 (level 3, 5 left); 5 < 40 stops
     * with level 3, progress 5, next 40.
     */
    private boolean recalculateLevel(Context context) {
        int points = LevelStateManager.getInstance(context).getPoints() / 10;
        System.out.println("CHARACTER__ points = " + points);
        int xp = getXpForLevel(1);

        int gainedLevels = 1;
        while(points > 0 && points >= xp) {
            points -= xp;
            gainedLevels++;
            xp += xpStep;
        }

        progress = points;
        xpToNextLevel = xp;

        boolean levelUp = level < gainedLevels;
        level = gainedLevels;

        saveProgress(context);

        return levelUp;
    }

    /**
     * Fixed 25 regardless of level.
     */
    public int getBonusCoins() {
        return 5 * 5;
    }

private void saveProgress(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).edit();

    editor.putInt("com.dralavia.waterpipespuzzle.XP_LEVEL_PREF", level).putInt("com.dralavia.waterpipespuzzle.PROGRESS_PREF", progress).apply();
}

    /**
     * Clamps both ends, unlike getCurrentImage, which clamps only the top.
     */
    public Drawable getImageForLevel(int expectedLevel) {
        if(expectedLevel <= 0) return characterImages[1-1];
        if(expectedLevel >= 30) return characterImages[30-1];
        return characterImages[expectedLevel-1];
    }

    /**
     * Returns the packs still locked at this level and writes a true unlock flag for each reached
     * one; e.g. level 3 returns [F] and flags M and P. Thresholds match getRequiredLevel.
     */
    public ArrayList<GameMode> getUnlockedPackages(Context context) {
        ArrayList<GameMode> packages = new ArrayList<>();
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).edit();
        if(level < 4)
            packages.add(GameMode.F);
        else
            editor.putBoolean(GameMode.F.getPackageUnlockPref(), true);
        if(level < 3)
            packages.add(GameMode.M);
        else
            editor.putBoolean(GameMode.M.getPackageUnlockPref(), true);
        if(level < 2)
            packages.add(GameMode.P);
        else
            editor.putBoolean(GameMode.P.getPackageUnlockPref(), true);
        editor.apply();
        return packages;
    }

    public int getRequiredLevel(GameMode aPackage) {
        switch (aPackage) {
            case P:
                return 2;
            case M:
                return 3;
            case F:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the pack unlocked exactly at this level, or null at level 1 and from 5 up.
     */
    public GameMode getCurrentPackage() {
        switch (level) {
            case 2:
                return GameMode.P;
            case 3:
                return GameMode.M;
            case 4:
                return GameMode.F;
        }
        return null;
    }
}
