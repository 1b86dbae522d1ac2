package com.dralavia.waterpipespuzzle.gameplays;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.g_2;
import com.google.android.gms.ads.d0.a;
import com.google.android.gms.ads.i_2;
import com.google.android.gms.ads.l;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.Trace;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameOverActivity;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.ToastHelper;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {
    public static boolean dailyOfferVisible;
    private static RewardType rewardType;
    protected MediaPlayer mediaPlayer;
    int waterStep;
    protected LevelStateManager levelInfo;
    protected RelativeLayout[] constructElementLayouts;
    protected Map<Point, Pair<Board.PipeColor, Board.PipeColor>> cellColors;
    protected Button hintButton;
    protected int coinsLeft;
    protected TubeView[][] cells;
    protected Button bottomButton;
    protected Integer[][] rotations;
    protected ImageView animationView;
    private int frameIndex;
    protected Board board;
    private Animation portalAnimation;
    private g_2 eventLogger;
    private ArrayList<ArrayList<Point>> connectedGroups;
    protected LevelData levelData;
    private boolean isBoardLocked;
    protected i_2 bannerAd;
    private RelativeLayout adContainer;
    private ImageView overlayImage;
    private a interstitialAd;
    protected ImageView bonusImage;
    private com.google.android.gms.ads.h0.b_2 coinRewardedAd;
    private com.google.android.gms.ads.h0.b_2 movesRewardedAd;
    private View.OnClickListener adCallback;
    int moveCount;
    protected CoinWallet coinWallet;
    protected AdHelper adHelper;
    protected Timer animationTimer2;
    protected LevelStateManager.LevelState levelState;
    protected AnimationLoader scoreTracker;
    protected FirebaseAnalytics analytics;
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected boolean soundEnabled = true;
    protected boolean levelFinished = false;
    protected boolean bigAdShown = false;
    protected long startTime = 0L;
    protected int coins = 3;
    protected boolean animationWasRunning = false;
    protected boolean isHintUsed = false;
    protected int currentLevel = 1;
    private boolean adRequested = false;
    String statusText = "";
    protected int bonusMoves = 0;
    private final SparseIntArray pendingTileCounts = new SparseIntArray();
    protected int currentLevel2;
    private boolean userEarnedReward;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("activity destroyed = " + this);
        if (bannerAd != null) {
            bannerAd.a();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // onStop cancels the timer but keeps the reference; here it is also cleared, so a
        // cancelled Timer is never reused.
        if (animationTimer2 != null) {
            animationTimer2.cancel();
            animationTimer2 = null;
        }
        pauseAnimations();
        scoreTracker = null;
        coinRewardedAd = null;
        movesRewardedAd = null;
        // Clears the shared settings instance along with this activity, so the next activity
        // starts from fresh settings.
        AppSettings.instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) {
            bannerAd.c();
        }
        // pauseAnimations() returns true only when it stopped something; only then is the running
        // flag copied, so a later pause with nothing running leaves an earlier true value
        // untouched.
        if (pauseAnimations()) {
            bigAdShown = animationWasRunning;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Rewinding to 0 makes the sound start from the beginning when it is next played,
            // instead of from the point where it was paused.
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.d();
        }
        SharedPreferences preferences = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", 0);
        AppSettings.adsEnabled = !preferences.getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);
        AppSettings.turnBased = preferences.getBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", false);
        if (preferences.contains("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF")) {
            AppSettings.turnBasedPath = preferences.getString("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF", "");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        setupViews();
        updateHintButtons();
        System.out.println("mIsAnimationStoped = " + bigAdShown);
        // bigAdShown is set in onPause only when pauseAnimations() reports a stop, and holds the
        // earlier animationWasRunning value; a true value here means the water animation was cut
        // off when the activity left the screen.
        if (bigAdShown) {
            // Redraw the water one step back from where the animation was stopped
            resumeAnimation();
            bigAdShown = false;
            hidePanel();
            // Stepping back one frame redraws the last step that may have been cut short; the
            // check keeps waterStep from going below zero, so a pause on the first step redraws
            // step 0.
            if (waterStep != 0) {
                waterStep--;
            }
            // The tracker restarts at step 0 while waterStep keeps its place in the path, so the
            // redraw starts from the stored step.
            scoreTracker.setCurrentStep(0);
            drawWaterStep(board.getWaterPath(), waterStep);
            setTubeImages(board.getWaterPath(), false);
            // A level finished before the pause goes straight to the completed screen and returns,
            // so the animation timer is not restarted for a board that is already solved.
            if (levelFinished) {
                showLevelCompleted();
                return;
            }
        }
        // Runs on every resume, including the first one after creation, so the timer always
        // restarts after onStop has cancelled it.
        startAnimationTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        Trace trace = com.google.firebase.perf.c_2.e("initDrawablesTrace");
        super.onStart();
        updateHintButtons();
        try {
            // Loading every drawable for the game mode can run out of memory; the activity then
            // finishes instead of running without images.
            AnimationLoader.initDrawables(getApplicationContext(), levelData.getGameMode());
        } catch (OutOfMemoryError err) {
            finish();
        }
        // The trace is stopped on both paths, since the OutOfMemoryError is caught and finish()
        // does not throw.
        trace.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }
        pauseAnimations();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Trace trace = com.google.firebase.perf.c_2.e("onWindowFocusChangedTrace");
        super.onWindowFocusChanged(hasFocus);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Only in mode F do END cells show a per-path state: a looping animation while
                // their path is not done, and a fixed image once it is done.
                if (board != null && board.getCell(row, col).getKind() == TileKind.END
                        && levelData.getGameMode() == GameMode.F) {
                    try {
                        ArrayList<ArrayList<CellPosition>> paths = board.getPaths();
                        // A path whose last cell is this END cell gives the index of its state; if
                        // no path ends here, index 0 is used, and if several do, the last one
                        // wins.
                        int pathIndex = 0;
                        for (int index = 0; index < paths.size(); index++) {
                            if (paths.get(index).get(paths.get(index).size() - 1).getRow() == row
                                    && paths.get(index).get(paths.get(index).size() - 1).getColumn() == col) {
                                pathIndex = index;
                            }
                        }
                        if (!board.getPathStates()[pathIndex]) {
                            if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null
                                    && cells[row][col].getMainImage().getDrawable() != null) {
                                // The cast fails when the image is already the static drawable set
                                // on an earlier focus change; the ClassCastException below skips
                                // the cell in that case.
                                AnimationDrawable drawable = (AnimationDrawable) cells[row][col].getMainImage().getDrawable();
                                drawable.setOneShot(false);
                                drawable.start();
                            }
                        } else {
                            if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null) {
                                cells[row][col].getMainImage()
                                        .setImageDrawable(MainMenu.loadDrawable(getApplicationContext(), "home_with_fire.png"));
                            }
                        }
                    } catch (ClassCastException ignored) {
                    }
                }
                // Portal cells get the rotating background only when the level has no skin; one
                // loaded animation is shared by all portals.
                if (board != null && levelData.getSkin() == null
                        && board.getCell(row, col).getKind() == TileKind.PORTAL) {
                    if (portalAnimation == null) {
                        portalAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_portal);
                    }
                    // Only the main image is checked for null, though the second image is the one
                    // changed below.
                    if (cells != null && cells[row][col] != null && cells[row][col].getMainImage() != null) {
                        cells[row][col].getSecondImage()
                                .setImageDrawable(MainMenu.loadDrawable(getApplicationContext(), "portal/portal_bg_anim_1.png"));
                        cells[row][col].getSecondImage().startAnimation(portalAnimation);
                    }
                }
            }
        }
        trace.stop();
    }

    public boolean isRewardedMovesReady() {
        System.out.println("REWARDED__ isRewardedMovesReady");
        return movesRewardedAd != null;
    }

    @Override
    public void hideAdsAndFooter() {
        AppSettings.adsEnabled = false;
        findViewById(R.id.footerLayout2).setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) findViewById(R.id.hintButtonsLayout).getLayoutParams())
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * The rotation counters are reset to 0 first, then each cell with a nonzero rotation in the
     * board model is turned to match it.
     */
    protected void resetRotations() {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                rotations[row][col] = 0;
                int t = board.getCell(row, col).getRotation();
                System.out.println("Rotation = type/rotation " + board.getCell(row, col).getType().toString() + " " + t);
                if (t != 0) {
                    setTileRotation(row, col, t, 0);
                }
            }
        }
    }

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
        // Levels from the extra set, marked by a non-empty statusText, are counted against the
        // additional-levels total; otherwise against the main total. Past the last level the
        // game-over screen opens and this activity ends.
        int maxLevels = statusText.isEmpty() ? levelData.getLevelsInfo().getTotalLevelsCount() : levelData.getLevelsInfo().getAdditionalLevelsCount();
        if (currentLevel > maxLevels) {
            startActivity(new Intent(PlumberGamePlay.this, GameOverActivity.class));
            finish();
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        levelFinished = false;
        // The new level is built before the timer restarts, so the timer never runs on the old
        // board.
        initializeLevel();
        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }
        // The reference is cleared so startAnimationTimer() makes a new Timer; a cancelled Timer
        // cannot take new tasks.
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
            // Building the layout for the new level can run out of memory; the activity then
            // finishes and returns before the tracker and level state are set.
            adjustLayout();
        } catch (OutOfMemoryError err) {
            finish();
            return;
        }
        refreshCoins();
        updateHintButtons();
        // The tracker is rebuilt with one slot per path of the new board, since the number of
        // paths can differ between levels.
        scoreTracker = new AnimationLoader(board.getPaths().size(), levelData.getGameMode());
        levelState = levelInfo.getLevelState(currentLevel - 1, statusText);
        if (levelData.getGameMode() == GameMode.N) {
            // In mode N the saved board state is restored only after the new tracker and level
            // state exist.
            restoreBoardState();
        }
        showHousingOrRateDialog();
        hidePanel();
        isHintUsed = false;
        currentLevel2 = 0;
    }

    public void showCoinRewardedAd(RewardType rewardType) {
        // Stored in a static field so the ad callbacks, which run later, know which reward to
        // grant.
        PlumberGamePlay.rewardType = rewardType;
        if (hintButton != null && hintButton.getAnimation() != null) {
            hintButton.getAnimation().cancel();
        }
        if (coinRewardedAd != null) {
            if (hintButton != null && hintButton.getAnimation() != null) {
                hintButton.getAnimation().cancel();
            }
            coinRewardedAd.c(new l() {
                @Override
                public void a() {
                    System.out.println("REWARDED_CALLBACK_ onAdClicked");
                    setVideoDialogShown(false);
                    adRequested = false;
                }

                @Override
                public void b() {
                    System.out.println("REWARDED_CALLBACK_ onAdDismissedFullScreenContent");
                    coinRewardedAd = null;
                    // On dismissal, a level-passed state moves on at once; running out of moves
                    // with no coins ends the activity before any reward is granted.
                    if (shouldShowLevelPassed()) {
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
                    // The earned flag is set by the reward callback, which may come before
                    // dismissal; the reward is granted only after the ad closes, then the flag is
                    // cleared for the next ad.
                    if (userEarnedReward) {
                        runOnUiThread(() -> grantReward());
                    }
                    userEarnedReward = false;
                    resetRewardState();
                    adRequested = false;
                }

                @Override
                public void c(com.google.android.gms.ads.a adError) {
                    coinRewardedAd = null;
                    adRequested = false;
                    System.out.println("REWARDED_CALLBACK_ onAdFailedToShowFullScreenContent");
                }

                @Override
                public void d() {
                    System.out.println("REWARDED_CALLBACK_ onAdImpression");
                }

                @Override
                public void e() {
                    System.out.println("REWARDED_CALLBACK_ onAdShowedFullScreenContent");
                }

                private void grantReward() {
                    if (PlumberGamePlay.rewardType == RewardType.COINS) {
                        rewardPlayer2();
                    } else if (PlumberGamePlay.rewardType == RewardType.MOVES) {
                        onRewardedVideoWatched();
                    }
                }
            });
            // Checked again because a failure callback can clear the ad field before show is
            // called.
            if (coinRewardedAd != null) {
                coinRewardedAd.d(this, new com.google.android.gms.ads.q() {
                    @Override
                    public void a(com.google.android.gms.ads.h0.a rewardItem) {
                        System.out.println("REWARDED_CALLBACK_ onUserEarnedReward");
                        adRequested = false;
                        userEarnedReward = true;
                    }
                });
            }
        }
    }

    public void showMovesRewardedAd(RewardType rewardType) {
        PlumberGamePlay.rewardType = rewardType;
        if (movesRewardedAd != null) {
            System.out.println("REWARDED__ showMovesRewarded");
            if (hintButton != null && hintButton.getAnimation() != null) {
                hintButton.getAnimation().cancel();
            }
            movesRewardedAd.c(new l() {
                private void grantReward() {
                    if (PlumberGamePlay.rewardType == RewardType.COINS) {
                        rewardPlayer2();
                    } else if (PlumberGamePlay.rewardType == RewardType.MOVES) {
                        onRewardedVideoWatched();
                    }
                }

                @Override
                public void a() {
                    System.out.println("REWARDED_CALLBACK_ onAdClicked");
                    setVideoDialogShown(false);
                    adRequested = false;
                }

                @Override
                public void b() {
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
                    resetRewardState();
                    adRequested = false;
                }

                @Override
                public void c(com.google.android.gms.ads.a adError) {
                    System.out.println("REWARDED_CALLBACK_ onAdFailedToShowFullScreenContent");
                    movesRewardedAd = null;
                    adRequested = false;
                }

                @Override
                public void d() {
                    System.out.println("REWARDED_CALLBACK_ onAdImpression");
                }

                @Override
                public void e() {
                    System.out.println("REWARDED_CALLBACK_ onAdShowedFullScreenContent");
                }
            });
            if (movesRewardedAd != null) {
                movesRewardedAd.d(this, new com.google.android.gms.ads.q() {
                    @Override
                    public void a(com.google.android.gms.ads.h0.a rewardItem) {
                        adRequested = false;
                        userEarnedReward = true;
                    }
                });
            }
        }
    }

    protected void restoreBoardState() {
        // Saved progress is restored only for levels whose state is UNLOCKED; other states keep
        // the new board as it is.
        if (levelInfo.getLevelState(currentLevel - 1, statusText) == LevelStateManager.LevelState.UNLOCKED) {
            board.restoreState(getApplicationContext());
            if (board.hasHiddenCells()) {
                hideTiles(board.getHiddenCells());
            }
            if (board.hasSavedFill()) {
                ArrayList<CellPosition> restoredPath = board.getSavedFill();
                // A null saved fill ends the method early, so updateHintButtons() below is skipped
                // in that case.
                if (restoredPath == null) return;
                for (CellPosition pos : restoredPath) {
                    // Each saved cell is redrawn as filled and marked connected in path order, so
                    // the water looks as it did when saved.
                    setTileFilled(pos.getRow(), pos.getColumn(), pos.getState());
                    markConnected(pos.getRow(), pos.getColumn());
                }
            }
        }
        updateHintButtons();
    }

    public void rewardPlayer2() {
        SharedPreferences SP = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        // Prefix for analytics names; later checks win, so turn-based gives "moves_" even when the
        // other paths are set.
        String mode = "";
        if (!AppSettings.nlvsPath.isEmpty()) {
            mode = "nlvs_";
        }
        if (!AppSettings.turnBasedPath.isEmpty()) {
            mode = "tbl_";
        }
        if (AppSettings.turnBased) {
            mode = "moves_";
        }
        // The first reward ever is logged under its own event name; the preference flag then makes
        // every later reward log as a normal watch.
        if (SP.getBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", true)) {
            SP.edit().putBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", false).apply();
            analytics.a(mode + "first_time_rewarded", null);
            if (eventLogger != null) {
                eventLogger.g(mode + "first_time_rewarded");
            }
        } else {
            analytics.a(mode + "rewarded_video_watched", null);
            if (eventLogger != null) {
                eventLogger.g(mode + "rewarded_video_watched");
            }
        }
        setVideoDialogShown(false);
        if (soundEnabled) {
            adHelper.play();
        }
        System.out.println("REWARDED_CALLBACK_ rewardPlayer()");
        // A reward taken on the level-passed screen gives 30 coins and moves on to the next level;
        // anywhere else it gives 25 coins and the player stays on the level.
        if (shouldShowLevelPassed()) {
            bigAdShown = false;
            System.out.println("coins__ = " + coins);
            coinWallet.addCoins(30);
            if (analytics != null) {
                analytics.a(mode + "rewarded_video_from_10_times_more", null);
            }
            ToastHelper.show(this, getString(R.string.youhavegot) + " 30 " + getString(R.string.coins) + " ", true);
            advanceToNextLevel();
        } else {
            System.out.println("REWARDED_CALLBACK_ showToast()");
            coinWallet.addCoins(25);
            ToastHelper.show(this, getString(R.string.youhavegot) + " 25 " + getString(R.string.coins) + " ", true);
        }
        refreshCoins();
    }

    protected void animateTileRotation(TileType ct, TubeView tube, int imgType, int rotDeg, int numFrames) {
        System.out.println("images[i][j] = type/degree = " + imgType);

        tube.getMainImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tube.getSecondImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tube.getMainImage().invalidate();
        tube.getMainImage().requestLayout();

        RotateAnimation anim;
        // Cases 0 to 3 each turn the tile one quarter from the previous angle; case 0 for ANGLE
        // and COLOR_SWITCHER goes 270 to 360 so the turn keeps the same direction instead of going
        // back.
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
                // A zero duration with fillAfter applies the angle at once without a visible turn.
                anim.setDuration(0);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                tube.startAnimation(anim);
                return;
        }
        // numFrames is used directly as the duration in milliseconds.
        anim.setDuration(numFrames);
        // Large end tubes never show the turn; they jump to the final angle.
        if (ct == TileType.LARGE_END_TUBE) {
            anim.setDuration(0L);
        }
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        tube.startAnimation(anim);
    }

}
