/*
 * Runs one of five daily puzzle levels on top of the shared plumbing game screen. initializeLevel
 * loads the level file for the day, builds the board class that matches the level's mode and
 * resets the per-level counters. onCreate reads the state of the day and slot, and
 * advanceToNextLevel repeats that setup for the next slot until slot five is passed. When a level
 * is solved, onLevelCompleted pays coins once per slot and once for the whole set, and
 * showFinishDialog slides the board away before showing the result dialog. levelState holds the
 * slot's state as read when the level starts, and shouldShowLevelPassed compares it with the
 * stored state.
 */
package com.dralavia.waterpipespuzzle.daily;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelLoader;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.LevelStateManager.LevelState;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.solver.ConstructionSolver;
import com.dralavia.waterpipespuzzle.solver.NormalBoard;
import com.dralavia.waterpipespuzzle.solver.PathBuilder;
import com.dralavia.waterpipespuzzle.solver.PipePathSolver;
import com.dralavia.waterpipespuzzle.characterinfo.LevelPassedDialog;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.TubeView;

public class DailyPuzzlesGamePlay extends PlumberGamePlay {
    /**
     * Holds the flag that the whole daily set was completed. It is assigned at the end of
     * onCreate, so onLevelCompleted relies on onCreate having finished.
     */
    private SharedPreferences dailyPrefs;
    /**
     * Row index into the daily state table, with currentLevel-1 as the column.
     */
    int dayIndex;




    @Override
    protected void startAnimationTimer() {
        // Only mode F runs the parent's timer. Other modes only redraw the move counter, so no
        // timer runs for them here.
        if (levelData.getMode() == GameMode.F) {
            super.startAnimationTimer();
        } else {
            refreshMovesDisplay();
        }
    }

    @Override
    protected boolean shouldShowLevelPassed() {
        // Clamps the slot to 5 so currentLevel-1 stays within the five daily columns, with index 4
        // at most.
        if(currentLevel > 5) {
            currentLevel =  5;
        }
        // True only when the slot was UNLOCKED at level start and the stored state for this day
        // and slot is no longer UNLOCKED. That stored state is the same one that gates the payout
        // in onLevelCompleted.
        return levelState == LevelState.UNLOCKED &&  levelInfo.getDailyState(dayIndex, currentLevel-1) != LevelState.UNLOCKED;
    }

    @Override
    protected void onLevelCompleted() {

        // Player level before any reward is paid. It is compared at the end of this method to
        // decide the level-up bonus.
        int lastLevel = experience.getLevel();
        boolean wasFullyComplete = dailyPrefs.getBoolean("com.dralavia.waterpipespuzzle.DAILY_PUZZLES_COMPLETE", false);
        // Pays only while the stored slot state is still UNLOCKED, so replaying a slot that has
        // already been passed pays nothing here.
        if(levelInfo.getDailyState(dayIndex, currentLevel-1) == LevelState.UNLOCKED ) {
            Bundle bundle = new Bundle();
            // Flat index over all days, five per day. For example, dayIndex 2 and level 3 give
            // 5*2+2 = 12.
            bundle.putString("item_name", "completedLevel_"+(5*dayIndex+(currentLevel - 1)));
            analytics.logEvent("daily_event", bundle);

            analytics.logEvent(String.format("daily_%s_passed", levelData.getMode().toString()), null);

            levelInfo.purchaseDailyChallenge(dayIndex,currentLevel - 1);

            System.out.println("coinsCount = "+coins);
            // coins is the 3 set in initializeLevel. On slot 5 the extra 10 makes 13 for that
            // level.
            coinWallet.addCoins(coins);

            if(currentLevel == 5) {
                coinWallet.addCoins(10);
                analytics.logEvent(String.format("daily_%s_complete", levelData.getMode().toString()), null);
            }
            analytics.logEvent("any_level_passed", null);
        }

        LevelState[][] levelStates  = levelInfo.getDailyStates();
        boolean allUnlocked = true;
        // allUnlocked ends true only if no cell in the table equals UNLOCKED. Every row is scanned
        // up to the length of row 0, so all rows are taken to have equal length.
        for (LevelState[] levelState : levelStates) {

            for (int j = 0; j < levelStates[0].length; j++) {
                if (levelState[j] == LevelState.UNLOCKED) {
                    allUnlocked = false;
                }
            }
        }


        // The stored flag makes the 50-coin set bonus a one-time payment, even though this check
        // runs on every completion.
        if(!wasFullyComplete && allUnlocked) {
            {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "all_Levels_completed");
                analytics.logEvent("daily_event", bundle);
            }

            coinWallet.addCoins(50);
            dailyPrefs.edit().putBoolean("com.dralavia.waterpipespuzzle.DAILY_PUZZLES_COMPLETE", true).apply();
        }

