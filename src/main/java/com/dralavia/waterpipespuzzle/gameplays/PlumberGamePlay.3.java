package com.dralavia.waterpipespuzzle.gameplays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.d0.a;
import com.google.android.gms.ads.i_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.DailyOfferListener;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardToast;
import com.dralavia.waterpipespuzzle.ScoreTracker;
import com.dralavia.waterpipespuzzle.characterinfo.CharacterUnlocks;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.solver.Board;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {

    protected TableLayout boardLayout;
    protected int cellSize = 0;
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected ImageView animationView;
    protected String gameModeCode;
    protected Board board;
    protected Button bottomButton;
    protected LevelData levelData;
    protected int coins = 3;
    protected Button coinsText;
    protected ImageView bonusImage;


    protected int currentLevel = 1;
    protected int screenWidth;
    protected MediaPlayer mediaPlayer;
    protected boolean isPaused = false;
    protected int boardHeight;
    protected int boardTopOffset = 0;
    protected TextView levelNumberText;
    protected TextView movesText;
    protected Button menuButton;
    protected Button adButton;
    protected Button removeHintButton;
    protected Button constructHintButton;
    protected CoinWallet coinWallet;
    protected int hintsLayoutHeight;
    protected Button coinsButton;
    protected ImageView saleImage;
    protected int availableHeight = 0;
    protected int bonusMoves = 0;
    protected int coinsLeft;
    protected FirebaseAnalytics analytics;
    protected GameProgress experience;
    protected LevelStateManager levelInfo;
    protected i_2 bannerAd;
    String statusText = "";

    protected ImageView secondIcon;
    protected ImageView star3Image;
    ImageView timerWater;
    private ImageView timerBorder;
    private ImageView timerBackground;
    private Animation animation;
    int clickCount;


    private RelativeLayout adContainer;
    private a interstitialAd;
    protected TextView secondaryTextView;
    private AppEventsLogger eventLogger;
    protected boolean adPending = false;
    private final SparseIntArray pendingTileCounts = new SparseIntArray();
    private int lastRow;
    public static boolean dailyOfferVisible = false;

    @SuppressLint("WrongViewCast")
    protected void adjustLayout() throws OutOfMemoryError {

        readDisplayMetrics();

        // The top panel height scales with screen width. A 1080 px wide screen gives 233 px.
        boardTopOffset = (int) (ScreenUtils.getWidth() / 4.62f);

        hintsLayoutHeight = ScreenUtils.toPxVertical(16);

        // The board height starts as the full screen minus the top panel and the hint row. Later
        // steps subtract the banner and construct-panel heights from it, so this order must hold.
        boardHeight = ScreenUtils.getHeight() - boardTopOffset - hintsLayoutHeight;

        screenWidth = ScreenUtils.getWidth();

        int height = MainMenu.getAdHelper(this).getBannerHeight(this);

        if (bannerAd != null) {

            bannerAd.requestLayout();

        }

        LinearLayout footerLayout = findViewById(R.id.footerLayout2);
        System.out.println("BUGGGGGGG adjust = " + AppSettings.adsEnabled);
        if (AppSettings.adsEnabled) {
            // The banner helper's height is subtracted whenever no banner view exists yet or it
            // has been laid out with a nonzero height. Otherwise the height read at the top of the
            // method is used.
            if (bannerAd == null || bannerAd.getHeight() != 0) {
                System.out.println("BUGGGGGGG height = " + com.google.android.gms.ads.g_2.o.c(this));

                boardHeight -= MainMenu.getAdHelper(this).getBannerHeight(this);

                footerLayout.getLayoutParams().height = MainMenu.getAdHelper(this).getBannerHeight(this);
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


        if (levelData.getConstructTiles() != null) {

            // This takes 2% of screen height twice, for example 38 px on a 1920 px tall screen.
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

        // Integer division: a 1080 px wide screen with 7 columns gives 154 px cells, and the 2 px
        // remainder is dropped.
        cellSize = screenWidth / columnCount;

        int rows = rowCount;
        // This is the height-derived candidate. For example, 1400 px of board height over 8 rows
        // gives 175 px.
        int newCellSize = boardHeight / rows;


        // Construct mode reserves one row's height for the tile panel, so the board loses one cell
        // height and the panel gets that cell height plus the same 2% of screen height taken
        // earlier.
        if (levelData.getConstructTiles() != null) {
            rows = rowCount + 1; //add one row for construct mode panel
            newCellSize = boardHeight / rows;
            boardHeight = boardHeight - newCellSize;

            availableHeight = (int) (newCellSize + ScreenUtils.getHeight() * 0.01f * 2);
            findViewById(R.id.panelForConstructMode).getLayoutParams().height = availableHeight;


        }

        // A larger cell is taken only when the extended row count fits the board height and the
        // column count at the height-derived size fits the screen width, so neither axis can
        // overflow.
        if (rows * cellSize <= boardHeight //maximum height


                && (columnCount * newCellSize) <= screenWidth //maximum width
        ) {

            cellSize = Math.max(newCellSize, cellSize);

        } else if (rowCount * cellSize > boardHeight) {
            cellSize = newCellSize;
        }


        // The table is drawn only after cellSize is final. The bottom button further down also
        // sizes itself from cellSize.
        drawTable();

        MainMenu.getTypeface(this);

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

        // Timer widgets are sized relative to this container. On a 1080x1920 screen it is 450x75
        // px, and the timer bars are about 365 px wide and 42 px tall.
        adContainerParams.width = (int) (ScreenUtils.getWidth() / 2.4f);
        adContainerParams.height = (int) (ScreenUtils.getHeight() / 25.6f);
        adContainerParams.topMargin = ScreenUtils.getHeight() / 40;
        timerBackgroundParams.width = (int) (adContainerParams.width / 1.2307f);
        timerBackgroundParams.height = (int) (timerBackgroundParams.width / 8.666666f);
        timerWaterParams.width = (int) (adContainerParams.width / 1.2307f);
        timerWaterParams.height = (int) (timerBackgroundParams.width / 8.666666f);
        timerWaterParams.leftMargin = (adContainerParams.width - timerWaterParams.width) / 2;
        // clickCount keeps the full pixel width of the timer water bar.
        clickCount = timerWaterParams.width;

        timerBorderParams.width = (int) (adContainerParams.width / 1.2307f);
        timerBorderParams.height = (int) (timerBackgroundParams.width / 8.666666f);

        bonusImageParams.height = (int) (adContainerParams.height / 1.25f);
        bonusImageParams.width = bonusImageParams.height;
        secondIconParams.width = bonusImageParams.height;
        secondIconParams.height = bonusImageParams.height;
        star3ImageParams.width = bonusImageParams.height;
        star3ImageParams.height = bonusImageParams.height;

        // The bonus icon is centred on the left edge of the timer border, so half its width
        // overhangs that edge.
        bonusImageParams.leftMargin = (int) ((adContainerParams.width - timerBorderParams.width) / 2.0f - bonusImageParams.width / 2.0f);
        secondIconParams.leftMargin = (int) (adContainerParams.width / 2.8052f);
        star3ImageParams.leftMargin = (int) (adContainerParams.width / 1.5476f);

        coinsButton.setBackgroundResource(R.drawable.coins);

        RelativeLayout.LayoutParams coinsLayoutParams = (RelativeLayout.LayoutParams) coinsButton.getLayoutParams();

        saleImage.setBackgroundResource(R.drawable.sale_gameplay);

        RelativeLayout.LayoutParams saleLayoutParams = (RelativeLayout.LayoutParams) saleImage.getLayoutParams();


        // This listener is replaced on every layout pass. It only touches saleImage when that view
        // is non-null.
        AppSettings.dailyOfferListener = new DailyOfferListener() {
            @Override
            public void onDailyOfferChanged() {
                System.out.println("DAILYOFFER callback");
                if (saleImage != null) {
                    dailyOfferVisible = AppSettings.dailyOfferActive;
                    saleImage.setVisibility(AppSettings.dailyOfferActive ? View.VISIBLE : View.GONE);
                }
            }
        };


        Typeface typeface_gameplay_font = MainMenu.getTypeface(this);

        coinsText.setText(String.valueOf(levelInfo.getPoints()));
        coinsText.setTypeface(typeface_gameplay_font);

        coinsButton.setTypeface(typeface_gameplay_font);

        coinsButton.setPadding(0, ScreenUtils.toPxVertical(2), 0, 0);

        coinsText.setPadding(0, ScreenUtils.toPxVertical(1), ScreenUtils.toPxHorizontal(1), 0);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.getScaledTextSize(getWindowManager(), this, 18));


        coinsLayoutParams.height = ScreenUtils.toPxVertical(9);
        coinsLayoutParams.width = ScreenUtils.toPxHorizontal(25);


        saleLayoutParams.height = ScreenUtils.toPxVertical(9);


        saleLayoutParams.width = (int) (saleLayoutParams.height * 2.3f);

        coinsLayoutParams.rightMargin = ScreenUtils.toPxHorizontal(3);


        coinsLayoutParams.topMargin = ScreenUtils.toPxVertical(1.6f);

        // The sale badge is centred horizontally under the coins button and placed directly below
        // it.
        saleLayoutParams.rightMargin = ScreenUtils.toPxHorizontal(3) + (coinsLayoutParams.width - saleLayoutParams.width) / 2;
        saleLayoutParams.topMargin = ScreenUtils.toPxVertical(1.6f) + coinsLayoutParams.height;

        RelativeLayout.LayoutParams levelNumberParams = (RelativeLayout.LayoutParams) levelNumberText.getLayoutParams();
        RelativeLayout.LayoutParams movesTextParams = (RelativeLayout.LayoutParams) secondaryTextView.getLayoutParams();
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) movesText.getLayoutParams();


        levelNumberParams.height = (int) (boardTopOffset * 0.9f);
        levelNumberParams.width = (int) (levelNumberParams.height * 1.2294f);



        levelNumberText.setVisibility(View.VISIBLE);
        levelNumberText.setBackgroundResource(R.drawable.upper_panel_left_part);

        // The text is measured with unspecified specs before gravity and padding are applied. Its
        // measured size is not read here.
        levelNumberText.measure(0, 0);

        levelNumberText.setGravity(Gravity.CENTER);


        movesText.setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.GONE);
        // Moves mode hides the level number and the timer and shows the moves counter instead.
        if (AppSettings.movesMode) {
            levelNumberText.setVisibility(View.GONE);
            movesText.setVisibility(View.VISIBLE);
            secondaryTextView.setVisibility(View.VISIBLE);
            movesTextParams.height = (int) (boardTopOffset * 0.585f);
            movesTextParams.width = (int) (movesTextParams.height * 1.49f);


            movesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.getScaledTextSize(getWindowManager(), this, 32));
            movesText.setTypeface(typeface_gameplay_font);

            textParams.height = (int) (boardTopOffset * 0.85f);
            textParams.width = (int) (textParams.height * 1.3636f);
            movesText.setPadding(0, 0, (int) (textParams.width * 0.1f), 0);

            findViewById(R.id.timerLayout).setVisibility(View.GONE);

        }

        int padding;
        // Two-digit and larger level numbers get less right padding than single-digit ones.
        if (currentLevel > 9) {
            padding = (int) (levelNumberParams.width * 0.01f);
        } else {
            padding = (int) (levelNumberParams.width * 0.03f);
        }

        levelNumberText.setPadding(0, 0, padding, 0);

        LinearLayout.LayoutParams menuButtonParams = (LinearLayout.LayoutParams) menuButton.getLayoutParams();
        LinearLayout.LayoutParams buttonAdParams = (LinearLayout.LayoutParams) adButton.getLayoutParams();
        LinearLayout.LayoutParams removeHintsParams = (LinearLayout.LayoutParams) removeHintButton.getLayoutParams();
        LinearLayout.LayoutParams constructHintsParams = (LinearLayout.LayoutParams) constructHintButton.getLayoutParams();

        adButton.setBackgroundResource(R.drawable.buttons_ad_gameplay);
        menuButtonParams.height = (int) (ScreenUtils.getWidth() / 4 * 0.5f);
        menuButtonParams.width = (int) (menuButtonParams.height * 0.9f);
        // The menu and ad buttons are each half of a quarter screen width. marginX centres the ad
        // button in that quarter.
        buttonAdParams.width = buttonAdParams.height = (int) (ScreenUtils.getWidth() / 4 * 0.5f);

        int marginY = ScreenUtils.toPxHorizontal(2);

        int marginX = (ScreenUtils.getWidth() / 4 - buttonAdParams.width) / 2;

        // marginY is a horizontal margin despite its name. Each hint button is a quarter screen
        // width minus that margin, with a 1.7:1 width-to-height ratio.
        int hintWidth = ScreenUtils.getWidth() / 4 - marginY;

        int mHintsHeight = (int) (hintWidth / 1.7f);

        removeHintsParams.height = constructHintsParams.height = mHintsHeight;

        removeHintsParams.width = constructHintsParams.width = hintWidth;

        menuButtonParams.leftMargin = marginX;
        buttonAdParams.rightMargin = marginX;
        buttonAdParams.leftMargin = marginX;
        removeHintsParams.rightMargin = constructHintsParams.rightMargin = marginY * 2;

        bottomButton.setTypeface(typeface_gameplay_font);
        bottomButton.setTextSize(ScreenUtils.getScaledTextSize(getWindowManager(), this, 30));
        // The bottom button is 60% of a cell high and 2.05 times as wide as it is high.
        bottomButton.getLayoutParams().height = (int) (0.6f * cellSize);
        bottomButton.getLayoutParams().width = (int) (2.05f * bottomButton.getLayoutParams().height);

    }

    /**
     * Hiding the panel also clears the paused flag. bottomButton may still be null when this runs.
     */
    protected void hidePanel() {


        isPaused = false;
        if (bottomButton != null)
            bottomButton.setVisibility(View.INVISIBLE);

    }

    protected void showPanel() {
        isPaused = true;
    }

    public void updateHintButtons() {

        // The construct hint needs 25 coins and a constructible spot. The remove hint needs 50
        // coins and is enabled only when board.hasRemovablePipes() is false.
        if (coinWallet.canAfford(25) && board.canConstructHint()) {
            constructHintButton.setBackgroundResource(R.drawable.buttons_construct_hint);
        } else {
            constructHintButton.setBackgroundResource(R.drawable.hint_construct_disabled);
        }
        if (coinWallet.canAfford(50) && !board.hasRemovablePipes()) {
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

        // NORMAL mode levels below the limit are exempt from interstitials.
        boolean isEligibleLevel = (levelData.getGameMode() == GameMode.N &&
                currentLevel < AppSettings.NO_AD_LEVEL_LIMIT);

        boolean adsRemoved = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences",
                Context.MODE_PRIVATE).getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);

        // This check also writes the global ads flag from the stored remove-ads preference, so
        // calling it changes AppSettings.adsEnabled.
        AppSettings.adsEnabled = !adsRemoved;

        return AppSettings.adsEnabled &&
                interstitialAd != null &&
                !isEligibleLevel &&
                (currentTime - AppSettings.lastAdShownTime >= AppSettings.adIntervalMillis);

    }

    /**
     * Refreshes the displayed coin balance from the CoinWallet.
     */
    protected void refreshCoins() {

        coinWallet.reload();
        coinsButton.setText(String.valueOf(coinWallet.getCoins()));

    }

    /**
     * Checks if the player has enough coins for a hint purchase.
     *
     * @return true if the player has at least the hint cost
     */
    public boolean hasEnoughCoins() {
        // This threshold matches the construct hint cost used in updateHintButtons.
        return coinWallet.getCoins() >= 25;
    }

    /**
     * Updates the moves display, showing 0 for a negative count.
     */
    protected void updateMovesText() {

        // coinsLeft can go negative once moves are exhausted, so the display is clamped to zero.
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

        AppSettings.levelsCompleted++;


        // The score is captured before any progress is written, so a level-up can be detected
        // after reloading the profile below.
        int previousScore = experience.getScore();


        if (AppSettings.movesMode) {
            // The star thresholds are 60% and 40% of the spare moves beyond the tile count. With a
            // limit of 30 and 10 tiles, per3 = 12 and per2 = 8, so 12 or more left earns 3 stars.
            int per3 = (int) ((levelData.getMoveLimit() - computeTileSize()) * 0.6f);
            int per2 = (int) ((levelData.getMoveLimit() - computeTileSize()) * 0.4f);

            if (coinsLeft >= per3) {
                coins = 3;
            } else if (coinsLeft >= per2) {
                coins = 2;
            } else {
                coins = 1;
            }


        }


        // LevelState lookups use currentLevel for the next level and currentLevel - 1 for the one
        // just played.
        LevelStateManager.LevelState levelState = levelInfo.getLevelState(currentLevel, statusText);

        LevelStateManager.LevelState currentLevelState = levelInfo.getLevelState(currentLevel - 1, statusText);
        // A level that was already starred only has its stored result updated, and no coins are
        // awarded.
        if (currentLevelState == LevelStateManager.LevelState.POINTS1 ||
                currentLevelState == LevelStateManager.LevelState.POINTS2 ||
                currentLevelState == LevelStateManager.LevelState.POINTS3
        ) {
            levelInfo.completeLevel(currentLevel - 1, coins, statusText);

        }

        // The next level is unlocked and recorded only the first time it is reached.
        if (levelState == LevelStateManager.LevelState.LOCKED) {
            ScoreTracker.recordLevelUnlock(getApplicationContext(), currentLevel + 1);

            levelInfo.setLevelState(currentLevel, LevelStateManager.LevelState.UNLOCKED, statusText);
        }
        System.out.println("TYPE__ currentLevelState = " + currentLevelState);

        // Coins, the analytics event and the board save happen only on the first completion of an
        // unlocked level.
        if (currentLevelState == LevelStateManager.LevelState.UNLOCKED) {

            logLevelPassedEvent();

            System.out.println("coinsCount = " + coins);
            coinWallet.addCoins(coins);

            levelInfo.completeLevel(currentLevel - 1, coins, statusText);


            board.persist(getApplicationContext());


        }

        LevelStateManager.getInstance(getApplicationContext());

        // Load the current player profile
        experience = GameProgress.load(getApplicationContext());

        // Check if a level-up occurred and award bonus coins
        if (experience.getScore() > previousScore) {
            // Mark a new unlock as pending
            CharacterUnlocks.newUnlockPending = true;

            logExpLevelUpEvent();
            coinWallet.addCoins(experience.getReward());

            int shownToast = R.drawable.toast_classic;

            // Message or UI element to notify the player
            GameMode unlockedMode = experience.getNewlyUnlockedMode();
            // The toast is skipped when no new mode was unlocked, when the mode's unlock
            // preference is already set, or when toasts are suppressed.
            if (unlockedMode != null) {

                switch (unlockedMode) {
                    case F:

                        shownToast = R.drawable.toast_fire;

                        if (analytics != null) {
                            analytics.a("fire_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("fire_unlocked_event");
                        }


                        break;

                    case M:

                        shownToast = R.drawable.toast_multicolor;

                        if (analytics != null) {
                            analytics.a("multivalve_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("multivalve_unlocked_event");
                        }


                        break;

                    case P:

                        shownToast = R.drawable.toast_pressure;

                        if (analytics != null) {
                            analytics.a("pressure_unlocked_event", null);
                        }
                        if (eventLogger != null) {
                            eventLogger.logEvent("pressure_unlocked_event");
                        }


                        break;
                }


                if (!getSharedPreferences("com.dralavia.waterpipespuzzle.preferences",
                        Context.MODE_PRIVATE).getBoolean(unlockedMode.getPackageUnlockPref(), false) && !AppSettings.toastSuppressed) {
                    RewardToast.show(this, shownToast, true);
                }


            }


        }


    }

    protected void refreshMovesDisplay() {
        if (AppSettings.movesMode && movesText != null) {

            movesText.setBackgroundResource(R.drawable.moves_board);
            movesText.setText(String.valueOf(coinsLeft));
        }
    }

    protected GameMode getGameType() {
        // A recognised mode code overrides the level's own mode. Any other code, including an
        // empty one, falls back to the level data, and a null code would throw.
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
                return levelData.getGameMode();
        }
    }

    protected void reloadWaterSound() {
        // Any playing instance is stopped and rewound before the field is replaced with a new
        // player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }

        try {
            // If creation throws, the field keeps the previous player.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.water);
        } catch (RuntimeException e) {
        }

    }

}
