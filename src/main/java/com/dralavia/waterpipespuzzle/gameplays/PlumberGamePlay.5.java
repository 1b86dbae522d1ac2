package com.dralavia.waterpipespuzzle.gameplays;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.d0.a;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.i_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelLoader;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.characterinfo.LevelPassedDialog;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TubeView;
import java.util.ArrayList;
import java.util.Timer;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {
    private static RewardType rewardType;
    protected int cellSize = 0;
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected boolean boardCompleted = false;
    protected int coins = 3;
    protected boolean isHintUsed = false;
    protected int boardTopOffset = 0;
    protected int currentLevel = 1;
    protected int lastSavedValue = 1;
    protected String gameModeCode;
    private boolean isBoardLocked;
    protected int currentLevel2;
    String statusText = "";
    protected int coinsLeft;
    protected LevelData levelData;
    protected LevelStateManager levelInfo;
    protected LevelStateManager.LevelState levelState;
    protected com.dralavia.waterpipespuzzle.solver.Board board;
    protected ImageView bonusImage;
    protected Button menuButton;
    protected Button coinsButton;
    protected Button removeHintButton;
    protected Button videoButton;
    protected Button bottomButton;
    protected ImageView animationView;
    protected ImageView secondIcon;
    protected ImageView star3Image;
    private Animation animation;
    protected TubeView[][] cells;
    protected Integer[][] rotations;
    protected MediaPlayer mediaPlayer;
    protected Timer animationTimer2;
    protected com.dralavia.waterpipespuzzle.AnimationLoader scoreTracker;
    int movesLeft;
    ImageView timerWater;
    protected i_2 bannerAd;
    protected FirebaseAnalytics analytics;
    private Timer animationTimer;
    private RelativeLayout adContainer;
    private a interstitialAd;
    private com.dralavia.waterpipespuzzle.billing.BuyCoinsDialog promptDialog;
    private com.google.android.gms.ads.h0.b_2 coinRewardedAd;
    private com.google.android.gms.ads.h0.b_2 movesRewardedAd;
    protected com.dralavia.waterpipespuzzle.GameProgress experience;
    int lastColor;
    public com.dralavia.waterpipespuzzle.solver.Board.PipeColor selectedColor;
    private int lastRow;
    private ArrayList<ArrayList<Point>> connectedGroups;
    private View.OnClickListener adCallback;
    private final SparseIntArray pendingTileCounts = new SparseIntArray();

    protected void animateFinish(ArrayList<PipeCell> list) {

        System.out.println("ANIMATION_DELAY finishAnimation");

        // Cancels the previous flow timer only once the board is complete. While play continues,
        // that timer keeps running.
        if (boardCompleted && animationTimer2 != null)
            animationTimer2.cancel();

        updateLevelNumber(currentLevel);
        showPanel();

        // Completion is handled before the flow animation is scheduled, so the level is recorded
        // even if the animation is cut short.
        if (boardCompleted)
        {
            onLevelCompleted();
        }
        // The list must hold at least one cell, because list.get(0) is read below and an empty
        // list throws.
        int stepsCount = list.size();
        scoreTracker = new com.dralavia.waterpipespuzzle.AnimationLoader(board.getPaths().size(), levelData.getGameMode());
        // The pipe color is set up to three times, and the last assignment wins. Mode M keeps the
        // valve path color. Other modes use the first cell's own color, and mode P then forces RED
        // for the animation.
        com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(board.getPathColor(list.get(0).row, list.get(0).column, com.dralavia.waterpipespuzzle.model.TileKind.VALVE));
        selectedColor = board.getPathColor(list.get(0).row, list.get(0).column, TileKind.VALVE);
        if (levelData.getGameMode() != GameMode.M)
            com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(selectedColor = board.getCell(list.get(0).row, list.get(0).column).getColor());
        if (levelData.getGameMode() == GameMode.P)
            com.dralavia.waterpipespuzzle.AnimationLoader.setPipeColor(com.dralavia.waterpipespuzzle.solver.Board.PipeColor.RED);

        movesLeft = 0;
        animationTimer = new Timer();

        // The sprite is 1.41 cells wide, and its height keeps a 0.85 width-to-height ratio. With
        // cellSize 100 this gives 141 x 165 pixels after int truncation.
        int widthAnimation = (int) (1.41f * cellSize);
        int heightAnimation = (int) (widthAnimation / 0.85f);

        // The sprite view is added to the root layout only once and reused afterwards. Its size is
        // refreshed on every call because cellSize can differ between levels.
        if (animationView == null) {
            animationView = new ImageView(this);
            RelativeLayout relativeLayout = findViewById(R.id.rootLayout);
            relativeLayout.addView(animationView, widthAnimation, heightAnimation);
            relativeLayout.invalidate();
        }
        animationView.getLayoutParams().width = widthAnimation;
        animationView.getLayoutParams().height = heightAnimation;


        animationView.setBackground(scoreTracker.buildCharacterAnimation(levelData.getGameMode()));
        ((AnimationDrawable) animationView.getBackground()).start();

        PipeCell cell = list.get(0);

        animationView.setRotation(0);
        // Centers the board horizontally, then centers the wider sprite on the cell. For example,
        // with screen 1080, cellSize 100 and 8 columns, column 0 gives (1080 - 800) / 2 + 0 - (141
        // - 100) / 2 = 119.5.
        animationView.setX((ScreenUtils.getScreenWidth() - cellSize * levelData.getColumns()) / 2f + cell.column * cellSize - (widthAnimation - cellSize) / 2f);
        animationView.setY(boardTopOffset + cell.row * cellSize - 0.64f * cellSize);

        // When the first cell's rotation is 0, the character is turned and shifted to sit on a
        // side edge instead of above the cell. Otherwise it keeps the upright placement set just
        // above.
        if (rotations[cell.row][cell.column] == 0) {
            if (cell.column != 0) {
                animationView.setRotation(-90);
                animationView.setX((ScreenUtils.getScreenWidth() - cellSize * levelData.getColumns()) / 2f + cell.column * cellSize - 0.52f * cellSize);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.32f * cellSize);
            } else if (cell.column == levelData.getColumns()) {
                animationView.setRotation(0);
                animationView.setX((ScreenUtils.getScreenWidth() - cellSize * levelData.getColumns()) / 2f + cell.column * cellSize - (widthAnimation - cellSize) / 2f);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.64f * cellSize);
            } else {
                animationView.setRotation(90);
                animationView.setX((ScreenUtils.getScreenWidth() - cellSize * levelData.getColumns()) / 2f + cell.column * cellSize + 0.1f * cellSize);
                animationView.setY(boardTopOffset + cell.row * cellSize - 0.32f * cellSize);
            }
        }

        AnimationTimerTask animationTimerTask = new AnimationTimerTask(this, stepsCount, list);

        // The first step runs after 500 ms. Later steps repeat at the frame duration of the
        // current mode's animation.
        animationTimer.schedule(animationTimerTask, 500, scoreTracker.getFrameDuration());
    }

    protected void readDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScreenUtils.setScreenSize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Stops sound, timers and the character sprite before showing the result dialog, so nothing
     * keeps animating behind it.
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

        if (videoButton != null && videoButton.getAnimation() != null) {
            videoButton.getAnimation().cancel();
            videoButton.clearAnimation();
        }

        if (animationView != null && animationView.getParent() != null)
            ((ViewGroup) animationView.getParent()).removeView(animationView);

        try {
            // isHintUsed acts as a one-shot guard here, so repeated calls never open a second
            // result dialog.
            if (!isHintUsed) {
                isHintUsed = true;

                experience = com.dralavia.waterpipespuzzle.GameProgress.getInstance(getApplicationContext());

                System.out.println("TYPE__ gamePlay = " + levelData.getLevelType());

                LevelPassedDialog levelPassedDialog = new LevelPassedDialog();
                // The last flag is true when the saved progress value changed during this level.
                levelPassedDialog.setResultData(currentLevel, levelState, coins, levelData.getLevelType(), lastSavedValue != experience.getSavedValue());


                if (!isFinishing()) {
                    levelPassedDialog.x2(c0(), "dialog_level_passed");
                    // If the dialog could not be shown, the activity closes rather than leaving
                    // the player on a finished board.
                    if (!levelPassedDialog.isShown())
                        finish();
                }

            }
        } catch (IllegalStateException e) {
            finish();
        }
    }

    /**
     * Resets the level state, then returns the time limit divided by 1.5, truncated. For example,
     * 30 gives 20.
     */
    public int computeTileSize() {
        levelData.resetState();
        return (int) (levelData.getTimeLimit() / 1.5f);
    }

    /**
     * The work is posted to the UI thread, so this may be called from a timer thread. The array
     * must be at least rowCount by columnCount.
     */
    public void hideTiles(final boolean[][] array) {
        final Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        if (array[i][j]) {
                            // Any running animation is cleared first so the hide animation starts
                            // from a fresh state. The cell is made invisible so it stays hidden
                            // after the animation ends.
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
        if (AppSettings.movesEnabled) {
        }
    }

    /**
     * Each rewarded ad is requested only while its slot is empty. A failed load resets the slot to
     * null, so the next call retries.
     */
    protected void loadVideoAds() {
        f_2 adRequest = new f_2.a().c();

        if (coinRewardedAd == null) {
            String adUnitId = getString(R.string.video_ad_unit_id);

            com.google.android.gms.ads.h0.b_2.b(this, adUnitId, adRequest,
                    new com.google.android.gms.ads.h0.c_2() {
                        @Override
                        public void a(com.google.android.gms.ads.m error) {
                            coinRewardedAd = null;
                        }

                        @Override
                        public void b(com.google.android.gms.ads.h0.b_2 ad) {
                            coinRewardedAd = ad;
                            if (promptDialog != null)
                                promptDialog.setVideoAdLoaded(true);
                            if (videoButton != null)
                                videoButton.setVisibility(View.VISIBLE);
                        }
                    });
        }

        // The moves ad is loaded only when moves mode is on. Either ad finishing its load reveals
        // the video button.
        if (AppSettings.movesEnabled && movesRewardedAd == null) {
            String movesAdUnitId = getString(R.string.moves_video_ad_unit_id);
            com.google.android.gms.ads.h0.b_2.b(this, movesAdUnitId, adRequest,
                    new com.google.android.gms.ads.h0.c_2() {
                        @Override
                        public void a(com.google.android.gms.ads.m error) {
                            movesRewardedAd = null;
                        }

                        @Override
                        public void b(com.google.android.gms.ads.h0.b_2 ad) {
                            movesRewardedAd = ad;
                            if (promptDialog != null)
                                promptDialog.setVideoAdLoaded(true);
                            if (videoButton != null)
                                videoButton.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    protected void initializeLevel() {
        // Folder path for level files, built from the mode code plus statusText.
        String levelDirectory = "kdjfv/" + gameModeCode + statusText + "/";
        String levelAnalyticsTag = "";

        System.out.println("BUG_WITH_LEVELS_ initializeLevel");

        // Only mode "n" with no status suffix picks a level set. The table name has priority, then
        // the levels name, then the default set.
        if (gameModeCode.equals("n") && statusText.isEmpty()) {
            if (!AppSettings.tableName.isEmpty()) {
                levelDirectory += AppSettings.tableName;
                levelAnalyticsTag = "tbl_";
            } else if (!AppSettings.levelsName.isEmpty()) {
                levelDirectory += AppSettings.levelsName;
                levelAnalyticsTag = "nlvs_";
            } else {
                levelDirectory += AppSettings.defaultName;
                levelAnalyticsTag = AppSettings.movesEnabled ? "mtm_" : "";
            }
        }
        // Moves mode always wins for the analytics prefix, whatever was chosen above.
        levelAnalyticsTag = AppSettings.movesEnabled ? "moves_" : levelAnalyticsTag; // If moves enabled, override analytics tag

        // One file per level. For example, level 5 reads "<directory>5.txt".
        String fileN = levelDirectory + currentLevel + ".txt";
        LevelLoader levelLoader = new LevelLoader(this, fileN);
        Typeface typeface = MainMenu.loadTypeface(this);

        TextView levelTextView = AppSettings.movesEnabled ? findViewById(R.id.turn_based_level_number) : findViewById(R.id.level_number);
        levelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.spToPixels(getWindowManager(), this, 24));
        String levelFormat = AppSettings.movesEnabled ? getString(R.string.level) + " " + String.format(getString(R.string.level_word), currentLevel)
                : getString(R.string.level) + "\n" + String.format(getString(R.string.level_word), currentLevel);
        levelTextView.setText(levelFormat);
        levelTextView.setTypeface(typeface);

        // If the level cannot be loaded, the activity closes and no board is built.
        if (levelLoader.loadTurnBasedLevel()) {
            levelData = levelLoader.createBoard(this);
            GameMode gameMode = levelData.getGameMode();
            com.dralavia.waterpipespuzzle.solver.Board boardInstance;

            // Modes N and C use only the first piece group. Unknown modes fall back to the
            // straight solver.
            switch (gameMode) {
                case N:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.StraightSolver(levelData.getGrid(), levelData.getPieceGroups().get(0), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
                case F:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.FlowSolver(getApplicationContext(), levelData.getGrid(), levelData.getPieceGroups(), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
                case C:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.CornerSolver(levelData.getGrid(), levelData.getPieceGroups().get(0), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
                case M:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.PathBuilder(getApplicationContext(), levelData.getGrid(), levelData.getPieceGroups(), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
                case P:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.PaintSolver(getApplicationContext(), levelData.getGrid(), levelData.getPieceGroups(), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
                default:
                    boardInstance = new com.dralavia.waterpipespuzzle.solver.StraightSolver(levelData.getGrid(), levelData.getPieceGroups().get(0), levelData.getRows(), levelData.getColumns(), levelData.getStartPoints());
                    break;
            }
            board = boardInstance;
            coins = 3;
            columnCount = levelData.getColumns();
            rowCount = levelData.getRows();
            // Holds one rotation per cell, sized to match the loaded grid.
            rotations = new Integer[rowCount][columnCount];
            findViewById(R.id.rootLayout).setBackgroundResource(levelData.getGameMode().getBackgroundId());
            GameMode currentGameMode = getGameType();
            levelData.setGameType(currentGameMode);
            com.dralavia.waterpipespuzzle.model.TubeView.setMode(levelData.getGameMode());
            System.out.println("TYPE__ pl.gameplay = " + levelData.getGameMode().toString());
            levelInfo = LevelStateManager.init(getApplicationContext(), levelData.getLevelType(), statusText);
            experience = GameProgress.getInstance(getApplicationContext());
            lastSavedValue = experience.getSavedValue();
            coinsLeft = levelData.getTimeLimit();
            refreshMovesDisplay();
            connectedGroups = levelData.getConnectedGroups();

            // Log the level-opened event for normal levels
            if (analytics != null && levelData.getLevelType() == GameMode.N) {
                Bundle bundle = new Bundle();
                // The reported level number is one less than currentLevel.
                bundle.putString("level_number", String.valueOf(currentLevel - 1));
                analytics.a(levelAnalyticsTag + "level_opened", bundle);
            }
        } else {
            finish();
        }
    }

    /**
     * True only when the current level was unlocked and the stored state at index currentLevel - 1
     * is something other than unlocked.
     */
    protected boolean shouldShowLevelPassed() {
        System.out.println("dialog_level_passed mLevelState = " + levelState);
        System.out.println("dialog_level_passed LSM.getLevelState = " + levelInfo.getLevelState(currentLevel - 1, statusText));
        return levelState == LevelStateManager.LevelState.UNLOCKED && levelInfo.getLevelState(currentLevel - 1, statusText) != LevelStateManager.LevelState.UNLOCKED;
    }

    /**
     * Reports only the coin video ad. The moves ad is not considered.
     */
    public boolean isVideoAdLoaded() {
        return coinRewardedAd != null;
    }

    @Override
    public void onBackPressed() {

        // The flow timer is cancelled before saving so no step changes the board during the save.
        if (animationTimer2 != null) {
            animationTimer2.cancel();
        }

        saveLevelProgress();
        animationTimer2 = null;
        scoreTracker = null;

        // The mode and status are remembered so the menu can return to the same level set.
        if (levelData != null && levelData.getGameMode() != null) {
            AppSettings.lastGameMode = levelData.getGameMode();
            AppSettings.lastStatusText = statusText;
        }

        finish();
        System.out.println("activity onbackpressed");
    }
}
