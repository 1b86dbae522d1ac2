/*
 * Drives the game end to end under Robolectric. Each test writes stored preferences, starts
 * MainMenu, and follows every activity the screen starts by building that activity from its
 * intent. It clicks through mode cards and pack menus to a level, then taps tile views to turn the
 * board into its solution and open the valves. It checks the dialogs, wallet coins, points and
 * level states that result. Helpers read private fields by reflection and advance the paused main
 * looper by hand, so each click must be followed by idle, waitFor or dialog before its effect is
 * checked.
 */
package com.dralavia.waterpipespuzzle;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servers.StandInServer;

/**
 * A player's way through the game, from MainMenu through the real activities and dialogs, on the
 * shipped levels: the board is played by clicks on the tile views.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLevelsTest
{
    /**
     * Name of the preferences file that holds mode flags, points and level states; the wallet
     * lives in its own file, read by wallet().
     */
    private static final String PREFS = "com.dralavia.waterpipespuzzle.preferences";
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private StandInServer server;
    /**
     * Opened only after restart() in setUp, on the application of the current test.
     */
    private SharedPreferences prefs;

    /**
     * The order matters: frame and executor behaviour is fixed before the server starts and before
     * any activity exists, and the stored flags are written before openModes or openLevel reads
     * them.
     */
    @Before
    public void setUp() throws Exception
    {
        // With frames paused, layouts and animations advance only when idle or waitFor moves the
        // main looper clock.
        ShadowChoreographer.setPaused(true);
        // the time request (and so a daily reward) is answered before a test counts the coins
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Started before any activity is built, so the time request handled by the inline executor
        // above has a server to reach.
        server = AppStart.startServer();
        // the singletons and settings of an earlier test belong to another application
        restart();
        // Static settings are set explicitly in every setUp, so a value left by an earlier test
        // does not carry over.
        AppSettings.turnBasedLevelsFolder = "turn_based_levels/";
        AppSettings.lastAdTime = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // a player past the first draw of a level set, who has the pack menus
        prefs.edit().putString("com.dralavia.waterpipespuzzle.NEW_LEVELS_PREF", "")
                .putBoolean("com.dralavia.waterpipespuzzle.MIXED_LEVELS_MODE_PREF", false).apply();
    }

    /**
     * Releases the server started in setUp.
     */
    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Level 1 of the normal mode through the training screen, then Next to level 2, then a fresh
     * read of the saved state in the pack menu.
     */
    @Test
    public void normalLevelPassedUnlocksTheNextOne() throws Exception
    {
        PlumberGamePlay game = openLevel(R.id.normalModeLayout, 1);
        // nothing passed yet: launchLevel's rule opens the training screen
        assertTrue(game instanceof TrainingScreenGamePlay);
        // Read before play so the reward is checked as a difference; wallet() gives -1 if no coins
        // were ever stored.
        int coins = wallet();
        play(game);
        DialogFragment passed = dialog(game, "dialog_level_passed");
        // the water ran along the traced path
        Board board = (Board) field(game, "board");
        TubeView[][] cells = (TubeView[][]) field(game, "cells");
        ArrayList<CellPosition> path = board.getSolutionPaths().get(0);
        for (CellPosition cell : path.subList(1, path.size() - 1))
            assertEquals(Board.PipeColor.RED, cells[cell.getRow()][cell.getColumn()].getFirstColor());
        // A pass with all moves to spare gives 3 stars, which this test expects to add 3 coins and
        // store 30 points.
        assertEquals(3, field(passed, "starCount"));
        assertEquals(coins + 3, wallet());
        assertEquals(30, prefs.getInt("com.dralavia.waterpipespuzzle.POINTS_PREF", 0));

        // Next leaves the training screen for level 2
        passed.getDialog().findViewById(R.id.nextButton).performClick();
        idle(0);
        // follow builds the activity that the training screen started with Next; the training
        // screen itself is not reused.
        PlumberGamePlay next = (PlumberGamePlay) follow(game);
        // An exact class check, so a second TrainingScreenGamePlay would fail here.
        assertEquals(PlumberGamePlay.class, next.getClass());
        assertEquals(2, field(next, "currentLevel"));
        // after a restart the pack menu shows level 2 open and level 3 locked
        restart();
        Activity packs = start(new Intent(game, PackMenu.class));
        // find returns only clickable text views, so a null for "3" means no level tile with that
        // text can be clicked.
        assertNotNull(find(packs.getWindow().getDecorView(), "2"));
        assertNull(find(packs.getWindow().getDecorView(), "3"));
    }

    /**
     * An empty stored state list for the pressure mode must still give an open first level and a
     * locked second.
     */
    @Test
    public void progressSavedWhileAModeHadNoLevelsOpensItsFirstLevel()
    {
        prefs.edit().putString(GameMode.P.getLevelsStatesPrefs(), "[]").apply();
        // Read from prefs because setUp cleared the singleton; the empty string is the level group
        // used by both lookups below.
        LevelStateManager states = LevelStateManager.init(RuntimeEnvironment.getApplication(), GameMode.P, "");
        assertEquals(LevelStateManager.LevelState.UNLOCKED, states.getLevelState(0, ""));
        assertEquals(LevelStateManager.LevelState.LOCKED, states.getLevelState(1, ""));
    }

    /**
     * Next inside PlumberGamePlay keeps the same activity, while Replay finishes it and starts a
     * new one on the same level.
     */
    @Test
    public void nextAndReplay() throws Exception
    {
        // One passed level plus an open one, so level 2 of the normal pack can be clicked.
        passed(GameMode.N, 1);
        PlumberGamePlay game = openLevel(R.id.normalModeLayout, 2);
        // the screen is left while the water runs: on return the flow is drawn and the level passes
        turnToSolution(game);
        // The first cell of the first solution path is its valve; tapping it starts the flow.
        CellPosition valve = ((Board) field(game, "board")).getSolutionPaths().get(0).get(0);
        tap(game, valve.getRow(), valve.getColumn());
        // Paused and resumed while the flow timer still runs, with no wait in between.
        getInstrumentation().callActivityOnPause(game);
        getInstrumentation().callActivityOnResume(game);
        Dialog next = dialog(game, "dialog_level_passed").getDialog();
        next.findViewById(R.id.nextButton).performClick();
        idle(1);
        // level 3 in the same screen
        assertEquals(3, field(game, "currentLevel"));
        // Unlike the training screen, Next here loads level 3 into the activity already shown.
        assertFalse(game.isFinishing());
        play(game);
        Dialog passed = dialog(game, "dialog_level_passed").getDialog();
        passed.findViewById(R.id.replayButton).performClick();
        idle(1);
        assertTrue(game.isFinishing());
        PlumberGamePlay replay = (PlumberGamePlay) follow(game);
        assertEquals(3, field(replay, "currentLevel"));
    }

    /**
     * Pressure mode: the gauge is two cells square and turns 45 degrees for every path that is
     * filled.
     */
    @Test
    public void pressureGaugeStepsUpPerPath() throws Exception
    {
        unlockAllModes();
        passed(GameMode.P, 1);
        // Every data source gets default media info, so the water sound can be prepared under the
        // shadow player without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        PlumberGamePlay game = openLevel(R.id.pressureModeLayout, 2);
        int cellSize = (int) field(game, "cellSize");
        ImageView gauge = (ImageView) field(game, "pressureImage");
        assertEquals(2 * cellSize, gauge.getLayoutParams().width);
        assertEquals(2 * cellSize, gauge.getLayoutParams().height);
        turnToSolution(game);
        Board board = (Board) field(game, "board");
        ArrayList<ArrayList<CellPosition>> paths = board.getSolutionPaths();
        // Grows by 45 with each path, so two paths give 45 and then 90 in currentLevel2.
        int angle = 0;
        for (ArrayList<CellPosition> path : paths)
        {
            // Read before the tap, because the field is replaced when a path leaves the level
            // open; the old instance is the one checked for END below.
            MediaPlayer sound = (MediaPlayer) field(game, "mediaPlayer");
            tap(game, path.get(0).getRow(), path.get(0).getColumn());
            waitFlow(game);
            idle(1);
            // the flow took one step per path cell
            assertEquals(board.getPath().size(), field(game, "movesLeft"));
            // a path that leaves the level open reloads the water sound, freeing the one before
            if (path != paths.get(paths.size() - 1))
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
            angle += 45;
            assertEquals(angle, field(game, "currentLevel2"));
        }
        Dialog passed = dialog(game, "dialog_level_passed").getDialog();
        // Close finishes the activity at once, with no idle needed.
        passed.findViewById(R.id.closeButton).performClick();
        assertTrue(game.isFinishing());
    }

    /**
     * In multivalve mode each path's valve, its end and every cell in between share one colour.
     */
    @Test
    public void multivalvePathsTakeTheirValvesColours() throws Exception
    {
        unlockAllModes();
        PlumberGamePlay game = openLevel(R.id.multivalveModeLayout, 1);
        Board board = (Board) field(game, "board");
        TubeView[][] cells = (TubeView[][]) field(game, "cells");
        play(game);
        dialog(game, "dialog_level_passed");
        for (ArrayList<CellPosition> path : board.getSolutionPaths())
        {
            // getPathColor is asked with the tile kind of the cell: VALVE for the first cell of
            // the path and END for the last.
            Board.PipeColor colour = board.getPathColor(path.get(0).getRow(), path.get(0).getColumn(), com.dralavia.waterpipespuzzle.model.TileKind.VALVE);
            CellPosition end = path.get(path.size() - 1);
            assertEquals(colour, board.getPathColor(end.getRow(), end.getColumn(), com.dralavia.waterpipespuzzle.model.TileKind.END));
            for (CellPosition cell : path.subList(1, path.size() - 1))
                assertEquals(colour, cells[cell.getRow()][cell.getColumn()].getFirstColor());
        }
    }

    /**
     * A fire level is passed once, replayed, and then only one house gets water before the level
     * timer runs out.
     */
    @Test
    public void fireLevelPassedThenHousesBurnWhenTimeRunsOut() throws Exception
    {
        unlockAllModes();
        PlumberGamePlay game = openLevel(R.id.fireModeLayout, 1);
        play(game);
        // Replay yields a fresh activity, so the second attempt starts from an unsolved board.
        dialog(game, "dialog_level_passed").getDialog().findViewById(R.id.replayButton).performClick();
        idle(1);
        PlumberGamePlay again = (PlumberGamePlay) follow(game);
        Board board = (Board) field(again, "board");
        TubeView[][] cells = (TubeView[][]) field(again, "cells");
        // only the first house gets water, then the level time runs out
        turnToSolution(again);
        CellPosition valve = board.getSolutionPaths().get(0).get(0);
        tap(again, valve.getRow(), valve.getColumn());
        waitFlow(again);
        // the level timer goes on after the first house
        assertNotNull(field(again, "animationTimer2"));
        // The timer task is built by reflection and run by hand, one tick per run, so the test
        // does not wait on a real timer thread.
        Class<?> task = Class.forName("com.dralavia.waterpipespuzzle.gameplays.PressureTimerTask");
        Constructor<?> create = task.getDeclaredConstructor(PlumberGamePlay.class, float.class);
        create.setAccessible(true);
        LevelData data = (LevelData) field(again, "levelData");
        // The float argument is the level time divided by 20.
        Runnable tick = (Runnable) create.newInstance(again, data.getTime() / 20f);
        // At most 30 ticks, stopping as soon as the game-over dialog is attached; if it never
        // appears, the dialog() call below fails after its wait.
        for (int i = 0; i < 30 && again.getSupportFragmentManager().findFragmentByTag("dialog_fire_game_over") == null; i++)
        {
            tick.run();
            idle(0);
        }
        // the house reached is saved, the other one burns
        CellPosition saved = board.getSolutionPaths().get(0).get(board.getSolutionPaths().get(0).size() - 1);
        // The house that got water shows no animation; the other one plays a one-shot fire
        // animation.
        assertFalse(cells[saved.getRow()][saved.getColumn()].getMainImage().getDrawable() instanceof AnimationDrawable);
        CellPosition house = board.getSolutionPaths().get(1).get(board.getSolutionPaths().get(1).size() - 1);
        AnimationDrawable fire = (AnimationDrawable) cells[house.getRow()][house.getColumn()].getMainImage().getDrawable();
        assertTrue(fire.isRunning() && fire.isOneShot());
        // one game-over dialog, not one per house
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> "dialog_fire_game_over".equals(f.getTag())).count());
        Dialog over = dialog(again, "dialog_fire_game_over").getDialog();
        over.findViewById(R.id.replayButton).performClick();
        idle(1);
        assertTrue(again.isFinishing());
        // Replay from game over starts the same activity class with the fire level group "f" in
        // its extras.
        Intent replay = shadowOf(again).getNextStartedActivity();
        assertEquals(PlumberGamePlay.class.getName(), replay.getComponent().getClassName());
        assertEquals("f", replay.getStringExtra("com.dralavia.waterpipespuzzle.levelgroup"));
        PlumberGamePlay third = (PlumberGamePlay) start(replay);
        // The same reflected constructor is reused with the new activity, since its task is bound
        // to one game instance.
        for (int i = 0; i < 30 && third.getSupportFragmentManager().findFragmentByTag("dialog_fire_game_over") == null; i++)
        {
            ((Runnable) create.newInstance(third, data.getTime() / 20f)).run();
            idle(0);
        }
        dialog(third, "dialog_fire_game_over").getDialog().findViewById(R.id.menuButton).performClick();
        assertTrue(third.isFinishing());
    }

    /**
     * Construct mode: pieces are dragged from the panel onto board cells by touch events, then the
     * board is turned and the valve opened.
     */
    @Test
    public void constructPiecesDraggedOntoTheirCells() throws Exception
    {
        // The construct card opens only when this purchase flag is stored.
        prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT", true).apply();
        PlumberGamePlay game = openLevel(R.id.constructModeLayout, 1);
        Board board = (Board) field(game, "board");
        LevelData data = (LevelData) field(game, "levelData");
        RelativeLayout[] pieces = (RelativeLayout[]) field(game, "constructElementLayouts");
        ArrayList<Point> targets = data.getShuffledPoints();
        // each piece's type and turn, as drawTable deals them
        TileType[] types = new TileType[pieces.length];
        int[] turns = new int[pieces.length];
        for (int k = 0; k < pieces.length; k++)
        {
            int code = k < targets.size() ? 0 : data.getValues()[k - targets.size()];
            types[k] = k < targets.size() ? board.getCell(targets.get(k).x, targets.get(k).y).getType() : board.getCellByCode(code);
            turns[k] = k < targets.size() ? board.getCell(targets.get(k).x, targets.get(k).y).getRotation() : code % 10;
        }
        // a drop on a cell that is no target goes back to the panel
        float x = pieces[0].getX(), y = pieces[0].getY();
        drag(game, pieces[0], 1, 1);
        assertEquals(x, pieces[0].getX(), 0.5f);
        assertEquals(y, pieces[0].getY(), 0.5f);
        // each target takes a piece of its own type, turned as in the solution
        CellPosition valve = board.getSolutionPaths().get(0).get(0);
        // Marks pieces already placed, so two targets of the same type never take the same piece.
        boolean[] used = new boolean[pieces.length];
        for (CellPosition cell : board.getSolutionPaths().get(0))
        {
            // Targets are stored as Point(row, column). indexOf gives -1 for path cells that are
            // not construct targets, and the loop condition then skips them.
            int target = targets.indexOf(new Point(cell.getRow(), cell.getColumn()));
            for (int k = 0; target >= 0 && k < pieces.length; k++)
                if (!used[k] && types[k] == types[target] && (turns[k] - cell.getRotation()) % (types[k] == TileType.TUBE ? 2 : 4) == 0)
                {
                    used[k] = true;
                    drag(game, pieces[k], cell.getRow(), cell.getColumn());
                    assertEquals(types[k], board.getCell(cell.getRow(), cell.getColumn()).getType());
                    break;
                }
        }
        // Placed pieces may still need turning, so the path is turned before the valve is tapped.
        turnToSolution(game);
        tap(game, valve.getRow(), valve.getColumn());
        dialog(game, "dialog_level_passed");
    }

    /** A player drawn into the turn-based levels, at the level the normal card opens. */
    private PlumberGamePlay turnBasedLevel() throws Exception
    {
        // Turn-based mode with mixed levels and no NEW_LEVELS entry; with these flags the normal
        // card opens a PlumberGamePlay directly, without a pack menu.
        prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", true)
                .putBoolean("com.dralavia.waterpipespuzzle.MIXED_LEVELS_MODE_PREF", true)
                .remove("com.dralavia.waterpipespuzzle.NEW_LEVELS_PREF").apply();
        Activity modes = openModes();
        modes.findViewById(R.id.normalModeLayout).performClick();
        PlumberGamePlay game = (PlumberGamePlay) follow(modes);
        assertTrue(AppSettings.turnBasedMode);
        return game;
    }

    /**
     * Stars in turn-based mode depend on the moves left when the last valve is opened.
     */
    @Test
    public void turnBasedStarsCountTheMovesLeft() throws Exception
    {
        PlumberGamePlay game = turnBasedLevel();
        // level 1: 12 moves, 4 of them needed; 3 stars from 6 left, 2 from 4
        play(game);
        DialogFragment passed = dialog(game, "dialog_level_passed");
        assertEquals(3, field(passed, "starCount"));
        passed.getDialog().findViewById(R.id.replayButton).performClick();
        idle(1);
        // A new activity for the second attempt, so the move count starts full again.
        PlumberGamePlay again = (PlumberGamePlay) follow(game);
        turnToSolution(again);
        CellPosition tube = firstTube((Board) field(again, "board"));
        // coinsLeft holds the move count here (movesText shows its value). Taps come in pairs, so
        // with a tube's turn counted modulo 2 the tube is back in place when the loop ends, at 3
        // or fewer moves left, below the 4 that give 2 stars.
        while ((int) field(again, "coinsLeft") > 3)
            for (int turn = 0; turn < 2; turn++)
                tap(again, tube.getRow(), tube.getColumn());
        openValves(again);
        assertEquals(1, field(dialog(again, "dialog_level_passed"), "starCount"));
    }

    /**
     * A turn-based level run out of moves three times: once to buy moves with coins, once to watch
     * a video, and once to replay.
     */
    @Test
    public void outOfMovesBuyMovesAndWatchVideo() throws Exception
    {
        PlumberGamePlay game = turnBasedLevel();
        Board board = (Board) field(game, "board");
        CellPosition tube = firstTube(board);
        int moves = (int) field(game, "coinsLeft");
        TextView movesText = (TextView) field(game, "movesText");
        assertEquals(String.valueOf(moves), movesText.getText().toString());
        tap(game, tube.getRow(), tube.getColumn());
        // One tap on a tile costs one move, and the label follows the field.
        assertEquals(moves - 1, field(game, "coinsLeft"));
        assertEquals(String.valueOf(moves - 1), movesText.getText().toString());

        // moves for coins
        Dialog failed = runOutOfMoves(game, tube);
        int coins = wallet();
        // Buying moves takes 25 coins and sets the count to 10, not 10 more.
        failed.findViewById(R.id.addMovesByCoinsButton).performClick();
        idle(0);
        assertEquals(coins - 25, wallet());
        assertEquals(10, field(game, "coinsLeft"));

        // moves for a video
        failed = runOutOfMoves(game, tube);
        View video = failed.findViewById(R.id.watchVideoButton);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        idle(1);
        // The video button gives the same 10 moves as the coins.
        assertEquals(10, field(game, "coinsLeft"));

        // replay, the same level again
        failed = runOutOfMoves(game, tube);
        failed.findViewById(R.id.replayButton).performClick();
        idle(1);
        assertTrue(game.isFinishing());
        Intent replay = shadowOf(game).getNextStartedActivity();
        // The replay intent carries level 1, the level the normal card opened.
        assertEquals(1, replay.getIntExtra("com.dralavia.waterpipespuzzle.levelnum", 0));
        PlumberGamePlay again = (PlumberGamePlay) start(replay);
        // Close from the failed dialog finishes the activity after one second of idling.
        runOutOfMoves(again, firstTube((Board) field(again, "board"))).findViewById(R.id.closeButton).performClick();
        idle(1);
        assertTrue(again.isFinishing());
    }

    /**
     * Starting from 75 coins, the construct hint costs 25 (leaving 50) and the remove hint costs
     * 50 (leaving 0). The next hint then opens the shop instead of charging.
     */
    @Test
    public void hintsSpendCoinsAndChangeTheBoard() throws Exception
    {
        setWallet(75);
        PlumberGamePlay game = openLevel(R.id.normalModeLayout, 1);
        Board board = (Board) field(game, "board");
        Integer[][] rotations = (Integer[][]) field(game, "rotations");
        TubeView[][] cells = (TubeView[][]) field(game, "cells");
        game.findViewById(R.id.constructHintButton).performClick();
        idle(1);
        assertEquals(50, wallet());
        ArrayList<CellPosition> path = board.getSolutionPaths().get(0);
        // the first cells after the valve are turned into place, on the board and in the view
        for (CellPosition cell : path.subList(1, path.size() / 2))
        {
            assertEquals(cell.getRotation(), board.getCell(cell.getRow(), cell.getColumn()).getRotation());
            // The view's rotation array must agree with the board, and the hinted cells become
            // locked.
            assertEquals(cell.getRotation(), (int) rotations[cell.getRow()][cell.getColumn()]);
            assertTrue(board.isLocked(cell.getRow(), cell.getColumn()));
        }
        game.findViewById(R.id.removeHintButton).performClick();
        idle(1);
        assertEquals(0, wallet());
        assertTrue(board.isHintGiven());
        // Each non-empty tile off every solution path becomes an empty tube on the board and is
        // hidden in the view.
        for (int i = 0; i < cells.length; i++)
            for (int j = 0; j < cells[i].length; j++)
                if (!onPath(board, i, j) && cells[i][j].getTileType() != TileType.EMPTY_TUBE)
                {
                    assertEquals(TileType.EMPTY_TUBE, board.getCell(i, j).getType());
                    assertEquals(View.INVISIBLE, cells[i][j].getMainImage().getVisibility());
                }
        // short of coins: the coin shop opens
        game.findViewById(R.id.constructHintButton).performClick();
        idle(1);
        // The coin shop appears as the watchVideoDialog fragment, and the wallet stays at 0.
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("watchVideoDialog"));
        assertEquals(0, wallet());
    }

    /**
     * A locked mode card and an unbought level set each open a dialog on the mode screen and start
     * no activity.
     */
    @Test
    public void lockedModeAndUnboughtSet() throws Exception
    {
        FragmentActivity modes = (FragmentActivity) openModes();
        // the lock icon on the pressure card
        modes.findViewById(R.id.pressureLocked).performClick();
        idle(1);
        DialogFragment locked = (DialogFragment) modes.getSupportFragmentManager().findFragmentByTag("locked_package");
        assertNotNull(locked);
        // The lock text is the locked_text resource formatted with 2.
        assertEquals(modes.getString(R.string.locked_text, 2), ((TextView) locked.getDialog().findViewById(R.id.infoText)).getText().toString());
        assertNull(shadowOf(modes).getNextStartedActivity());
        locked.getDialog().findViewById(R.id.okButton).performClick();
        idle(1);
        modes.findViewById(R.id.buyFireButton).performClick();
        idle(1);
        assertNotNull(modes.getSupportFragmentManager().findFragmentByTag("buy_package_dialog"));
        assertNull(shadowOf(modes).getNextStartedActivity());
    }

    /**
     * A bought fire set opens its own pack menu, and passing its first level saves progress under
     * the "_additional" group.
     */
    @Test
    public void boughtSetOpensItsPackMenu() throws Exception
    {
        unlockAllModes();
        prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT", true).apply();
        Activity modes = openModes();
        modes.findViewById(R.id.fireAdditionalLevelsLayout).performClick();
        Activity packs = follow(modes);
        click(find(packs.getWindow().getDecorView(), "1"));
        PlumberGamePlay game = (PlumberGamePlay) follow(packs);
        assertEquals("_additional", field(game, "statusText"));
        play(game);
        dialog(game, "dialog_level_passed");
        // Read from the static level state manager for fire mode and this group.
        assertEquals(1, LevelStateManager.getUnlockedLevelsCount(GameMode.F, "_additional"));
    }

    /**
     * The help button starts the training screen on level 1 and shows each tutorial text of the
     * normal mode in order, one alert at a time.
     */
    @Test
    public void helpOpensTheTutorial() throws Exception
    {
        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
        menu.findViewById(R.id.helpButton).performClick();
        idle(0);
        PlumberGamePlay game = (PlumberGamePlay) follow(menu);
        assertTrue(game instanceof TrainingScreenGamePlay);
        assertEquals(1, field(game, "currentLevel"));
        for (int text : GameMode.N.getInteractiveTutorialTexts())
        {
            // Each positive click must bring up the next alert, so the latest dialog carries the
            // next text in the list.
            AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.getString(text), shadowOf(page).getMessage().toString());
            page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
        }
    }

    // ---- helpers

    /** MainMenu's play button: the mode cards. */
    private static Activity openModes() throws Exception
    {
        // The play button starts the mode screen, which follow builds from the intent MainMenu
        // recorded.
        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
        menu.findViewById(R.id.playButton).performClick();
        idle(0);
        return follow(menu);
    }

    /**
     * Takes the mode card view id and a 1-based level number, which is matched against the text of
     * the level tile in the pack menu.
     */
    private PlumberGamePlay openLevel(int modeCard, int level) throws Exception
    {
        Activity modes = openModes();
        modes.findViewById(modeCard).performClick();
        Activity packs = follow(modes);
        assertTrue(packs instanceof PackMenu);
        click(find(packs.getWindow().getDecorView(), String.valueOf(level)));
        return (PlumberGamePlay) follow(packs);
    }

    /** Turns every path tile into place by taps, opens the valves and waits for the result. */
    private void play(PlumberGamePlay game) throws Exception
    {
        // The path is turned fully before any valve is tapped, so no flow starts on a partly
        // turned board.
        turnToSolution(game);
        openValves(game);
    }

    /**
     * Starts at index 1 because a tap on the valve at index 0 opens it; openValves does that
     * separately. A cell gets at most four taps, one full turn, and a cell already in place gets
     * none.
     */
    private void turnToSolution(PlumberGamePlay game) throws Exception
    {
        Board board = (Board) field(game, "board");
        for (ArrayList<CellPosition> path : board.getSolutionPaths())
            for (CellPosition cell : path.subList(1, path.size()))
                for (int taps = 0; taps < 4 && board.getCell(cell.getRow(), cell.getColumn()).getRotation() != cell.getRotation(); taps++)
                    tap(game, cell.getRow(), cell.getColumn());
    }

    private void openValves(PlumberGamePlay game) throws Exception
    {
        // Valves are opened in the order of the solution paths, each flow ending before the next
        // valve is tapped.
        Board board = (Board) field(game, "board");
        for (ArrayList<CellPosition> path : board.getSolutionPaths())
        {
            tap(game, path.get(0).getRow(), path.get(0).getColumn());
            waitFlow(game);
        }
    }

    /** A click on the tile's view; the view's turn and the board's stay the same. */
    private void tap(PlumberGamePlay game, int row, int column) throws Exception
    {
        // The click goes to the tile's second image view, which is the view that takes the tap.
        TubeView[][] cells = (TubeView[][]) field(game, "cells");
        click(cells[row][column].getSecondImage());
        Board board = (Board) field(game, "board");
        // Tiles with one rotation are skipped, since a tap cannot turn them.
        if (board.getCell(row, column).getRotationCount() > 1)
            assertEquals(board.getCell(row, column).getRotation(), (int) ((Integer[][]) field(game, "rotations"))[row][column]);
    }

    /**
     * At most 40 taps on one tube, stopping once the failed dialog is attached. Math.max lets a
     * negative move count pass as zero.
     */
    private Dialog runOutOfMoves(PlumberGamePlay game, CellPosition tube) throws Exception
    {
        for (int i = 0; i < 40 && game.getSupportFragmentManager().findFragmentByTag("dialog_level_failed") == null; i++)
            tap(game, tube.getRow(), tube.getColumn());
        assertEquals(0, Math.max(0, (int) field(game, "coinsLeft")));
        return dialog(game, "dialog_level_failed").getDialog();
    }

    /**
     * Returns the first TUBE in the order of the first solution path, valve included; a path with
     * no tube fails the test.
     */
    private static CellPosition firstTube(Board board)
    {
        for (CellPosition cell : board.getSolutionPaths().get(0))
            if (board.getCell(cell.getRow(), cell.getColumn()).getType() == TileType.TUBE)
                return cell;
        throw new AssertionError("no tube");
    }

    /**
     * Checks every solution path, valves and ends included, so these cells are never treated as
     * off-path tiles.
     */
    private static boolean onPath(Board board, int row, int column)
    {
        for (ArrayList<CellPosition> path : board.getSolutionPaths())
            for (CellPosition cell : path)
                if (cell.getRow() == row && cell.getColumn() == column)
                    return true;
        return false;
    }

    /** Drags a construct piece by touch events and drops it on the board cell. */
    private void drag(PlumberGamePlay game, View piece, int row, int column) throws Exception
    {
        // Cell size, column count and top offset come from the game's own layout fields, so the
        // drop matches where the board is drawn.
        int size = (int) field(game, "cellSize");
        int columns = (int) field(game, "columnCount");
        int top = (int) field(game, "boardTopOffset");
        float half = size / 2f;
        // The board is centred horizontally. With a 1080-pixel width, 100-pixel cells and 8
        // columns, the left edge is (1080 - 800) / 2 = 140, and column 2 starts at 340.
        float toX = (ScreenUtils.getWidth() - size * columns) / 2 + column * size;
        float toY = top + row * size;
        touch(piece, MotionEvent.ACTION_DOWN, half, half);
        // Touch coordinates are relative to the piece. Moving from (half, half) by the distance to
        // the target puts the piece's top-left corner on the cell.
        touch(piece, MotionEvent.ACTION_MOVE, toX - piece.getX() + half, toY - piece.getY() + half);
        touch(piece, MotionEvent.ACTION_UP, half, half);
        idle(1);
    }

    /**
     * Down time and event time are the same instant with no meta state. The event goes back to the
     * pool after dispatch, since dispatch runs synchronously.
     */
    private static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the water to run its path (the flow runs on a timer thread). */
    private static void waitFlow(PlumberGamePlay game) throws Exception
    {
        // The flow counts as done once animationTimer is null. Reflection errors are rethrown
        // unchecked, since BooleanSupplier cannot throw checked exceptions.
        waitFor(() -> {
            try
            {
                return field(game, "animationTimer") == null;
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        idle(1);
    }

    /**
     * The tag is also the assertion message, so a dialog that never appears names itself in the
     * failure.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) throws InterruptedException
    {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /**
     * At most 800 rounds of 25 ms, about 20 seconds of real time and of looper time. It returns
     * quietly when time runs out, so callers assert the result themselves. The real sleep lets the
     * timer threads run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            // the clock moves too, so that frames and the posted flow steps run
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
        }
    }

    /** The level states are read again from the stored preferences, as after a restart of the app. */
    private static void restart() throws Exception
    {
        // Clearing the static singleton makes the next LevelStateManager use build a new instance
        // from the stored preferences.
        Field instance = LevelStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Only the points are stored; which modes open at that total is decided by the mode screen.
     */
    private void unlockAllModes()
    {
        // enough points for XP level 4, where pressure, multivalve and fire are open
        prefs.edit().putInt("com.dralavia.waterpipespuzzle.POINTS_PREF", 1050).apply();
    }

    /**
     * Writes levels passed states and one open state. For levels 2 this gives
     * ["POINTS3","POINTS3","UNLOCKED"], so level 3 is the first one not yet passed.
     */
    private void passed(GameMode mode, int levels)
    {
        StringBuilder states = new StringBuilder("[");
        for (int i = 0; i < levels; i++)
            states.append("\"POINTS3\",");
        prefs.edit().putString(mode.getLevelsStatesPrefs(), states.append("\"UNLOCKED\"]").toString()).apply();
    }

    /**
     * Gives -1 when no coin count has been stored.
     */
    private int wallet()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dralavia.waterpipespuzzle\u2024wallet_preference_name", Context.MODE_PRIVATE)
                .getInt("com.dralavia.waterpipespuzzle\u2024wallet.coins", -1);
    }

    /**
     * Writes the coin count straight to the wallet preferences, before any activity reads it.
     */
    private void setWallet(int coins)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dralavia.waterpipespuzzle\u2024wallet_preference_name", Context.MODE_PRIVATE)
                .edit().putInt("com.dralavia.waterpipespuzzle\u2024wallet.coins", coins).apply();
    }

    /**
     * Steps of 17 ms, lasting at least 50 ms: idle(0) runs 3 steps (51 ms) and idle(1) runs 59
     * steps (1003 ms).
     */
    private static void idle(int seconds)
    {
        // frame by frame, so that layouts and view animations run and posted messages pass
        for (int ms = 0; ms < Math.max(seconds * 1000, 50); ms += 17)
            shadowOf(Looper.getMainLooper()).idleFor(17, TimeUnit.MILLISECONDS);
    }

    /**
     * A null view fails here, not with a NullPointerException, for example when find does not
     * locate a level tile.
     */
    private static void click(View view)
    {
        assertNotNull(view);
        view.performClick();
        idle(0);
    }

    /**
     * setup() takes the activity through create, start and resume. The five seconds of idling then
     * let the first layouts, animations and posted work finish.
     */
    private static Activity start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(5);
        return activity;
    }

    private static Activity follow(Activity from) throws Exception
    {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        return start(next);
    }

    /** The clickable text view that shows the text (a level tile). */
    private static View find(View root, String text)
    {
        // Depth-first in child order, returning the first match. Views without a click listener
        // are ignored even when their text matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.hasOnClickListeners())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Object field(Object target, String name) throws Exception
    {
        // Walks up from the runtime class, so fields of PlumberGamePlay are found on a
        // TrainingScreenGamePlay too. The nearest declaration wins, and a name found in no class
        // ends in NoSuchFieldException.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (NoSuchFieldException e)
            {
                // declared higher up
            }
        throw new NoSuchFieldException(name);
    }
}
