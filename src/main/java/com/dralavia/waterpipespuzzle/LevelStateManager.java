/*
 * Keeps the player's level progress and points in SharedPreferences, with level and
 * daily-challenge states stored as JSON arrays of LevelState. One instance is created by
 * getInstance or init; the mode's level states live in static fields, so init, or the static
 * getUnlockedLevelsCount, works on whichever mode was set last. Reads fill in defaults and save
 * them back, and every change to points or states is written at once with apply(). Level states
 * are kept per mode and per milestone key suffix, with an empty milestone meaning the mode's main
 * levels.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class LevelStateManager {
    /**
     * Static, and set by the constructors or setContext; the static methods need it, and gson,
     * before they run.
     */
    private static SharedPreferences preferences;
    private int points;
    private static Gson gson;
    /**
     * States of the current mode and milestone, one per level, replaced each time the level type
     * is set.
     */
    private static LevelState[] levelStates;
    private static GameMode levelType;
    private LevelState[][] dailyStates;

    /**
     * Returns the index of the first UNLOCKED level, which is how many levels come before it:
     * saved [POINTS3, POINTS1, UNLOCKED, LOCKED] gives 2. With no UNLOCKED entry it returns the
     * full count for the milestone, and 0 if nothing is saved.
     */
    public static int getUnlockedLevelsCount(GameMode gameMode, String milestone){
        if(preferences.contains(gameMode.getLevelsStatesPrefs() + milestone)){
            String levelsStates = preferences.getString(gameMode.getLevelsStatesPrefs() + milestone, "");
            LevelState[] states = gson.fromJson(levelsStates, LevelState[].class);
            for (int i = 0; i < states.length; i++) {
                if (states[i] == LevelState.UNLOCKED)
                    return i;
            }
            if(milestone.isEmpty())
                return gameMode.getTotalLevelsCount();
            return gameMode.getAdditionalLevelsCount();
        }
        return 0;
    }

    /**
     * completeLevel compares ordinals, so the order matters: LOCKED is 0, POINTS1 to POINTS3 are 1
     * to 3, and UNLOCKED is 4.
     */
    public enum LevelState{
        LOCKED,POINTS1,POINTS2,POINTS3,
        UNLOCKED,
        ALL_LEVELS_COMPLETED
    }

    private static LevelStateManager instance;

    /**
     * Sets up only points and daily states; level states stay unset until init is called with a
     * mode.
     */
    private LevelStateManager(Context context){
        points = 0;
        gson = new Gson();
        preferences = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        points = preferences.getInt("com.dralavia.waterpipespuzzle.POINTS_PREF", 0);
        dailyStates = readDailyStates();
    }

    private LevelStateManager(Context context, GameMode levelType, String milestone){
        points = 0;
        gson = new Gson();
        preferences = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        points = preferences.getInt("com.dralavia.waterpipespuzzle.POINTS_PREF", 0);
        if(levelType != null){
            LevelStateManager.levelType = levelType;
            LevelStateManager.levelStates = readLevelStates(milestone);
        }
        dailyStates = readDailyStates();
    }

    public static LevelStateManager getInstance(Context context){
        if(instance == null){
            instance = new LevelStateManager(context);
        }
        return instance;
    }

    /**
     * An existing instance is reused, but a non-null mode still reloads the level states for that
     * mode and milestone. On first creation the states are read twice, once by the constructor and
     * once here.
     */
    public static LevelStateManager init(Context context, GameMode levelType, String milestone){
        if(instance == null){
            instance = new LevelStateManager(context, levelType, milestone);
        }
        if(levelType != null){
            setLevelType(levelType, milestone);
        }
        return instance;
    }

    /**
     * Swaps only the preferences; gson and the loaded states are left as they are.
     */
    public static void setContext(Context context){
        preferences = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
    }

    /**
     * With nothing saved, all 4 by 5 challenges start UNLOCKED; the defaults are not written back
     * until a purchase saves them.
     */
    private LevelState[][] readDailyStates() {
        LevelState[][] states = new LevelState[4][5];
        if(preferences.contains("com.dralavia.waterpipespuzzle.DAILY_CHALLENGES_LEVELS_STATES_PREF")){
            String statesJson = preferences.getString("com.dralavia.waterpipespuzzle.DAILY_CHALLENGES_LEVELS_STATES_PREF", "");
            states = gson.fromJson(statesJson, LevelState[][].class);
        }
        else {
            for (int i = 0; i < states.length; i++) {
                for (int j = 0; j < states[0].length; j++) {
                    states[i][j] = LevelState.UNLOCKED;
                }
            }
        }
        return states;
    }

    /**
     * The array length is the main or additional level count, chosen by whether the milestone is
     * empty. The result is always saved back, so a first read stores the defaults.
     */
    private static LevelState[] readLevelStates(String milestone) {
        System.out.println("TYPE__ levelStateManager readLevelStates = " + levelType.toString());
        int count;
        if(milestone.isEmpty())
            count = levelType.getTotalLevelsCount();
        else
            count = levelType.getAdditionalLevelsCount();
        LevelState[] states = new LevelState[count];
        if(count != 0 && preferences.contains(levelType.getLevelsStatesPrefs() + milestone)){
            String levelsStates = preferences.getString(levelType.getLevelsStatesPrefs() + milestone, "");
            states = gson.fromJson(levelsStates, LevelState[].class);
            // A shorter saved array, from a mode that has gained levels, is extended. For example,
            // saved [POINTS2, POINTS1] with 4 levels becomes [POINTS2, POINTS1, UNLOCKED, LOCKED]:
            // the first new level opens only if the last saved one has points.
            if(states.length < count){
                System.out.println("states.length() = " + states.length);
                LevelState[] temp = new LevelState[count];
                LevelState currState;
                for (int i = 0; i < count; i++) {
                    if(i < states.length) {
                        temp[i] = states[i];
                    } else {
                        if (i == 0) {
                            // An empty saved array: the first level opens, as in a new mode.
                            temp[i] = LevelState.UNLOCKED;
                        } else if (i == states.length) {
                            currState = states[i - 1];
                            switch (currState) {
                                case POINTS1:
                                case POINTS2:
                                case POINTS3:
                                    temp[i] = LevelState.UNLOCKED;
                                    break;
                                case UNLOCKED:
                                case LOCKED:
                                    temp[i] = LevelState.LOCKED;
                                    break;
                            }
                        }
                        else {
                            temp[i] = LevelState.LOCKED;
                        }
                    }
                }
                saveLevelStates(temp, milestone);
                return temp;
            }
        }
        else{
            // No saved data, or a count of 0: level 0 opens and the rest stay locked, and a count
            // of 0 gives an empty array.
            for (int i = 1; i < count; i++) {
                states[i] = LevelState.LOCKED;
            }
            if(count != 0)
                states[0] = LevelState.UNLOCKED;
        }
        saveLevelStates(states, milestone);
        return states;
    }


    private void savePoints(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("com.dralavia.waterpipespuzzle.POINTS_PREF", points);
        editor.apply();
    }

    private static void setLevelType(GameMode levelType, String milestone){
        LevelStateManager.levelType = levelType;
        LevelStateManager.levelStates = readLevelStates(milestone);
    }

    private void saveDailyStates(LevelState[][] dailyStates){
        String statesJson = gson.toJson(dailyStates, LevelState[][].class);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.dralavia.waterpipespuzzle.DAILY_CHALLENGES_LEVELS_STATES_PREF", statesJson);
        editor.apply();
    }

    private static void saveLevelStates(LevelState[] levelStates, String milestone){
        String statesJson = gson.toJson(levelStates, LevelState[].class);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(levelType.getLevelsStatesPrefs() + milestone, statesJson);
        editor.apply();
    }

    public LevelState[][] getDailyStates(){
        return dailyStates;
    }

    /**
     * Re-reads the daily states after a new day has removed the saved ones.
     */
    public void reloadDailyStates(){
        dailyStates = readDailyStates();
    }

    public LevelState getDailyState(int i, int j){
        return dailyStates[i][j];
    }

    /**
     * Any index at or past the level count for the milestone reports ALL_LEVELS_COMPLETED instead
     * of reading the array.
     */
    public LevelState getLevelState(int level, String milestone){
        System.out.println("STATES__ levelNumber = " + level);
        if(level >= (milestone.isEmpty() ? levelType.getTotalLevelsCount() : levelType.getAdditionalLevelsCount()))
            return LevelState.ALL_LEVELS_COMPLETED;
        return levelStates[level];
    }

    LevelState[] getLevelStates(){
        return levelStates;
    }

    /**
     * A world counts as done when none of its five daily challenges is still UNLOCKED; LOCKED
     * entries do not block it.
     */
    public boolean[] getUnlockedWorlds(){
        boolean[] worlds = new boolean[4];
        for (int i = 0; i < dailyStates.length; i++) {
            worlds[i] = true;
            for (int j = 0; j < dailyStates[0].length; j++) {
                if(dailyStates[i][j] == LevelState.UNLOCKED) {
                    worlds[i] = false;
                    break;
                }
            }
        }
        return worlds;
    }

    public int getPoints(){
        return points;
    }

    /**
     * Adds a flat 30 points and marks the challenge as POINTS3, then saves both.
     */
    public void purchaseDailyChallenge(int i, int j){
        points += 30;
        dailyStates[i][j] = LevelState.POINTS3;
        savePoints();
        saveDailyStates(dailyStates);
    }

    /**
     * Awards stars*10 points and keeps the best result for each level. A replay first takes away
     * the old award, but only if the new score is at least as high, so points grow by the
     * difference: POINTS2 replayed with 3 stars takes away 20 and adds 30, a net gain of 10.
     */
    public void completeLevel(int level, int stars, String milestone){
        int newPoints = stars * 10;
        LevelState currState = levelStates[level];
        if(currState != LevelState.UNLOCKED){
            switch (currState){
                case POINTS1: {
                    if(newPoints >= 10)
                        points -= 10;
                    break;
                }
                case POINTS2: {
                    if(newPoints >= 20 )
                        points -= 20;
                    break;
                }
                case POINTS3:{
                    if(newPoints >= 30 )
                        points -= 30;
                    break;
                }
            }
        }
        LevelState newLevelState;
        // Only 10 and 20 map to POINTS1 and POINTS2; any other score is recorded as POINTS3.
        if(newPoints == 10)
            newLevelState = LevelState.POINTS1;
        else if(newPoints == 20)
            newLevelState = LevelState.POINTS2;
        else
            newLevelState = LevelState.POINTS3;
        // UNLOCKED has the highest ordinal, so it is checked on its own. A worse replay, such as
        // POINTS3 with 1 star, changes neither the state nor the points, but both are still saved.
        if(currState.ordinal() <= newLevelState.ordinal() || currState == LevelState.UNLOCKED) {
            levelStates[level] = newLevelState;
            points += newPoints;
        }
        savePoints();
        saveLevelStates(levelStates, milestone);
    }

    /**
     * Writes the state as given, with no change to points; the index must be within the loaded
     * states.
     */
    public void setLevelState(int level, LevelState levelState, String milestone){
        levelStates[level] = levelState;
        saveLevelStates(levelStates, milestone);
    }

}