        LevelStateManager.getInstance(getApplicationContext());
        // Reread here and compared with lastLevel. The local currentLevel shadows the slot field
        // and holds the player level.
        experience = GameProgress.getInstance(getApplicationContext());
        int currentLevel = experience.getLevel();

        if(currentLevel > lastLevel) {

            coinWallet.addCoins(experience.getBonusCoins());

        }

    }

    /**
     * Runs the slide-out and dialog only once per level; resultDialogShown is reset in
     * advanceToNextLevel.
     */
    @Override
    protected void showFinishDialog() {

        // Stops the running sound and rewinds it so that it plays from the start next time.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
            if(bottomButton!= null) {
                bottomButton.setVisibility(View.GONE);
            }

        if (!resultDialogShown) {
            experience = GameProgress.getInstance(getApplicationContext());
            try {


                if ((pressureImage) != null && (pressureArrow) != null) {
                    pressureArrow.clearAnimation();
                    pressureArrow.setVisibility(View.GONE);
                    pressureImage.setImageResource(R.drawable.pressure_fin_state);
                    // Slides the gauge left by a full screen width over 1300 ms, in step with the
                    // board slide below.
                    pressureImage.animate().translationX(pressureImage.getX()-ScreenUtils.getWidth()).setDuration(1300).setInterpolator(new AnticipateOvershootInterpolator(2.2f));
            }
                // The result dialog is opened at the end of this slide, not right away.
                boardLayout.animate().translationX(-ScreenUtils.getWidth()).setDuration(1300).setInterpolator(new AnticipateOvershootInterpolator(2.2f)).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // resultDialogShown is only set here, after the slide, so several calls
                        // before it ends can each start a slide. This second check lets only the
                        // first slide to finish open the dialog.
                        if (!resultDialogShown) {
                            resultDialogShown = true;


                            try {


                                final LevelPassedDialog levelPassedDialog = new LevelPassedDialog();
                                levelPassedDialog.setCancelable(false);
                                // The last argument tells the dialog whether the player level
                                // changed since this level started.
                                levelPassedDialog.setLevelInfo(currentLevel, levelState, coins, levelData.getCurrentMode(),experienceLevelAtStart!=experience.getLevel());

                                    levelPassedDialog.show(getSupportFragmentManager(), "completed");

                            } catch (IllegalStateException IlegalState) {
                                // show throws IllegalStateException once the activity has saved
                                // its state, and the screen is then closed instead.
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });



            } catch (IllegalStateException IlegalState) {
                finish();
            }
        }
    }

    @Override
    protected void restoreBoardState() {
    }

    @Override
    protected void initializeLevel() {


        // Asset path is built from its parts, e.g. gameModeCode "daily/p", level 3, dailyDayOfYear 17
        // gives "kdjfv/daily/p/3/17.txt".
        LevelLoader loader = new LevelLoader(this, "kdjfv/"+gameModeCode+"/"+currentLevel+"/"+AppSettings.dailyDayOfYear  + ".txt");
        System.out.println("daysBetween__ = " +AppSettings.dailyDayOfYear);
        Typeface typeface = MainMenu.getFontTypeface(this);

        TextView levelText;

        // The turn-based layout shows the level label on one line in its own view, while the other
        // layout splits it over two lines.
        if (AppSettings.turnBasedMode) {
            levelText = (TextView) findViewById(R.id.turn_based_level_number);
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(this.getWindowManager(), DailyPuzzlesGamePlay.this, 24));
            levelText.setText(getString(R.string.level) + " " + String.format(getString(R.string.level_word), currentLevel));
        } else {
            levelText = (TextView) findViewById(R.id.level_number);
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(this.getWindowManager(), DailyPuzzlesGamePlay.this, 24));
            levelText.setText(getString(R.string.level) + "\n" + String.format(getString(R.string.level_word), currentLevel));
        }

        levelText.setTypeface(typeface);





        // If the level file cannot be loaded, all setup below is skipped and the screen closes.
        if (loader.loadTurnBasedLevel()) {
            levelData = loader.createBoard(DailyPuzzlesGamePlay.this);


            GameMode mode = levelData.getMode();
            // Each mode gets its own board class. N and any unlisted mode use NormalBoard, which
            // receives only the first tile set.
            switch (mode) {
                case N:
                    board = new NormalBoard(levelData.getGrid(), levelData.getTiles().get(0), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case F:
                    board = new ConstructionSolver(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case M:
                    board = new PathBuilder(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                case P:
                    board = new PipePathSolver(getApplicationContext(), levelData.getGrid(), levelData.getTiles(), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
                    break;
                default:
                    board = new NormalBoard(levelData.getGrid(), levelData.getTiles().get(0), levelData.getWidth(), levelData.getHeight(), levelData.getShuffledPoints());
            }

            // Fixed payout for passing this level, paid out in onLevelCompleted.
            coins = 3 ;

            // columnCount takes the height and rowCount the width, so rotations is indexed by
            // width first, then height.
            columnCount = levelData.getHeight();
            rowCount = levelData.getWidth();
            rotations = new Integer[rowCount][columnCount];


            findViewById(R.id.rootLayout).setBackgroundResource(levelData.getMode().getBackgroundId());

            levelData.setCurrentMode(levelData.getMode());
            TubeView.setMode(levelData.getMode());
            // The state manager is set up for this level's mode. onCreate and advanceToNextLevel
            // read slot states from it.
            levelInfo = LevelStateManager.init(getApplicationContext(), levelData.getCurrentMode(), "");

            experience = GameProgress.getInstance(getApplicationContext());
            // Player level at the start of the level. showFinishDialog compares it with the
            // current level to tell the dialog about a level-up.
            experienceLevelAtStart = experience.getLevel();

            // The move limit from the file is stored in coinsLeft before the move text is drawn.
            coinsLeft = levelData.getMoveLimit();

            updateMovesText();
            refreshMovesDisplay();
        } else {
            finish();
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // A null board means no level was built, so the screen closes before levelData is read
        // below.
        if (board == null) {
            finish();
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            dayIndex = bundle.getInt("com.dralavia.waterpipespuzzle.dailylevelindex");
        }
        dayIndex = levelData.getMode().ordinal();


        levelInfo = LevelStateManager.init(getApplicationContext(), levelData.getCurrentMode(), "");

        // Only slots 1 to 5 exist, and any other level closes the screen.
        if (currentLevel >= 1 && currentLevel <= 5) {

            bonusImage.setBackgroundResource(R.drawable.timer_star);
            secondIcon.setBackgroundResource(R.drawable.timer_star);
            star3Image.setBackgroundResource(R.drawable.timer_star);
        } else {
            finish();
            return;
        }
        // Slot state as read now. After the level is solved, shouldShowLevelPassed compares it
        // with the stored state.
        levelState = levelInfo.getDailyState(dayIndex ,currentLevel-1);


        // Must be set before any level completes, because onLevelCompleted reads the set-complete
        // flag from it.
        dailyPrefs = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);

    }

    @Override
    public void advanceToNextLevel() {

        currentLevel++;
        // Set first so that board taps are ignored while the next level is built.
        levelLoading = true;
        if (bottomButton != null) bottomButton.setVisibility(View.GONE);
        // The old win animation view is detached so it does not stay over the new board.
        if (animationView != null && animationView.getParent() != null) {
            ((ViewGroup) animationView.getParent()).removeView(animationView);
        }
        System.out.println("levelNumber = " + currentLevel);
        // Passing slot 5 ends the daily run, since there is no sixth slot to load.
        if (currentLevel > 5 ) {
            finish();
            return;
        }
        bonusMoves = 0;
        boardCompleted = false;
        initializeLevel();
        try {
            adjustLayout();
        } catch (OutOfMemoryError e) {
            // If layout runs out of memory, the screen closes instead of continuing with a
            // half-built level.
            finish();
            return;
        }
        refreshCoins();
        updateHintButtons();
        // A fresh loader sized to the new board's number of solution paths.
        animationLoader = new AnimationLoader(board.getSolutionPaths().size(), levelData.getMode());
        // Reread for the new slot so the pass check and payout gate use its state rather than the
        // previous slot's.
        levelState = levelInfo.getDailyState(dayIndex ,currentLevel-1);


        showHousingOrRateDialog();

        hidePanel();
        resultDialogShown = false;
        // The old timer is cancelled before startAnimationTimer runs, so the previous level's
        // timer does not keep going.
        if (animationTimer2 != null) animationTimer2.cancel();
        animationTimer2 = null;
        startAnimationTimer();
        startTime = 0;
        currentLevel2 = 0;
        // The next level is set up, so taps on its board count again.
        levelLoading = false;
    }
}
