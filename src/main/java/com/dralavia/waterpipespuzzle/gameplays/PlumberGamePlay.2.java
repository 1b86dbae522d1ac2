package com.dralavia.waterpipespuzzle.gameplays;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.g_2;
import com.google.android.gms.ads.d0.a;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.billing.BuyCoinsDialog;
import com.dralavia.waterpipespuzzle.characterinfo.RateDialogs;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;
import com.dralavia.waterpipespuzzle.housing_ad.HousingDialog;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {

    protected TubeView[][] cells;
    protected LevelData levelData;
    protected LevelStateManager levelInfo;
    protected GameProgress experience;
    protected int coinsLeft;
    private a interstitialAd;
    private RelativeLayout adContainer;
    private BuyCoinsDialog promptDialog;
    private View.OnClickListener adCallback;
    protected Button coinsButton, removeHintButton;
    protected Button hintButton;
    protected ImageView saleImage;
    protected FirebaseAnalytics analytics;
    public static boolean dailyOfferVisible = false;
    protected boolean bigAdShown = false;
    protected AdHelper adHelper;

    protected CoinWallet coinWallet;

    private Animation animation;

    protected MediaPlayer mediaPlayer;
    protected Board board;
    protected Timer animationTimer2;

    protected AnimationLoader scoreTracker;

    protected Map<Point, TileType> cellTypes;
    protected Map<Point, Pair<Board.PipeColor, Board.PipeColor>> cellColors;

    protected volatile boolean animationStopped = false;
    private final SparseIntArray soundIds = new SparseIntArray();

    protected void setTubeImages(ArrayList<PipeCell> pipes, boolean isEnd) {
        System.out.println("mIsAnimationStoped setRighthImages");
        // Stop the running animation and rewind the sound before redrawing, so the old flow does
        // not play over the new images.
        stopTubeAnimation();
        // stop and rewind the player
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        for (PipeCell pipe : pipes) {
            int r = pipe.row;
            int c = pipe.column;
            // only fire levels
            if (levelData.getGameMode() == GameMode.F) {
                // Both layers are cleared first, so a case that sets nothing leaves the cell
                // empty.
                cells[r][c].getTopImage().setImageDrawable(null);
                cells[r][c].getBackImage().setImageDrawable(null);
                switch (pipe.type) {
                    case END_TUBE:
                        if (isEnd) {
                            // The win sound follows the sound setting. The animation plays either
                            // way.
                            if (soundEnabled) {
                                adHelper.onLevelWon();
                            }
                            // Created once and reused for later calls. It is sized by the board's
                            // end-tube count at that moment.
                            if (scoreTracker == null)
                                scoreTracker =
                                        new AnimationLoader(this.board.getEndTubes().size(), levelData.getGameMode());
                            // The animation direction comes from the last pipe in the list, not
                            // from this cell, so callers must pass the path in order with its
                            // final step last.
                            switch (pipes.get(pipes.size() - 1).direction) {
                                case RIGHT:
                                    cells[r][c].getTopImage().setImageDrawable(scoreTracker.getRightAnimation());
                                    break;

                                case UP:
                                    cells[r][c].getTopImage().setImageDrawable(scoreTracker.getUpAnimation());
                                    break;

                                case LEFT:
                                    cells[r][c].getTopImage().setImageDrawable(scoreTracker.getLeftAnimation());
                                    break;

                                case DOWN:
                                    cells[r][c].getTopImage().setImageDrawable(scoreTracker.getDownAnimation());
                                    break;
                            }
                            ((AnimationDrawable) cells[r][c].getTopImage().getDrawable()).start();
                        } else
                            cells[r][c].getTopImage().setImageDrawable(
                                    MainMenu.loadDrawable(getApplicationContext(), "home_with_fire.png"));
                        break;

                    // mark the valve red
                    case VALVE:
                        // A valve on the path shows red instead of the filled look.
                        cells[r][c].setColor(Board.PipeColor.RED);
                        break;

                    default:
                        cells[r][c].showFilled();
                        break;
                }
            }
        }
    }

    public void setVideoDialogShown(boolean videoDialogShown) {
        this.videoDialogShown = videoDialogShown;
    }

    @Override
    public void onDialogDismissed() {
        // Dismisses the coin dialog only if it is still attached, and clears the shown flag so it
        // can be offered again.
        if (promptDialog != null && promptDialog.r0()) {
            setVideoDialogShown(false);
            promptDialog.l2();
        }
        AppSettings.isDialogShowing = false;
        saleImage.setVisibility(View.GONE);
    }

    protected int coins = 3;
    protected boolean isHintUsed = false, soundEnabled = true;
    private boolean videoDialogShown = false;
    protected int currentLevel = 1;
    private g_2 eventLogger;
    protected String gameModeCode;

    public void showInterstitialAd(View.OnClickListener callback,
                                   Button removeHintButton) {
        if (interstitialAd != null) {
            if (interstitialAd != null) {
                prepareAdShow(true, callback, removeHintButton);
                interstitialAd.e(this);
            }
            // The counters reset only when an ad object exists. With none, nothing is shown or
            // recorded.
            AppSettings.levelsSinceAd = 0;
            AppSettings.lastAdTime = System.currentTimeMillis();
        }
    }

    protected void startAnimationTimer() {
        // Moves mode has no time pressure, so no timer is started at all.
        if (AppSettings.isMovesMode)
            return;
        // Each tick is one twentieth of the level time, so twenty ticks span it: a 60 s level
        // gives a 3.0 s period, scheduled as 3000 ms.
        float period = levelData.getTime() * 1.0f / 20;
        // Cancel any running timer first, so a restart never leaves two pressure tasks ticking at
        // once.
        if (this.animationTimer2 != null) {
            this.animationTimer2.cancel();
            this.animationTimer2 = null;
        }
        this.animationTimer2 = new Timer();
        final PressureTimerTask pressureTimerTask = new PressureTimerTask(this, period);
        // The first tick runs immediately (delay 0), then repeats every period.
        animationTimer2.schedule(pressureTimerTask, 0, (long) (period * 1000));
    }

    public void showWatchVideoDialog() {
        // The flag stops a second prompt from stacking on one already open.
        if (videoDialogShown)
            return;
        if (promptDialog == null) {
            promptDialog = new BuyCoinsDialog();
            // The listener is set only when the dialog is first created and is kept for reuse.
            promptDialog.setVideoListener(adCallback);
        }
        System.out.println("watchVideoBug is added" + promptDialog.r0());
        promptDialog.setVideoAdLoaded(isVideoAdLoaded());
        try {
            promptDialog.x2(this.c0(), "watchVideoDialog");
        } catch (IllegalStateException ignored) {
        }
        // The flag is set even if showing threw, so no retry happens until it is cleared on
        // dismiss or reward.
        setVideoDialogShown(true);
    }


    @Override
    public void onMoveUsed() {
        // Each move spends one coin, and the button and hint state are refreshed right after so
        // they match the wallet.
        this.coinWallet.decrement();
        this.coinsButton.setText(String.valueOf(this.coinWallet.getCoins()));
        updateHintButtons();
    }


    protected void logExpLevelUpEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("exp_level", String.valueOf(experience.getLevel()));
        this.analytics.logEvent("exp_level_up_event", bundle);
    }

    String statusText = "";

    /**
     * Logs data when a level passed
     */
    protected void logLevelPassedEvent() {
        Bundle bundle = new Bundle();
        // Reports the level before currentLevel.
        bundle.putString("level_number", String.valueOf(currentLevel - 1));
        String gameMode = "";
        // The prefixes are checked in this order and each overrides the last, so moves beats tbl,
        // which beats nlvs. Kept identical in showNextLevelAd so both report under the same names.
        if (!AppSettings.newLevelsVariant.isEmpty())
            gameMode = "nlvs_";
        if (!AppSettings.tableVariant.isEmpty())
            gameMode = "tbl_";
        if (AppSettings.isMovesMode)
            gameMode = "moves_";

        switch (this.levelData.getLevelMode()) {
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

        // The count starts at 1, so unlocked totals summing to 19 give 20 and trigger the
        // level_20_coins milestone.
        int passedLevels = 1;
        int allLevelsCount = 0;
        for (GameMode mode : GameMode.values()) {
            passedLevels += LevelStateManager.getUnlockedLevelsCount(mode, statusText);
            allLevelsCount += mode.getTotalLevelsCount();
        }

        // A coin snapshot is logged only at every tenth level overall, counted across all modes.
        if (passedLevels % 10 == 0) {
            Bundle bundleM = new Bundle();
            bundleM.putInt("coins", this.coinWallet.getCoins());
            this.analytics.logEvent(String.format("level_%s_coins", Integer.valueOf(passedLevels)), bundleM);
        }

        // All modes' unlocked counts are compared against all modes' totals, so this fires only
        // once every mode is complete.
        if (passedLevels >= allLevelsCount) {
            this.analytics.logEvent(gameMode + "all_levels_passed", null);
        }
    }

    protected void logLevelStarsEvent(String gameMode) {
        Bundle bundle = new Bundle();
        bundle.putString("level_number", String.valueOf(currentLevel - 1));
        // The stars value sent is the coins field, not the wallet balance.
        bundle.putInt("stars", coins);
        this.analytics.logEvent(gameMode + "level_stars_event", bundle);
    }

    public void addRewardMoves() {
        if (soundEnabled) {
            adHelper.onCoinsAdded();
        }
        // The reward adds 25 coins and restores the move allowance to 10.
        coinWallet.add(25);
        coinsLeft = 10;
        updateMovesText();
        refreshCoins();
        updateHintButtons();
        this.isHintUsed = false;
    }

    protected int currentLevel2;


    public void onRewardedVideoWatched() {
        coinsLeft = 10;
        updateMovesText();
        SharedPreferences prefs = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        // The flag defaults to true, so the first reward is logged under its own event and the
        // flag is then cleared for good.
        if (prefs.getBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", true)) {
            prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.IS_REWARDED_FIRST_TIME", false).apply();
            this.analytics.logEvent("moves_first_time_rewarded", null);
            if (eventLogger != null) {
                eventLogger.g("moves_first_time_rewarded");
            }

        } else {
            this.analytics.logEvent("moves_rewarded_video_watched", null);
            if (eventLogger != null) {
                eventLogger.g("moves_rewarded_video_watched");
            }

        }
        // Clearing the flag lets the watch-video prompt be shown again later.
        setVideoDialogShown(false);
        if (soundEnabled) {
            adHelper.onMovesAdded();
        }
        if (this.analytics != null) {
            this.analytics.logEvent("moves_add_moves_from_reward", null);
        }
        this.isHintUsed = false;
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

        // Counts levels since the last interstitial. It is reset to 0 only when an ad is actually
        // shown.
        AppSettings.levelsSinceAd++;

        long currentTime = System.currentTimeMillis();
        boolean showFromLevel = true;
        // Only this mode waits for adStartLevel. Every other mode is gated by the time interval
        // alone.
        if (this.levelData.getGameMode() == GameMode.N)
            showFromLevel = currentLevel >= AppSettings.adStartLevel;

        String gameMode = "";
        if (!AppSettings.newLevelsVariant.isEmpty())
            gameMode = "nlvs_";
        if (!AppSettings.tableVariant.isEmpty())
            gameMode = "tbl_";
        if (AppSettings.isMovesMode)
            gameMode = "moves_";

        // lastAdTime and adInterval are both in milliseconds. Every path that shows no ad still
        // reaches showFinishDialog, so the level end is never left without a dialog.
        if (showFromLevel && currentTime - AppSettings.lastAdTime >= AppSettings.adInterval) {
            if (this.interstitialAd == null) {
                // With no ad ready, the player sees the finish dialog now and a load is started
                // for the next level.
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
                    prepareAdShow(false, null, null);
                    interstitialAd.e(this);
                }

                System.out.println("BIG_AD__ isLoaded");
                AppSettings.levelsSinceAd = 0;
                // The stored timestamp is the one read before showing, so the interval is measured
                // from this decision.
                AppSettings.lastAdTime = currentTime;
            } catch (IllegalStateException ignored) {
                // If showing throws, the finish dialog is the fallback and the ad counters stay
                // unchanged.
                if (!isFinishing()) {
                    showFinishDialog();
                }
            }
        } else {
            if (!isFinishing())
                showFinishDialog();
        }
    }

    protected void startPortalAnimation(TubeView cell) {
        cell.getTopImage().setBackgroundResource(0);
        AnimationDrawable portalAnimation = new AnimationDrawable();
        // Four 200 ms frames make an 800 ms loop. It runs as the background so the top image's own
        // drawable stays free.
        portalAnimation.addFrame(
                MainMenu.loadDrawable(getApplicationContext(), "portal/top_anim_1.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadDrawable(getApplicationContext(), "portal/top_anim_2.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadDrawable(getApplicationContext(), "portal/top_anim_3.png"),
                200);
        portalAnimation.addFrame(
                MainMenu.loadDrawable(getApplicationContext(), "portal/top_anim_4.png"),
                200);

        cell.getTopImage().setBackground(portalAnimation);
        ((AnimationDrawable) cell.getTopImage().getBackground()).start();
        cell.getBackImage().setImageDrawable(
                MainMenu.loadDrawable(getApplicationContext(), "portal/portal_bg_anim_1.png"));
        // The rotation is loaded once and shared by every portal cell.
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(this, R.anim.rotate_portal);
        }
        cell.getBackImage().startAnimation(animation);
    }

    protected void showHousingOrRateDialog() {
        // No housing or rate prompt is shown during the first ten levels.
        if(currentLevel <= 10){
            return;
        }
        System.out.println("HOUSING____ isNeedToShow = " + HousingConfig.needToShow);
        System.out.println(
                "HOUSING____ HousingConstants.HOUSING_RATE_BY_LEVELS = " + HousingConfig.housingRateByLevels);
        System.out.println("HOUSING____" + " COUNT_OF_SOLVED_LEVELS = " + AppSettings.solvedLevelsCount);
        System.out.println("HOUSING____ HousingConstants.sHousingData = " + HousingConfig.housingData);
        // All four conditions are needed: the flag, enough solved levels, data loaded, and the
        // dialog available.
        if (HousingConfig.needToShow &&
                AppSettings.solvedLevelsCount >= HousingConfig.housingRateByLevels &&
                HousingConfig.housingData != null && HousingDialog.isAvailable(this)) {
            try {
                HousingDialog housingDialog =
                        new HousingDialog();
                housingDialog.x2(this.c0(), "housing");
                // needToShow is cleared only when the dialog reports it was shown, so an unshown
                // dialog is offered again later.
                if (!housingDialog.wasShown()) {
                    finish();
                } else {
                    HousingConfig.needToShow = false;
                }
            } catch (IllegalStateException ignored) {
            }
            // The housing path returns before the rate counter is updated, so those visits do not
            // count toward rate frequency.
            return;

        }
        if (currentLevel <= AppSettings.rateStartLevel) {
            return;
        }

        // USUAL RATE
        int frequency = AppSettings.rateFrequency;
        SharedPreferences sharedPref =
                getSharedPreferences("com.dralavia.waterpipespuzzle.RATE_NAME", MODE_PRIVATE);
        int rate_like_counter = sharedPref.getInt("com.dralavia.waterpipespuzzle.FREC_PREF", 0);
        // A stored 0 (first run) is treated as 1, so the counting starts at one.
        if (rate_like_counter == 0) {
            rate_like_counter = 1;
        }
        System.out.println("FREQUENCY = rate_like_counter " + rate_like_counter);
        // rateFrequency must be nonzero, or the modulo throws. With frequency 3, the prompt is
        // considered at counters 3, 6, 9 and so on.
        boolean reargRate = rate_like_counter % frequency == 0;
        // check liked
        if (reargRate) {
            boolean liked = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_LIKED", false);
            boolean rate = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_RATED", false);
            boolean invite = sharedPref.getBoolean("com.dralavia.waterpipespuzzle.APP_INVITED", false);
            System.out.println("FREQUENCY = liked " + liked);
            System.out.println("FREQUENCY = rate " + rate);
            System.out.println("FREQUENCY = invite " + invite);
            // Once APP_RATED is set, the prompt never appears again. liked and invite are read
            // only for logging.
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
        // The counter advances on every call that gets past rateStartLevel, whether or not a
        // dialog was shown.
        sharedPref.edit().putInt("com.dralavia.waterpipespuzzle.FREC_PREF", (rate_like_counter + 1)).apply();
    }

}
