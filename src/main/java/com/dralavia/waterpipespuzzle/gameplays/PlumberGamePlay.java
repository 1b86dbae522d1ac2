/*
 * Runs the gameplay screen of the pipe puzzle and moves from level to level inside one activity.
 * onCreate reads the mode code, level number and level-set suffix from the intent, and
 * initializeLevel loads the level file into a Board subclass picked by mode. A global-layout
 * listener then sizes the screen in adjustLayout, which builds the tile grid in drawTable. Taps
 * reach onClick, which steps the rotations array, asks the board for a MoveResult, then spins
 * tiles, starts the water flow in animateFinish or shows the wrong-path sprite. A solved board
 * passes through onLevelCompleted and showNextLevelAd to the result dialog, and advanceToNextLevel
 * reloads everything for the next level.
 */
package com.dralavia.waterpipespuzzle.gameplays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinToast;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.ConsentManager;
import com.dralavia.waterpipespuzzle.Callback;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameOverActivity;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelLoader;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.PipeFiller;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.ScoreTracker;
import com.dralavia.waterpipespuzzle.UnlockToast;
import com.dralavia.waterpipespuzzle.billing.BuyCoinsDialog;
import com.dralavia.waterpipespuzzle.characterinfo.LevelPassedDialog;
import com.dralavia.waterpipespuzzle.characterinfo.OutOfMovesDialog;
import com.dralavia.waterpipespuzzle.characterinfo.RateDialogs;
import com.dralavia.waterpipespuzzle.housing_ad.HousingAdDialog;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.MoveResult;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.SwitcherCell;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import com.dralavia.waterpipespuzzle.solver.ConstructionSolver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Gameplay screen of the pipe puzzle.
 */
