/*
 * Runs `MainMenu` and the daily screens under Robolectric against the server
 * `AppStart.startServer` returns, setting the remembered claim, offer and level states in
 * preferences. `setUp` pauses the choreographer, runs async tasks inline, starts the server and
 * resets static state (`MainMenu.challengesReady` and the `LevelStateManager` instance) so each
 * test begins alike; `tearDown` stops the server. A test first writes preferences, then opens the
 * menu with `menu()`, which builds the activity and idles the main looper for one second. Rewards
 * and prices are checked through the coin count, read back with `coins()` after each step.
 */
package com.dralavia.waterpipespuzzle.gameplays;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.LevelStateManager.LevelState;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.daily.DailyChallengesActivity;
import com.dralavia.waterpipespuzzle.daily.DailyPuzzlesGamePlay;
import com.dralavia.waterpipespuzzle.daily.DailyReward;
import com.dralavia.waterpipespuzzle.daily.DailyRewardDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.StandInServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily jobs from MainMenu with the time stand-in answering, and with it down.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyTest
{
    /**
     * Package prefix used for the preference file name and for every key written here, for example
     * `P + "REWARD_DAY"`.
     */
    private static final String P = "com.dralavia.waterpipespuzzle.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests write claim dates, streak days, offer timers and level states into this file
     * before the menu is built.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(P + "preferences", Context.MODE_PRIVATE);
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        // While paused, frame callbacks run only as the main looper's clock moves forward, which
        // the idle calls in the tests do.
        ShadowChoreographer.setPaused(true);
        // the time request is answered at once, before the main looper runs its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = com.dralavia.waterpipespuzzle.AppStart.startServer();
        // a fresh process: no daily button yet, no state of an earlier test
        MainMenu.challengesReady = false;
        // The private static field is reached by reflection and set to null, so no instance left
        // by an earlier test is kept.
        java.lang.reflect.Field instance = LevelStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Written before any menu is built, so the first-launch flag already reads false when
        // `MainMenu` starts.
        prefs.edit().putBoolean(P + "FIRST_LAUNCH_PREF", false).apply();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private ActivityController<MainMenu> menu()
    {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        // One second of looper time lets delayed posts and the time request's result run before
        // views or coins are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    private int coins()
    {
        // A new wallet is built on each call from the package name and context.
        return new CoinWallet("com.dralavia.waterpipespuzzle", context).getCoins();
    }

    /**
     * Stores a claim made `daysAgo` days back, as time, day of year and streak day together.
     * `lastClaim(1, 2)` records yesterday as streak day 2, so today's claim is day 3.
     * `Calendar.add` crosses year ends, so on January 1 the day of year stored is the previous
     * year's last.
     */
    private void lastClaim(int daysAgo, int streakDay)
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        prefs.edit().putLong(P + "LAST_REWARD_TIME", day.getTimeInMillis())
                .putInt(P + "DAILY_LAST_REWARD_DAY", day.get(Calendar.DAY_OF_YEAR))
                .putInt(P + "REWARD_DAY", streakDay).apply();
    }

    @Test
    public void rewardIsCreditedOnANewDayAndNotTwice()
    {
        lastClaim(1, 2);
        MainMenu menu = menu().get();
        // 50 is the balance when nothing is credited, as the server-down test shows; the other 50
        // is the day-three reward.
        assertEquals(50 + 50, coins());
        // the dialog shows the third day: the two days before it are stamped done
        Dialog dialog = ((DailyRewardDialog) menu.getFragmentManager().findFragmentByTag("rewardDialog")).getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.day2Completed).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.day3Completed).getVisibility());

        // A second menu on the same day must credit nothing: the count stays at 100.
        menu().get();
        assertEquals(100, coins());

        // a gap of two days starts the streak over
        lastClaim(3, 3);
        menu().get();
        assertEquals(100 + 10, coins());
        assertEquals(1, prefs.getInt(P + "REWARD_DAY", 0));

        // a reward that comes while the menu is stopped shows when the menu comes back
        lastClaim(1, 1);
        // Built step by step instead of with `setup`, so the activity is stopped before the looper
        // idles and the reward answer arrives while it is stopped.
        ActivityController<MainMenu> away = Robolectric.buildActivity(MainMenu.class).create().start().resume();
        away.pause().saveInstanceState(new Bundle()).stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(away.get().getFragmentManager().findFragmentByTag("rewardDialog"));
        // After restart and resume the reward held back during the stop must appear as its dialog.
        away.restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(away.get().getFragmentManager().findFragmentByTag("rewardDialog"));
    }

    @Test
    public void withoutTheTimeServerNothingStarts() throws Exception
    {
        // Started and stopped at once, this server's base URL has nothing listening, so the time
        // request through `DailyReward.timeUrl` fails.
        StandInServer down = StandInServer.start(0);
        down.stop();
        DailyReward.timeUrl = down.baseUrl() + StandInServer.TIME_PATH;
        // With yesterday's claim a reward would be due if the time were known, yet the balance
        // stays at the starting 50.
        lastClaim(1, 0);
        MainMenu menu = menu().get();
        menu.findViewById(R.id.dailyPuzzlesButton).performClick();
        // No screen may open from the daily button while the time is unknown.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(50, coins());
        assertNull(menu.getFragmentManager().findFragmentByTag("rewardDialog"));
        assertEquals(View.GONE, menu.findViewById(R.id.dailyOfferLayout).getVisibility());
    }

    /** Turns the tiles of every path to the solution, then opens the valves, by taps on the board. */
    private void solve(PlumberGamePlay game)
    {
        // Each tile is clicked through its cell's second image view, so the game's own click
        // handling runs. Four clicks at most per cell, as in the board test.
        for (ArrayList<CellPosition> group : game.board.getSolutionPaths())
            for (CellPosition cell : group)
                for (int taps = 0; taps < 4 && game.board.getCell(cell.getRow(), cell.getColumn()).getRotation() != cell.getRotation(); taps++)
                    game.cells[cell.getRow()][cell.getColumn()].getSecondImage().performClick();
        // Runs only after every tile has been turned, so each group's first cell is clicked on a
        // fully set board.
        for (ArrayList<CellPosition> group : game.board.getSolutionPaths())
            game.cells[group.get(0).getRow()][group.get(0).getColumn()].getSecondImage().performClick();
        // Lets work posted by the clicks run before the caller reads `boardCompleted` or coins.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The intent the panel's click started builds the game activity, so the panel decides which
     * level opens; the caller checks this through `currentLevel`.
     */
    private DailyPuzzlesGamePlay openPanel(Activity challenges, int panel)
    {
        challenges.findViewById(panel).performClick();
        Intent intent = shadowOf(challenges).getNextStartedActivity();
        DailyPuzzlesGamePlay game = Robolectric.buildActivity(DailyPuzzlesGamePlay.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return game;
    }

    @Test
    public void solvedDailyLevelMarksItsPanel() throws Exception
    {
        // a device with memory enough for the reward chest
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Today is already claimed, so opening the menu credits no reward, as with the second menu
        // of the first test.
        lastClaim(0, 1);
        // yesterday every daily level was solved: the new day starts them over
        LevelState[][] yesterday = new LevelState[4][5];
        // The grid is stored as the Gson JSON of the array under the level-states key, all
        // `POINTS3`, with the complete flag set.
        for (LevelState[] row : yesterday)
            java.util.Arrays.fill(row, LevelState.POINTS3);
        prefs.edit().putInt(P + "DAILY_DAYS_BETWEEN", 0).putBoolean(P + "DAILY_PUZZLES_COMPLETE", true)
                .putString(P + "DAILY_CHALLENGES_LEVELS_STATES_PREF", new com.google.gson.Gson().toJson(yesterday)).apply();
        MainMenu menu = menu().get();
        menu.findViewById(R.id.dailyPuzzlesButton).performClick();
        ActivityController<DailyChallengesActivity> challenges = Robolectric.buildActivity(DailyChallengesActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        // `before` is read after the menu is open, so the sums below count only coins from the
        // daily levels.
        int before = coins();

        DailyPuzzlesGamePlay game = openPanel(challenges.get(), R.id.dailyPressureLayout);
        assertEquals(1, game.currentLevel);
        solve(game);
        assertTrue(game.boardCompleted);
        // Next: the second level in the same screen plays and passes
        for (int i = 0; i < 400 && game.getSupportFragmentManager().findFragmentByTag("completed") == null; i++, Thread.sleep(25))
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        // The loop above polls at most 400 rounds, each advancing the looper 25 ms and sleeping 25
        // ms of real time, about 10 seconds of each. The latest dialog shown is then taken as the
        // completed one, and its next button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, game.currentLevel);
        solve(game);
        assertEquals(LevelState.POINTS3, LevelStateManager.getInstance(context).getDailyState(1, 1));
        // Two solved levels give 6 coins, 3 each, the same 3 the last level adds below.
        assertEquals(before + 6, coins());
        // The screen is paused and resumed before its progress text is read: 2/5 after two solved
        // levels.
        challenges.pause().resume();
        assertEquals("2/5", ((TextView) challenges.get().findViewById(R.id.pressureModeProgressText)).getText().toString());

        // the last level left: its coins, the fifth level's bonus and the all-done bonus, once
        LevelState[][] states = LevelStateManager.getInstance(context).getDailyStates();
        for (LevelState[] row : states)
            java.util.Arrays.fill(row, LevelState.POINTS3);
        states[3][4] = LevelState.UNLOCKED;
        game = openPanel(challenges.pause().resume().get(), R.id.dailyFireLayout);
        assertEquals(5, game.currentLevel);
        solve(game);
        // 6 + 3 + 10 + 50 = 69 coins over `before`: the two earlier levels, this level, the
        // fifth-level bonus and the all-done bonus.
        assertEquals(before + 6 + 3 + 10 + 50, coins());
        assertTrue(prefs.getBoolean(P + "DAILY_PUZZLES_COMPLETE", false));
        // back on the panels: the chest for the finished worlds plays once, not on every return
        View chest = challenges.get().findViewById(R.id.coinsImage);
        challenges.pause().resume();
        assertNotNull(chest.getAnimation());
        // Clearing the animation means a non-null one after the next resume could only come from a
        // new start.
        chest.clearAnimation();
        challenges.pause().resume();
        assertNull(chest.getAnimation());
    }

    @Test
    public void offerCountdownEndsTheOffer() throws Exception
    {
        // Today is claimed already, so no reward is credited when the menu opens.
        lastClaim(0, 1);
        ActivityController<MainMenu> controller = menu();
        MainMenu menu = controller.get();
        View offer = menu.findViewById(R.id.dailyOfferLayout);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertTrue(AppSettings.dailyOfferShown);
        // the offer dialog shows the item drawn for the day; buying goes to the billing stand-in
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), AppSettings.dailyDayOfYear);
        menu.findViewById(R.id.dailyTimerText).performClick();
        menu.getSupportFragmentManager().executePendingTransactions();
        DailyOfferDialog dialog = (DailyOfferDialog) menu.getSupportFragmentManager().findFragmentByTag("offerDialog");
        // Both the dialog's selected index and the stored item index must agree; a missing key
        // reads as -1.
        assertEquals(prefs.getInt(P + "DAILY_OFFER_ITEM_INDEX", -1), DailyOfferDialog.getSelectedItemIndex());
        dialog.getDialog().findViewById(R.id.buyButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Buying does not complete here, so the bought flag stays false.
        assertFalse(prefs.getBoolean(P + "DAILY_OFFER_ITEM_BOUGHT", false));

        // leave, stay away all but eight seconds of the offer, and come back: the countdown goes on
        controller.pause().stop().destroy();
        // the left menu's countdown stops with it
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The left menu's timer text is sampled, then 1.5 seconds of real time and one second of
        // looper time pass; unchanged text shows its countdown no longer ticks.
        TextView shown = menu.findViewById(R.id.dailyTimerText);
        String last = shown.getText().toString();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(last, shown.getText().toString());
        // `DAILY_OFFER_SECONDS` holds the seconds left when the menu was left. Moving
        // `LAST_TIME_IN_GAME` back by `left - 8` seconds counts that time as passed: with 300 left
        // it goes back 292 seconds and 8 remain.
        long left = prefs.getLong(P + "DAILY_OFFER_SECONDS", 0);
        assertTrue(left > 8);
        prefs.edit().putLong(P + "LAST_TIME_IN_GAME", System.currentTimeMillis() - (left - 8) * 1000).apply();
        menu = menu().get();
        offer = menu.findViewById(R.id.dailyOfferLayout);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Eight seconds left, so the text must start with `00:0`.
        assertTrue(((TextView) menu.findViewById(R.id.dailyTimerText)).getText().toString().startsWith("00:0"));
        // Up to 150 rounds of 100 ms real sleep and 100 ms looper time, about 15 seconds of each,
        // give the remaining 8 seconds time to run out.
        for (int i = 0; i < 150 && offer.getVisibility() == View.VISIBLE; i++)
        {
            Thread.sleep(100);
            // frames run too: a pending layout holds back the timer's posts until one does
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, offer.getVisibility());
        assertFalse(AppSettings.dailyOfferShown);
    }
}
