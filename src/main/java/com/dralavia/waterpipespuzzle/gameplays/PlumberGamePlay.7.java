package com.dralavia.waterpipespuzzle.gameplays;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.ConsentManager;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.ScoreTracker;
import com.dralavia.waterpipespuzzle.billing.BuyCoinsDialog;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import java.util.ArrayList;
import java.util.Map;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {


    protected LevelData levelData;
    protected int cellSize = 0;
    public static boolean dailyOfferVisible;

    protected FirebaseAnalytics analytics;


    protected int rowCount = 0;
    protected int columnCount = 0;
    protected boolean soundEnabled = true;
    protected int coins = 3;
    protected int coinsLeft;
    protected boolean isPaused = false;
    protected int boardTopOffset = 0;
    protected int currentLevel = 1;
    protected String gameModeCode;
    protected AnimationLoader scoreTracker;
    protected int currentRow = 0;
    protected int currentColumn = 0;
    protected CoinWallet coinWallet;
    private ImageView timerBackground;

    private RelativeLayout adContainer;
    ImageView timerWater;
    private ImageView timerBorder;
    protected LevelStateManager.LevelState levelState;
    private AppEventsLogger eventLogger;


    private BuyCoinsDialog promptDialog;
    protected int currentLevel2;
    protected Button  coinsButton;
    protected Button coinsText;
    protected ImageView bonusImage;
    protected ImageView secondIcon;
    protected ImageView star3Image;
    protected ImageView overlayImage;
    protected AdHelper adHelper;
    private boolean adRequested = false;

    private View.OnClickListener adCallback;
    int clickCount;
    protected ImageView saleImage;
    private boolean isBoardLocked;

    protected Button removeHintButton;

    protected Map<Point, TileType> cellTypes;
    protected Map<Point, Pair<Board.PipeColor, Board.PipeColor>> cellColors;



    protected TextView levelNumberText;
    protected TextView secondaryTextView;
    protected Button menuButton;
    protected LevelStateManager levelInfo;
    protected Button bottomButton;

    String statusText = "";
    protected MediaPlayer mediaPlayer;
    protected TableLayout boardLayout;
    protected TextView movesText;

    protected volatile boolean animationStopped = false;

    protected float[] constructOriginalX;
    protected float[] constructOriginalY;

    protected TubeView[][] cells;

    protected Board board;
    protected RelativeLayout[] constructElementLayouts;



    protected Integer[][] rotations;

    protected Button helpButton;

    protected AdView bannerAd;
    private ArrayList<ArrayList<Point>> connectedGroups;

    protected Button constructHintButton;

    public Board.PipeColor selectedColor;

    /**
     * Builds the play screen. Each early finish() is followed by return, so nothing after it
     * touches a missing board or images.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameplay);


        //retrieves the groupCode and level

        Bundle extras = getIntent().getExtras();
        // With no extras, gameModeCode stays null, currentLevel stays 1 and statusText stays "".
        if (extras != null) {
            gameModeCode = extras.getString("com.dralavia.waterpipespuzzle.levelgroup");
            currentLevel = extras.getInt("com.dralavia.waterpipespuzzle.levelnum");
            statusText = extras.getString("_additional");
            // statusText is passed to levelInfo.getLevelState at the end of onCreate, so it is
            // normalised to "" here rather than left null.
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

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(analytics != null)
                    analytics.logEvent( "skip_button_clicked", null);


                // The board is locked before the synthetic click, so the cell's click handler runs
                // with isBoardLocked already true.
                isBoardLocked = true;

                // Skipping works by replaying a click on the current cell's button, through the
                // same path as a player's tap on that cell.
                cells[currentRow][currentColumn].getButton().callOnClick();
            }
        });


        // initialize the level state
        initializeLevel();


        // Loading tile images can exhaust memory. The activity closes instead of running with
        // missing bitmaps.
        try {
            initMovesFlag();
            TubeView.loadImages(getApplicationContext());
        } catch (java.lang.OutOfMemoryError e) {
            finish();
            return;
        }

        // initializeLevel() may leave no board or no tiles. Every handler below dereferences
        // board, so the activity ends here.
        if(board == null || board.getTiles() == null) {
            PlumberGamePlay.this.finish();
            return;
        }


        final LinearLayout footer = (LinearLayout) findViewById(R.id.footerLayout2);

        System.out.println("BUGGGGGGG needtoshow = " + AppSettings.showAds);



        helpButton = (Button) findViewById(R.id.helpButton);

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

        // The same guard as above, repeated before board.getTiles().size() is read for the
        // AnimationLoader.
        if(board == null || board.getTiles() == null) {
            PlumberGamePlay.this.finish();
            return;
        }


        // The loader is sized by the tile count, so it must be built after the board check above.
        scoreTracker = new AnimationLoader(board.getTiles().size(), levelData.getGameMode());


        // The work below needs measured view sizes, so it waits for the first global layout pass
        // instead of running in onCreate.
        findViewById(R.id.rootLayout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener is registered on rootLayout's observer but removed through
                // boardLayout's. It is only removed if both views report the same observer.
                boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                startAnimationTimer();

                // Only mode N restores a saved board, and it does so after layout so that cell
                // sizes are known.
                if (levelData.getGameMode() == GameMode.N) {
                    restoreBoardState();
                }

                showHousingOrRateDialog();
                // The banner is only created when ads are on. Otherwise the footer is hidden so it
                // takes no space.
                if (AppSettings.showAds) {

                    bannerAd = new AdView(PlumberGamePlay.this);
                    bannerAd.setAdUnitId(getString(R.string.banner_id));

                    AdRequest adRequest = ConsentManager.buildAdRequest(PlumberGamePlay.this);

                    AdSize adSize = MainMenu.getAdSize(PlumberGamePlay.this);
                    bannerAd.setAdSize(adSize);

                    bannerAd.loadAd(adRequest);
                    footer.addView(bannerAd);

                    // The footer height is set only once an ad has actually loaded, so a failed
                    // load leaves the footer at its layout height.
                    bannerAd.setAdListener(new AdListener() {
                                               @Override
                                               public void onAdLoaded() {
                                                   super.onAdLoaded();
                                                   footer.getLayoutParams().height = MainMenu.getAdSize(PlumberGamePlay.this).getHeightInPixels(PlumberGamePlay.this);
                                                   footer.requestLayout();

                                                   System.out.println("BUGGGGGGG onadloaded = " + AdSize.o.getHeightInPixels(PlumberGamePlay.this));
                                               }

                                           }
                    );
                } else {
                    footer.setVisibility(LinearLayout.GONE);
                }


                // The layout adjustment allocates views and images. Running out of memory closes
                // the screen.
                try {
                    adjustLayout();
                } catch (java.lang.OutOfMemoryError e) {
                    PlumberGamePlay.this.finish();
                }


            }
        });


        constructHintButton = (Button) findViewById(R.id.constructHintButton);
        constructHintButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ClickableViewAccessibility")
            public void onClick(View v) {
                // Hints are ignored while paused or during the stop animation, so they cannot
                // change the board mid-animation.
                if (isPaused || animationStopped)
                    return;

                // Button states are refreshed before the checks, so a disabled hint still updates
                // its icon when tapped.
                updateHintButtons();

                if (!board.hasConstructHint()) return;

                // The construct hint costs 25 coins. The check comes before any board change, so a
                // player who is short changes nothing.
                if (!coinWallet.hasCoins(25)) {
                    showWatchVideoDialog();
                    return;
                }

                ArrayList<CellPosition> positions = board.getConstructHint();
                if (positions == null) return;

                // In modes P and M, tiles whose rotation differs from the hint are reset first,
                // before the hint places them.
                if (levelData.getGameMode() == GameMode.P || levelData.getGameMode() == GameMode.M)
                    for (int ind = 0; ind < positions.size(); ind++) {
                        int i = positions.get(ind).getRow();
                        int j = positions.get(ind).getColumn();

                        if (rotations[i][j] != positions.get(ind).getRotation())
                            resetTile(i, j);
                    }

                // Each hinted cell is either a construct cell, which moves its draggable element
                // onto the board, or an ordinary cell, which is only rotated.
                for (CellPosition cellPosition : positions) {

                    ArrayList<Point> group = levelData.getConstructCells();

                    if (group != null && group.contains(new Point(cellPosition.getRow(), cellPosition.getColumn()))) {
                        // ind walks the construct group and also indexes constructElementLayouts
                        // and constructOriginalX/Y. These arrays must stay in the same order as
                        // the group.
                        for (int ind = 0; ind < group.size(); ind++) {

                            int i = cellPosition.getRow();
                            int j = cellPosition.getColumn();

                            // board cell currently under the construct element
                            int currJ = (int) ((constructElementLayouts[ind].getX() - (ScreenUtils.getScreenWidth() - columnCount * cellSize) / 2) / cellSize);
                            int currI = (int) ((constructElementLayouts[ind].getY() - boardTopOffset) / cellSize);

                            boolean found = false;
                            // Point.x holds the row and Point.y holds the column here, matching
                            // new Point(row, column) used for lookups.
                            if (group.get(ind).x == i && group.get(ind).y == cellPosition.getColumn()) {
                                found = true;

                                float XPoint = (ScreenUtils.getScreenWidth() - columnCount * cellSize) / 2.0f + j * cellSize;
                                float YPoint = boardTopOffset + i * cellSize;
                                System.out.println("ConstructBg__ 1  ");

                                constructElementLayouts[ind].setX(XPoint);
                                constructElementLayouts[ind].setY(YPoint);

                                // A placed element loses its children and its touch listener, so
                                // it can no longer be dragged.
                                constructElementLayouts[ind].removeAllViews();
                                constructElementLayouts[ind].setOnTouchListener(null);

                                boardLayout.bringToFront();
                            }

                            // An element already sitting on the target cell but not matched to it
                            // is sent back to its starting position.
                            if (currI < rowCount && currJ < columnCount && currI == i && currJ == j && !found) {
                                System.out.println("ConstructBg__ 2");

                                constructElementLayouts[ind].setX(constructOriginalX[ind]);
                                constructElementLayouts[ind].setY(constructOriginalY[ind]);
                            }
                            System.out.println("IND__ constructRemovedElementsLayouts[i].getY() = " + constructElementLayouts[ind].getY());
                            System.out.println("IND__ i, j, currJ, currI = " + i + " " + j + " " + currI + " " + currJ);


                            TileType type = cellTypes.get(new Point(i, j));
                            Pair<Board.PipeColor, Board.PipeColor> colors = cellColors.get(new Point(i, j));


                            // The tile's rotation is zeroed before its type is set, so updateTile
                            // sees the new type in its base orientation.
                            board.getTile(i, j).setRotation(0);

                            if (type != null) {
                                board.setTileType(i, j, type);
                            }
                            board.updateTile(new Point(i, j));

                            // The old tile spins out from rotations[i][j] * 90 degrees.
                            // rotations[i][j] is only overwritten with the hint's value after this
                            // call.
                            animateTileRotation(board.getTile(i, j).getType(), cells[i][j], 360, rotations[i][j] * 90, 400);


                            cells[i][j].setType(type);
                            rotations[i][j] = cellPosition.getRotation();

                            placeTile(type, cells[i][j], rotations[i][j], 0);

                            board.getTile(i, j).setRotation(rotations[i][j]);

                            System.out.println("Construct__ rotation = " + rotations[i][j]);
                            System.out.println("Construct__ rotation = " + i + " " + j);

                            if (cells[i][j].getType() == TileType.COLOR_SWITCHER) {

                                Board.PipeColor from = null, to = null;


                                // A missing colour pair leaves from and to as null. The board
                                // still receives the switcher, but the view keeps its colours
                                // unless both are present.
                                if (colors != null) {
                                    from = colors.first;
                                    to = colors.second;
                                }

                                System.out.println("Construct__ colorSwitcher element = " + cells[i][j]);

                                System.out.println("Construct__ colorSwitcher colors = " + from + " " + to);

                                board.setColorSwitcher(rotations[i][j], i, j, from, to);


                                if (from != null && to != null) {
                                    cells[i][j].setSwitchColors(from, to);
                                }
                            }

                            if (cells[i][j].getType() == TileType.PORTAL) {

                                startPortalAnimation(cells[i][j]);

                            } else
                                cells[i][j].getBackgroundView().setBackgroundResource(R.drawable.construct_element_bg);


                            if (cells[i][j].getType() == TileType.VALVE) {

                                // Valves and end tubes with no stored colour default to RED on
                                // both the view and the board.
                                if (colors != null && colors.first != null) {
                                    cells[i][j].setValveColor(colors.first);

                                    board.setTileColor(i, j, colors.first);
                                } else {
                                    cells[i][j].setValveColor(Board.PipeColor.RED);

                                    board.setTileColor(i, j, Board.PipeColor.RED);
                                }

                                // A valve cell is re-bound to this activity's click handler
                                // instead of being refreshed.
                                cells[i][j].getButton().setOnClickListener(PlumberGamePlay.this);
                            } else
                                refreshTile(i, j);


                            if (cells[i][j].getType() == TileType.END_TUBE) {

                                System.out.println("Construct__ colorSwitcher colors = " + colors);

                                if (colors != null && colors.first != null) {

                                    System.out.println("Construct__ colorSwitcher colors = " + colors.first);

                                    cells[i][j].setEndColor(colors.first);

                                    board.setTileColor(i, j, colors.first);
                                } else {
                                    cells[i][j].setEndColor(Board.PipeColor.RED);

                                    board.setTileColor(i, j, Board.PipeColor.RED);
                                }
                            }


                        }

                        // send construct elements lying on a cell that is not in place back to their original position
                        for (int ind = 0; ind < constructElementLayouts.length; ind++) {
                            int currJ = (int) ((constructElementLayouts[ind].getX() - (ScreenUtils.getScreenWidth() - columnCount * cellSize) / 2) / cellSize);
                            int currI = (int) ((constructElementLayouts[ind].getY() - boardTopOffset) / cellSize);

                            // Only upper bounds are checked. A position left of or above the board
                            // truncates toward zero and can yield 0 for a fraction of a cell.
                            if (currI < rowCount && currJ < columnCount && !board.isTileInPlace(currI, currJ)
                                    && board.getTile(currI, currJ).getType() != TileType.EMPTY_TUBE) {
                                constructElementLayouts[ind].setX(constructOriginalX[ind]);
                                constructElementLayouts[ind].setY(constructOriginalY[ind]);
                            }
                        }

                    } else if (board.getTile(cellPosition.getRow(), cellPosition.getColumn()).getType() != TileType.PORTAL) {
                        setTileRotation(cellPosition.getRow(), cellPosition.getColumn(), cellPosition.getRotation());
                        refreshTile(cellPosition.getRow(), cellPosition.getColumn());
                    }
                }

                // The action is logged before the 25 coins are spent. Spending happens only after
                // the board has been updated.
                recordAction("constructHint", 25);

                coinWallet.spendCoins(25);
                refreshCoins();
                updateHintButtons();

                if (soundEnabled)
                    adHelper.playSound();

                if (!board.hasConstructHint()) {
                    constructHintButton.setBackgroundResource(R.drawable.hint_construct_disabled);
                }
            }
        });



        coinsText = (Button) findViewById(R.id.points);

        removeHintButton = (Button) findViewById(R.id.removeHintButton);


        removeHintButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isPaused || animationStopped)
                    return;
                // The remove hint can be used once per level. It costs 50 coins.
                if (board.isRemoveHintUsed()) return;
                if (!coinWallet.hasCoins(50)) {
                    showWatchVideoDialog();
                    return;
                }

                recordAction("removeHint", 50);

                // needHiding is indexed [row][column] across the whole rowCount × columnCount
                // grid.
                boolean[][] needHiding = board.getRemoveHint();
                if (levelData.getGameMode() == GameMode.P || levelData.getGameMode() == GameMode.M)
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < columnCount; j++) {
                            if (needHiding[i][j]) {
                                resetTile(i, j);
                            }
                        }
                    }


                // In modes P and M, the marked tiles were reset first. Hiding applies in all
                // modes.
                hideTiles(needHiding);

                removeHintButton.setBackgroundResource(R.drawable.hint_remove_disabled);


                coinWallet.spendCoins(50);
                refreshCoins();
                updateHintButtons();

                if (soundEnabled)
                    adHelper.playSound();
            }
        });



        coinsButton = (Button) findViewById(R.id.coinsButton);
        // The text size is scaled from a base of 18 dip for the current screen.
        coinsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaleTextSize(getWindowManager(), this, 18));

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
                // The sale badge reuses the coins button's handler, including its pause check.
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
        menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Muting stops and rewinds the water sound, so unmuting never resumes it mid-play.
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
            // MediaPlayer creation may throw. mediaPlayer can then stay null, and every use must
            // check for that.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.water);
        } catch (java.lang.RuntimeException e) {
        }


        initViews();

        loadVideoAds();


        // This is the handler for the watch-video option in dialogs. It logs and hides the help
        // button even when no ad is loaded.
        adCallback = new View.OnClickListener() {

            public void onClick(View v) {
                if (isVideoAdLoaded()) {
                    System.out.println("TEST_ADS__ play");
                    adRequested = true;
                    showCoinRewardedAd(RewardType.COINS);

                }

                if (analytics != null)
                    analytics.logEvent("ad_from_dialog", null);

                if (promptDialog != null && promptDialog.r0()) {
                    promptDialog.l2();
                }
                helpButton.setVisibility(View.INVISIBLE);


            }
        };


        // Level states are zero-based, so level 1 maps to index 0.
        levelState = levelInfo.getLevelState(currentLevel - 1, statusText);


        System.out.println("coins__ levelState = " + levelState.toString());

        refreshCoins();
    }
}
