package com.dralavia.waterpipespuzzle.gameplays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.CountryDetector;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.LevelStateManager.LevelState;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.daily.DailyChallengesActivity;
import com.dralavia.waterpipespuzzle.daily.DailyPuzzlesGamePlay;
import com.dralavia.waterpipespuzzle.daily.DailyReward;
import com.dralavia.waterpipespuzzle.daily.DailyRewardDialog;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.StandInServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily jobs from MainMenu (issue 6) with the time stand-in answering, and with it down.
 */
@RunWith(RobolectricTestRunner.class)
public class TmpDailyAllTest
{
    private static final String P = "com.dralavia.waterpipespuzzle.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(P + "preferences", Context.MODE_PRIVATE);
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        ShadowChoreographer.setPaused(true);
        // the time request is answered at once, before the main looper runs its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StandInServer.start(0);
        DailyReward.timeUrl = server.baseUrl() + StandInServer.TIME_PATH;
        HousingConfig.url = server.baseUrl() + StandInServer.GAMES_PATH;
        CountryDetector.url = server.baseUrl() + StandInServer.COUNTRY_PATH;
        // a fresh process: no daily button yet, no state of an earlier test
        MainMenu.challengesReady = false;
        java.lang.reflect.Field instance = LevelStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    private int coins()
    {
        return new CoinWallet("com.dralavia.waterpipespuzzle", context).getCoins();
    }

    private void lastClaim(int daysAgo, int streakDay)
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        prefs.edit().putLong(P + "LAST_REWARD_TIME", day.getTimeInMillis())
                .putInt(P + "DAILY_LAST_REWARD_DAY", day.get(Calendar.DAY_OF_YEAR))
                .putInt(P + "REWARD_DAY", streakDay).apply();
    }

    /** Turns the tiles of every path to the solution, then opens the valves, by taps on the board. */
    private void solve(PlumberGamePlay game)
    {
        for (ArrayList<CellPosition> group : game.board.getSolutionPaths())
            for (CellPosition cell : group)
                for (int taps = 0; taps < 4 && game.board.getCell(cell.getRow(), cell.getColumn()).getRotation() != cell.getRotation(); taps++)
                    game.cells[cell.getRow()][cell.getColumn()].getSecondImage().performClick();
        for (ArrayList<CellPosition> group : game.board.getSolutionPaths())
            game.cells[group.get(0).getRow()][group.get(0).getColumn()].getSecondImage().performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private DailyPuzzlesGamePlay openPanel(Activity challenges, int panel)
    {
        challenges.findViewById(panel).performClick();
        Intent intent = shadowOf(challenges).getNextStartedActivity();
        DailyPuzzlesGamePlay game = Robolectric.buildActivity(DailyPuzzlesGamePlay.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return game;
    }

    @Test
    public void allModes()
    {
        lastClaim(0, 1);
        prefs.edit().putBoolean(P + "TURN_BASED_TAG", false).apply();
        MainMenu menu = menu().get();
        menu.findViewById(R.id.dailyPuzzlesButton).performClick();
        ActivityController<DailyChallengesActivity> challenges = Robolectric.buildActivity(DailyChallengesActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        int[] panels = {R.id.dailyNormalLayout, R.id.dailyPressureLayout, R.id.dailyMultivalveLayout, R.id.dailyFireLayout};
        int[] texts = {R.id.normalModeProgressText, R.id.pressureModeProgressText, R.id.multivalveModeProgressText, R.id.fireModeProgressText};
        for (int k = 0; k < 4; k++)
            for (int lvl = 1; lvl <= 5; lvl++) {
                int before = coins();
                challenges.pause().resume();
                DailyPuzzlesGamePlay game = openPanel(challenges.get(), panels[k]);
                assertEquals(lvl, game.currentLevel);
                System.out.println("DBGMODE " + k + " " + game.levelData.getMode() + " " + game.board.getClass().getSimpleName() + " newLevelsOnly=" + AppSettings.newLevelsOnly);
                solve(game);
                assertTrue(game.boardCompleted);
                System.out.println("DBGCOINS " + k + " " + lvl + " " + (coins() - before));
                challenges.pause().resume();
                assertEquals(lvl + "/5", ((TextView) challenges.get().findViewById(texts[k])).getText().toString());
            }
        assertTrue(prefs.getBoolean(P + "DAILY_PUZZLES_COMPLETE", false));
    }
}
