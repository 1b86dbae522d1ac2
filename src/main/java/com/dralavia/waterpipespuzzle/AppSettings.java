package com.dralavia.waterpipespuzzle;

/**
 * Global mutable settings shared through static fields, read and written from across the app.
 */
public class AppSettings {
    public static int boardSize = 16;
    public static boolean mixedLevelsMode = false;

    public static boolean turnBasedMode = false;
    public static boolean adsEnabled = true;
    /**
     * 180 000 ms, i.e. three minutes.
     */
    public static long adIntervalMs = 180 * 1000;
    /**
     * 900 seconds, i.e. fifteen minutes.
     */
    public static long timeLimitSeconds = 15 * 60;
    public static long lastAdTime = 0;
    public static int hintLimit = 15;
    public static int interstitialStartLevel = 6;

    public static boolean firstRun = false;
    public static int selectedPackId;
    public static int dailyDayOfYear = -1;
    public static String levelsFolder = "levels/";
    public static String newLevelsFolder = "new_levels/";
    public static String turnBasedLevelsFolder = "turn_based_levels/";
    public static boolean inRussia = false;
    public static boolean showAdIfRefusedReward = true;
    public static String levelSetPostfix = "";
    public static GameMode currentPackage = GameMode.N;
    public static Callback dailyOfferCallback;
    public static boolean countryKnown = false;
    public static boolean dailyOfferShown = false;

    public static int currentIndex = 0;
    public static int rewardedVideoProbability = 100;
    public static int configuredRewardedVideoProbability = 100;

    /**
     * Gameplay counters and switches: levels played since the last interstitial, levels solved
     * in this run (housing prompt gate), and when the rate prompt is offered (past
     * rateStartLevel, every rateFrequency-th visit; must not be 0).
     */
    public static int levelsSinceAd = 0;
    public static int solvedLevelsCount = 0;
    public static int rateStartLevel = 10;
    public static int rateFrequency = 5;
    public static boolean toastSuppressed = false;
    public static boolean showStatusBar = false;
}