public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {
    public static boolean rewardsEnabled;
    /**
     * Reward chosen by the last showCoinRewardedAd or showMovesRewardedAd call. The ad dismissal
     * callbacks read it to choose between grantCoinReward and onRewardedVideoWatched. It is
     * static, so every instance of this activity shares it.
     */
    private static RewardType rewardType;
    protected TextView movesText;
    protected TextView levelNumberText;
    protected TextView secondaryTextView;
    protected MediaPlayer mediaPlayer;
    protected TableLayout boardLayout;
    protected ImageView pressureImage;
    /**
     * Index into the current flow path of the step to redraw from. animateFinish resets it to 0;
     * onResume steps it back by one and hands it to syncPresentedBoard, which fills path cells
     * from this index to the end.
     */
    int movesLeft;
    protected ImageView pressureArrow;
    protected LevelStateManager levelInfo;
    /**
     * Starting panel X of each construct element, indexed like constructElementLayouts, with
     * constructOriginalY as the matching Y. An element dropped nowhere valid is moved back to
     * these coordinates.
     */
    protected float[] constructOriginalX;
    protected Button menuButton;
    protected float[] constructOriginalY;
    protected Button coinsButton;
    protected int hintsLayoutHeight;
    protected ImageView bonusImage;
    protected RelativeLayout[] constructElementLayouts;
    protected Button extraButton;
    /**
     * Construct mode only: the tile type each target or fixed cell had before drawTable blanked
     * it, keyed by a (row, column) Point. The construct hint reads it back to rebuild a cell.
     */
    protected Map<Point, TileType> cellTypes;
    protected Button removeHintButton;
    /**
     * Colour pair of each blanked construct cell, keyed like cellTypes. The construct hint
     * restores valve, end-tube and switcher colours from it, and falls back to red when an entry
     * or its first colour is missing.
     */
    protected Map<Point, Pair<Board.PipeColor, Board.PipeColor>> cellColors;
    protected Button coinsText;
    protected Button settingsButton;
    protected int boardWidth;
    /**
     * Tile views indexed [row][column]. Every drawTable call replaces the whole array, and most
     * handlers assume drawTable has already run.
     */
    protected TubeView[][] cells;
    /**
     * Timer that runs the water-flow AnimationTimerTask. A non-null value means a flow is
     * scheduled. cancelAnimationTimer clears it, and onClick uses its nullness to tell a running
     * flow from a finished one.
     */
    private Timer animationTimer;
    protected Button bottomButton;
    /**
     * Displayed rotation step of each tile. initializeLevel allocates it as Integer[][], so every
     * entry is null until resetRotations, run at the end of drawTable, writes them. Arithmetic
     * such as rotations[i][j] + 1 in onClick would throw on an unfilled entry.
     */
    protected Integer[][] rotations;
    protected int screenWidth;
    protected ImageView saleImage;
    protected int boardHeight;
    /**
     * Board cell the dragged construct element was picked up from, set on ACTION_DOWN. A valve
     * element dropped on that same cell is then treated as a tap.
     */
    private int lastRow;
    private int lastColumn;
    protected Board board;
    private Animation animation;
    private AppEventsLogger eventLogger;
    protected String gameModeCode;
    /**
     * Groups of linked tiles from levelData.getPaths(), each a list of (row, column) Points.
     * Rotating or freezing one member rotates or freezes the others. It is null when the level has
     * no groups.
     */
    private ArrayList<ArrayList<Point>> connectedGroups;
    protected LevelData levelData;
    /**
     * Set when the skip button is pressed, so that the resulting valve tap is not logged as
     * skip_board_clicked. advanceToNextLevel clears it.
     */
    private boolean isBoardLocked;
    protected AdView bannerAd;
    private RelativeLayout adContainer;
    private ImageView timerBackground;
    ImageView timerWater;
    private InterstitialAd interstitialAd;
    private ImageView timerBorder;
    private BuyCoinsDialog buyCoinsDialog;
    protected ImageView readyStar1Img;
    private RewardedAd coinRewardedAd;
    protected ImageView readyStar2Img;
    private RewardedAd movesRewardedAd;
    protected ImageView readyStar3Img;
    /**
     * Click handler given to promptDialog as its video listener. It shows the coin rewarded ad
     * when one is loaded.
     */
    private View.OnClickListener adCallback;
    private Callback dailyOfferCallback;
    int timerBarWidth;
    protected CoinWallet coinWallet;
    /**
     * Colour passed to board.handleTap. A valve tap sets it from the valve cell; animateFinish and
     * the out-of-moves check in onClick also overwrite it.
     */
    public Board.PipeColor selectedColor;
    protected AdHelper adHelper;
    protected Timer gameTimer;
    protected LevelStateManager.LevelState levelState;
    protected AnimationLoader animationLoader;
    protected FirebaseAnalytics analytics;
    /**
     * Side of one square tile in pixels, computed in adjustLayout. Almost every position on the
     * board is an offset plus cellSize times a row or column.
     */
    protected int cellSize = 0;
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected boolean soundEnabled = true;
    protected boolean boardCompleted = false;
    protected boolean flowInterrupted = false;
    protected long startTime = 0L;
    /**
     * Star rating of the current level, from 1 to 3. initializeLevel resets it to 3, and
     * onLevelCompleted lowers it by remaining moves in turn-based mode. The same value is added to
     * the wallet, logged as stars, passed to PipeFiller and shown in the result dialog.
     */
    protected int coins = 3;
    /**
     * True from showPanel (flow started) until hidePanel. While it is set, a tile tap speeds up or
     * skips the flow instead of rotating, and the hint, coin and ad buttons ignore clicks.
     */
    protected boolean isPaused = false;
    /**
     * One-shot guard for the failed and passed dialogs. Rewards and advanceToNextLevel clear it.
     * In turn-based mode moves are counted only while it is false.
     */
    protected boolean resultDialogShown = false;
    /**
     * Height in pixels of the top panel and the Y of the first board row. adjustLayout sets it to
     * screen width / 4.62, e.g. 233 for a 1080-pixel-wide screen.
     */
    protected int boardTopOffset = 0;
    /**
     * Construct mode: height of the panel that holds the loose elements, one tile row plus 2% of
     * the screen height.
     */
    protected int availableHeight = 0;
    /**
     * True while a rewarded ad has been requested. onClick ignores taps until an ad callback
     * resets it.
     */
    private boolean adRequested = false;
    protected int currentLevel = 1;
    /**
     * Row and column of the last VALVE cell met by drawTable's row-by-row scan. The skip button
     * clicks this cell.
     */
    protected int currentRow = 0;
    protected int currentColumn = 0;
    protected int difficultyLevel = 1;
    private boolean pauseRequested = false;
    /**
     * Level-set suffix from the intent extra _additional, never null after onCreate. It is
     * appended to the level folder, the LevelStateManager keys and most analytics event names.
     * Empty selects the main set.
     */
    String statusText = "";
    /**
     * Number of failed dialogs shown on this level, passed to OutOfMovesDialog. advanceToNextLevel
     * resets it to 0.
     */
    protected int bonusMoves = 0;
    protected boolean levelLoading = false;
    /**
     * When true, onClick and the hint buttons ignore input.
     */
    protected volatile boolean animationStopped = false;
    // Pressure arrow rotation step for each pressure change
    private final SparseIntArray pendingTileCounts = new SparseIntArray();
    /**
     * Current pressure-arrow angle in degrees. Each arrow animation runs from this value and adds
     * its step only when it ends. advanceToNextLevel resets it to 0.
     */
    protected int currentLevel2;
    private boolean stateFlag;
    /**
     * Moves left in turn-based mode. initializeLevel sets it to levelData.getMoveLimit(), each
     * counted rotation lowers it, and rewards set it to 10. It can fall below zero after the
     * out-of-moves check in onClick.
     */
    protected int coinsLeft;
    /**
     * Player experience from GameProgress.getInstance. onLevelCompleted and showFinishDialog
     * refresh it to detect a level-up.
     */
    protected GameProgress experience;
    /**
     * Timer running PressureTimerTask, started by startAnimationTimer. It is cancelled in
     * showFinishDialog, onStop, onBackPressed, onDestroy, advanceToNextLevel and animateFinish on
     * a completed board.
     */
    protected Timer animationTimer2;
    /**
     * Character sprite drawn over the board for the flow and wrong-path animations. It is created
     * lazily, and showFinishDialog and advanceToNextLevel remove it from its parent.
     */
    protected ImageView animationView;
    protected ImageView secondIcon;
    protected ImageView star3Image;
    protected Button helpButton;
    protected Button constructHintButton;
    /**
     * Watch-video / buy-coins dialog, created on the first showWatchVideoDialog call and reused
     * after that.
     */
    private BuyCoinsDialog promptDialog;
    /**
     * True while promptDialog counts as shown, so showWatchVideoDialog does not open it twice.
     * Rewards, ad clicks and onPackUnlocked clear it.
     */
    private boolean videoDialogShown = false;
    public static boolean dailyOfferVisible = false;
    /**
     * Experience level read when the level was loaded. showFinishDialog compares it with the
     * current level to tell the dialog about a level-up.
     */
    protected int experienceLevelAtStart = 1;
    /**
     * Set by the OnUserEarnedRewardListener and read when the ad is dismissed, where it decides
     * whether the reward is granted. It is reset to false right after.
     */
    private boolean userEarnedReward;

    /**
     * Fills pendingTileCounts, the table animatePressure looks up by a signed key. Keys 1 to 4
     * turn the arrow +45°, -1 to -4 turn it -45°, and -10 and -11 turn it -90°. A key with no
     * entry yields 0, which animatePressure treats as no animation.
     */
    public PlumberGamePlay() {
        // Initialize animation values
        pendingTileCounts.put(1, 45);
        pendingTileCounts.put(-1, -45);
        // The -10 and -11 keys come from animatePressure's two-path case, which builds
        // -pressureCount - 10. A drop to 0 or 1 constructed paths therefore turns the arrow by
        // -90°.
        pendingTileCounts.put(-10, -90);
        pendingTileCounts.put(2, 45);
        pendingTileCounts.put(-2, -45);
        pendingTileCounts.put(-11, -90);
        pendingTileCounts.put(3, 45);
        pendingTileCounts.put(-3, -45);
        pendingTileCounts.put(4, 45);
        pendingTileCounts.put(-4, -45);
        currentLevel2 = 0;
        stateFlag = false;
    }

    /**
     * Redraws the board after the flow animation was cut off. Locked tiles are unfrozen, the skip
     * button is hidden, and a PipeFiller is built for every path cell from index n to the end. The
     * PipeFiller objects are not kept, so their work is done in the constructor. In pressure mode
     * the gauge is then moved by the current count of constructed paths.
     */
    final void syncPresentedBoard(ArrayList<PipeCell> input, int n) {
        unfreezeAll();
        if (bottomButton != null) bottomButton.setVisibility(Button.INVISIBLE);
        for (int count = n; count < input.size(); ++count) {
            new PipeFiller(animationLoader, input.get(count), rotations, cells, coins);
        }
        hidePanel();
        if (boardCompleted) {
            showNextLevelAd();
        }
        if (levelData.getMode() == GameMode.P) {
            System.out.println("PRESSURE_COUNT from setfinishedstates");
            try {
                // Passing the current count with toCount 0 never takes animatePressure's decrease
                // branch, so the key is the count itself: 2 gives a +45° step and 0 gives none.
                animatePressure(board.countConstructedPaths(), 0);

            } catch (OutOfMemoryError e) {
                finish();
            }
        }
    }

    /**
     * Turns the pressure arrow by one step chosen from pendingTileCounts; currentCount is the
     * earlier path count and toCount the number of removed paths. If the board now reports fewer
     * paths, the key turns negative: -currentCount in general, or -pressureCount - 10 when two
     * paths were removed. Examples: 3 before and 2 now with toCount 0 gives key -3 and -45°; 3
     * before and 1 now with toCount 2 gives -11 and -90°; 2 with no drop gives +45°. The sound
     * plays before the lookup, and keys without an entry return without animating.
     */
    final void animatePressure(int currentCount, int toCount) throws OutOfMemoryError {
        int pressureCount = board.countConstructedPaths();
        if (pressureCount < currentCount) {
            if (toCount == 2)
                currentCount = -1 * pressureCount - 10;
            else
                currentCount *= -1;

            if (soundEnabled) {
                adHelper.playPressureDown();
            }
        } else if (soundEnabled) {
            adHelper.playPressureUp();
        }
        final int step = pendingTileCounts.get(currentCount);
        if (step == 0) return;
        // The pivot fractions match the relative pivot of the RotateAnimation below. The arrow
        // view is two tiles wide, hence cellSize * 2.
        pressureArrow.setPivotX(cellSize * 2 * 0.50689f);
        pressureArrow.setPivotY(cellSize * 2 * 0.64137f);
        Animation animation = new RotateAnimation(currentLevel2,
                currentLevel2 + step,
                Animation.RELATIVE_TO_SELF, 0.50689f,
                Animation.RELATIVE_TO_SELF, 0.64137f);
        // fillAfter keeps the arrow at the end angle, because the view's own rotation is never
        // changed. currentLevel2 is updated only in onAnimationEnd, so a call within these 400 ms
        // starts from the old angle.
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the five angles 0 to 180, in 45° steps, have a gauge image. Any other total
                // leaves the previous image in place.
                currentLevel2 += step;
                switch (currentLevel2) {
                    case 0:
                        pressureImage.setImageResource(R.drawable.pressure0);
                        break;
                    case 45:
                        pressureImage.setImageResource(R.drawable.pressure1);
                        break;
                    case 90:
                        pressureImage.setImageResource(R.drawable.pressure2);
                        break;
                    case 135:
                        pressureImage.setImageResource(R.drawable.pressure3);
                        break;
                    case 180:
                        pressureImage.setImageResource(R.drawable.pressure4);
                        break;
                    default:
                        break;
                }
            }
        });

        pressureArrow.startAnimation(animation);
    }

    /**
     * Runs at most once until resultDialogShown is cleared: the flag is set here and checked first.
     * bonusMoves therefore rises by one per shown dialog, not once per failure event.
     */
    private void showLevelFailedDialog(boolean showRewarded) {
        System.out.println("ModeWithMoves__ showLevelFailedDialog ");
        if (resultDialogShown) {
            return;
        }
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("level_number", "" + currentLevel);
            // The event name is the prefix followed by the current mode and the level-set suffix.
            analytics.logEvent("moves_level_failed_" + levelData.getCurrentMode() + statusText, bundle);
        }
        try {
            bonusMoves += 1;
            resultDialogShown = true;
            OutOfMovesDialog levelFailedDialog = new OutOfMovesDialog();
            levelFailedDialog.setCancelable(false);
            levelFailedDialog.setLevelInfo(currentLevel, levelData.getCurrentMode(), bonusMoves, showRewarded);
            if (!isFinishing()) {
                levelFailedDialog.show(getSupportFragmentManager(), "dialog_level_failed");
                // A dialog that reports itself inactive right after show closes the activity
                // instead.
                if (!levelFailedDialog.isActive()) {
                    finish();
                }
            }
        } catch (IllegalStateException ex) {
            finish();
        }
    }

    /**
     * Logs two events for one hint purchase: spend_virtual_currency with item and cost, then
     * hint_event plus the level-set suffix with level and item. The bundle is cleared and reused
     * between them. analytics must be non-null here.
     */
    private void logHintUsage(String itemName, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        bundle.putInt("value", value);
        analytics.logEvent("spend_virtual_currency", bundle);
        bundle.clear();
        bundle.putString("level_number", "" + currentLevel);
        bundle.putString("item_name", itemName);
        analytics.logEvent("hint_event" + statusText, bundle);
    }

    /**
     * Counts the taps still needed to match the solution, then opens the failed dialog.
     * showRewarded is true only when no interstitial is due and rollRewardChance succeeds. Each
     * solution cell is counted once across all paths; the check uses List.contains and so
     * CellPosition.equals.
     */
    private void handleFailedLevel() {
        ArrayList<CellPosition> paths = new ArrayList<>();
        int i, j;
        int tempMinMoves;
        boolean showRewarded = false;
        int minMoves = 0;
        ArrayList<ArrayList<CellPosition>> solutionPaths = board.getSolutionPaths();
        for (i = 0; i < solutionPaths.size(); i++) {
            ArrayList<CellPosition> currentPath = board.getSolutionPaths().get(i);
            for (j = 0; j < currentPath.size(); ++j) {
                CellPosition cellPosition = currentPath.get(j);
                int degree = board.getCell(cellPosition.getRow(), cellPosition.getColumn()).getRotationCount();
                int rotation = rotations[cellPosition.getRow()][cellPosition.getColumn()];
                int rotation2 = cellPosition.getRotation();

                if (!paths.contains(cellPosition)) {
                    // A two-way tile costs one tap when it is out of place. Four-way tiles only
                    // turn forward, so the target is raised by 4 when it is below the current
                    // step: current 3 and target 1 give 5 - 3 = 2 taps.
                    switch (degree) {
                        case 2:
                            if (rotation != rotation2) minMoves += 1;
                            break;
                        case 4:
                            if (rotation > rotation2) rotation2 = 4 + rotation2;
                            tempMinMoves = rotation2 - rotation;
                            minMoves += tempMinMoves;
                            break;
                        default:
                            break;
                    }

                    paths.add(currentPath.get(j));
                }
            }
        }

        System.out.println("FAILED__ minMoves = " + minMoves);

        // When shouldShowAd() is true, showRewarded stays false.
        if (!shouldShowAd()) {
            showRewarded = rollRewardChance(AppSettings.rewardedVideoProbability);
        }

        System.out.println("FAILED__ Constants.REWARDED_VIDEO_PROBABILITY = " + AppSettings.rewardedVideoProbability);
        System.out.println("FAILED__ needToShowRewarded = " + showRewarded);

        showLevelFailedDialog(showRewarded);
    }

    /**
     * Unlocks the tile in the board and shows it unfrozen, but only while board.isStepTaken() is
     * true; otherwise nothing changes.
     */
    private void unfreezeTile(int i, int j) {
        if (board.isStepTaken()) {
            board.unlock(i, j);
            cells[i][j].setUnfreezedStates();
        }
    }

    /**
     * Visits every locked tile and passes it to unfreezeTile, which does nothing unless
     * board.isStepTaken() is true.
     */
    final void unfreezeAll() {
        Log.i("Freezed:", "Unfreeze " + boardHeight + " " + screenWidth);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (board.isLocked(i, j)) {
                    unfreezeTile(i, j);
                }
            }
        }
    }

    /**
     * Reconciles the install list stored by the housing-ad dialog. Each entry is parsed as the
     * text after its first '=' and checked with the package manager. Installed games are logged as
     * install_game_event and dropped, and the rest is saved back as a JSON array, so each install
     * is logged once. Entries stay in the list while analytics is null.
     */
    private void syncHousingInstalls() {

        Gson converter = new Gson();
        SharedPreferences prefs = getSharedPreferences("housing_ad_pref_name",
                Context.MODE_PRIVATE);
        if (!prefs.contains("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG")) return;

        String allGames = prefs.getString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG",
                "");
        String[] installGames = converter.fromJson(allGames, String[].class);
        System.out.println("HOUSING_INSTALLS  gameplay = " + Arrays.toString(installGames));
        Set<String> installedText = new HashSet<>(Arrays.asList(installGames));

        for (String packageString : installGames) {
            // indexOf returns -1 when there is no '=', so the whole trimmed entry becomes the
            // package name. For "title = pkg.name" the result is "pkg.name".
            String packageName = packageString.substring(packageString.indexOf('=') + 1).trim();

            if (isPackageInstalled(packageName)) {
                if (analytics != null) {
                    installedText.remove(packageString);
                    Bundle bundleNative = new Bundle();
                    bundleNative.putString("from_native_housing_dialog", packageName);
                    analytics.logEvent("install_game_event", bundleNative);
                }
            }
        }
        // HashSet iteration order is unspecified, so the saved array can come back in a different
        // order.
        String[] out = new String[installedText.size()];
        int itrn = 0;
        for (String str : installedText) {
            out[itrn++] = str;
        }
        System.out.println("HOUSING_INSTALLS gameplay = " + Arrays.toString(out));
        prefs.edit().putString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG", converter.toJson(out)).apply();
    }

    /**
     * Breaks every water path that runs through a tile; onClick and both hints call it in
     * multi-valve and pressure modes before the tile changes. A tile with neither colour carries
     * no water, and the method returns at once. board.removePathsThrough returns the removed paths
     * as PipeCell lists, and each of their cells is repainted. Pipes lose the half named by the
     * connected flag and are re-frozen if locked, end tubes and valves take their path colour
     * back, and valves also reset their path in the board.
     */
    private void destroyPath(int row, int column) {
        Board.PipeColor selectedColor1 = cells[row][column].getFirstColor();
        Board.PipeColor selectedColor2 = cells[row][column].getSecondColor();

        if (selectedColor1 == null && selectedColor2 == null) return;

        ArrayList<ArrayList<PipeCell>> result = board.removePathsThrough(row, column);

        // Count of constructed paths taken after removal. It is passed as the earlier count, with
        // the number of removed paths as toCount.
        int threshold = board.countConstructedPaths();

        for (int i = 0; i < result.size(); i++) {
            System.out.println("RESULT[i]___ + " + Arrays.toString(result.get(i).toArray()));
            for (int j = 0; j < result.get(i).size(); j++) {
                int r = result.get(i).get(j).row;
                int c = result.get(i).get(j).column;


                if (board.getCell(r, c).getType() != TileType.END_TUBE) {
                    // connected selects which half of a two-colour pipe to clear: the first colour
                    // when true, the second otherwise.
                    if (result.get(i).get(j).connected) {
                        cells[r][c].setFirstColor(null);
                        cells[r][c].setUnFreezedStateToOneImage(true);
                    } else {
                        cells[r][c].setUnFreezedStateToOneImage(false);
                        cells[r][c].setSecondColor(null);
                    }
                    if (board.isLocked(r, c))
                        cells[r][c].freezeTube();
                } else {
                    cells[r][c].setSingleColor(board.getPathColor(r, c, TileKind.END));
                }

                if (board.getCell(r, c).getType() == TileType.VALVE) {
                    cells[r][c].setColorToValve(board.getPathColor(r, c, TileKind.VALVE));
                    board.resetPathAt(r, c);
                }
            }

        }
        if (levelData.getMode() == GameMode.P) {
            System.out.println("PRESSURE_COUNT from destroyPath");
            try {
                animatePressure(threshold, result.size());
            } catch (OutOfMemoryError e) {
                finish();
            }
        }
    }

    /**
     * Freezes a tile and every other member of its linked group. Point equality compares x and y,
     * so the new Point finds the group by (row, column).
     */
    private void freezePath(int row, int column) {
        cells[row][column].freezeTube();

        if (connectedGroups == null) return;

        for (ArrayList<Point> group : connectedGroups) {
            if (group.contains(new Point(row, column))) {
                for (Point point : group) {
                    if (point.x == row && point.y == column) {
                    } else {
                        cells[point.x][point.y].freezeTube();
                    }
                }
            }
        }
    }

    /**
     * probability is a percentage. Math.random() * 100 lies in [0, 100), so 0 never succeeds, 100
     * always does, and 30 succeeds about three times in ten.
     */
    private boolean rollRewardChance(float probability) {
        return Math.random() * 100 < probability;
    }

    /**
     * Stops the flow timer and reports whether this call did so. The null check is repeated under
     * a lock on the class object, so two threads cannot both cancel and return true. The lock is
     * shared by all instances.
     */
    final boolean cancelAnimationTimer() {
        if (animationTimer != null) {
            synchronized (PlumberGamePlay.class) {
                if (animationTimer != null) {
                    animationTimer.cancel();
                    animationTimer = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the water flow; the level timer keeps running (in fire mode it burns the houses not
     * yet reached).
     */
    final void stopGameTimer() {
        cancelAnimationTimer();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Only installs the full-screen callback; the caller shows the ad right after. When the ad
     * appears, showRewarded true forwards a click to onClickListener with the given button,
     * otherwise the level finish dialog opens. Dismissal or a failure to show drops the ad, so
     * shouldShowAd stays false until loadInterstitialAd succeeds again.
     */
    private void showInterstitialAd(final boolean showRewarded, final View.OnClickListener onClickListener, final Button arrowDir) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (showRewarded) {
                    onClickListener.onClick(arrowDir);
                }
                else {
                	if (!isFinishing())
                		showFinishDialog();
                }
            }
        });
    }

    /**
     * Reads the platform status_bar_height dimension by name. The result is 0 when the resource is
     * not found.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Used after a rewarded ad is dismissed; loadVideoAds only requests ads that are not already
     * held.
     */
    private void requestVideoAds() {
        loadVideoAds();
    }

    /**
     * Logs a pack-completed event for the listed level numbers only. The pack number is the level
     * divided by 16, so level 48 gives Pack_3_completed and level 560 gives
     * all_levels_complete_35. Any other level returns without logging.
     */
    private void logPackCompleted(int currentLevel) {
        String eventCode;
        switch (currentLevel) {
            case 16:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 1);
                break;
            case 32:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 2);
                break;
            case 48:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 3);
                break;
            case 80:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 5);
                break;
            case 160:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 10);
                break;
            case 256:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 16);
                break;
            case 320:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 20);
                break;
            case 400:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 25);
                break;
            case 416:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 26);
                break;
            case 448:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 28);
                break;
            case 480:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 30);
                break;
            case 512:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 32);
                break;
            case 544:
                eventCode = String.format(Locale.ENGLISH, "Pack_%d_completed", 34);
                break;
            case 560:
                eventCode = "all_levels_complete_35";
                break;
            default:
                return;
        }

        // Prefix precedence: turnBasedMode overrides the new-levels folder. The prefix is used
        // only for levels 32 and 48 with a new-levels folder, and every other case logs the plain
        // name.
        String prefix = "";
        if (!AppSettings.newLevelsFolder.isEmpty()) {
            prefix = "nlvs_";
        }
        if (AppSettings.turnBasedMode) {
            prefix = "moves_";
        }
        if ((currentLevel == 32 || currentLevel == 48) && !AppSettings.newLevelsFolder.isEmpty()) {
            analytics.logEvent(prefix + eventCode + statusText, null);
        } else {
            analytics.logEvent(eventCode + statusText, null);
        }

        // Of the listed levels only 400 is a multiple of 100, so it is the only one sent to the
        // app-events logger.
        if (currentLevel % 100 == 0 && eventLogger != null) {
            eventLogger.logEvent("level_number_" + currentLevel);
        }
    }

    /**
     * Loads an interstitial asynchronously. The callback sets or clears the field, so
     * interstitialAd may still be null right after this returns.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = ConsentManager.createAdRequest(this);
        InterstitialAd.load(this,
                getString(R.string.my_ad_unit_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
        Log.i("My Ad:", "Request...");
    }

    /**
     * Sets a tile to a target rotation step; hints and progress restore use it. It animates and
     * records the tile, and copies a switcher's rotation into the board cell. Every other member
     * of the tile's linked group is then set to the rotation recorded for it in the solution
     * paths. The last matching path entry wins, and a member found in no path takes whatever value
     * rotation already holds.
     */
    protected void rotateTileAt(int row, int column, int rotation) {
        animateTileRotation(board.getCell(row, column).getType(), cells[row][column], rotation, 0, 400);
        System.out.println("ROTATION__ position = " + row + " " + column);
        rotations[row][column] = rotation;
        if (board.getCell(row, column).getType() == TileType.COLOR_SWITCHER) {
            board.getCell(row, column).setRotation(rotation);
        }

        if (connectedGroups == null) return;

        for (ArrayList<Point> group : connectedGroups) {
            if (group.contains(new Point(row, column))) {
                for (Point point : group) {
                    if (point.x == row && point.y == column) {
                        continue;
                    }
                    // Linked tiles take the rotation stored for them in the path groups
                    for (ArrayList<CellPosition> path : board.getSolutionPaths()) {
                        for (CellPosition cellPosition : path) {
                            if (cellPosition.getRow() == point.x && cellPosition.getColumn() == point.y) {
                                rotation = cellPosition.getRotation();
                            }
                        }
                    }
                    animateTileRotation(board.getCell(point.x, point.y).getType(), cells[point.x][point.y], rotation, 0, 400);
                    rotations[point.x][point.y] = rotation;
                    if (board.getCell(point.x, point.y).getType() == TileType.COLOR_SWITCHER) {
                        board.getCell(point.x, point.y).setRotation(rotation);
                    }
                }
            }
        }
    }

    /**
     * Like rotateTileAt, but with no group handling and no switcher sync. resetRotations calls it
     * with duration 0 to place tiles instantly.
     */
    protected void rotateTileWithDuration(int row, int column, int rotation, int duration) {
        animateTileRotation(board.getCell(row, column).getType(), cells[row][column], rotation, 0, duration);
        System.out.println("ROTATION__ position = " + row + " " + column);
        rotations[row][column] = rotation;
    }

    /**
     * Places a tile at a rotation step with no visible animation. Duration 0 and fillAfter hold
     * the end angle of 0, 90, 180 or 270 degrees. Any other step starts from rotationOffset and
     * ends at 0. Both images switch to software layers before the animation starts.
     */
    protected void applyStaticRotation(TileType type, TubeView images, int rotation, int rotationOffset) {
        System.out.println("images[i][j] = type/degree = " + rotation);
        images.getMainImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        images.getSecondImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Animation animation;
        switch (rotation) {
            case 0:
                animation = new RotateAnimation(
                        0.0f,
                        0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case 1:
                animation = new RotateAnimation(
                        0.0f,
                        90,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case 2:
                animation = new RotateAnimation(
                        0.0f,
                        180,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case 3:
                animation = new RotateAnimation(
                        0,
                        270,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            default:
                animation = new RotateAnimation(
                        rotationOffset,
                        0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
        }

        animation.setDuration(0);
        if (type == TileType.LARGE_END_TUBE) {
            animation.setDuration(0);
        }
        animation.setRepeatCount(0);
        animation.setFillAfter(true);
        images.startAnimation(animation);
    }

    /**
     * Stops the flow timer and rewinds the water sound, then, in fire mode only, paints the final
     * picture of each path cell. isEnd true shows the fire being put out at end tubes; otherwise
     * the burning house stays. Valves turn red and other pipes show their finished state. In other
     * modes only the timer and the sound are stopped.
     */
    protected void setTubeImages(ArrayList<PipeCell> pipes, boolean isEnd) {
        System.out.println("mIsAnimationStoped setRighthImages");
        cancelAnimationTimer();
        // stop and rewind the player
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        for (PipeCell pipe : pipes) {
            int r = pipe.row;
            int c = pipe.column;
            // only fire levels
            if (levelData.getMode() == GameMode.F) {
                cells[r][c].getMainImage().setImageDrawable(null);
                cells[r][c].getSecondImage().setImageDrawable(null);
                switch (pipe.type) {
                    case END_TUBE:
                        if (isEnd) {
                            if (soundEnabled) {
                                adHelper.playPutOutFire();
                            }
                            if (animationLoader == null)
                                animationLoader =
                                        new AnimationLoader(this.board.getSolutionPaths().size(), levelData.getMode());
                            // The animation direction comes from the last cell of pipes, so every
                            // end tube in the list gets the same direction.
                            switch (pipes.get(pipes.size() - 1).direction) {
                                case RIGHT:
                                    cells[r][c].getMainImage().setImageDrawable(animationLoader.buildFinishRightAnimation());
                                    break;

                                case UP:
                                    cells[r][c].getMainImage().setImageDrawable(animationLoader.buildFinishUpAnimation());
                                    break;

                                case LEFT:
                                    cells[r][c].getMainImage().setImageDrawable(animationLoader.buildFinishLeftAnimation());
                                    break;

                                case DOWN:
                                    cells[r][c].getMainImage().setImageDrawable(animationLoader.buildFinishDownAnimation());
                                    break;
                            }
                            ((AnimationDrawable) cells[r][c].getMainImage().getDrawable()).start();
                        } else
                            cells[r][c].getMainImage().setImageDrawable(
                                    MainMenu.loadAssetDrawable(getApplicationContext(), "home_with_fire.png"));
                        break;

                    // mark the valve red
                    case VALVE:
                        cells[r][c].setColorToValve(Board.PipeColor.RED);
                        break;

                    default:
                        cells[r][c].setTubesFinishedStates(true);
                        break;
                }
            }
        }
    }

    public void setVideoDialogShown(boolean videoDialogShown) {
        this.videoDialogShown = videoDialogShown;
    }

    /**
     * Dismisses the video prompt if it is attached and clears its flag, then clears the
     * daily-offer flag and hides the sale badge.
     */
    @Override
    public void onPackUnlocked() {
        if (promptDialog != null && promptDialog.isAdded()) {
            setVideoDialogShown(false);
            promptDialog.dismiss();
        }
        AppSettings.dailyOfferShown = false;
        saleImage.setVisibility(View.GONE);
    }

    /**
     * Shows a loaded interstitial whose appearance fires callback with removeHintButton, and
     * restarts the ad interval counters. With no ad loaded nothing happens, and the callback is
     * not called.
     */
    public void showInterstitialAd(View.OnClickListener callback,
                                   Button removeHintButton) {
        if (interstitialAd != null) {
            if (interstitialAd != null) {
                showInterstitialAd(true, callback, removeHintButton);
                interstitialAd.show(this);
            }
            AppSettings.levelsSinceAd = 0;
            AppSettings.lastAdTime = System.currentTimeMillis();
        }
    }

    /**
     * Starts the pressure/level timer; it never runs in turn-based mode. The level time is split
     * into 20 ticks, so getTime() 60 gives a 3-second period. Any previous timer is cancelled
     * first, so only one runs. Timer.schedule rejects a period of 0 ms, so getTime() must be
     * positive.
     */
    protected void startAnimationTimer() {
        if (AppSettings.turnBasedMode)
            return;
        float period = levelData.getTime() * 1.0f / 20;
        if (this.animationTimer2 != null) {
            this.animationTimer2.cancel();
            this.animationTimer2 = null;
        }
        this.animationTimer2 = new Timer();
        final PressureTimerTask pressureTimerTask = new PressureTimerTask(this, period);
        animationTimer2.schedule(pressureTimerTask, 0, (long) (period * 1000));
    }

    /**
     * Opens the watch-video dialog only once. It returns while videoDialogShown is set, creates
     * the dialog on first use, and tells it whether a coin video is loaded. An
     * IllegalStateException from show (state already saved) is swallowed, and the flag is set
     * either way.
     */
    public void showWatchVideoDialog() {
        if (videoDialogShown)
            return;
        if (promptDialog == null) {
            promptDialog = new BuyCoinsDialog();
            promptDialog.setVideoListener(adCallback);
        }
        System.out.println("watchVideoBug is added" + promptDialog.isAdded());
        promptDialog.setVideoAdLoaded(isVideoAdLoaded());
        try {
            promptDialog.show(this.getSupportFragmentManager(), "watchVideoDialog");
        } catch (IllegalStateException ignored) {
        }
        setVideoDialogShown(true);
    }

    @Override
    public void updateCoins() {
        // A purchase stored new coins through another wallet, so the balance is reloaded, and the
        // button and hint state are refreshed right after so they match the wallet.
        this.coinWallet.load();
        this.coinsButton.setText(String.valueOf(this.coinWallet.getCoins()));
        updateHintButtons();
    }

    /**
     * Logs the new experience level after a level-up.
     */
    protected void logExpLevelUpEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("exp_level", String.valueOf(experience.getLevel()));
        this.analytics.logEvent("exp_level_up_event", bundle);
    }

    /**
     * Logs data when a level passed
     */
    protected void logLevelPassedEvent() {
        Bundle bundle = new Bundle();
        // currentLevel - 1 is the played level's index in LevelStateManager, the same index
        // onLevelCompleted records.
        bundle.putString("level_number", String.valueOf(currentLevel - 1));
        String gameMode = "";
        if (!AppSettings.newLevelsFolder.isEmpty())
            gameMode = "nlvs_";
        if (!AppSettings.turnBasedLevelsFolder.isEmpty())
            gameMode = "tbl_";
        // Later assignments win: turnBasedMode beats the turn-based folder, which beats the
        // new-levels folder.
        if (AppSettings.turnBasedMode)
            gameMode = "moves_";

        // Mode C has no case here, so such a level logs only any_level_passed.
        switch (this.levelData.getCurrentMode()) {
            case N:
                logLevelStarsEvent(gameMode);
                this.analytics.logEvent(gameMode + "normal_level_passed_event" + statusText,
                        bundle);
                break;
            case M:
                this.analytics.logEvent(gameMode + "multivalve_level_passed_event" + statusText,
                        bundle);
                break;
            case F:
                this.analytics.logEvent(gameMode + "fire_level_passed_event" + statusText,
                        bundle);
                break;
            case P:
                this.analytics.logEvent(gameMode + "pressure_level_passed_event" + statusText,
                        bundle);
                break;
        }
        this.analytics.logEvent(gameMode + "any_level_passed", null);

        // Starts at 1 and adds the unlocked counts of every mode. Every tenth total logs the coin
        // balance as level_N_coins, and reaching the total level count logs all_levels_passed.
        int passedLevels = 1;
        int allLevelsCount = 0;
        for (GameMode mode : GameMode.values()) {
            passedLevels += LevelStateManager.getUnlockedLevelsCount(mode, statusText);
            allLevelsCount += mode.getTotalLevelsCount();
        }

        if (passedLevels % 10 == 0) {
            Bundle bundleM = new Bundle();
            bundleM.putInt("coins", this.coinWallet.getCoins());
            this.analytics.logEvent(String.format("level_%s_coins", Integer.valueOf(passedLevels)), bundleM);
        }

        if (passedLevels >= allLevelsCount) {
            this.analytics.logEvent(gameMode + "all_levels_passed", null);
        }
    }

    /**
     * Logs the star count, held in the coins field, under the played level's number.
     */
    protected void logLevelStarsEvent(String gameMode) {
        Bundle bundle = new Bundle();
        bundle.putString("level_number", String.valueOf(currentLevel - 1));
        bundle.putInt("stars", coins);
        this.analytics.logEvent(gameMode + "level_stars_event", bundle);
    }

    public void addRewardMoves() {
        if (soundEnabled) {
            adHelper.playCoinsReward();
        }
        // The 10 moves cost 25 coins (hasEnoughCoins checked them) and restore the allowance to 10.
        coinWallet.spendCoins(25);
        coinsLeft = 10;
        updateMovesText();
        refreshCoins();
        updateHintButtons();
        // Clearing resultDialogShown lets a later failure open the failed dialog again.
        this.resultDialogShown = false;
    }

    /**
     * Grants rewarded moves by setting coinsLeft back to 10. The first reward ever, tracked by a
     * stored flag shared with grantCoinReward, logs moves_first_time_rewarded; later ones log
     * moves_rewarded_video_watched, to both analytics and the app-events logger. The prompt flag
     * and resultDialogShown are cleared so later prompts can show.
     */
    public void onRewardedVideoWatched() {
        coinsLeft = 10;
        updateMovesText();
        SharedPreferences prefs = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        if (prefs.getBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", true)) {
            prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", false).apply();
            this.analytics.logEvent("moves_first_time_rewarded", null);
            if (eventLogger != null) {
                eventLogger.logEvent("moves_first_time_rewarded");
            }

        } else {
            this.analytics.logEvent("moves_rewarded_video_watched", null);
            if (eventLogger != null) {
                eventLogger.logEvent("moves_rewarded_video_watched");
            }

        }
        setVideoDialogShown(false);
        if (soundEnabled) {
            adHelper.playCoinsReward();
        }
        if (this.analytics != null) {
            this.analytics.logEvent("moves_add_moves_from_reward", null);
        }
        this.resultDialogShown = false;
    }

    /**
     * Shows interstitial ad after current level solved
     */
    protected void showNextLevelAd() {
        if (!AppSettings.adsEnabled) {
            if (!isFinishing())
                showFinishDialog();
            return;
        }

        // Counts levels since the last interstitial, even when no ad ends up shown.
        AppSettings.levelsSinceAd++;

        long currentTime = System.currentTimeMillis();
        boolean showFromLevel = true;
        // Only this mode waits for the start level (AppSettings.interstitialStartLevel). Every
        // other mode is gated by the time interval alone.
        if (this.levelData.getMode() == GameMode.N)
            showFromLevel = currentLevel >= AppSettings.interstitialStartLevel;

        String gameMode = "";
        if (!AppSettings.newLevelsFolder.isEmpty())
            gameMode = "nlvs_";
        if (!AppSettings.turnBasedLevelsFolder.isEmpty())
            gameMode = "tbl_";
        if (AppSettings.turnBasedMode)
            gameMode = "moves_";

        // lastAdTime and adIntervalMs are both in milliseconds. Every path that shows no ad still
        // reaches showFinishDialog, so the level end is never left without a dialog.
        if (showFromLevel && currentTime - AppSettings.lastAdTime >= AppSettings.adIntervalMs) {
            // No ad is ready: the finish dialog opens at once and a new ad is requested for a
            // later level.
            if (this.interstitialAd == null) {
                if (!isFinishing())
                    showFinishDialog();
                Log.i("My\u00a0Ad:", "Next Question: Failed");

                if (this.interstitialAd == null) {
                    loadInterstitialAd();
                } else {
                    Log.i("My\u00a0Ad:", "Next Question: Is Already Loading");
                }
                return;
            }
            Log.i("My\u00a0Ad:", "Next Question: Loaded");
            try {
                if (this.analytics != null) {
                    this.analytics.logEvent(gameMode + "big_ad_watched", null);
                }
                if (interstitialAd != null) {
                    // showRewarded false makes the ad's shown callback open the finish dialog.
                    showInterstitialAd(false, null, null);
                    interstitialAd.show(this);
                }

                System.out.println("BIG_AD__ isLoaded");
                AppSettings.levelsSinceAd = 0;
                AppSettings.lastAdTime = currentTime;
            } catch (IllegalStateException ignored) {
                if (!isFinishing()) {
                    showFinishDialog();
                }
            }
        } else {
            if (!isFinishing())
                showFinishDialog();
        }
    }

    /**
     * Turns a tile into an animated portal. Four 200 ms frames loop on the main image's
     * background. The second image carries the portal picture, spinning with the rotate_portal
     * animation, which is loaded once into the shared animation field.
     */
    protected void startPortalAnimation(TubeView cell) {
        cell.getMainImage().setBackgroundResource(0);
        AnimationDrawable portalAnimation = new AnimationDrawable();
        portalAnimation.addFrame(
                MainMenu.loadAssetDrawable(getApplicationContext(), "portal/top_anim_1.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadAssetDrawable(getApplicationContext(), "portal/top_anim_2.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadAssetDrawable(getApplicationContext(), "portal/top_anim_3.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadAssetDrawable(getApplicationContext(), "portal/top_anim_4.png"),
                200);

        cell.getMainImage().setBackground(portalAnimation);
        ((AnimationDrawable) cell.getMainImage().getBackground()).start();
        cell.getSecondImage().setImageDrawable(
                MainMenu.loadAssetDrawable(getApplicationContext(), "portal/portal_bg_anim_1.png"));
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(this, R.anim.rotate_portal);
        }
        cell.getSecondImage().startAnimation(animation);
    }

    /**
     * On loading any level above 10, offers either the housing-ad dialog or the rate dialog, never
     * both. Housing is tried first, when it is enabled, enough levels are solved, game data exists
     * and prepareGames succeeds; that branch returns whether or not the dialog shows. Otherwise,
     * above rateStartLevel, a stored counter decides whether the rate dialog opens.
     */
    protected void showHousingOrRateDialog() {
        if(currentLevel <= 10){
            return;
        }
        System.out.println("HOUSING____ isNeedToShow = " + HousingConfig.enabled);
        System.out.println(
                "HOUSING____ HousingConstants.HOUSING_RATE_BY_LEVELS = " + HousingConfig.levelsBeforeHousing);
        System.out.println("HOUSING____" + " COUNT_OF_SOLVED_LEVELS = " + AppSettings.solvedLevelsCount);
        System.out.println("HOUSING____ HousingConstants.sHousingData = " + HousingConfig.games);
        if (HousingConfig.enabled &&
                AppSettings.solvedLevelsCount >= HousingConfig.levelsBeforeHousing &&
                HousingConfig.games != null && HousingAdDialog.prepareGames(this)) {
            try {
                HousingAdDialog housingDialog =
                        new HousingAdDialog();
                housingDialog.show(this.getSupportFragmentManager(), "housing");
                // enabled is cleared only when the dialog reports it was shown, so an unshown
                // dialog is offered again later.
                if (housingDialog.isAvailable()) {
                    HousingConfig.enabled = false;
                }
            } catch (IllegalStateException ignored) {
            }
            return;

        }
        if (currentLevel <= AppSettings.rateStartLevel) {
            return;
        }

        // USUAL RATE
        int frequency = AppSettings.rateFrequency;
        SharedPreferences sharedPref =
                getSharedPreferences("com.dralavia.waterpipespuzzle.RATE_NAME", MODE_PRIVATE);
        // The counter counts calls past rateStartLevel, and a stored 0 is read as 1. With
        // rateFrequency 3 the calls see 1, 2, 3, and the third offers the rate dialog unless the
        // app is marked rated; the counter is saved plus one each time. rateFrequency must be
        // nonzero, since it is a modulus.
        int rate_like_counter = sharedPref.getInt("com.dralavia.waterpipespuzzle.FREC_PREF", 0);
        if (rate_like_counter == 0) {
            rate_like_counter = 1;
        }
        System.out.println("FREQUENCY = rate_like_counter " + rate_like_counter);
        boolean reargRate = rate_like_counter % frequency == 0;
        // check liked
        if (reargRate) {
            // liked and invite are read only for logging; the decision uses rate alone.
            boolean liked = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_LIKED", false);
            boolean rate = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_RATED", false);
            boolean invite = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_INVITED", false);
            System.out.println("FREQUENCY = liked " + liked);
            System.out.println("FREQUENCY = rate " + rate);
            System.out.println("FREQUENCY = invite " + invite);
            if (!rate &&
                    (rate_like_counter % frequency == 0)) {
                if (!isFinishing()) {
                    try {
                        RateDialogs.showRateDialog(this);
                    } catch (OutOfMemoryError ignored) {
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
        sharedPref.edit().putInt("com.dralavia.waterpipespuzzle.FREC_PREF", (rate_like_counter + 1)).apply();
    }

    /**
     * Sizes every panel from the screen size, picks cellSize, draws the board through drawTable,
     * and lays out the timer, coins, sale badge, level label and hint buttons. Sizes are fractions
     * of the screen width or height from ScreenUtils, so readDisplayMetrics must run first.
     * Callers catch OutOfMemoryError and finish the activity.
     */
    @SuppressLint("WrongViewCast")
    protected void adjustLayout() throws OutOfMemoryError {

        readDisplayMetrics();

        // Example on a 1080 × 2340 screen: the top panel is 1080 / 4.62 = 233 px and the hint row
        // about 172 px, leaving about 1935 px for the board before the banner is subtracted.
        boardTopOffset = (int) (ScreenUtils.getWidth() / 4.62f);

        hintsLayoutHeight = ScreenUtils.percentOfWidth(16);

        boardHeight = ScreenUtils.getHeight() - boardTopOffset - hintsLayoutHeight;

        screenWidth = ScreenUtils.getWidth();

        int height = MainMenu.getAdSize(this).getHeightInPixels(this);

        if (bannerAd != null) {

            bannerAd.requestLayout();

        }

        LinearLayout footerLayout = findViewById(R.id.footerLayout2);
        System.out.println("BUGGGGGGG adjust = " + AppSettings.adsEnabled);
        if (AppSettings.adsEnabled) {
            // Both branches reserve the adaptive banner height in the footer and take it off the
            // board height.
            if (bannerAd == null || bannerAd.getHeight() != 0) {
                System.out.println("BUGGGGGGG height = " + AdSize.BANNER.getHeightInPixels(this));

                boardHeight -= MainMenu.getAdSize(this).getHeightInPixels(this);

                footerLayout.getLayoutParams().height = MainMenu.getAdSize(this).getHeightInPixels(this);
                footerLayout.requestLayout();

            } else {
                footerLayout.getLayoutParams().height = height;
                boardHeight -= height;

            }
        } else {
            // Ads disabled: anchor the hint row to the bottom of the screen
            RelativeLayout.LayoutParams hintButtonsParams =
                    (RelativeLayout.LayoutParams) findViewById(R.id.hintButtonsLayout).getLayoutParams();
            hintButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // Construct mode takes 2% of the screen height off the board for the element panel and
        // shows that panel.
        if (levelData.getShuffledPoints() != null) {

            boardHeight -= ScreenUtils.getHeight() * 0.01f * 2;
            findViewById(R.id.panelForConstructMode).setVisibility(View.VISIBLE);
            findViewById(R.id.panelForConstructMode).setBackgroundResource(R.drawable.panel);

        } else {

            findViewById(R.id.panelForConstructMode).setVisibility(View.GONE);
        }

        findViewById(R.id.topPanel).setBackgroundResource(R.drawable.upper_panel);
        findViewById(R.id.topPanel).getLayoutParams().height = boardTopOffset;

        findViewById(R.id.hintButtonsLayout).setBackgroundResource(R.drawable.hints_panel_bg);
        findViewById(R.id.hintButtonsLayout).getLayoutParams().height = hintsLayoutHeight;

        boardLayout.getLayoutParams().height = boardHeight;

        // cellSize first fits the width. newCellSize fits the height, and in construct mode one
        // extra row is counted for the element panel and taken off the board. When both fit, the
        // larger wins; when width-fit tiles are too tall, the height fit is used. E.g. 6 columns
        // at 1080 px give 180 and 8 rows in 1935 px give 241; 6 × 241 is wider than 1080 and 8 ×
        // 180 fits, so 180 stays. With 5 columns and 10 rows, 10 × 216 exceeds 1935, so 193 is
        // used.
        cellSize = screenWidth / columnCount;

        int rows = rowCount;
        int newCellSize = boardHeight / rows;

        if (levelData.getShuffledPoints() != null) {
            rows = rowCount + 1; //add one row for construct mode panel
            newCellSize = boardHeight / rows;
            boardHeight = boardHeight - newCellSize;

            availableHeight = (int) (newCellSize + ScreenUtils.getHeight() * 0.01f * 2);
            findViewById(R.id.panelForConstructMode).getLayoutParams().height = availableHeight;

        }

        if (rows * cellSize <= boardHeight //maximum height

                && (columnCount * newCellSize) <= screenWidth //maximum width
        ) {

            cellSize = Math.max(newCellSize, cellSize);

        } else if (rowCount * cellSize > boardHeight) {
            cellSize = newCellSize;
        }

        drawTable();

        MainMenu.getFontTypeface(this);

        timerWater.setBackgroundResource(R.drawable.timer_water_square);
        timerBorder.setBackgroundResource(R.drawable.timer_border);
        timerBackground.setBackgroundResource(R.drawable.timer_bg);

        RelativeLayout.LayoutParams adContainerParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
        RelativeLayout.LayoutParams timerBackgroundParams = (RelativeLayout.LayoutParams) timerBackground.getLayoutParams();
        RelativeLayout.LayoutParams timerWaterParams = (RelativeLayout.LayoutParams) timerWater.getLayoutParams();
        RelativeLayout.LayoutParams timerBorderParams = (RelativeLayout.LayoutParams) timerBorder.getLayoutParams();
        RelativeLayout.LayoutParams bonusImageParams = (RelativeLayout.LayoutParams) bonusImage.getLayoutParams();
        RelativeLayout.LayoutParams secondIconParams = (RelativeLayout.LayoutParams) secondIcon.getLayoutParams();
        RelativeLayout.LayoutParams star3ImageParams = (RelativeLayout.LayoutParams) star3Image.getLayoutParams();

        // Timer strip example at 1080 px width: the container is 450 px, the bar 450 / 1.2307 =
        // 365 px wide and 365 / 8.667 = 42 px high, and the water is centred with a (450 - 365) /
        // 2 = 42 px left margin.
        adContainerParams.width = (int) (ScreenUtils.getWidth() / 2.4f);
        adContainerParams.height = (int) (ScreenUtils.getHeight() / 25.6f);
        adContainerParams.topMargin = ScreenUtils.getHeight() / 40;
        timerBackgroundParams.width = (int) (adContainerParams.width / 1.2307f);
        timerBackgroundParams.height = (int) (timerBackgroundParams.width / 8.666666f);
        timerWaterParams.width = (int) (adContainerParams.width / 1.2307f);
        timerWaterParams.height = (int) (timerBackgroundParams.width / 8.666666f);
        timerWaterParams.leftMargin = (adContainerParams.width - timerWaterParams.width) / 2;
        // timerBarWidth keeps the full pixel width of the timer water bar.
        timerBarWidth = timerWaterParams.width;

        timerBorderParams.width = (int) (adContainerParams.width / 1.2307f);
        timerBorderParams.height = (int) (timerBackgroundParams.width / 8.666666f);

        // The three star icons are square at 80% of the container height. The first is centred on
        // the bar's left end; the others sit at fixed fractions of the container width.
        bonusImageParams.height = (int) (adContainerParams.height / 1.25f);
        bonusImageParams.width = bonusImageParams.height;
        secondIconParams.width = bonusImageParams.height;
        secondIconParams.height = bonusImageParams.height;
        star3ImageParams.width = bonusImageParams.height;
        star3ImageParams.height = bonusImageParams.height;

        bonusImageParams.leftMargin = (int) ((adContainerParams.width - timerBorderParams.width) / 2.0f - bonusImageParams.width / 2.0f);
        secondIconParams.leftMargin = (int) (adContainerParams.width / 2.8052f);
        star3ImageParams.leftMargin = (int) (adContainerParams.width / 1.5476f);

        coinsButton.setBackgroundResource(R.drawable.coins);

        RelativeLayout.LayoutParams coinsLayoutParams = (RelativeLayout.LayoutParams) coinsButton.getLayoutParams();

        saleImage.setBackgroundResource(R.drawable.sale_gameplay);

        RelativeLayout.LayoutParams saleLayoutParams = (RelativeLayout.LayoutParams) saleImage.getLayoutParams();

        // This listener is replaced on every layout pass, and dropped at destroy while it is still
        // this activity's. It only touches saleImage when that view is non-null.
        AppSettings.dailyOfferCallback = dailyOfferCallback = new Callback() {
            @Override
            public void onReady() {
                System.out.println("DAILYOFFER callback");
                if (saleImage != null) {
                    dailyOfferVisible = AppSettings.dailyOfferShown;
                    saleImage.setVisibility(AppSettings.dailyOfferShown ? View.VISIBLE : View.GONE);
                }
            }
        };

        Typeface typeface_gameplay_font = MainMenu.getFontTypeface(this);

        // coinsText shows levelInfo.getPoints(), while coinsButton shows the wallet balance.
        coinsText.setText(String.valueOf(levelInfo.getPoints()));
        coinsText.setTypeface(typeface_gameplay_font);

        coinsButton.setTypeface(typeface_gameplay_font);

        coinsButton.setPadding(0, ScreenUtils.percentOfWidth(2), 0, 0);

        coinsText.setPadding(0, ScreenUtils.percentOfWidth(1), ScreenUtils.percentOfWidthChecked(1), 0);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 18));

        coinsLayoutParams.height = ScreenUtils.percentOfWidth(9);
        coinsLayoutParams.width = ScreenUtils.percentOfWidthChecked(25);

        saleLayoutParams.height = ScreenUtils.percentOfWidth(9);

        saleLayoutParams.width = (int) (saleLayoutParams.height * 2.3f);

        coinsLayoutParams.rightMargin = ScreenUtils.percentOfWidthChecked(3);

        coinsLayoutParams.topMargin = ScreenUtils.percentOfWidth(1.6f);

        // The sale badge is centred under the coins button: the same right inset plus half the
        // width difference, with its top just below the button.
        saleLayoutParams.rightMargin = ScreenUtils.percentOfWidthChecked(3) + (coinsLayoutParams.width - saleLayoutParams.width) / 2;
        saleLayoutParams.topMargin = ScreenUtils.percentOfWidth(1.6f) + coinsLayoutParams.height;

        RelativeLayout.LayoutParams levelNumberParams = (RelativeLayout.LayoutParams) levelNumberText.getLayoutParams();
        RelativeLayout.LayoutParams movesTextParams = (RelativeLayout.LayoutParams) secondaryTextView.getLayoutParams();
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) movesText.getLayoutParams();

        levelNumberParams.height = (int) (boardTopOffset * 0.9f);
        levelNumberParams.width = (int) (levelNumberParams.height * 1.2294f);

        levelNumberText.setVisibility(View.VISIBLE);
        levelNumberText.setBackgroundResource(R.drawable.upper_panel_left_part);

        levelNumberText.measure(0, 0);

        levelNumberText.setGravity(Gravity.CENTER);

        movesText.setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.GONE);
        // Turn-based mode swaps the level label for the moves counter and the second label, and
        // hides the timer strip.
        if (AppSettings.turnBasedMode) {
            levelNumberText.setVisibility(View.GONE);
            movesText.setVisibility(View.VISIBLE);
            secondaryTextView.setVisibility(View.VISIBLE);
            movesTextParams.height = (int) (boardTopOffset * 0.585f);
            movesTextParams.width = (int) (movesTextParams.height * 1.49f);

            movesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 32));
            movesText.setTypeface(typeface_gameplay_font);

            textParams.height = (int) (boardTopOffset * 0.85f);
            textParams.width = (int) (textParams.height * 1.3636f);
            movesText.setPadding(0, 0, (int) (textParams.width * 0.1f), 0);

            findViewById(R.id.timerLayout).setVisibility(View.GONE);

        }

        int padding;
        // Two-digit level numbers get less right padding than single-digit ones.
        if (currentLevel > 9) {
            padding = (int) (levelNumberParams.width * 0.01f);
        } else {
            padding = (int) (levelNumberParams.width * 0.03f);
        }

        levelNumberText.setPadding(0, 0, padding, 0);

        LinearLayout.LayoutParams menuButtonParams = (LinearLayout.LayoutParams) menuButton.getLayoutParams();
        LinearLayout.LayoutParams buttonAdParams = (LinearLayout.LayoutParams) helpButton.getLayoutParams();
        LinearLayout.LayoutParams removeHintsParams = (LinearLayout.LayoutParams) removeHintButton.getLayoutParams();
        LinearLayout.LayoutParams constructHintsParams = (LinearLayout.LayoutParams) constructHintButton.getLayoutParams();

        helpButton.setBackgroundResource(R.drawable.buttons_ad_gameplay);
        // The hint row splits the width into four slots. At 1080 px: each slot is 270 px, the
        // sound and ad buttons are 135 px high with 67 px side margins, and the hint buttons are
        // 270 px minus 2% of the width wide and 1.7 times as wide as they are tall.
        menuButtonParams.height = (int) (ScreenUtils.getWidth() / 4 * 0.5f);
        menuButtonParams.width = (int) (menuButtonParams.height * 0.9f);
        buttonAdParams.width = buttonAdParams.height = (int) (ScreenUtils.getWidth() / 4 * 0.5f);

        int marginY = ScreenUtils.percentOfWidthChecked(2);

        int marginX = (ScreenUtils.getWidth() / 4 - buttonAdParams.width) / 2;

        int hintWidth = ScreenUtils.getWidth() / 4 - marginY;

        int mHintsHeight = (int) (hintWidth / 1.7f);

        removeHintsParams.height = constructHintsParams.height = mHintsHeight;

        removeHintsParams.width = constructHintsParams.width = hintWidth;

        menuButtonParams.leftMargin = marginX;
        buttonAdParams.rightMargin = marginX;
        buttonAdParams.leftMargin = marginX;
        removeHintsParams.rightMargin = constructHintsParams.rightMargin = marginY * 2;

        bottomButton.setTypeface(typeface_gameplay_font);
        bottomButton.setTextSize(ScreenUtils.scaledTextSize(getWindowManager(), this, 30));
        // The skip button is 0.6 of a tile high and 2.05 times as wide as it is high.
        bottomButton.getLayoutParams().height = (int) (0.6f * cellSize);
        bottomButton.getLayoutParams().width = (int) (2.05f * bottomButton.getLayoutParams().height);

    }

    /**
     * Ends the paused state set by showPanel and hides the skip button, so taps rotate tiles
     * again.
     */
    protected void hidePanel() {

        isPaused = false;
        if (bottomButton != null)
            bottomButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Marks the flow as running, so taps control the flow instead of rotating tiles.
     */
    protected void showPanel() {
        isPaused = true;
    }

    public void updateHintButtons() {

        // The construct hint needs 25 coins and a constructible spot. The remove hint needs 50
        // coins and is enabled only when board.isHintGiven() is false.
        if (coinWallet.canAfford(25) && board.hasRemainingPaths()) {
            constructHintButton.setBackgroundResource(R.drawable.buttons_construct_hint);
        } else {
            constructHintButton.setBackgroundResource(R.drawable.hint_construct_disabled);
        }
        if (coinWallet.canAfford(50) && !board.isHintGiven()) {
            removeHintButton.setBackgroundResource(R.drawable.buttons_remove_hint);
        } else {
            removeHintButton.setBackgroundResource(R.drawable.hint_remove_disabled);
        }
    }

    /**
     * Checks if an interstitial ad should be displayed.
     * No ad is shown for NORMAL mode levels below the configured level limit,
     * when ads have been removed, or before the minimum interval since the last ad has passed.
     *
     * @return true if conditions are met to show an ad
     */
    public boolean shouldShowAd() {

        long currentTime = System.currentTimeMillis();

        // isEligibleLevel is true for normal-mode levels below the start level, and then no ad is
        // due.
        boolean isEligibleLevel = (levelData.getMode() == GameMode.N &&
                currentLevel < AppSettings.interstitialStartLevel);

        // Side effect: every call refreshes AppSettings.adsEnabled from the remove-ads preference.
        boolean adsRemoved = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences",
                Context.MODE_PRIVATE).getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);

        AppSettings.adsEnabled = !adsRemoved;

        return AppSettings.adsEnabled &&
                interstitialAd != null &&
                !isEligibleLevel &&
                (currentTime - AppSettings.lastAdTime >= AppSettings.adIntervalMs);

    }

    /**
     * Refreshes the displayed coin balance from the CoinWallet.
     */
    protected void refreshCoins() {

        coinWallet.load();
        coinsButton.setText(String.valueOf(coinWallet.getCoins()));

    }

    /**
     * Checks if the player has enough coins for a hint purchase.
     *
     * @return true if the player has at least the hint cost
     */
    public boolean hasEnoughCoins() {
        // 25 is the same cost the construct hint checks and addRewardMoves spends.
        return coinWallet.getCoins() >= 25;
    }

    /**
     * Updates the moves display, showing 0 for a negative count.
     */
    protected void updateMovesText() {

        if (coinsLeft < 0) {
            movesText.setText("0");
        } else {
            movesText.setText(String.valueOf(coinsLeft));
        }

    }

    /**
     * Records a completed level: calculates the star rating (based on remaining moves in move mode),
     * unlocks the next level, awards coins, and updates experience/level progression.
     */
    protected void onLevelCompleted() {

        AppSettings.solvedLevelsCount++;

        int previousScore = experience.getLevel();

        if (AppSettings.turnBasedMode) {
            // In turn-based mode the star thresholds are 60% and 40% of getTimeLimit() minus
            // baseMoveCount(). E.g. a limit of 30 and a move limit of 30 give a base of 20 and a
            // spare of 10: 6 or more moves left earn 3 stars, 4 or 5 earn 2, and fewer earn 1.
            int per3 = (int) ((levelData.getTimeLimit() - baseMoveCount()) * 0.6f);
            int per2 = (int) ((levelData.getTimeLimit() - baseMoveCount()) * 0.4f);

            if (coinsLeft >= per3) {
                coins = 3;
            } else if (coinsLeft >= per2) {
                coins = 2;
            } else {
                coins = 1;
            }

        }

        // levelState here is the next level (index currentLevel); currentLevelState is the level
        // just played (currentLevel - 1).
        LevelStateManager.LevelState levelState = levelInfo.getLevelState(currentLevel, statusText);

        LevelStateManager.LevelState currentLevelState = levelInfo.getLevelState(currentLevel - 1, statusText);
        // A level already scored (POINTS1 to POINTS3) only gets its score recorded again with the
        // new stars.
        if (currentLevelState == LevelStateManager.LevelState.POINTS1 ||
                currentLevelState == LevelStateManager.LevelState.POINTS2 ||
                currentLevelState == LevelStateManager.LevelState.POINTS3
        ) {
            levelInfo.completeLevel(currentLevel - 1, coins, statusText);

        }

        // A still-locked next level is unlocked and saved as the level to continue from.
        if (levelState == LevelStateManager.LevelState.LOCKED) {
            ScoreTracker.saveCurrentLevel(getApplicationContext(), currentLevel + 1);

            levelInfo.setLevelState(currentLevel, LevelStateManager.LevelState.UNLOCKED, statusText);
        }
        System.out.println("TYPE__ currentLevelState = " + currentLevelState);

        // UNLOCKED means this is the first completion, so the event, the star coins, the score and
        // the clearing of the saved board happen only then.
        if (currentLevelState == LevelStateManager.LevelState.UNLOCKED) {

            logLevelPassedEvent();

            System.out.println("coinsCount = " + coins);
            coinWallet.addCoins(coins);

            levelInfo.completeLevel(currentLevel - 1, coins, statusText);

            board.clearProgress(getApplicationContext());

        }

        LevelStateManager.getInstance(getApplicationContext());

        // Load the current player profile
        experience = GameProgress.getInstance(getApplicationContext());

        // Check if a level-up occurred and award bonus coins
        if (experience.getLevel() > previousScore) {
            // Mark a new unlock as pending
            LevelPassedDialog.packageUnlockPending = true;

            logExpLevelUpEvent();
            coinWallet.addCoins(experience.getBonusCoins());

            // toast_classic stays for N, C or any mode without a case below.
            int shownToast = R.drawable.toast_classic;

            // Message or UI element to notify the player
            GameMode unlockedMode = experience.getCurrentPackage();
            if (unlockedMode != null) {

                switch (unlockedMode) {
                    case F:

                        shownToast = R.drawable.toast_fire;

                        if (analytics != null) {
                            analytics.logEvent("fire_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("fire_unlocked_event");
                        }

                        break;

                    case M:

                        shownToast = R.drawable.toast_multicolor;

                        if (analytics != null) {
                            analytics.logEvent("multivalve_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("multivalve_unlocked_event");
                        }

                        break;

                    case P:

                        shownToast = R.drawable.toast_pressure;

                        if (analytics != null) {
                            analytics.logEvent("pressure_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("pressure_unlocked_event");
                        }

                        break;
                }

                // The toast is skipped when the preference named by the mode's unlock key is
                // already true, or when toasts are suppressed.
                if (!getSharedPreferences("com.dralavia.waterpipespuzzle.preferences",
                        Context.MODE_PRIVATE).getBoolean(unlockedMode.getPackageUnlockPref(), false) && !AppSettings.toastSuppressed) {
                    UnlockToast.show(this, shownToast, true);
                }

            }

        }

    }

    /**
     * Shows the moves left in turn-based mode, clamped at 0.
     */
    protected void refreshMovesDisplay() {
        if (AppSettings.turnBasedMode && movesText != null) {

            movesText.setBackgroundResource(R.drawable.moves_board);
            movesText.setText(String.valueOf(Math.max(0, coinsLeft)));
        }
    }

    /**
     * Maps the one-letter mode code from the intent to a GameMode; any other code falls back to
     * the mode in the level file. gameModeCode must be non-null, since a switch on a null String
     * throws NullPointerException.
     */
    protected GameMode getGameType() {
        switch (gameModeCode) {
            case "n":
                return GameMode.N;
            case "c":
                return GameMode.C;
            case "f":
                return GameMode.F;
            case "m":
                return GameMode.M;
            case "p":
                return GameMode.P;
            default:
                return levelData.getMode();
        }
    }

    protected void reloadWaterSound() {
        // A sound that is playing is paused and rewound before the player is replaced.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }

        try {
            // If creation throws, the field keeps the previous player; else the previous one is
            // released.
            MediaPlayer previous = mediaPlayer;
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.water);
            if (previous != null)
                previous.release();
        } catch (RuntimeException e) {
        }

    }

	/**
	 * Rebuilds the board views from the board model: one TubeView per cell, inside TableRows of
	 * cellSize squares, with walls, portals, colours and fire set per tile. In construct mode,
	 * target and fixed cells are blanked with their type and colour saved, and loose elements with
	 * drag handling are created on the panel once per level. In pressure mode the gauge and arrow
	 * are placed over the start cell. It ends with resetRotations, which fills rotations and turns
	 * tiles to their board rotation.
	 */
	@SuppressLint("ClickableViewAccessibility")
	protected void drawTable() {
		final Trace trace = FirebasePerformance.startTrace("drawTableTrace");
		findViewById(R.id.rootLayout).requestLayout();
		cells = new com.dralavia.waterpipespuzzle.model.TubeView[rowCount][columnCount];
		boardLayout.removeAllViews();
		ArrayList<Point> targetCells = levelData.getShuffledPoints();
		cellTypes = new HashMap<Point, TileType>();
		cellColors = new HashMap<Point, Pair<com.dralavia.waterpipespuzzle.solver.Board.PipeColor, com.dralavia.waterpipespuzzle.solver.Board.PipeColor>>();
        System.out.println("SIZE__ size = " + cellSize);
		// highlight cells of connected groups
		
		if (connectedGroups != null) {
			// Each linked-group cell gets a translucent overlay on the root layout at its board
			// position, and bringToFront below keeps the tiles above the overlays. The board's
			// left edge is (screen width - columns × cellSize) / 2, which is 0 when the board
			// fills the width.
			for (ArrayList<Point> group : connectedGroups) {
				for (Point p : group) {
					ImageView temp = new ImageView(this);
					temp.setBackgroundColor(Color.parseColor("#8052D1DA"));
					((RelativeLayout) findViewById(R.id.rootLayout)).addView(
							temp, cellSize, cellSize);
					temp.setX((ScreenUtils.getWidth() - levelData.getHeight() * cellSize) / 2 + p.y * cellSize);
					temp.setY(boardTopOffset + p.x * cellSize);
				}
			}
		}
	
		boardLayout.bringToFront();

		for (int i = 0; i < rowCount; i++) {

			TableRow row = new TableRow(this);
			for (int j = 0; j < columnCount; j++) {

				// create cell
				cells[i][j] = new com.dralavia.waterpipespuzzle.model.TubeView(this, board
						.getCell(i, j).getType());

				// set wall on cell
				if (board.getCell(i, j).getType() == TileType.EMPTY_TUBE) {
					if (((com.dralavia.waterpipespuzzle.model.EmptyTile) board.getCell(i, j)).isWall()) {
						cells[i][j].getMainImage().setImageResource(
								R.drawable.wall);
					}
				}
				//portal animation
				if (levelData.getShuffledPoints() == null && board.getCell(i, j).getType() == TileType.PORTAL) {

					startPortalAnimation(cells[i][j]);
				
				}

				if (board.getCell(i, j).getType() == TileType.COLOR_SWITCHER) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color1 = ((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(i, j)).getFirstColor();
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color2 = ((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(i, j)).getSecondColor();
					cells[i][j].setColors(color1,color2);
				}
				// Records the valve position. With several valves, the last one in row order is
				// kept for the skip button.
				if(board.getCell(i,j).getType() == TileType.VALVE) {
					currentRow = i;
					currentColumn = j;
					if(board.getCell(i,j).getColor() != null){
						cells[i][j].setColorToValve(board.getCell(i, j).getColor());
					}

				}
				if(board.getCell(i,j).getType() == TileType.END_TUBE){
					if(board.getCell(i,j).getColor() != null) {
						cells[i][j].setSingleColor(board.getCell(i, j).getColor());
					}
				}
				// set fire image
				if (levelData.getMode() == GameMode.F
						&& board.getCell(i, j).getKind() == TileKind.END) {
					// Fire-mode end tiles get a one-shot three-frame flame; onWindowFocusChanged
					// later switches unreached houses to a looping flame.
					cells[i][j].getMainImage().setBackgroundResource(0);

					AnimationDrawable animation = new AnimationDrawable();
					animation.setOneShot(true);

					Drawable fDrawable1, fDrawable2, fDrawable3;
					fDrawable1 = MainMenu.loadAssetDrawable(getApplicationContext(),
							"fire_1.png");
					fDrawable2 = MainMenu.loadAssetDrawable(getApplicationContext(),
							"fire_2.png");
					fDrawable3 = MainMenu.loadAssetDrawable(getApplicationContext(),
							"fire_3.png");

					animation.addFrame(fDrawable1, 150);

					animation.addFrame(fDrawable2, 150);

					animation.addFrame(fDrawable3, 150);

					cells[i][j].getMainImage().setImageDrawable(animation);
				}
				
				// handle taps on the cell
				cells[i][j].getSecondImage().setOnClickListener(this);
				
				// clear target and fixed cells (construct mode)
				if (levelData.getShuffledPoints() != null) {

					// Target cells are blanked and made untappable, and their original type and
					// colours go into cellTypes and cellColors so the construct hint can restore
					// them. Fixed cells below get the same treatment.
					for (int k = 0; k < levelData.getShuffledPoints().size(); k++) {
						if (targetCells.get(k).x == i && targetCells.get(k).y == j) {
							// store types and colors of removed tubes
							cellTypes.put(targetCells.get(k), cells[i][j].getTileType());
                            cellColors.put(targetCells.get(k), new Pair<>(cells[i][j].getFirstColor(), cells[i][j].getSecondColor()));
                            System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getTileType());
                            System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getFirstColor() + " " + cells[i][j].getSecondColor());

                            // stop switcher animation
							if(cells[i][j].getTileType() == TileType.COLOR_SWITCHER) {

								((AnimationDrawable) cells[i][j].getSecondImage().getBackground()).stop();

								cells[i][j].getSecondImage().setBackground(null);
							}

							cells[i][j].getMainImage().setBackgroundResource(
									R.drawable.selected_area);
							cells[i][j].getMainImage().setImageResource(0);
							cells[i][j].getMainImage().setImageDrawable(null);
							cells[i][j].getSecondImage().setBackground(null);
							cells[i][j].getSecondImage().setOnClickListener(null);
							cells[i][j].getSecondImage().setImageDrawable(null);
							cells[i][j].getMainImage().clearAnimation();
							cells[i][j].getSecondImage().clearAnimation();
							cells[i][j].setFirstColor(null);
							cells[i][j].setSecondColor(null);

						}
					}
					if (levelData.getPoints() != null) {
						ArrayList<Point> fixedCells = levelData.getPoints();
						for (int k = 0; k < fixedCells.size(); k++) {
							if (fixedCells.get(k).x == i && fixedCells.get(k).y == j) {

								cellTypes.put(fixedCells.get(k), cells[i][j].getTileType());
                                cellColors.put(fixedCells.get(k), new Pair<>(cells[i][j].getFirstColor(), cells[i][j].getSecondColor()));
                                System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getTileType());

                                cells[i][j].getMainImage().setBackgroundResource(
										R.drawable.selected_area);
								cells[i][j].getMainImage().setImageResource(0);
								cells[i][j].getMainImage().setImageDrawable(null);
								cells[i][j].getSecondImage().setBackground(null);
								cells[i][j].getSecondImage().setOnClickListener(null);
								cells[i][j].getSecondImage().setImageDrawable(null);
								cells[i][j].getMainImage().clearAnimation();
								cells[i][j].getSecondImage().clearAnimation();
								cells[i][j].setFirstColor(null);
								cells[i][j].setSecondColor(null);

							}

						}
					}

				}

				// create content for cell
				RelativeLayout container = new RelativeLayout(this);
				container.addView(cells[i][j].getMainImage(), cellSize,
						cellSize);
				container
						.addView(cells[i][j].getSecondImage(), cellSize, cellSize);
				row.addView(container, cellSize, cellSize);

				// set valve and end tube colors in M and P modes
				if (levelData.getMode() == GameMode.M && board.getCell(i,j).getType() == TileType.VALVE) {
					// Multi-valve mode colours valves and end tubes by their path; pressure mode
					// paints them all red.
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = board.getPathColor(i, j, TileKind.VALVE);
					cells[i][j].setColorToValve(color);
				}
				if (levelData.getMode() == GameMode.P && board.getCell(i,j).getType() == TileType.VALVE) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = Board.PipeColor.RED;
					cells[i][j].setColorToValve(color);
				}
				if (board.getCell(i,j).getType() == TileType.END_TUBE && levelData.getMode() == GameMode.M) {
				com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = board.getPathColor(i, j,TileKind.END);
				cells[i][j].setSingleColor(color);		
				}
				if (board.getCell(i,j).getType() == TileType.END_TUBE && levelData.getMode() == GameMode.P) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = Board.PipeColor.RED;
					cells[i][j].setSingleColor(color);		
					}
			}

			boardLayout.addView(row);
		}

		// Gauge views from a previous draw are detached before new ones are made.
		if (pressureImage != null && pressureImage.getParent() != null) {
			((ViewGroup) pressureImage.getParent()).removeView(pressureImage);
			((ViewGroup) pressureArrow.getParent()).removeView(pressureArrow);

		}

		// create construct mode elements from target cells and construct codes
		if (levelData.getShuffledPoints() != null && constructElementLayouts == null) {
            // Loose elements are built once per level, because advanceToNextLevel resets
            // constructElementLayouts to null. Indices below divCount are the shuffled target
            // cells in order, so element k belongs to getShuffledPoints().get(k); the rest are
            // extra pieces from getValues().
            int counter = 0, divCount = 0;
			divCount = levelData.getShuffledPoints().size();
			
			int width = levelData.getValues() == null ? 0 : levelData
					.getValues().length;

			// width2 is the gap between elements: 1080 px, 180 px tiles and 4 elements give (1080
			// - 720) / 5 = 72, so elements start at x = 72, 324, 576 and 828.
			int width2 = ((ScreenUtils.getWidth() - cellSize
					* (width + divCount)) / (width + divCount + 1));

			constructElementLayouts = new RelativeLayout[(divCount + width)];
			constructOriginalX = new float[(divCount + width)];
			constructOriginalY = new float[(divCount + width)];
			Point coord = null;
			int statusBarHeight = getStatusBarHeight();
			
			if (bannerAd != null && bannerAd.getHeight() != 0) {
				statusBarHeight = getStatusBarHeight();
			}
			
			for (int k = 0; k < divCount + width; k++) {
				com.dralavia.waterpipespuzzle.model.TubeView tile;
				int rotation = 0;

				if (k < divCount) {
					coord = levelData.getShuffledPoints().get(k);
					tile = new com.dralavia.waterpipespuzzle.model.TubeView(getApplicationContext(),
							board.getCell(coord.x, coord.y).getType());
				} else {
					// The full value picks the tile through getCellByCode, and its last decimal
					// digit is the rotation, so 23 gives rotation 3.
					rotation = levelData.getValues()[counter++];
					int checkForSwitcher = rotation;
					rotation %= 10;
					tile = new com.dralavia.waterpipespuzzle.model.TubeView(getApplicationContext(),
							board.getCellByCode(checkForSwitcher));
					coord = null;
				}
		
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				tile.getMainImage().setLayoutParams(params);
				tile.getSecondImage().setLayoutParams(params);

				tile.getMainImage().setPivotX(cellSize / 2f);
				tile.getMainImage().setPivotY(cellSize / 2f);
				tile.getSecondImage().setPivotX(cellSize / 2f);
				tile.getSecondImage().setPivotY(cellSize / 2f);

				if (tile.getTileType() == TileType.PORTAL) {

					startPortalAnimation(tile);

				}

				if(coord != null && board.getCell(coord.x,coord.y).getType() == TileType.COLOR_SWITCHER){
					tile.setColors(((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(coord.x,coord.y)).getFirstColor()
							,((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(coord.x,coord.y)).getSecondColor());

				}
				if(tile.getTileType() == TileType.VALVE && coord != null && board.getCell(coord.x,coord.y).getColor() != null) {
					tile.setColorToValve(board.getCell(coord.x,coord.y).getColor());
				}
				if(tile.getTileType() == TileType.END_TUBE && coord != null && board.getCell(coord.x,coord.y).getColor() != null)
					tile.setSingleColor(board.getCell(coord.x,coord.y).getColor());
				// init construct mode element layout
				RelativeLayout container = new RelativeLayout(this);
				container.setBackgroundResource(R.drawable.construct_element_bg);
				container.addView(tile.getMainImage(), cellSize, cellSize);
				container.addView(tile.getSecondImage(), cellSize, cellSize);
				container.setPivotX(cellSize / 2f);
				container.setPivotY(cellSize / 2f);

				container.setX(cellSize * k + (k + 1) * width2);

				// Elements are centred vertically in the panel's spare height above one tile, and
				// sit above the hint row and, when shown, the status bar. With the footer hidden,
				// the status bar is left out.
				int topBoundsOffset = 0;
				if (availableHeight - cellSize > 0)
					topBoundsOffset = availableHeight - cellSize;

				RelativeLayout mConstructHintPanel = (RelativeLayout) findViewById(R.id.panelForConstructMode);
				if(AppSettings.showStatusBar) {
					container.setY(ScreenUtils.getHeight() - (
							hintsLayoutHeight + statusBarHeight + topBoundsOffset / 2 + cellSize));

					mConstructHintPanel.setY(ScreenUtils.getHeight() - (hintsLayoutHeight + statusBarHeight + topBoundsOffset + cellSize));

				}
				else {
					container.setY(ScreenUtils.getHeight() -
							(hintsLayoutHeight +  topBoundsOffset / 2 + cellSize));
					mConstructHintPanel.setY(ScreenUtils.getHeight() - (hintsLayoutHeight + topBoundsOffset + cellSize));
				}

				if(findViewById(R.id.footerLayout2).getVisibility() == View.GONE) {
					container.setY(ScreenUtils.getHeight() - (
							hintsLayoutHeight + topBoundsOffset / 2 + cellSize));

					mConstructHintPanel.setY(ScreenUtils.getHeight() - (hintsLayoutHeight + topBoundsOffset + cellSize));
				}
				((RelativeLayout) findViewById(R.id.rootLayout)).addView(
						container, cellSize, cellSize);
				if (k < divCount) {

                    if (coord != null) {

                        // direction setting on construct elements
                        System.out.println("Construct__ rotate type = " + board.getCell(coord.x, coord.y).getType());
                        System.out.println("Construct__ rotate rotation = " + board.getCell(coord.x, coord.y).getRotation());
                        System.out.println("PIVOT___ = " + tile.getMainImage().getPivotX() + " " + tile.getMainImage().getPivotY());
                        // Step 0 is drawn at 360° for angle and switcher pieces, matching
                        // animateTileRotation's 270-to-360 turn for those types. Other steps map
                        // to 90° each, and unknown steps to 0.
                        if (board.getCell(coord.x, coord.y).getRotation() == 0) {
                            if (board.getCell(coord.x, coord.y).getType() == TileType.ANGLE || board.getCell(coord.x, coord.y).getType() == TileType.COLOR_SWITCHER) {
                                tile.getMainImage().setRotation(360);
                            } else {
                                tile.getMainImage().setRotation(0);
                            }
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 1) {
                            tile.getMainImage().setRotation(90);
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 2) {
                            tile.getMainImage().setRotation(180);
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 3) {
                            tile.getMainImage().setRotation(270);
                        } else {
                            tile.getMainImage().setRotation(0);
                        }
                        // Double angles draw the second arm half a turn from the first; valves,
                        // switchers and portals keep both images aligned.
                        if (board.getCell(coord.x, coord.y).getType() == TileType.DOUBLE_ANGLE) {
                            tile.getSecondImage().setRotation(tile.getMainImage().getRotation() + 180);
                        }
                        if (board.getCell(coord.x, coord.y).getType() == TileType.VALVE ||
                                board.getCell(coord.x, coord.y).getType() == TileType.COLOR_SWITCHER ||
                                board.getCell(coord.x, coord.y).getType() == TileType.PORTAL) {

                            tile.getSecondImage().setRotation(tile.getMainImage().getRotation());
                        }
                    }
                } else {
                    // Extra pieces are turned with the normal rotation animation.
                    animateTileRotation(tile.getTileType(), tile, rotation, 0, 400);
                }

				constructElementLayouts[k] = container;
				constructOriginalX[k] = constructElementLayouts[k].getX();
				constructOriginalY[k] = constructElementLayouts[k].getY();

				lastColumn = 0;
				lastRow = 0;
				// angle is the rotation the element carries onto the board when dropped: the
				// target cell's board rotation for shuffled pieces, or the code's last digit for
				// extra ones.
				int angle = coord == null ? rotation : board.getCell(coord.x,coord.y).getRotation();
                com.dralavia.waterpipespuzzle.model.TubeView finalTile = tile;
                final int finalIndex = k;
				container.setOnTouchListener(new View.OnTouchListener() {

					// move construct mode elements on board
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// element position under the finger
						float x = container.getX() + event.getX() - cellSize / 2f;
						// x and y put the element's top-left so that the finger is at its centre:
						// container position plus touch offset, minus half a tile.
						float y = container.getY() + event.getY() - cellSize / 2f;
						
						switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:

							container.bringToFront();
							// stop the running animation
							if(animationView != null && animationView.getBackground() != null ) {

								((AnimationDrawable) animationView.getBackground()).stop();

								animationView.setBackground(null);
							}
							// Board cell under the element's centre. The cast truncates toward
							// zero, so a centre up to one tile left of or above the board still
							// maps to index 0.
							lastColumn = (int) ((x + cellSize / 2 - ((ScreenUtils.getWidth()) - cellSize * columnCount) / 2) / cellSize);
							lastRow = (int) ((y + cellSize / 2 - boardTopOffset) / cellSize);
							
							// free the cell the element is taken from
							if (lastColumn >= 0 && lastColumn < columnCount &&
								lastRow >= 0 && lastRow < rowCount) {
								// Picking an element off the board empties that cell in both the
								// model and the view.
								board.getCell(lastRow, lastColumn).setRotation(0);
								board.setCellType(lastRow, lastColumn,TileType.EMPTY_TUBE);
								cells[lastRow][lastColumn].changeType(TileType.EMPTY_TUBE);
								cells[lastRow][lastColumn].setFirstColor(null);
								cells[lastRow][lastColumn].setSecondColor(null);
							}
							
							container
									.setBackgroundResource(R.drawable.construct_elements_bg_pressed);
							System.out.println("TOUCH " + Arrays.toString(constructOriginalX));

							break;

						case MotionEvent.ACTION_MOVE:

							// set x and y to move element
							System.out.println("ConstructModeTouch__ action move.");
							container.setX(x);
							container.setY(y);
							break;

						case MotionEvent.ACTION_UP:
							container
									.setBackgroundResource(R.drawable.construct_element_bg);

							// The panel band lies between two hint-row heights and one hint-row
							// height above the bottom of the screen. A release with the finger in
							// that band returns the element to its slot.
							int maxContainerY = ScreenUtils.getHeight() -  (hintsLayoutHeight *2);
							int minContainerY = ScreenUtils.getHeight() - hintsLayoutHeight;
							if(AppSettings.showStatusBar) {
								maxContainerY -= getStatusBarHeight();
								minContainerY -= getStatusBarHeight();
							}
							// dropped back on the elements panel
							if (container.getY() + event.getY() - cellSize >= maxContainerY &&
									container.getY() + event.getY() <= minContainerY) {
								System.out.println("ConstructModeTouch__ Out of bounds.");

								container.setX(constructOriginalX[finalIndex]);
								container.setY(constructOriginalY[finalIndex]);

							} else {

								if (y + cellSize / 2 >= boardTopOffset && y + cellSize / 2 <= boardTopOffset + cellSize * rowCount) {
									System.out.println("ConstructModeTouch__ is on board.");
                                    // Here i is the column and j the row, so the cell is Point(j,
                                    // i) and cells[j][i].
                                    int i = (int) ((x + cellSize / 2 - (ScreenUtils.getWidth() - cellSize * columnCount) / 2) / cellSize);
                                    int j = (int) ((y + cellSize / 2 - boardTopOffset) / cellSize);
									System.out.println("INDEXES___ i = " + i + "  j = " + j);
									// Only target or fixed cells accept a piece, and a frozen cell
									// rejects it.
									if (levelData.getShuffledPoints() != null && levelData.getShuffledPoints().contains(new Point(j, i))
                                            || levelData.getPoints() != null && levelData.getPoints().contains(new Point(j, i))) {
										if (cells[j][i].isFrozen()) {
											System.out.println("ConstructModeTouch__ doesn't find cell.");

											constructElementLayouts[finalIndex].setX(constructOriginalX[finalIndex]);
											constructElementLayouts[finalIndex].setY(constructOriginalY[finalIndex]);
										} else {
											System.out.println("ConstructModeTouch__ find cell.");
											// return an element already placed on this cell to the panel
											if (board.getCell(j, i).getType() != TileType.EMPTY_TUBE) {
												// An occupied cell is freed by moving back whichever
												// element sits exactly at that cell's pixel
												// position.
												for (int k = 0; k < constructElementLayouts.length; k++) {
													System.out.println("INDEXES___ constructRemovedElementsLayouts[i].getX() = " + constructElementLayouts[k].getX());
													System.out.println("INDEXES___ constructRemovedElementsLayouts[i].getY() = " + constructElementLayouts[k].getY());
													System.out.println("INDEXES___ (screenW() - size * gameWidth) / 2f + (indI) * size = " + ((ScreenUtils.getWidth() - cellSize * columnCount) / 2 + (i) * cellSize));
													System.out.println("INDEXES___ mTopPanelHeight + indJ * size = " + (boardTopOffset + j * cellSize));
													if ((int) constructElementLayouts[k].getX() == ((ScreenUtils.getWidth() - cellSize * columnCount) / 2 + (i) * cellSize) && (int) constructElementLayouts[k].getY() == boardTopOffset + j * cellSize) {

														System.out.println("INDEXES___ find cell. [i] = " + k);
														System.out.println("INDEXES_________________________________");
														constructElementLayouts[k].setX(constructOriginalX[k]);

														constructElementLayouts[k].setY(constructOriginalY[k]);

													}

												}
											}

											System.out.println("INDEXES_________________________________");
											// sameCell compares the drop cell with the cell
											// recorded on ACTION_DOWN.
											boolean sameCell = i == lastColumn && j == lastRow;

											float x1 = ((ScreenUtils.getWidth()) - cellSize * columnCount) / 2f + (i) * cellSize;
											float y1 = boardTopOffset + j * cellSize;

											container.setX(x1);
											container.setY(y1);

                                            // imgType 360 falls into animateTileRotation's default
                                            // branch, which snaps the tile from its old angle to 0
                                            // before the new piece is placed.
                                            animateTileRotation(board.getCell(j, i).getType(),
                                                    cells[j][i], 360, rotations[j][i] * 90, 400);

											// The board learns the new type and colours first;
											// then the view changes type and takes the element's
											// carried rotation.
											board.markHintUsed(new Point(j, i));
											board.setCellType(j,i,finalTile.getTileType());
											System.out.println("Construct_switch__ element.getTubesType() = " + finalTile.getTileType());
											System.out.println("Construct_switch__ element.getFirstColor() = " + finalTile.getFirstColor());

                                            // set colors
                                            if (finalTile.getTileType() == TileType.VALVE && finalTile.getFirstColor() != null) {
												cells[j][i].setColorToValve(finalTile.getFirstColor());
                                                board.getCell(j, i).setColor(finalTile.getFirstColor());
											}
                                            if (finalTile.getTileType() == TileType.END_TUBE && finalTile.getFirstColor() != null) {
                                                cells[j][i].setSingleColor(finalTile.getFirstColor());
                                                board.getCell(j, i).setColor(finalTile.getFirstColor());
                                            }
                            				cells[j][i].changeType(finalTile.getTileType());

                                            rotations[j][i] = angle;
                                            // A switcher also stores its colours in the board for
                                            // the carried angle.
                                            if(finalTile.getTileType() == TileType.COLOR_SWITCHER) {
                                                Board.PipeColor color1 = finalTile.getFirstColor();
                                                Board.PipeColor color2 = finalTile.getSecondColor();
												board.setSwitcherColors(angle, j,i,color1,color2);
											}
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i).getRotation());
                                            if(finalTile.getTileType() == TileType.COLOR_SWITCHER) {
                                                applyStaticRotation(finalTile.getTileType(), cells[j][i], angle, 0);
                                                board.getCell(j,i).setRotation(angle);
                                            } else {
                                                applyStaticRotation(finalTile.getTileType(), cells[j][i], rotations[j][i], 0);
                                                board.getCell(j,i).setRotation(rotations[j][i]);
                                            }
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i));
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i).getRotation());

                                            // Dropping a valve back on the cell it came from
                                            // counts as tapping it.
                                            if(sameCell && board.getCell(j,i).getType() == TileType.VALVE) {
                                                System.out.println("ROTATIONS__ onCLick");
                                                onClick(cells[j][i].getSecondImage());
                                            }
											System.out.println("ROTATIONS___________");
										}
									} else {
										System.out.println("ConstructModeTouch__ doesn't find cell.");

										constructElementLayouts[finalIndex].setX(constructOriginalX[finalIndex]);
										constructElementLayouts[finalIndex].setY(constructOriginalY[finalIndex]);

									}
								} else {
									System.out.println("ConstructModeTouch__ doesn't on board.");
									container.setX(constructOriginalX[finalIndex]);
									container.setY(constructOriginalY[finalIndex]);

								}
							}

							finalTile.getMainImage().requestLayout();
							finalTile.getSecondImage().requestLayout();
							break;
						}
						findViewById(R.id.rootLayout).invalidate();
						return true;
					}
				});

			}
		}

		// place pressure gauge and arrow
		if (levelData.getMode() == GameMode.P) {

			// The gauge and arrow, each 2 × 2 tiles, are placed with their top-left on the start
			// cell; the image uses setX/setY and the arrow uses layout margins.
			int x = board.getStartRow();
			int y = board.getStartColumn();
			System.out.println("PRESSURE_COORDINATES x = " + x + " y = " + y);
			pressureImage = new ImageView(this);
			pressureArrow = new ImageView(this);

			pressureImage.setImageResource(R.drawable.pressure0);
			pressureArrow.setImageResource(R.drawable.pressure_arrow);

			pressureImage.setY(boardTopOffset  + x * cellSize);
			pressureImage.setX(((ScreenUtils.getWidth()) - cellSize
					* cells[0].length) / 2f
					+ y * cellSize);
			((RelativeLayout) findViewById(R.id.rootLayout)).addView(
					pressureImage, cellSize * 2, cellSize * 2);
			((RelativeLayout) findViewById(R.id.rootLayout)).addView(
					pressureArrow, cellSize * 2, cellSize * 2);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pressureArrow
					.getLayoutParams();
			params.topMargin = boardTopOffset + x * cellSize;
			params.leftMargin = ((ScreenUtils.getWidth()) - cellSize
					* cells[0].length)
					/ 2
					+ y * cellSize;
		}
			
		findViewById(R.id.rootLayout).invalidate();
		findViewById(R.id.rootLayout).requestLayout();
		
		// Must run after the cells exist: it fills rotations and turns each tile to its board
		// rotation at once.
		resetRotations();
		trace.stop();

	}

    /**
     * Starts the water-flow animation along list, the board's path whose first cell is the valve.
     * It stops the pressure timer when the board is complete, logs pack completion, pauses input
     * and records completion. It then sets the flow colour, places the character sprite on the
     * valve, and schedules AnimationTimerTask after 500 ms at the loader's frame duration.
     */
    protected void animateFinish(ArrayList<PipeCell> list) {

        System.out.println("ANIMATION_DELAY finishAnimation");

        if (boardCompleted && animationTimer2 != null)
            animationTimer2.cancel();

        logPackCompleted(currentLevel);
        showPanel();

        if (boardCompleted)
        {
            onLevelCompleted();
        }
        int stepsCount = list.size();
        animationLoader = new com.dralavia.waterpipespuzzle.AnimationLoader(board.getSolutionPaths().size(), levelData.getMode());
        // Colour precedence: multi-valve keeps the path colour, other modes take the valve's own
        // colour, a missing colour becomes red, and pressure mode is always red.
        com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(board.getPathColor(list.get(0).row, list.get(0).column, com.dralavia.waterpipespuzzle.model.TileKind.VALVE));
        selectedColor = board.getPathColor(list.get(0).row, list.get(0).column, TileKind.VALVE);
        if (levelData.getMode() != GameMode.M)
            com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(selectedColor = board.getCell(list.get(0).row, list.get(0).column).getColor());
        // A valve with no stored colour is drawn red (TubeView), and so is its flow.
        if (selectedColor == null)
            com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(selectedColor = Board.PipeColor.RED);
        if (levelData.getMode() == GameMode.P)
            com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(com.dralavia.waterpipespuzzle.solver.Board.PipeColor.RED);

        movesLeft = 0;
        animationTimer = new Timer();

        // The sprite box is 1.41 tiles wide and 1/0.85 times that tall, so 180 px tiles give 253 ×
        // 297.
        int widthAnimation = (int) (1.41f * cellSize);
        int heightAnimation = (int) (widthAnimation / 0.85f);

        if (animationView == null) {
            animationView = new ImageView(this);
            RelativeLayout relativeLayout = findViewById(R.id.rootLayout);
            relativeLayout.addView(animationView, widthAnimation, heightAnimation);
            relativeLayout.invalidate();
        }
        animationView.getLayoutParams().width = widthAnimation;
        animationView.getLayoutParams().height = heightAnimation;

        animationView.setBackground(animationLoader.buildCharacterAnimation(levelData.getMode()));
        ((AnimationDrawable) animationView.getBackground()).start();

        PipeCell cell = list.get(0);

        animationView.setRotation(0);
        animationView.setX((ScreenUtils.getWidth() - cellSize * levelData.getHeight()) / 2f + cell.column * cellSize - (widthAnimation - cellSize) / 2f);
        animationView.setY(boardTopOffset + cell.row * cellSize - 0.64f * cellSize);

        // With the valve at step 0, the sprite is turned -90° and moved left for valves outside
        // the first column, and turned 90° and moved right in column 0.
        if (rotations[cell.row][cell.column] == 0) {
            if (cell.column != 0) {
                animationView.setRotation(-90);
                animationView.setX((ScreenUtils.getWidth() - cellSize * levelData.getHeight()) / 2f + cell.column * cellSize - 0.52f * cellSize);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.32f * cellSize);
            } else if (cell.column == levelData.getHeight()) {
                animationView.setRotation(0);
                animationView.setX((ScreenUtils.getWidth() - cellSize * levelData.getHeight()) / 2f + cell.column * cellSize - (widthAnimation - cellSize) / 2f);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.64f * cellSize);
            } else {
                animationView.setRotation(90);
                animationView.setX((ScreenUtils.getWidth() - cellSize * levelData.getHeight()) / 2f + cell.column * cellSize + 0.1f * cellSize);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.32f * cellSize);
            }
        }

        AnimationTimerTask animationTimerTask = new AnimationTimerTask(this, stepsCount, list);

        // The task gets the step count and the path; cancelAnimationTimer is what stops it.
        animationTimer.schedule(animationTimerTask, 500, animationLoader.getFrameDuration());
    }

    /**
     * Stores the display size in ScreenUtils, which every layout calculation reads.
     */
    protected void readDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScreenUtils.setScreenSize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Closes the level and shows the passed dialog. It first stops the sound, the skip button, the
     * pressure timer and the help-button animation, and removes the sprite.
     */
    protected void showFinishDialog() {
        System.out.println("ANIMATION_DELAY finish_dialog");

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }

        if (bottomButton != null)
            bottomButton.setVisibility(View.GONE);

        if (animationTimer2 != null) {
            animationTimer2.cancel();
            animationTimer2 = null;
        }

        if (helpButton != null && helpButton.getAnimation() != null) {
            helpButton.getAnimation().cancel();
            helpButton.clearAnimation();
        }

        if (animationView != null && animationView.getParent() != null)
            ((ViewGroup) animationView.getParent()).removeView(animationView);

        try {
            // resultDialogShown is a one-shot guard here, so repeated calls never open a second
            // result dialog.
            if (!resultDialogShown) {
                resultDialogShown = true;

                experience = com.dralavia.waterpipespuzzle.GameProgress.getInstance(getApplicationContext());

                System.out.println("TYPE__ gamePlay = " + levelData.getCurrentMode());

                LevelPassedDialog levelPassedDialog = new LevelPassedDialog();
                // The last flag is true when the experience level changed during this level.
                levelPassedDialog.setLevelInfo(currentLevel, levelState, coins, levelData.getCurrentMode(), experienceLevelAtStart != experience.getLevel());

                if (!isFinishing()) {
                    levelPassedDialog.show(getSupportFragmentManager(), "dialog_level_passed");
                    // A dialog that cannot be shown finishes the activity, and an
                    // IllegalStateException from show does the same.
                    if (!levelPassedDialog.getCanShow())
                        finish();
                }

            }
        } catch (IllegalStateException e) {
            finish();
        }
    }

    /**
     * Returns the move limit divided by 1.5, truncated. For example, 30 gives 20.
     */
    public int baseMoveCount() {
        return (int) (levelData.getMoveLimit() / 1.5f);
    }

    /**
     * Hides the tiles marked in array. The animation is loaded on the calling thread and the view
     * changes are posted to the UI thread; each tile's running animations are cleared first.
     */
    public void hideTiles(final boolean[][] array) {
        final Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        if (array[i][j]) {
                            cells[i][j].clearAnimations();
                            cells[i][j].setVisibility(View.INVISIBLE);
                            cells[i][j].startAnimation(hideAnimation);
                        }
                    }
                }
            }
        });
    }

    protected void initMovesFlag() {
        if (AppSettings.turnBasedMode) {
        }
    }

    /**
     * Loads the coin rewarded ad if none is held and, in turn-based mode, the moves ad too. Each
     * load is asynchronous; success updates the prompt dialog and shows the help button.
     */
    protected void loadVideoAds() {
        AdRequest adRequest = ConsentManager.createAdRequest(this);

        if (coinRewardedAd == null) {
            String adUnitId = getString(R.string.video_ad_unit_id);

            RewardedAd.load(this, adUnitId, adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            coinRewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            coinRewardedAd = ad;
                            if (promptDialog != null)
                                promptDialog.setVideoAdLoaded(true);
                            if (helpButton != null)
                                helpButton.setVisibility(View.VISIBLE);
                        }
                    });
        }

        if (AppSettings.turnBasedMode && movesRewardedAd == null) {
            String movesAdUnitId = getString(R.string.moves_video_ad_unit_id);
            RewardedAd.load(this, movesAdUnitId, adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            movesRewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            movesRewardedAd = ad;
                            if (promptDialog != null)
                                promptDialog.setVideoAdLoaded(true);
                            if (helpButton != null)
                                helpButton.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Loads the level file for currentLevel and builds the matching Board. The path is the fixed
     * prefix, the mode code and suffix, then, for main-set normal levels, the first non-empty of
     * the turn-based, new or default level folder, then the number and .txt. A load failure
     * finishes the activity.
     */
    protected void initializeLevel() {
        String levelDirectory = "kdjfv/" + gameModeCode + statusText + "/";
        String levelAnalyticsTag = "";

        System.out.println("BUG_WITH_LEVELS_ initializeLevel");

        if (gameModeCode.equals("n") && statusText.isEmpty()) {
            if (!AppSettings.turnBasedLevelsFolder.isEmpty()) {
                levelDirectory += AppSettings.turnBasedLevelsFolder;
                levelAnalyticsTag = "tbl_";
            } else if (!AppSettings.newLevelsFolder.isEmpty()) {
                levelDirectory += AppSettings.newLevelsFolder;
                levelAnalyticsTag = "nlvs_";
            } else {
                levelDirectory += AppSettings.levelsFolder;
                levelAnalyticsTag = AppSettings.turnBasedMode ? "mtm_" : "";
            }
        }
        // Turn-based mode always tags events with moves_, whatever folder was chosen.
        levelAnalyticsTag = AppSettings.turnBasedMode ? "moves_" : levelAnalyticsTag; // If moves enabled, override analytics tag

        String fileN = levelDirectory + currentLevel + ".txt";
        LevelLoader levelLoader = new LevelLoader(this, fileN);
        Typeface typeface = MainMenu.getFontTypeface(this);

        TextView levelTextView = AppSettings.turnBasedMode ? findViewById(R.id.turn_based_level_number) : findViewById(R.id.level_number);
        levelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 24));
        String levelFormat = AppSettings.turnBasedMode ? getString(R.string.level) + " " + String.format(getString(R.string.level_word), currentLevel)
                : getString(R.string.level) + "\n" + String.format(getString(R.string.level_word), currentLevel);
        levelTextView.setText(levelFormat);
        levelTextView.setTypeface(typeface);

        if (levelLoader.loadTurnBasedLevel()) {
            levelData = levelLoader.createBoard(this);
            GameMode gameMode = levelData.getMode();

            // N, C and unknown modes use NormalBoard with the first tile set; the F, M and P
            // boards get every tile set.
            switch (gameMode) {
                case N:
                    board = new com.dralavia.waterpipespuzzle.solver.NormalBoard(levelData.getGrid(), levelData.getTiles().get(0), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case F:
                    board = new com.dralavia.waterpipespuzzle.solver.ConstructionSolver(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case C:
                    board = new com.dralavia.waterpipespuzzle.solver.NormalBoard(levelData.getGrid(), levelData.getTiles().get(0), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case M:
                    board = new com.dralavia.waterpipespuzzle.solver.PathBuilder(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case P:
                    board = new com.dralavia.waterpipespuzzle.solver.PipePathSolver(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                default:
                    board = new com.dralavia.waterpipespuzzle.solver.NormalBoard(levelData.getGrid(), levelData.getTiles().get(0), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
            }
            coins = 3;
            // The column count comes from getHeight() and the row count from getWidth().
            columnCount = levelData.getHeight();
            rowCount = levelData.getWidth();
            rotations = new Integer[rowCount][columnCount];
            findViewById(R.id.rootLayout).setBackgroundResource(levelData.getMode().getBackgroundId());
            GameMode currentGameMode = getGameType();
            levelData.setCurrentMode(currentGameMode);
            com.dralavia.waterpipespuzzle.model.TubeView.setMode(levelData.getMode());
            System.out.println("TYPE__ pl.gameplay = " + levelData.getMode().toString());
            levelInfo = LevelStateManager.init(getApplicationContext(), levelData.getCurrentMode(), statusText);
            experience = GameProgress.getInstance(getApplicationContext());
            experienceLevelAtStart = experience.getLevel();
            coinsLeft = levelData.getMoveLimit();
            refreshMovesDisplay();
            connectedGroups = levelData.getPaths();

            // Log the level-opened event for normal levels
            if (analytics != null && levelData.getCurrentMode() == GameMode.N) {
                Bundle bundle = new Bundle();
                bundle.putString("level_number", String.valueOf(currentLevel - 1));
                analytics.logEvent(levelAnalyticsTag + "level_opened", bundle);
            }
        } else {
            finish();
        }
    }

    /**
     * True right after this session completed the level for the first time: the state captured at
     * load was UNLOCKED and the stored state has since changed.
     */
    protected boolean shouldShowLevelPassed() {
        System.out.println("dialog_level_passed mLevelState = " + levelState);
        System.out.println("dialog_level_passed LSM.getLevelState = " + levelInfo.getLevelState(currentLevel - 1, statusText));
        return levelState == LevelStateManager.LevelState.UNLOCKED && levelInfo.getLevelState(currentLevel - 1, statusText) != LevelStateManager.LevelState.UNLOCKED;
    }

    /**
     * Only the coin rewarded ad counts here.
     */
    public boolean isVideoAdLoaded() {
        return coinRewardedAd != null;
    }

    /**
     * Saves the board, stores the mode and suffix in AppSettings, and finishes.
     */
    @Override
    public void onBackPressed() {

        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }

        board.saveProgress(getApplicationContext());
        animationTimer2 = null;
        animationLoader = null;

        if (levelData != null && levelData.getMode() != null) {
            AppSettings.currentPackage = levelData.getMode();
            AppSettings.levelSetPostfix = statusText;
        }

        finish();
        System.out.println("activity onbackpressed");
    }

	/**
	 * Handles tile taps, the skip button (which clicks the valve cell) and valve taps after a
	 * construct drop. After the guards, a paused board speeds up or skips the flow. Otherwise the
	 * tapped tile and its unlocked group members step their rotation, board.handleTap evaluates
	 * the tap, and the MoveResult picks the follow-up. Hint buttons are refreshed at the end of
	 * every tap.
	 */
	@Override
	public void onClick(View view) {
		System.out.println("replaceCells onClick");
			 // Taps are ignored while an ad is requested or a level loads, or once animation is stopped,
			 // so the board state cannot change underneath an overlay.
			 if (adRequested || animationStopped || levelLoading) return;

			 // A completed board cancels any flow still animating and goes to the interstitial or
			 // the finish dialog.
			 if (boardCompleted) { cancelAnimationTimer(); showNextLevelAd(); return; }

			 // While paused: a running flow timer gets a zero frame duration; with no timer left,
			 // the final images are drawn and the panel is hidden.
			 if (isPaused) { reloadWaterSound();
						if (animationTimer != null) { if (animationLoader != null) animationLoader.setFrameDuration(0); }
						else { cancelAnimationTimer();
							  if (analytics != null && !isBoardLocked) analytics.logEvent("skip_board_clicked", null);
							  hidePanel(); setTubeImages(board.getPath(), true); }
						return; }

			 // Finds the tapped view among the tiles; the labelled break leaves both loops. A view
			 // that is not a tile leaves i and j at 0.
			 int i = 0, j = 0;
			 boolean found = false;
			 search:
			 for (int row = 0; row < rowCount; row++)
						for (int col = 0; col < columnCount; col++)
							if (view.equals(this.cells[row][col].getSecondImage())) { i = row; j = col; found = true; break search; }

			 if (found) {
			 // Locked tiles ignore taps, but valves stay tappable.
			 if (board.isLocked(i, j) && board.getCell(i, j).getType() != TileType.VALVE) return;

			 Log.i("ij", i + " " + board.getCell(i, j));

			 // Cycle rotation for non-valve cells; cells in the same group rotate too
		if (board.getCell(i, j).getType() != TileType.VALVE) {
			// Steps cycle modulo the tile's rotation count: a 2-way tile goes from 1 to 0, a 4-way
			// tile from 3 to 0.
			rotations[i][j] = (rotations[i][j] + 1) % board.getCell(i,j).getRotationCount();

			if (connectedGroups != null) {
	            for (ArrayList<Point> group : connectedGroups) {
	                if (group.contains(new Point(i, j))) {
	                    for (Point tile : group) {
	                        if (board.isLocked(tile.x, tile.y)) continue;
	                        if (tile.x != i || tile.y != j) {
	                            rotations[tile.x][tile.y] = (rotations[tile.x][tile.y] + 1) % board.getCell(tile.x, tile.y).getRotationCount();
	                            System.out.println("COMBINED__ i, j = " + tile);
	                            System.out.println("COMBINED__ i, j = " + rotations[tile.x][tile.y]);
	                        }
	                    }
	                }
	            }
	        }
		}
			 }

			 // A valve tap chooses the colour passed to handleTap.
			 if (board.getCell(i, j).getType() == TileType.VALVE)
				 selectedColor = board.getCell(i, j).getColor();

			 MoveResult checkStatus = board.handleTap(i, j, selectedColor);

			 if (checkStatus == MoveResult.ROTATED) {
						// Moves are only counted while no result dialog is shown and the move limit is on;
						// the counter stops at zero instead of going negative here.
						if (!resultDialogShown && AppSettings.turnBasedMode) { if (coinsLeft != 0) coinsLeft--; updateMovesText(); }
						ArrayList<ArrayList<CellPosition>> groups = board.getSolutionPaths();
						System.out.println("MOVES__ movesCount = " + coinsLeft);
						// Out of moves: each solution path is tested by tapping its start valve,
						// and the first path not found opens the failed dialog and ends the loop.
						// coinsLeft then drops to -1, so later rotations take the < 0 branch,
						// while the dialog guard keeps a single dialog open.
						if (coinsLeft == 0) {
                  for (int ii = 0; ii < groups.size(); ii++) {
                        CellPosition startPipe = groups.get(ii).get(0);
                        selectedColor = board.getCell(startPipe.getRow(), startPipe.getColumn()).getColor();
                        MoveResult groupStatus = board.handleTap(startPipe.getRow(), startPipe.getColumn(), selectedColor);
                        System.out.println("MOVES__ checkGameStatus = " + groupStatus);
                        if (groupStatus == MoveResult.PATH_FOUND) {
                              if (levelData.getMode() == GameMode.C) {
                                    if (((ConstructionSolver) board).isEndpointConstructed()) handleFailedLevel();
                                    else break;
                              }
                        } else { handleFailedLevel(); break; }
                  }
                  coinsLeft--;
			} else if (coinsLeft < 0) handleFailedLevel();

						if (soundEnabled) this.adHelper.playTouch();

						// In multi-valve and pressure modes a rotated tile breaks the paths
						// running through it.
						if (levelData.getCurrentMode() == GameMode.M || levelData.getCurrentMode() == GameMode.P)
						   destroyPath(i, j);

				// The view follows the stored step. Linked members are animated and also passed to
				// handleTap so the board turns them too.
				animateTileRotation(board.getCell(i,j).getType(), cells[i][j], rotations[i][j], 0, 400);

				if (connectedGroups != null) {
	     	        	for (ArrayList<Point> group : connectedGroups) {
						        if (group.contains(new Point(i, j))) {
				 			             for (Point tile : group) {
                          if (board.isLocked(tile.x, tile.y)) continue;
                          if (tile.x != i || tile.y != j) {
                                animateTileRotation(board.getCell(tile.x,tile.y).getType(), cells[tile.x][tile.y], rotations[tile.x][tile.y], 0, 400);
                                board.handleTap(tile.x, tile.y, selectedColor);
                          }
                    }
						            }
				      		}
				        }
			 }

			 // Path found: in construct mode the loose elements are removed and target cells
			 // become normal tappable tiles. Then, unless the board counts as solved, the path is
			 // marked built and the flow starts.
			 if (checkStatus == MoveResult.PATH_FOUND) {
						Log.i("You win is ", "true");

						if (levelData.getShuffledPoints() != null) {
							  System.out.println("Construct_bgs__ ");
							  for (RelativeLayout bgLayout : this.constructElementLayouts) {
								     if (bgLayout != null && bgLayout.getParent() != null) {
								     		   bgLayout.removeAllViews();
								     		   ((ViewGroup) bgLayout.getParent()).removeView(bgLayout);
								     }
						   }
						  this.boardLayout.bringToFront();
                         for (Point tile : levelData.getShuffledPoints()) {
                                if (!cells[tile.x][tile.y].isFrozen())
                                    cells[tile.x][tile.y].setUnfreezedStates();
                                cells[tile.x][tile.y].getSecondImage().setOnClickListener(this);

                                 if (cells[tile.x][tile.y].getTileType() == TileType.PORTAL)
                                       startPortalAnimation(cells[tile.x][tile.y]);

							   if (board.getCell(tile.x, tile.y).getType() == TileType.COLOR_SWITCHER) {
							   	Board.PipeColor cellColor = ((SwitcherCell) board.getCell(tile.x, tile.y)).getFirstColor();
							   	Board.PipeColor cellColor2 = ((SwitcherCell) board.getCell(tile.x, tile.y)).getSecondColor();
							   	cells[tile.x][tile.y].setColors(cellColor,cellColor2);
							   }
						 }
					}

						ArrayList<PipeCell> winPath = board.getPath();
                        for (PipeCell pipeCell : winPath)
                              Log.i("PATH : ", pipeCell.type + " " + pipeCell.direction + "  rotation: " + board.getCell(pipeCell.row, pipeCell.column).getRotation() + " " + rotations[pipeCell.row][pipeCell.column]);
				        // boardCompleted is set before animateFinish, which reads it to stop the
				        // pressure timer and record the level.
				        if (!board.isSolved()) {
						        board.markPathConstructed(winPath.get(winPath.size() - 1));
						        boardCompleted = board.isFullyConstructed();
						        this.bottomButton.setVisibility(View.VISIBLE);
						        this.bottomButton.bringToFront();
						        this.animateFinish(winPath);
						     }
				        System.out.println("BUGBUBGUBGUBG_ model = " + board.getClass());
      				 boardCompleted = board.isFullyConstructed();
				}

			 System.out.println("CharacterAnimation status = " + checkStatus);
			 // Wrong path: the sprite plays the wrong-path animation at the first cell of
			 // board.getPath(), placed as in animateFinish. Without a loader it is only
			 // positioned.
			 if (checkStatus == MoveResult.NO_PATH_FOUND) {
                  int animViewWidth = (int) (cellSize * 1.41f);
                  int animViewHeight = (int) (animViewWidth / 0.85f);

                               if (animationView == null) {
                                     animationView = new ImageView(this);
                                     RelativeLayout rootLayout = findViewById(R.id.rootLayout);
                                     rootLayout.addView(animationView, animViewWidth, animViewHeight);
                                     rootLayout.invalidate();
                               }

                  animationView.getLayoutParams().width = animViewWidth;
                  animationView.getLayoutParams().height = animViewHeight;

			if (animationView != null) {
						if (animationLoader != null) {
				        animationView.setBackground(animationLoader.buildWrongPathAnimation());
				        ((AnimationDrawable) animationView.getBackground()).start();
				        }
			}

            PipeCell pathCell = board.getPath().get(0);

                 animationView.setRotation(0);
                 animationView.setX((ScreenUtils.getWidth() -  cellSize * levelData.getHeight()) / 2f + pathCell.column * cellSize - (animViewWidth - cellSize) / 2f);
                 animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.64f);

            if (rotations[pathCell.row][pathCell.column] == 0) {

                 if (pathCell.column != 0) {
                       animationView.setRotation(-90);
                       animationView.setX((ScreenUtils.getWidth() -  cellSize * levelData.getHeight()) / 2f + pathCell.column * cellSize - cellSize * 0.52f);
                       animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.32f);
                 } else {
                       if (pathCell.column == levelData.getHeight()) {
                             animationView.setRotation(0);
                             animationView.setX((ScreenUtils.getWidth() -  cellSize * levelData.getHeight()) / 2f + pathCell.column * cellSize - (animViewWidth - cellSize) / 2f);
                             animationView.setY( boardTopOffset + pathCell.row * cellSize - cellSize * 0.64f);
                       } else {
                             animationView.setRotation(90);
                             animationView.setX((ScreenUtils.getWidth() -  cellSize * levelData.getHeight()) / 2f + pathCell.column * cellSize + cellSize * 0.1f);
                             animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.32f);
                       }
                 }
            }

                 System.out.println("CharacterAnimation = " + pathCell.row + " "  + pathCell.column);

			   }

		      updateHintButtons(); }

    /**
     * Reads the intent, loads the level, wires the buttons and loads ads. Sizing and board drawing
     * run in the first global-layout callback, so until then cells is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameplay);

        //retrieves the groupCode and level

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gameModeCode = extras.getString("com.dralavia.waterpipespuzzle.levelgroup");
            currentLevel = extras.getInt("com.dralavia.waterpipespuzzle.levelnum");
            statusText = extras.getString("_additional");
            if(statusText == null)
                statusText = "";
        }

        eventLogger = AppEventsLogger.newLogger(PlumberGamePlay.this);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        System.out.println("levelNumber = " + currentLevel);

        //basic components on the layout
        levelNumberText = (TextView) findViewById(R.id.level_number);
        secondaryTextView = (TextView) findViewById(R.id.turn_based_level_number);
        movesText = (TextView) findViewById(R.id.moves_number);
        adContainer = (RelativeLayout) findViewById(R.id.timerLayout);

        timerBackground = (ImageView) findViewById(R.id.timer_background);
        timerWater = (ImageView) findViewById(R.id.timer_water);
        timerBorder = (ImageView) findViewById(R.id.timer_border);

        bonusImage = (ImageView) findViewById(R.id.star1);
        secondIcon = (ImageView) findViewById(R.id.star2);
        star3Image = (ImageView) findViewById(R.id.star3);

        bottomButton = findViewById(R.id.skipImageView);
        bottomButton.setBackgroundResource(R.drawable.skip_button_default);

        // Skip button: marks the board as locked for analytics and taps the recorded valve cell.
        // During a running flow that tap lands in onClick's paused branch.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(analytics != null)
                    analytics.logEvent( "skip_button_clicked", null);

                isBoardLocked = true;

                cells[currentRow][currentColumn].getSecondImage().callOnClick();
            }
        });

        // initialize the level state
        initializeLevel();

        try {
            initMovesFlag();
            TubeView.loadAllImages(getApplicationContext());
        } catch (java.lang.OutOfMemoryError e) {
            finish();
            return;
        }

        // initializeLevel may have called finish(); with no board the method returns here.
        if(board == null || board.getSolutionPaths() == null) {
            PlumberGamePlay.this.finish();
            return;
        }

        final LinearLayout footer = (LinearLayout) findViewById(R.id.footerLayout2);

        System.out.println("BUGGGGGGG needtoshow = " + AppSettings.adsEnabled);

        helpButton = (Button) findViewById(R.id.helpButton);

        // The ad button works only with a loaded coin video and no running flow. adRequested then
        // blocks taps until the ad reports back.
        helpButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isVideoAdLoaded()) {
                    if (analytics != null)
                        analytics.logEvent("ad_from_gameplay", null);
                    if (!isPaused) {
                        helpButton.setVisibility(View.INVISIBLE);
                        adRequested = true;
                        showCoinRewardedAd(RewardType.COINS);

                    }
                }

            }
        });

        //table that holds the board
        boardLayout = (TableLayout) findViewById(R.id.wordsTblLayout);

        coinWallet = new CoinWallet("com.dralavia.waterpipespuzzle", getApplicationContext());
        adHelper = AdHelper.getInstance(getApplicationContext());

        // The same guard as above, repeated before board.getSolutionPaths().size() is read for the
        // AnimationLoader.
        if(board == null || board.getSolutionPaths() == null) {
            PlumberGamePlay.this.finish();
            return;
        }

        animationLoader = new AnimationLoader(board.getSolutionPaths().size(), levelData.getMode());

        findViewById(R.id.rootLayout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                startAnimationTimer();

                if (levelData.getMode() == GameMode.N) {
                    restoreBoardState();
                }

                showHousingOrRateDialog();
                if (AppSettings.adsEnabled) {

                    bannerAd = new AdView(PlumberGamePlay.this);
                    bannerAd.setAdUnitId(getString(R.string.banner_id));

                    AdRequest adRequest = ConsentManager.createAdRequest(PlumberGamePlay.this);

                    AdSize adSize = MainMenu.getAdSize(PlumberGamePlay.this);
                    bannerAd.setAdSize(adSize);

                    bannerAd.loadAd(adRequest);
                    footer.addView(bannerAd);

                    // Once the banner loads, the footer takes the adaptive banner height.
                    bannerAd.setAdListener(new AdListener() {
                                               @Override
                                               public void onAdLoaded() {
                                                   super.onAdLoaded();
                                                   footer.getLayoutParams().height = MainMenu.getAdSize(PlumberGamePlay.this).getHeightInPixels(PlumberGamePlay.this);
                                                   footer.requestLayout();

                                                   System.out.println("BUGGGGGGG onadloaded = " + AdSize.BANNER.getHeightInPixels(PlumberGamePlay.this));
                                               }

                                           }
                    );
                } else {
                    footer.setVisibility(LinearLayout.GONE);
                }

                try {
                    adjustLayout();
                } catch (java.lang.OutOfMemoryError e) {
                    PlumberGamePlay.this.finish();
                }

            }
        });

        constructHintButton = (Button) findViewById(R.id.constructHintButton);
        // Construct hint: costs 25 coins and places the next solution path. Without enough coins
        // the video prompt opens instead. It returns early while paused, while animation is
        // stopped, or when no path remains.
        constructHintButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ClickableViewAccessibility")
            public void onClick(View v) {
                if (isPaused || animationStopped)
                    return;

                updateHintButtons();

                if (!board.hasRemainingPaths()) return;

                if (!coinWallet.canAfford(25)) {
                    showWatchVideoDialog();
                    return;
                }

                ArrayList<CellPosition> positions = board.getNextPath();
                if (positions == null) return;

                // Paths through cells not yet at their target rotation are broken first.
                if (levelData.getMode() == GameMode.P || levelData.getMode() == GameMode.M)
                    for (int ind = 0; ind < positions.size(); ind++) {
                        int i = positions.get(ind).getRow();
                        int j = positions.get(ind).getColumn();

                        if (rotations[i][j] != positions.get(ind).getRotation())
                            destroyPath(i, j);
                    }

                for (CellPosition cellPosition : positions) {

                    ArrayList<Point> group = levelData.getShuffledPoints();

                    // Construct-mode target cell: every loose element is checked, with currJ as
                    // column and currI as row of the cell under it. The element whose home
                    // shuffled cell is this cell (same index in getShuffledPoints) is snapped in
                    // place and loses its views and touch handling; any other element lying on the
                    // cell returns to the panel. The cell is then rebuilt from cellTypes and
                    // cellColors at the solution rotation. Valves stay tappable, and other tiles
                    // freeze with their group.
                    if (group != null && group.contains(new Point(cellPosition.getRow(), cellPosition.getColumn()))) {
                        for (int ind = 0; ind < group.size(); ind++) {

                            int i = cellPosition.getRow();
                            int j = cellPosition.getColumn();

                            // board cell currently under the construct element
                            int currJ = (int) ((constructElementLayouts[ind].getX() - (ScreenUtils.getWidth() - columnCount * cellSize) / 2) / cellSize);
                            int currI = (int) ((constructElementLayouts[ind].getY() - boardTopOffset) / cellSize);

                            boolean found = false;
                            if (group.get(ind).x == i && group.get(ind).y == cellPosition.getColumn()) {
                                found = true;

                                float XPoint = (ScreenUtils.getWidth() - columnCount * cellSize) / 2.0f + j * cellSize;
                                float YPoint = boardTopOffset + i * cellSize;
                                System.out.println("ConstructBg__ 1  ");

                                constructElementLayouts[ind].setX(XPoint);
                                constructElementLayouts[ind].setY(YPoint);

                                constructElementLayouts[ind].removeAllViews();
                                constructElementLayouts[ind].setOnTouchListener(null);

                                boardLayout.bringToFront();
                            }

                            if (currI < rowCount && currJ < columnCount && currI == i && currJ == j && !found) {
                                System.out.println("ConstructBg__ 2");

                                constructElementLayouts[ind].setX(constructOriginalX[ind]);
                                constructElementLayouts[ind].setY(constructOriginalY[ind]);
                            }
                            System.out.println("IND__ constructRemovedElementsLayouts[i].getY() = " + constructElementLayouts[ind].getY());
                            System.out.println("IND__ i, j, currJ, currI = " + i + " " + j + " " + currI + " " + currJ);

                            TileType type = cellTypes.get(new Point(i, j));
                            Pair<Board.PipeColor, Board.PipeColor> colors = cellColors.get(new Point(i, j));

                            board.getCell(i, j).setRotation(0);

                            if (type != null) {
                                board.setCellType(i, j, type);
                            }
                            board.markHintUsed(new Point(i, j));

                            // Spins the tile from its old angle back to 0 before the restored type
                            // takes its rotation.
                            animateTileRotation(board.getCell(i, j).getType(), cells[i][j], 360, rotations[i][j] * 90, 400);

                            cells[i][j].changeType(type);
                            rotations[i][j] = cellPosition.getRotation();

                            applyStaticRotation(type, cells[i][j], rotations[i][j], 0);

                            board.getCell(i, j).setRotation(rotations[i][j]);

                            System.out.println("Construct__ rotation = " + rotations[i][j]);
                            System.out.println("Construct__ rotation = " + i + " " + j);

                            if (cells[i][j].getTileType() == TileType.COLOR_SWITCHER) {

                                Board.PipeColor from = null, to = null;

                                if (colors != null) {
                                    from = colors.first;
                                    to = colors.second;
                                }

                                System.out.println("Construct__ colorSwitcher element = " + cells[i][j]);

                                System.out.println("Construct__ colorSwitcher colors = " + from + " " + to);

                                board.setSwitcherColors(rotations[i][j], i, j, from, to);

                                if (from != null && to != null) {
                                    cells[i][j].setColors(from, to);
                                }
                            }

                            if (cells[i][j].getTileType() == TileType.PORTAL) {

                                startPortalAnimation(cells[i][j]);

                            } else
                                cells[i][j].getMainImage().setBackgroundResource(R.drawable.construct_element_bg);

                            if (cells[i][j].getTileType() == TileType.VALVE) {

                                if (colors != null && colors.first != null) {
                                    cells[i][j].setColorToValve(colors.first);

                                    board.getCell(i, j).setColor(colors.first);
                                } else {
                                    cells[i][j].setColorToValve(Board.PipeColor.RED);

                                    board.getCell(i, j).setColor(Board.PipeColor.RED);
                                }

                                cells[i][j].getSecondImage().setOnClickListener(PlumberGamePlay.this);
                            } else
                                freezePath(i, j);

                            if (cells[i][j].getTileType() == TileType.END_TUBE) {

                                System.out.println("Construct__ colorSwitcher colors = " + colors);

                                if (colors != null && colors.first != null) {

                                    System.out.println("Construct__ colorSwitcher colors = " + colors.first);

                                    cells[i][j].setSingleColor(colors.first);

                                    board.getCell(i, j).setColor(colors.first);
                                } else {
                                    cells[i][j].setSingleColor(Board.PipeColor.RED);

                                    board.getCell(i, j).setColor(Board.PipeColor.RED);
                                }
                            }

                        }

                        // send construct elements lying on a cell that is not in place back to their original position
                        for (int ind = 0; ind < constructElementLayouts.length; ind++) {
                            int currJ = (int) ((constructElementLayouts[ind].getX() - (ScreenUtils.getWidth() - columnCount * cellSize) / 2) / cellSize);
                            int currI = (int) ((constructElementLayouts[ind].getY() - boardTopOffset) / cellSize);

                            if (currI < rowCount && currJ < columnCount && !board.isLocked(currI, currJ)
                                    && board.getCell(currI, currJ).getType() != TileType.EMPTY_TUBE) {
                                constructElementLayouts[ind].setX(constructOriginalX[ind]);
                                constructElementLayouts[ind].setY(constructOriginalY[ind]);
                            }
                        }

                    } else if (board.getCell(cellPosition.getRow(), cellPosition.getColumn()).getType() != TileType.PORTAL) {
                        // Outside construct mode the tile and its group turn to the solution
                        // rotation and freeze; portal cells are left as they are.
                        rotateTileAt(cellPosition.getRow(), cellPosition.getColumn(), cellPosition.getRotation());
                        freezePath(cellPosition.getRow(), cellPosition.getColumn());
                    }
                }

                logHintUsage("constructHint", 25);

                // Coins are spent after the board changes, and refreshCoins reloads the wallet for
                // the label.
                coinWallet.spendCoins(25);
                refreshCoins();
                updateHintButtons();

                if (soundEnabled)
                    adHelper.playHintUsed();

                if (!board.hasRemainingPaths()) {
                    constructHintButton.setBackgroundResource(R.drawable.hint_construct_disabled);
                }
            }
        });

        coinsText = (Button) findViewById(R.id.points);

        removeHintButton = (Button) findViewById(R.id.removeHintButton);

        // Remove hint: costs 50 coins and works once per level, as board.isHintGiven blocks a
        // second use. In multi-valve and pressure modes, paths through the hidden cells break
        // first.
        removeHintButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isPaused || animationStopped)
                    return;
                if (board.isHintGiven()) return;
                if (!coinWallet.canAfford(50)) {
                    showWatchVideoDialog();
                    return;
                }

                logHintUsage("removeHint", 50);

                // needHiding marks the cells the board removes for this hint.
                boolean[][] needHiding = board.getHintCells();
                if (levelData.getMode() == GameMode.P || levelData.getMode() == GameMode.M)
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < columnCount; j++) {
                            if (needHiding[i][j]) {
                                destroyPath(i, j);
                            }
                        }
                    }

                hideTiles(needHiding);

                removeHintButton.setBackgroundResource(R.drawable.hint_remove_disabled);

                coinWallet.spendCoins(50);
                refreshCoins();
                updateHintButtons();

                if (soundEnabled)
                    adHelper.playHintUsed();
            }
        });

        coinsButton = (Button) findViewById(R.id.coinsButton);
        coinsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 18));

        // The coins button, and the sale badge through it, opens the watch-video dialog unless a
        // flow is running.
        coinsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(isPaused || animationStopped)
                    return;
                showWatchVideoDialog();
            }
        });

        saleImage = (ImageView) findViewById(R.id.saleImageView);
        saleImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                PlumberGamePlay.this.analytics.logEvent("sale_item_clicked_gameplay", null);
                coinsButton.callOnClick();
            }
        });

        //sound button on the layout
        menuButton = (Button) findViewById(R.id.sound_btn);

        //restore the saved sound setting
        if (ScoreTracker.isSoundOn(getApplicationContext())) {

            menuButton.setBackgroundResource(R.drawable.sound_on);
            soundEnabled = true;
        } else {
            menuButton.setBackgroundResource(R.drawable.sound_off);
            soundEnabled = false;
        }
        // Sound toggle: the setting is stored through ScoreTracker, and turning sound off also
        // pauses and rewinds the water sound.
        menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (soundEnabled) {
                    soundEnabled = false;
                    menuButton.setBackgroundResource(R.drawable.sound_off);
                    ScoreTracker.setSoundOn(getApplicationContext(), false);

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    }

                } else {
                    soundEnabled = true;
                    menuButton.setBackgroundResource(R.drawable.sound_on);
                    ScoreTracker.setSoundOn(getApplicationContext(), true);
                }
            }
        });

        //we might use MediaPlayer to play sounds. We handle any exceptions
        try {
            // MediaPlayer.create returns null or throws on failure; every use of mediaPlayer
            // checks for null first.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.water);
        } catch (java.lang.RuntimeException e) {
        }

        loadInterstitialAd();

        loadVideoAds();

        // The prompt dialog's video button shows the coin video when one is loaded, logs,
        // dismisses the prompt and hides the help button.
        adCallback = new View.OnClickListener() {

            public void onClick(View v) {
                if (isVideoAdLoaded()) {
                    System.out.println("TEST_ADS__ play");
                    adRequested = true;
                    showCoinRewardedAd(RewardType.COINS);

                }

                if (analytics != null)
                    analytics.logEvent("ad_from_dialog", null);

                if (promptDialog != null && promptDialog.isAdded()) {
                    promptDialog.dismiss();
                }
                helpButton.setVisibility(View.INVISIBLE);

            }
        };

        // levelState is captured once per level, here and in advanceToNextLevel;
        // shouldShowLevelPassed compares it with the stored state.
        levelState = levelInfo.getLevelState(currentLevel - 1, statusText);

        System.out.println("coins__ levelState = " + levelState.toString());

        refreshCoins();
    }

    /**
     * Releases the banner, the sound and both timers. The global daily-offer callback is cleared
     * only if it still belongs to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("activity destroyed = " + this);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (animationTimer2 != null) {
            animationTimer2.cancel();
            animationTimer2 = null;
        }
        cancelAnimationTimer();
        if (AppSettings.dailyOfferCallback == dailyOfferCallback)
            AppSettings.dailyOfferCallback = null;
        animationLoader = null;
        coinRewardedAd = null;
        movesRewardedAd = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) {
            bannerAd.pause();
        }
        // cancelAnimationTimer() returns true only when it stopped the water flow; only then is the
        // flow marked as cut off, so a later pause with nothing running leaves an earlier true
        // value untouched.
        if (cancelAnimationTimer()) {
            flowInterrupted = true;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Rereads the ad, turn-based and folder settings from preferences, and refreshes the screen
     * size, install tracking and hint buttons. It then redraws an interrupted flow and restarts
     * the pressure timer, unless that flow belonged to a completed board.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
        SharedPreferences preferences = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        AppSettings.adsEnabled = !preferences.getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);
        // turnBasedMode and the turn-based folder are global, and the next initializeLevel uses
        // them.
        AppSettings.turnBasedMode = preferences.getBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", false);
        if (preferences.contains("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF")) {
            AppSettings.turnBasedLevelsFolder = preferences.getString("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF", "");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        syncHousingInstalls();
        updateHintButtons();
        System.out.println("mIsAnimationStoped = " + flowInterrupted);
        // onPause sets flowInterrupted only when cancelAnimationTimer() reports a stop, so a true
        // value here means the water animation was cut off when the activity left the screen.
        if (flowInterrupted) {
            // Redraw the water one step back from where the animation was stopped
            reloadWaterSound();
            flowInterrupted = false;
            hidePanel();
            // Stepping back one frame redraws the last step that may have been cut short; the
            // check keeps movesLeft from going below zero, so a pause on the first step redraws
            // step 0.
            if (movesLeft != 0) {
                movesLeft--;
            }
            // With a zero frame duration the redraw from the stored step fills the cells at once.
            animationLoader.setFrameDuration(0);
            syncPresentedBoard(board.getPath(), movesLeft);
            setTubeImages(board.getPath(), false);
            if (boardCompleted) {
                showNextLevelAd();
                return;
            }
        }
        startAnimationTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Preloads the mode's animation drawables and finishes on OutOfMemoryError; the trace times
     * the load.
     */
    @Override
    protected void onStart() {
        Trace trace = FirebasePerformance.startTrace("initDrawablesTrace");
        super.onStart();
        updateHintButtons();
        try {
            AnimationLoader.loadAnimations(getApplicationContext(), levelData.getMode());
        } catch (OutOfMemoryError err) {
            finish();
        }
        trace.stop();
    }

    /**
     * Cancels the pressure timer and any flow still scheduled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }
        cancelAnimationTimer();
    }

    /**
     * Restarts per-tile animations on focus changes. In fire mode each end tile whose path is not
     * constructed gets a looping flame, and a constructed one gets the house-with-fire image.
     * Every portal restarts its spin.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Trace trace = FirebasePerformance.startTrace("onWindowFocusChangedTrace");
        super.onWindowFocusChanged(hasFocus);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (board != null && board.getCell(row, col).getKind() == TileKind.END
                        && levelData.getMode() == GameMode.F) {
                    try {
                        ArrayList<ArrayList<CellPosition>> paths = board.getSolutionPaths();
                        // Finds the solution path that ends at this cell. The last match wins, and
                        // 0 is used when no path ends here.
                        int pathIndex = 0;
                        for (int index = 0; index < paths.size(); index++) {
                            if (paths.get(index).get(paths.get(index).size() - 1).getRow() == row
                                    && paths.get(index).get(paths.get(index).size() - 1).getColumn() == col) {
                                pathIndex = index;
                            }
                        }
                        if (!board.getConstructedPaths()[pathIndex]) {
                            if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null
                                    && cells[row][col].getMainImage().getDrawable() != null) {
                                // The cast throws ClassCastException for a drawable that is not an
                                // animation, and that case is ignored.
                                AnimationDrawable drawable = (AnimationDrawable) cells[row][col].getMainImage().getDrawable();
                                drawable.setOneShot(false);
                                drawable.start();
                            }
                        } else {
                            if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null) {
                                cells[row][col].getMainImage()
                                        .setImageDrawable(MainMenu.loadAssetDrawable(getApplicationContext(), "home_with_fire.png"));
                            }
                        }
                    } catch (ClassCastException ignored) {
                    }
                }
                // Portal cells get the rotating background; one loaded animation is shared by all
                // portals.
                if (board != null
                        && board.getCell(row, col).getKind() == TileKind.PORTAL) {
                    if (animation == null) {
                        animation = AnimationUtils.loadAnimation(this, R.anim.rotate_portal);
                    }
                    if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null) {
                        cells[row][col].getSecondImage()
                                .setImageDrawable(MainMenu.loadAssetDrawable(getApplicationContext(), "portal/portal_bg_anim_1.png"));
                        cells[row][col].getSecondImage().startAnimation(animation);
                    }
                }
            }
        }
        trace.stop();
    }

    /**
     * True when a moves rewarded ad has loaded and has not yet been shown.
     */
    public boolean isRewardedMovesReady() {
        System.out.println("REWARDED__ isRewardedMovesReady");
        return movesRewardedAd != null;
    }

    /**
     * Turns ads off, hides the banner footer and anchors the hint row to the bottom.
     */
    @Override
    public void hideAds() {
        AppSettings.adsEnabled = false;
        findViewById(R.id.footerLayout2).setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) findViewById(R.id.hintButtonsLayout).getLayoutParams())
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Zeroes every entry of rotations, then turns each tile with a non-zero board rotation to it
     * at once, with duration 0. E.g. board rotation 2 plays 90 → 180 with no duration, so the tile
     * shows 180°. Each entry ends equal to the board rotation.
     */
    protected void resetRotations() {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                rotations[row][col] = 0;
                int t = board.getCell(row, col).getRotation();
                System.out.println("Rotation = type/rotation " + board.getCell(row, col).getType().toString() + " " + t);
                if (t != 0) {
                    rotateTileWithDuration(row, col, t, 0);
                }
            }
        }
    }

    /**
     * Moves to the next level in the same activity. It clears the sprite and skip state and opens
     * GameOverActivity past the last level of the set. It then reloads the level and restarts the
     * pressure timer. It drops the loose construct elements so drawTable builds new ones, and
     * redoes the layout. Flags and the gauge angle are reset last.
     */
    public void advanceToNextLevel() {
        isBoardLocked = false;
        if (bottomButton != null) {
            bottomButton.setVisibility(View.GONE);
        }
        if (animationView != null && animationView.getParent() != null) {
            ((ViewGroup) animationView.getParent()).removeView(animationView);
        }
        animationView = null;
        currentLevel++;
        bonusMoves = 0;
        // The last level depends on the set: the main set when statusText is empty, the additional
        // set otherwise.
        int maxLevels = statusText.isEmpty() ? levelData.getCurrentMode().getTotalLevelsCount() : levelData.getCurrentMode().getAdditionalLevelsCount();
        if (currentLevel > maxLevels) {
            startActivity(new Intent(PlumberGamePlay.this, GameOverActivity.class));
            finish();
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        boardCompleted = false;
        initializeLevel();
        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }
        animationTimer2 = null;
        startAnimationTimer();
        if (constructElementLayouts != null) {
            for (RelativeLayout lay : constructElementLayouts) {
                if (lay != null && lay.getParent() != null) {
                    ((ViewGroup) lay.getParent()).removeView(lay);
                }
            }
        }
        constructElementLayouts = null;
        startTime = 0;
        try {
            adjustLayout();
        } catch (OutOfMemoryError err) {
            finish();
            return;
        }
        refreshCoins();
        updateHintButtons();
        // A new loader sized to the new level's number of solution paths.
        animationLoader = new AnimationLoader(board.getSolutionPaths().size(), levelData.getMode());
        levelState = levelInfo.getLevelState(currentLevel - 1, statusText);
        if (levelData.getMode() == GameMode.N) {
            restoreBoardState();
        }
        showHousingOrRateDialog();
        hidePanel();
        resultDialogShown = false;
        // The gauge angle restarts at 0, matching the fresh gauge views drawTable just created.
        currentLevel2 = 0;
    }

    /**
     * Shows the coin rewarded ad if one is loaded and records which reward it is for. The reward
     * is applied on dismissal, not when earned; the ad is then dropped and missing ads are
     * requested again.
     */
    public void showCoinRewardedAd(RewardType rewardType) {
        PlumberGamePlay.rewardType = rewardType;
        if (helpButton != null && helpButton.getAnimation() != null) {
            helpButton.getAnimation().cancel();
        }
        if (coinRewardedAd != null) {
            if (helpButton != null && helpButton.getAnimation() != null) {
                helpButton.getAnimation().cancel();
            }
            coinRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    System.out.println("REWARDED_CALLBACK_ onAdClicked");
                    setVideoDialogShown(false);
                    adRequested = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    System.out.println("REWARDED_CALLBACK_ onAdDismissedFullScreenContent");
                    coinRewardedAd = null;
                    // On dismissal, a level-passed state moves on at once unless an earned reward
                    // does it below; running out of moves with no coins ends the activity before
                    // any reward is granted.
                    if (shouldShowLevelPassed() && !userEarnedReward) {
                        advanceToNextLevel();
                    }
                    if (PlumberGamePlay.rewardType == RewardType.MOVES && coinsLeft == 0) {
                        finish();
                        return;
                    }
                    System.out
                            .println("REWARDED_CALLBACK_ userEarnedReward = " + userEarnedReward);
                    System.out.println(
                            "REWARDED_CALLBACK_ sRewardType = " + PlumberGamePlay.rewardType);
                    if (userEarnedReward) {
                        runOnUiThread(() -> grantReward());
                    }
                    userEarnedReward = false;
                    requestVideoAds();
                    adRequested = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    coinRewardedAd = null;
                    adRequested = false;
                    System.out.println("REWARDED_CALLBACK_ onAdFailedToShowFullScreenContent");
                }

                @Override
                public void onAdImpression() {
                    System.out.println("REWARDED_CALLBACK_ onAdImpression");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    System.out.println("REWARDED_CALLBACK_ onAdShowedFullScreenContent");
                }

                // Runs on the UI thread through runOnUiThread: rewardType COINS adds coins, MOVES
                // restores moves.
                private void grantReward() {
                    if (PlumberGamePlay.rewardType == RewardType.COINS) {
                        grantCoinReward();
                    } else if (PlumberGamePlay.rewardType == RewardType.MOVES) {
                        onRewardedVideoWatched();
                    }
                }
            });
            // onUserEarnedReward only sets the flag; granting waits for dismissal.
            if (coinRewardedAd != null) {
                coinRewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        System.out.println("REWARDED_CALLBACK_ onUserEarnedReward");
                        adRequested = false;
                        userEarnedReward = true;
                    }
                });
            }
        }
    }

    /**
     * Same flow as showCoinRewardedAd for the moves ad. On dismissal a level-passed state advances
     * first, a MOVES reward with coinsLeft at 0 finishes the activity, and otherwise an earned
     * reward is granted.
     */
    public void showMovesRewardedAd(RewardType rewardType) {
        PlumberGamePlay.rewardType = rewardType;
        if (movesRewardedAd != null) {
            System.out.println("REWARDED__ showMovesRewarded");
            if (helpButton != null && helpButton.getAnimation() != null) {
                helpButton.getAnimation().cancel();
            }
            movesRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                private void grantReward() {
                    if (PlumberGamePlay.rewardType == RewardType.COINS) {
                        grantCoinReward();
                    } else if (PlumberGamePlay.rewardType == RewardType.MOVES) {
                        onRewardedVideoWatched();
                    }
                }

                @Override
                public void onAdClicked() {
                    System.out.println("REWARDED_CALLBACK_ onAdClicked");
                    setVideoDialogShown(false);
                    adRequested = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    System.out.println("REWARDED_CALLBACK_ onAdDismissedFullScreenContent");
                    movesRewardedAd = null;
                    if (shouldShowLevelPassed()) {
                        advanceToNextLevel();
                    }
                    if (PlumberGamePlay.rewardType == RewardType.MOVES && coinsLeft == 0) {
                        finish();
                        return;
                    }
                    if (userEarnedReward) {
                        runOnUiThread(() -> grantReward());
                    }
                    userEarnedReward = false;
                    requestVideoAds();
                    adRequested = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    System.out.println("REWARDED_CALLBACK_ onAdFailedToShowFullScreenContent");
                    movesRewardedAd = null;
                    adRequested = false;
                }

                @Override
                public void onAdImpression() {
                    System.out.println("REWARDED_CALLBACK_ onAdImpression");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    System.out.println("REWARDED_CALLBACK_ onAdShowedFullScreenContent");
                }
            });
            if (movesRewardedAd != null) {
                movesRewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        adRequested = false;
                        userEarnedReward = true;
                    }
                });
            }
        }
    }

    /**
     * For a level started but not completed (UNLOCKED), reloads the saved board, hides tiles
     * already removed by the remove hint, and reapplies the construct-hint path with frozen tiles.
     * Hint buttons are refreshed in every case.
     */
    protected void restoreBoardState() {
        if (levelInfo.getLevelState(currentLevel - 1, statusText) == LevelStateManager.LevelState.UNLOCKED) {
            board.loadProgress(getApplicationContext());
            if (board.isHintGiven()) {
                hideTiles(board.getHintCells());
            }
            if (board.isStepTaken()) {
                ArrayList<CellPosition> restoredPath = board.getNextStep();
                if (restoredPath == null) return;
                for (CellPosition pos : restoredPath) {
                    rotateTileAt(pos.getRow(), pos.getColumn(), pos.getRotation());
                    freezePath(pos.getRow(), pos.getColumn());
                }
            }
        }
        updateHintButtons();
    }

    /**
     * Pays for a coin video: after a first completion it grants 30 coins and moves to the next
     * level, otherwise 25. The first-reward flag in preferences is shared with
     * onRewardedVideoWatched, so whichever reward comes first logs the first-time event.
     */
    public void grantCoinReward() {
        SharedPreferences SP = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        String mode = "";
        if (!AppSettings.newLevelsFolder.isEmpty()) {
            mode = "nlvs_";
        }
        if (!AppSettings.turnBasedLevelsFolder.isEmpty()) {
            mode = "tbl_";
        }
        if (AppSettings.turnBasedMode) {
            mode = "moves_";
        }
        if (SP.getBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", true)) {
            SP.edit().putBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", false).apply();
            analytics.logEvent(mode + "first_time_rewarded", null);
            if (eventLogger != null) {
                eventLogger.logEvent(mode + "first_time_rewarded");
            }
        } else {
            analytics.logEvent(mode + "rewarded_video_watched", null);
            if (eventLogger != null) {
                eventLogger.logEvent(mode + "rewarded_video_watched");
            }
        }
        setVideoDialogShown(false);
        if (soundEnabled) {
            adHelper.playCoinsReward();
        }
        System.out.println("REWARDED_CALLBACK_ rewardPlayer()");
        if (shouldShowLevelPassed()) {
            flowInterrupted = false;
            System.out.println("coins__ = " + coins);
            coinWallet.addCoins(30);
            if (analytics != null) {
                analytics.logEvent(mode + "rewarded_video_from_10_times_more", null);
            }
            CoinToast.show(this, getString(R.string.youhavegot) + " 30 " + getString(R.string.coins) + " ", true);
            advanceToNextLevel();
        } else {
            System.out.println("REWARDED_CALLBACK_ showToast()");
            coinWallet.addCoins(25);
            CoinToast.show(this, getString(R.string.youhavegot) + " 25 " + getString(R.string.coins) + " ", true);
        }
        refreshCoins();
    }

    /**
     * Animates one quarter turn into step imgType over numFrames milliseconds, always starting
     * from the previous step's angle: 1 plays 0 → 90, 2 plays 90 → 180, 3 plays 180 → 270. Step 0
     * plays 90 → 0, or 270 → 360 for angles and switchers. Any other value snaps from rotDeg to 0
     * at once. fillAfter keeps the end angle, and large end tubes never animate.
     */
    protected void animateTileRotation(TileType ct, TubeView tube, int imgType, int rotDeg, int numFrames) {
        System.out.println("images[i][j] = type/degree = " + imgType);

        tube.getMainImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tube.getSecondImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tube.getMainImage().invalidate();
        tube.getMainImage().requestLayout();

        RotateAnimation anim;
        switch (imgType) {
            case 0: {
                float fromDegrees = 90f;
                float toDegrees = 0f;
                if (ct == TileType.ANGLE || ct == TileType.COLOR_SWITCHER) {
                    fromDegrees = 270f;
                    toDegrees = 360f;
                }
                anim = new RotateAnimation(
                        fromDegrees,
                        toDegrees,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                break;
            }
            case 1:
                anim = new RotateAnimation(
                        0f, 90f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                break;
            case 2:
                anim = new RotateAnimation(
                        90f, 180f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                break;
            case 3:
                anim = new RotateAnimation(
                        180f, 270f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                break;
            default:
                // Any other step snaps straight back from the given angle
                anim = new RotateAnimation(
                        rotDeg, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                anim.setDuration(0);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                tube.startAnimation(anim);
                return;
        }
        anim.setDuration(numFrames);
        if (ct == TileType.LARGE_END_TUBE) {
            anim.setDuration(0L);
        }
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        tube.startAnimation(anim);
    }
}
