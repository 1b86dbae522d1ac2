package com.dralavia.waterpipespuzzle.gameplays;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.e_2;

import com.facebook.appevents.g_2;
import com.google.android.gms.ads.d0.a;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.i_2;
import com.google.android.gms.ads.l;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.ConsentManager;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameManager;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.PipeFiller;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.billing.BuyCoinsDialog;
import com.dralavia.waterpipespuzzle.characterinfo.LevelFailedDialog;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Gameplay screen of the pipe puzzle.
 */
public class PlumberGamePlay extends e_2 implements View.OnClickListener, GameActionListener {
    public static boolean rewardsEnabled;
    private static RewardType rewardType;
    protected GameManager gameManager;
    protected TextView movesText;
    protected TextView levelNumberText;
    protected TextView secondaryTextView;
    protected MediaPlayer mediaPlayer;
    protected TableLayout boardLayout;
    protected ImageView pressureImage;
    int movesLeft;
    protected ImageView pressureArrow;
    protected LevelStateManager levelInfo;
    protected float[] constructOriginalX;
    protected Button menuButton;
    protected float[] constructOriginalY;
    protected Button coinsButton;
    protected int hintsLayoutHeight;
    protected ImageView bonusImage;
    protected RelativeLayout[] constructElementLayouts;
    protected Button extraButton;
    protected Map<Point, TileType> cellTypes;
    protected Button removeHintButton;
    protected Map<Point, Pair<Board.PipeColor, Board.PipeColor>> cellColors;
    protected Button coinsText;
    protected Button settingsButton;
    protected int boardWidth;
    protected TubeView[][] cells;
    private Timer animationTimer;
    protected Button bottomButton;
    protected Integer[][] rotations;
    protected int screenWidth;
    protected ImageView saleImage;
    protected int boardHeight;
    private int lastRow;
    private int lastColumn;
    protected Board board;
    private Animation animation;
    private g_2 eventLogger;
    protected String gameModeCode;
    private ArrayList<ArrayList<Point>> connectedGroups;
    protected LevelData levelData;
    private boolean isBoardLocked;
    protected i_2 bannerAd;
    private RelativeLayout adContainer;
    private ImageView timerBackground;
    ImageView timerWater;
    private a interstitialAd;
    private ImageView timerBorder;
    private BuyCoinsDialog buyCoinsDialog;
    protected ImageView readyStar1Img;
    private com.google.android.gms.ads.h0.b_2 coinRewardedAd;
    protected ImageView readyStar2Img;
    private com.google.android.gms.ads.h0.b_2 movesRewardedAd;
    protected ImageView readyStar3Img;
    private View.OnClickListener adCallback;
    int clickCount;
    protected CoinWallet coinWallet;
    public Board.PipeColor selectedColor;
    protected AdHelper adHelper;
    protected Timer gameTimer;
    protected LevelStateManager.LevelState levelState;
    protected AnimationLoader scoreTracker;
    protected FirebaseAnalytics analytics;
    protected int cellSize = 0;
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected boolean soundEnabled = true;
    protected boolean boardCompleted = false;
    protected boolean bigAdShown = false;
    protected long startTime = 0L;
    protected int coins = 3;
    protected boolean isPaused = false;
    protected boolean isHintUsed = false;
    protected int boardTopOffset = 0;
    protected int availableHeight = 0;
    private boolean adRequested = false;
    protected int currentLevel = 1;
    protected int currentRow = 0;
    protected int currentColumn = 0;
    protected int difficultyLevel = 1;
    private boolean pauseRequested = false;
    String statusText = "";
    protected int bonusMoves = 0;
    protected boolean adPending = false;
    protected volatile boolean animationStopped = false;
    // Pressure arrow rotation step for each pressure change
    private final SparseIntArray pendingTileCounts = new SparseIntArray();
    protected int currentLevel2;
    private boolean stateFlag;

