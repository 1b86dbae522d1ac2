/*
 * Per-mode configuration table. Each constant bundles its level counts, tutorial text ids and
 * image entries, interactive tutorial texts, a background drawable, and the names of the
 * preference files for its unlock flag and its level states. All values are fixed when the
 * constants are built and are exposed through getters. The only computed value is
 * getTotalLevelsCount, which consults AppSettings.mixedLevelsMode.
 */
package com.dralavia.waterpipespuzzle;

public enum GameMode
{
    /**
     * Arguments follow the constructor order: total levels, additional levels, tutorial text ids,
     * tutorial image entries, interactive texts, background, unlock pref name, then level-states
     * pref name. Text and image arrays pair up by index with equal lengths per mode (N 3, P 5, M
     * 4, F 3, C 4), and only the first image entry is non-empty. The interactive arrays are
     * separate and may repeat ids; P, for example, lists its third text twice.
     */
    N(1024, 256, new int[]{R.string.tutorial_text_for_normal_mode_1, R.string.tutorial_text_for_normal_mode_2, R.string.tutorial_text_for_normal_mode_3}, new String[]{"tutorial/n/", "", ""}, new int[]{R.string.tutorial_text1, R.string.tutorial_text2, R.string.tutorial_text3, R.string.tutorial_text4}, R.drawable.background, "com.dralavia.waterpipespuzzle.NORMAL_UNLOCK_PREF", "com.dralavia.waterpipespuzzle.LEVELS_STATES_PREF"),
    P(128, 256, new int[]{R.string.tutorial_text_for_pressure_mode_1, R.string.tutorial_text_for_pressure_mode_2, R.string.tutorial_text_for_pressure_mode_3, R.string.tutorial_text_for_pressure_mode_4, R.string.tutorial_text_for_pressure_mode_5}, new String[]{"tutorial/p/", "", "", "", ""}, new int[]{R.string.tutorial_text_for_pressure_mode_1, R.string.tutorial_text_for_pressure_mode_2, R.string.tutorial_text_for_pressure_mode_3, R.string.tutorial_text_for_pressure_mode_3, R.string.tutorial_text_for_pressure_mode_4, R.string.tutorial_text_for_pressure_mode_5}, R.drawable.background, "com.dralavia.waterpipespuzzle.PRESSURE_UNLOCK_PREF", "com.dralavia.waterpipespuzzle.LEVELS_STATES_PREF_PRESSURE"),
    M(128, 256, new int[]{R.string.tutorial_text_for_multivalve_mode_1, R.string.tutorial_text_for_multivalve_mode_2, R.string.tutorial_text_for_multivalve_mode_3, R.string.tutorial_text_for_multivalve_mode_4}, new String[]{"tutorial/m/", "", "", ""}, new int[]{R.string.tutorial_text_for_multivalve_mode_1, R.string.tutorial_text_for_multivalve_mode_1, R.string.tutorial_text_for_multivalve_mode_2, R.string.tutorial_text_for_multivalve_mode_3, R.string.tutorial_text_for_multivalve_mode_4}, R.drawable.background, "com.dralavia.waterpipespuzzle.MULTIVALVE_UNLOCK_PREF", "com.dralavia.waterpipespuzzle.LEVELS_STATES_PREF_MULTIVALVE"),
    F(128, 256, new int[]{R.string.tutorial_text_for_fire_mode_1, R.string.tutorial_text_for_fire_mode_2, R.string.tutorial_text_for_fire_mode_3}, new String[]{"tutorial/f/", "", ""}, new int[]{R.string.tutorial_text_for_fire_mode_1, R.string.tutorial_text_for_fire_mode_2, R.string.tutorial_text_for_fire_mode_2, R.string.tutorial_text_for_fire_mode_3, R.string.tutorial_text_for_fire_mode_3, R.string.tutorial_text_for_fire_mode_3}, R.drawable.background, "com.dralavia.waterpipespuzzle.FIRE_UNLOCK_PREF", "com.dralavia.waterpipespuzzle.LEVELS_STATES_PREF_FIRE"),
    /**
     * C is the only mode with zero additional levels.
     */
    C(256, 0, new int[]{R.string.tutorial_text_for_construct_mode_1, R.string.tutorial_text_for_construct_mode_2, R.string.tutorial_text_for_construct_mode_3, R.string.tutorial_text_for_construct_mode_4}, new String[]{"tutorial/c/", "", "", ""}, new int[]{R.string.tutorial_text_for_construct_mode_1, R.string.tutorial_text_for_construct_mode_2, R.string.tutorial_text_for_construct_mode_4}, R.drawable.background, "com.dralavia.waterpipespuzzle.CONSTRUCT_UNLOCK_PREF", "com.dralavia.waterpipespuzzle.LEVELS_STATES_PREF_CONSTRUCT");

    /**
     * The getters return these arrays by reference, so a caller that writes into one changes it
     * for every later user of that mode.
     */
    private int[] textId, interactiveTutorialsIds;
    private String[] imageId;
    private int totalLevelsCount;
    private int additionalLevelsCount;
    private int backgroundId;
    private String levelsStatesPrefs;
    private String packageUnlockPref;

    GameMode(int totalLevelsCount, int additionalLevelsCount, int[] textId, String[] imageId, int[] interactiveTutorialsIds, int backgroundId, String packageUnlockPref, String levelsStatesPrefs)
    {
        this.textId = textId;
        this.imageId = imageId;
        this.backgroundId = backgroundId;
        this.interactiveTutorialsIds = interactiveTutorialsIds;
        this.totalLevelsCount = totalLevelsCount;
        this.additionalLevelsCount = additionalLevelsCount;
        this.packageUnlockPref = packageUnlockPref;
        this.levelsStatesPrefs = levelsStatesPrefs;
    }

    public int getAdditionalLevelsCount()
    {
        return additionalLevelsCount;
    }

    public int getBackgroundId()
    {
        return backgroundId;
    }

    /**
     * Returns only the first entry, the tutorial folder path such as "tutorial/n/". The later
     * empty entries contribute only to the array length that getTutorialPagesCount reports.
     */
    public String getImageId()
    {
        return imageId[0];
    }

    /**
     * Its length need not match the page count: P has 6 entries for 5 pages, F has 6 for 3, and C
     * has 3 for 4.
     */
    public int[] getInteractiveTutorialTexts()
    {
        return interactiveTutorialsIds;
    }

    public String getLevelsStatesPrefs()
    {
        return levelsStatesPrefs;
    }

    public String getPackageUnlockPref()
    {
        return packageUnlockPref;
    }

    public int[] getTextId()
    {
        return textId;
    }

    /**
     * When AppSettings.mixedLevelsMode is set, N reports 1499 levels instead of 1024. The other
     * modes are unaffected.
     */
    public int getTotalLevelsCount()
    {
        if (AppSettings.mixedLevelsMode && this == N)
        {
            return 1499;
        }

        return totalLevelsCount;
    }

    /**
     * Pages are counted from imageId's length, not textId's; for every mode here the two lengths
     * match.
     */
    public int getTutorialPagesCount()
    {
        return imageId.length;
    }
}