    public PlumberGamePlay() {
        // Initialize animation values
        pendingTileCounts.put(1, 45);
        pendingTileCounts.put(-1, -45);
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
     * Brings the displayed tiles in line with the board. It starts filling from index n of input,
     * so entries before n are taken as already drawn. It runs before any ad or pressure update so
     * those see unfrozen tiles.
     */
    final void syncPresentedBoard(ArrayList<PipeCell> input, int n) {
        unfreezeAll();
        if (bottomButton != null) bottomButton.setVisibility(Button.INVISIBLE);
        for (int count = n; count < input.size(); ++count) {
            new PipeFiller(scoreTracker, input.get(count), rotations, cells, coins);
        }
        hidePanel();
        if (boardCompleted) {
            showNextLevelAd();
        }
        if (levelData.getGameMode() == GameMode.PRESSURE) {
            System.out.println("PRESSURE_COUNT from setfinishedstates");
            try {
                // In pressure mode it animates from the current pressure with toCount 0, which
                // uses a single-step key. An OutOfMemoryError while animating ends the activity
                // instead of crashing.
                animatePressure(board.getPressureCount(), 0);

            } catch (OutOfMemoryError e) {
                finish();
            }
        }
    }

    /**
     * Rotates the pressure arrow by one step that depends on how pressure changed. currentCount is
     * the pressure before the change. toCount is the number of paths that were just cleared, or 0
     * when called after a board sync.
     */
    final void animatePressure(int currentCount, int toCount) throws OutOfMemoryError {
        int pressureCount = board.getPressureCount();
        // When pressure fell, the key becomes negative so the table gives a backward step. If
        // exactly two paths were cleared, the key is -pressure-10. For example, a new pressure of
        // 1 gives key -11, which maps to -90, a double step back.
        if (pressureCount < currentCount) {
            if (toCount == 2)
                currentCount = -1 * pressureCount - 10;
            else
                currentCount *= -1;

            if (soundEnabled) {
                adHelper.startWaterSound();
            }
        } else if (soundEnabled) {
            adHelper.stopWaterSound();
        }
        // If the resulting key has no entry, nothing animates and currentLevel2 stays unchanged.
        final int step = pendingTileCounts.get(currentCount);
        if (step == 0) return;
        // These pivot fractions are the same ones passed to RotateAnimation below, so the static
        // pivot and the animated pivot sit on the same point of the arrow.
        pressureArrow.setPivotX(cellSize * 2 * 0.50689f);
        pressureArrow.setPivotY(cellSize * 2 * 0.64137f);
        // The animation starts from the accumulated angle in currentLevel2. That field is only
        // advanced when an animation ends, so a new call made mid-animation starts from the old
        // angle.
        Animation animation = new RotateAnimation(currentLevel2,
                currentLevel2 + step,
                Animation.RELATIVE_TO_SELF, 0.50689f,
                Animation.RELATIVE_TO_SELF, 0.64137f);
        animation.setDuration(400);
        // FillAfter keeps the arrow at its end angle once the 400 ms animation finishes.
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
                // The gauge image changes only when the accumulated angle lands exactly on a
                // multiple of 45 from 0 to 180. Any other angle keeps the current image.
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
     * Runs at most once per activity instance, because isHintUsed is set here and checked first.
     * bonusMoves therefore rises by one per shown dialog, not once per failure event.
     */
    private void showLevelFailedDialog(boolean showRewarded) {
        System.out.println("ModeWithMoves__ showLevelFailedDialog ");
        if (isHintUsed) {
            return;
        }
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("level_number", "" + currentLevel);
            analytics.logEvent("moves_level_failed_" + levelData.getPackNumber() + statusText, bundle);
        }
        try {
            bonusMoves += 1;
            isHintUsed = true;
            LevelFailedDialog levelFailedDialog = new LevelFailedDialog();
            levelFailedDialog.u2(false);
            levelFailedDialog.setFailureInfo(currentLevel, levelData.getPackNumber(), bonusMoves, showRewarded);
            if (!isFinishing()) {
                levelFailedDialog.x2(c0(), "dialog_level_failed");
                // If the dialog did not end up shown, the activity finishes so the player is not
                // left on a dead board. An IllegalStateException while showing has the same
                // effect.
                if (!levelFailedDialog.isShown()) {
                    finish();
                }
            }
        } catch (IllegalStateException ex) {
            finish();
        }
    }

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
     * Estimates the smallest number of taps needed to solve the board. It compares each tile's
     * current rotation with the rotation stored in the solver's path groups. A tile listed in
     * several groups is counted once.
     */
    private void handleFailedLevel() {
        ArrayList<CellPosition> paths = new ArrayList<>();
        int i, j;
        int tempMinMoves;
        boolean showRewarded = false;
        int minMoves = 0;
        ArrayList<ArrayList<CellPosition>> horizontalPaths = board.getPathGroups();
        for (i = 0; i < horizontalPaths.size(); i++) {
            ArrayList<CellPosition> currentPath = board.getPathGroups().get(i);
            for (j = 0; j < currentPath.size(); ++j) {
                CellPosition cellPosition = currentPath.get(j);
                int degree = board.getCell(cellPosition.getRow(), cellPosition.getColumn()).getConnectionCount();
                int rotation = rotations[cellPosition.getRow()][cellPosition.getColumn()];
                int rotation2 = cellPosition.getRotation();

                if (!paths.contains(cellPosition)) {
                    switch (degree) {
                        case 2:
                            // A two-connection tile is counted as one move whenever its rotation
                            // differs from the target.
                            if (rotation != rotation2) minMoves += 1;
                            break;
                        case 4:
                            // Four-rotation tiles only turn forward, so the target is wrapped past
                            // 3. For example, current 3 and target 1 gives 5 - 3 = 2 moves.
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

        // The rewarded-video option is rolled only when the regular ad is not due.
        if (!shouldShowAd()) {
            showRewarded = rollRewardChance(AppSettings.rewardedVideoProbability);
        }

        System.out.println("FAILED__ Constants.REWARDED_VIDEO_PROBABILITY = " + AppSettings.rewardedVideoProbability);
        System.out.println("FAILED__ needToShowRewarded = " + showRewarded);

        showLevelFailedDialog(showRewarded);
    }

    private void unfreezeTile(int i, int j) {
        if (board.isFreezing()) {
            board.unfreezeAt(i, j);
            cells[i][j].setUnFreezedStates();
        }
    }

    final void unfreezeAll() {
        Log.i("Freezed:", "Unfreeze " + boardHeight + " " + screenWidth);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (board.isFrozenAt(i, j)) {
                    unfreezeTile(i, j);
                }
            }
        }
    }

    /**
     * Reports games clicked from the native dialog that are now installed, then saves back only
     * the entries not yet reported. Stored entries look like "name=package". With no '=', indexOf
     * gives -1, so the whole string is used as the package name.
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
            String packageName = packageString.substring(packageString.indexOf('=') + 1).trim();

            if (isPackageInstalled(packageName)) {
                if (analytics != null) {
                    // Entries are removed only when analytics is available. Otherwise they stay
                    // stored and are checked again on a later call.
                    installedText.remove(packageString);
                    Bundle bundleNative = new Bundle();
                    bundleNative.putString("from_native_housing_dialog", packageName);
                    analytics.logEvent("install_game_event", bundleNative);
                }
            }
        }
        String[] out = new String[installedText.size()];
        int itrn = 0;
        for (String str : installedText) {
            out[itrn++] = str;
        }
        System.out.println("HOUSING_INSTALLS gameplay = " + Arrays.toString(out));
        prefs.edit().putString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG", converter.toJson(out)).apply();
    }

    /**
     * Clears colour from every path connected to the tapped cell and restores end tubes and valves
     * to their board colours. Nothing happens when the cell holds no colour.
     */
    private void destroyPath(int row, int column) {
        Board.PipeColor selectedColor1 = cells[row][column].getFirstColor();
        Board.PipeColor selectedColor2 = cells[row][column].getSecondColor();

        if (selectedColor1 == null && selectedColor2 == null) return;

        ArrayList<ArrayList<PipeCell>> result = board.getConnectedPaths(row, column);

        // Pressure is read before any path is cleared. This lets animatePressure compare the old
        // value against the value after clearing.
        int threshold = board.getPressureCount();

        for (int i = 0; i < result.size(); i++) {
            System.out.println("RESULT[i]___ + " + Arrays.toString(result.get(i).toArray()));
            for (int j = 0; j < result.get(i).size(); j++) {
                int r = result.get(i).get(j).row;
                int c = result.get(i).get(j).column;


                if (board.getCell(r, c).getType() != TileType.END_TUBE) {
                    if (result.get(i).get(j).connected) {
                        cells[r][c].setFirstColor(null);
                        // The connected flag decides which colour layer is cleared. It is the
                        // first colour when the flag is set, otherwise the second.
                        cells[r][c].setUnFreezedStateToOneImage(true);
                    } else {
                        cells[r][c].setUnFreezedStateToOneImage(false);
                        cells[r][c].setSecondColor(null);
                    }
                    // A tile that is still frozen on the board has its frozen look put back after
                    // recolouring.
                    if (board.isFrozenAt(r, c))
                        cells[r][c].freezeTube();
                } else {
                    cells[r][c].setSingleColor(board.getPipeColor(r, c, TileKind.END));
                }

                if (board.getCell(r, c).getType() == TileType.VALVE) {
                    cells[r][c].setColorToValve(board.getPipeColor(r, c, TileKind.VALVE));
                    board.resetValve(r, c);
                }
            }

        }
        if (levelData.getGameMode() == GameMode.PRESSURE) {
            System.out.println("PRESSURE_COUNT from destroyPath");
            try {
                // The number of cleared paths is passed on, so clearing exactly two paths produces
                // the double step.
                animatePressure(threshold, result.size());
            } catch (OutOfMemoryError e) {
                finish();
            }
        }
    }

    /**
     * Freezes the tapped tile and every tile sharing a group with it. The tapped tile is skipped
     * inside the loop because it was already frozen first.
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

    private boolean rollRewardChance(float probability) {
        return Math.random() * AppSettings.rewardedVideoProbability < probability;
    }

    /**
     * Uses double-checked locking on the class. Only the call that actually cancels the timer
     * returns true.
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
     * GET_ACTIVITIES is only a flag. Installation is decided by whether NameNotFoundException is
     * thrown.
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

    private void showInterstitialAd(final boolean showRewarded, final View.OnClickListener onClickListener, final Button arrowDir) {
        interstitialAd.c(new l() {

            @Override
            public void a() {
            }

            // The interstitial is cleared after it is dismissed or fails to show, so the same ad
            // object is never shown twice.
            @Override
            public void b() {
                interstitialAd = null;
            }

            @Override
            public void c(com.google.android.gms.ads.a adError) {
                interstitialAd = null;
            }

            @Override
            public void d() {
            }

            // When the ad shows, either the rewarded path continues through the given listener and
            // button, or the finish dialog opens if the activity is still alive.
            @Override
            public void e() {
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

    private void requestVideoAds() {
        loadVideoAds();
    }

    /**
     * Pack-completion levels are multiples of 16, and the pack number is level / 16. For example,
     * level 80 is pack 5 and level 544 is pack 34. Level 560 logs the all-complete event, and any
     * other level logs nothing.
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

        String prefix = "";
        if (!AppSettings.nlvsPack.isEmpty()) {
            prefix = "nlvs_";
        }
        // The moves prefix overrides the nlvs prefix when both apply.
        if (AppSettings.movesMode) {
            prefix = "moves_";
        }
        // The prefix is only used for levels 32 and 48 with an nlvs pack. Every other level logs
        // the plain event code.
        if ((currentLevel == 32 || currentLevel == 48) && !AppSettings.nlvsPack.isEmpty()) {
            analytics.logEvent(prefix + eventCode + statusText, null);
        } else {
            analytics.logEvent(eventCode + statusText, null);
        }

        // The separate event logger records every level that is a multiple of 100, but only those
        // that also reached the switch above. Of those, only 400 qualifies.
        if (currentLevel % 100 == 0 && eventLogger != null) {
            eventLogger.g("level_number_" + currentLevel);
        }
    }

    private void loadInterstitialAd() {
        f_2 adRequest = ConsentManager.createAdRequest(this);
        a.b(this,
                getString(R.string.my_ad_unit_id),
                adRequest,
                new com.google.android.gms.ads.d0.b_2() {
                    @Override
                    public void a(com.google.android.gms.ads.m loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void b(a ad) {
                        interstitialAd = ad;
                    }
                });
        Log.i("My Ad:", "Request...");
    }

    /**
     * Rotates a tile and every tile linked to it through connectedGroups. COLOR_SWITCHER tiles
     * also store the rotation on the board cell, because the model reads it from there.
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
                    for (ArrayList<CellPosition> path : board.getPathGroups()) {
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
     * Unlike rotateTileAt, this does not propagate to linked tiles or update COLOR_SWITCHER state.
     */
    protected void rotateTileWithDuration(int row, int column, int rotation, int duration) {
        animateTileRotation(board.getCell(row, column).getType(), cells[row][column], rotation, 0, duration);
        System.out.println("ROTATION__ position = " + row + " " + column);
        rotations[row][column] = rotation;
    }

    /**
     * Snaps a tile to a quarter-turn index without visible motion. Index 0 to 3 maps to 0, 90, 180
     * or 270 degrees. Any other index rotates from rotationOffset back to 0.
     */
    protected void applyStaticRotation(TileType type, TubeView images, int rotation, int rotationOffset) {
        System.out.println("images[i][j] = type/degree = " + rotation);
        // Both tile layers are switched to software rendering before the rotation is applied.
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

        // Zero duration with fillAfter applies the end angle at once and keeps it.
        animation.setDuration(0);
        if (type == TileType.LARGE_END_TUBE) {
            animation.setDuration(0);
        }
        animation.setRepeatCount(0);
        animation.setFillAfter(true);
        images.startAnimation(animation);
    }

}
