/*
 * Shows the end-of-level result screen. It fills in star and coin art, animates only the newly
 * earned stars one at a time while a progress bar moves forward one point per star, and then
 * reveals the action buttons. In training mode it also runs a level-up animation. setLevelInfo
 * must store the level data before onCreateDialog reads it. onCreateDialog compares that data with
 * the stored state to choose the first star to animate, and setupLayout sizes every view from the
 * screen width. The chain animateStar1 → animateStar2 → animateStar3 → tryLevelUp shares
 * pointsEarned and the bar fields with updateProgress. The static packageUnlockPending flag is
 * handed to one dialog and then cleared.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.ModeSelectionActivity;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.ScoreTracker;
import com.dralavia.waterpipespuzzle.TrainingScreenGamePlay;
import com.dralavia.waterpipespuzzle.daily.DailyPuzzlesGamePlay;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.Locale;

/**
 * Full-screen dialog fragment whose widgets are wired up in onCreateDialog. Its state lives in
 * fields, because the animation listeners run long after onCreateDialog has returned.
 */
public class LevelPassedDialog extends DialogFragment {
    /**
     * Set when a new level package was unlocked. onCreateDialog() copies it
     * into hasUnlockedPackage and clears it.
     */
    public static boolean packageUnlockPending;

    /**
     * Level number as the player sees it. The stored state is looked up at levelNum-1, and the
     * next and replay buttons use it to build the following intent.
     */
    private int levelNum = 0;
    /**
     * Progress value drawn on the bar. It starts as the stored progress minus the newly earned
     * stars, and each star's end handler calls updateProgress, which adds one, so the bar climbs
     * back to the stored value.
     */
    private int pointsEarned = 0;
    /**
     * UNLOCKED, the default, takes the path where every star is animated from the first. Any other
     * value is compared by ordinal position with the state stored for the level.
     */
    private LevelStateManager.LevelState levelState = LevelStateManager.LevelState.UNLOCKED;
    /**
     * Lower-cased with Locale.US to form the level-group extra of the intents built by the
     * buttons.
     */
    private GameMode levelType = GameMode.N;
    private GameProgress levelData;
    /**
     * Loaded only when isTrainingMode is set. tryLevelUp swaps it onto the character view.
     */
    private Drawable characterBackground;
    private ImageView star1Image, star2Image, star3Image, starsView, characterView;
    /**
     * Decides the coin art on a first clear and how far the star chain runs before tryLevelUp.
     */
    private int starCount;
    private Animation star1Anim, star2Anim, star3Anim;
    private Button tenTimesButton, nextButton, replayButton;
    /**
     * When set and no package button is shown, setupLayout spaces only the next and replay buttons
     * evenly across the row.
     */
    private boolean buttonsCompact = false;
    /**
     * Remembers that the ten-times button was hidden, so tryLevelUp does not show it again.
     */
    private boolean tenTimesHidden = false;
    /**
     * Set through setLevelInfo. It is separate from the local isTraining in onCreateDialog, which
     * instead tests the host activity's class.
     */
    private boolean isTrainingMode=false;
    private boolean hasUnlockedPackage = false;   // a new level package was unlocked
    private Button unlockPackageButton;
    private AdHelper sounds;
    /**
     * Full bar width in pixels, read from the layout before any change. Every later bar width is
     * this value times a fraction of progress.
     */
    private int progressBarWidth;
    private Dialog dialog;
    private TextView progressText,xpText,titleText;
    private ImageView progressImage;
    /**
     * XP total of the previous level. In training mode it is the denominator, and updateProgress
     * uses it while pointsEarned is below zero.
     */
    private int previousLevelTotal;
    /**
     * Value of the "_additional" extra from the host intent. It never stays null, and it is passed
     * to the state manager and the replay intent.
     */
    private String additionalExtra ="";
    private FirebaseAnalytics analytics;
    /**
     * Cleared when no activity is available, so callers of getCanShow can tell that the dialog was
     * not built.
     */
    private boolean canShow=true;

    /**
     * 24 frames, each added for 60 ms, so the one-shot level-up sequence lasts 1440 ms and ends on
     * the last frame.
     */
    private static final int[] levelUpFrames = new int[] {
            R.drawable.level_up_1,
            R.drawable.level_up_2,
            R.drawable.level_up_3,
            R.drawable.level_up_4,
            R.drawable.level_up_5,
            R.drawable.level_up_6,
            R.drawable.level_up_7,
            R.drawable.level_up_8,
            R.drawable.level_up_9,
            R.drawable.level_up_10,
            R.drawable.level_up_11,
            R.drawable.level_up_12,
            R.drawable.level_up_13,
            R.drawable.level_up_14,
            R.drawable.level_up_15,
            R.drawable.level_up_16,
            R.drawable.level_up_17,
            R.drawable.level_up_18,
            R.drawable.level_up_19,
            R.drawable.level_up_20,
            R.drawable.level_up_21,
            R.drawable.level_up_22,
            R.drawable.level_up_23,
            R.drawable.level_up_24,
    };
    private int dialogWidth;
    private Typeface typeface;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public boolean getCanShow(){
        return canShow;
    }
    /**
     * Only stores the values. onCreateDialog reads them, so this call has to come before the
     * dialog is created.
     */
    public void setLevelInfo(int levelNum, LevelStateManager.LevelState levelState, int starCount, GameMode levelType, boolean isTrainingMode) {
        this.levelNum = levelNum;
        this.levelState = levelState;
        this.starCount = starCount;
        this.levelType = levelType;
        this.isTrainingMode = isTrainingMode;
        System.out.println("LevelType == " + levelType);
    }
    /**
     * A cancel, such as a back press, also finishes the host activity, so the player leaves the
     * level screen as well as the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity fa = getActivity();
        // Retry getting the activity a few times before giving up.
        int retries = 0;
        while (fa == null && retries < 5) {
            fa = getActivity();
            retries++;
        }
        // Without an activity no views can be built. The fragment stops showing as a dialog and
        // returns the current dialog field without making a new one.
        if(fa == null){
            setShowsDialog(false);
            canShow = false;
            return dialog;
        }
        // A translucent full-screen theme with no title, so the layout's own background and sizing
        // decide the look.
        dialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_level_passed);
        // A missing "_additional" key becomes an empty string. Later lookups and intents then
        // always get a non-null value.
        if(getActivity()!=null&&getActivity().getIntent()!=null&&getActivity().getIntent().getExtras()!=null) {
            additionalExtra = getActivity().getIntent().getExtras().getString("_additional");
            if(additionalExtra ==null) additionalExtra = "";
            System.out.println("_additional " + additionalExtra);
        }
        analytics = FirebaseAnalytics.getInstance(fa.getApplicationContext());
        // Take over the unlocked-package flag and clear it.
        hasUnlockedPackage = LevelPassedDialog.packageUnlockPending;
        LevelPassedDialog.packageUnlockPending = false;
        sounds = AdHelper.getInstance(getActivity().getApplicationContext());
        // This state manager is only used below to read the stored state of levelNum-1.
        LevelStateManager stateManager = LevelStateManager.init(getActivity().getApplicationContext(),levelType, additionalExtra);
        levelData = GameProgress.getInstance(getActivity().getApplicationContext());
        progressText = (TextView)dialog.findViewById(R.id.progressText);
        xpText = (TextView)dialog.findViewById(R.id.textXp);
        titleText = (TextView)dialog.findViewById(R.id.progressBg);
        progressImage = (ImageView)dialog.findViewById(R.id.progressImage);
        unlockPackageButton = (Button) dialog.findViewById(R.id.playUnlockedPackage);
        tenTimesButton = (Button) dialog.findViewById(R.id.tenTimesButton);
        nextButton = (Button) dialog.findViewById(R.id.nextButton);
        characterView = (ImageView)dialog.findViewById(R.id.characterImageView);
        star1Image = (ImageView) dialog.findViewById(R.id.starImage1);
        star2Image = (ImageView) dialog.findViewById(R.id.starImage2);
        star3Image = (ImageView) dialog.findViewById(R.id.starImage3);
        // All three stars share one image. Stars 2 and 3 start hidden and become visible only when
        // their own animate method runs.
        star1Image.setBackgroundResource(R.drawable.one_star_yellow);
        star2Image.setBackgroundResource(R.drawable.one_star_yellow);
        star3Image.setBackgroundResource(R.drawable.one_star_yellow);
        star2Image.setVisibility(View.INVISIBLE);
        star3Image.setVisibility(View.INVISIBLE);
        // Three separate instances of the same animation resource, so each star holds its own
        // listener and its own running state.
        star1Anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.star1_scale_anim);
        star2Anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.star1_scale_anim);
        star3Anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.star1_scale_anim);

        // The scale is not kept after the animation ends. The end handlers hide the star image and
        // show the next stars strip instead.
        star1Anim.setFillAfter(false);
        star2Anim.setFillAfter(false);
        star3Anim.setFillAfter(false);
        final boolean isTraining = getActivity() instanceof TrainingScreenGamePlay;
        final ImageView coinsView = (ImageView) dialog.findViewById(R.id.coinsImageView);
        starsView = (ImageView) dialog.findViewById(R.id.starsImageView);
        final boolean isDaily = getActivity() instanceof DailyPuzzlesGamePlay;

        replayButton = (Button)dialog.findViewById(R.id.replayButton);
        // Dismisses the dialog, finishes the host, then starts a fresh activity for the same
        // level. Daily games get the group "daily/<type>". Normal games get "<type>" plus the
        // _additional extra. Training reopens the training screen. An IllegalStateException, for
        // example from a detached fragment, is swallowed.
        replayButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    Intent intent = new Intent(getActivity(), PlumberGamePlay.class);
                    intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum);

                    if (isDaily) {
                        intent = new Intent(getActivity(), DailyPuzzlesGamePlay.class);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup"
                                , "daily/" + levelType.toString().toLowerCase(Locale.US));
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum);
                    } else if (!isTraining) {
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup"
                                , "" + levelType.toString().toLowerCase(Locale.US));
                        intent.putExtra("_additional", additionalExtra);
                    } else {
                        intent = new Intent(getActivity(), TrainingScreenGamePlay.class);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup"
                                , levelType.toString().toLowerCase(Locale.US));
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum);
                    }
                    startActivity(intent);
                } catch (IllegalStateException e){}

            }
        });
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        // Acts only while the dialog is showing, so a second tap cannot finish the activity again.
        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

            }

        });
        // Number of stars newly earned on this play. It starts as starCount, and the branches
        // below lower it when stars were already held. Later it is subtracted from progress so
        // that the bar starts before those stars.
        int earnesdPunits = starCount;
        starsView.setBackgroundResource(R.drawable.stars_0);
        // First clear: coin art follows starCount (any other count leaves the coin view as laid
        // out), and every star is animated from the first.
        if (levelState == LevelStateManager.LevelState.UNLOCKED) {
            switch (starCount) {
                case 1:
                    coinsView.setBackgroundResource(R.drawable.coin1);

                    break;
                case 2:
                    coinsView.setBackgroundResource(R.drawable.coin2);
                    break;
                case 3:
                    coinsView.setBackgroundResource(R.drawable.coin3);
                    break;
            }
            animateStar1();
        } else {
            // Replay of a rated level. The ten-times offer and the coins are dropped, and the
            // buttons switch to the compact two-button spacing.
            buttonsCompact = true;

            tenTimesButton.setVisibility(View.GONE);
            tenTimesHidden = true;
            coinsView.setVisibility(View.GONE);
            // update stars
            if(!(getActivity() instanceof DailyPuzzlesGamePlay)){
                System.out.println("TYPE__ dialog = "+levelType);
                System.out.println("TYPE__ state = "+ levelState.toString());
                System.out.println("TYPE__ state = "+ (levelState.ordinal() - stateManager.getLevelState(levelNum-1,additionalExtra).ordinal()));


                // calculate difference  between previous and new state
                int diff = Math.abs(levelState.ordinal()-stateManager.getLevelState(levelNum-1,additionalExtra).ordinal());
                switch(stateManager.getLevelState(levelNum-1,additionalExtra)){
                    case POINTS3:
                        switch(diff){
                            case 0:
                                star1Image.setVisibility(View.INVISIBLE);
                                starsView.setBackgroundResource(R.drawable.stars_3);
                                tryLevelUp();
                                earnesdPunits = 0;
                                break;
                            case 1:
                                starsView.setBackgroundResource(R.drawable.stars_2);
                                animateStar3();
                                earnesdPunits = 1;
                                break;
                            case 2:
                                starsView.setBackgroundResource(R.drawable.stars_1);
                                animateStar2();
                                earnesdPunits = 2;
                                break;
                        }
                        break;

                    case POINTS2:
                        switch(diff){
                            case 0:
                                star1Image.setVisibility(View.INVISIBLE);
                                starsView.setBackgroundResource(R.drawable.stars_2);
                                tryLevelUp();
                                earnesdPunits = 0;
                                break;
                            case 1:
                                starsView.setBackgroundResource(R.drawable.stars_1);
                                animateStar2();
                                earnesdPunits = 1;
                                break;
                        }
                        break;

                    case POINTS1:
                        switch(diff){
                            case 0:
                                star1Image.setVisibility(View.INVISIBLE);
                                starsView.setBackgroundResource(R.drawable.stars_1);
                                tryLevelUp();
                                earnesdPunits = 0;
                                break;
                        }
                        break;

                }
            }else{
                // Daily puzzles skip the comparison. They show the full strip and run the chain
                // from star 1.
                starsView.setBackgroundResource(R.drawable.stars_3);
                animateStar1();
            }
        }

        // The ten-times button is hidden on the training screen, and on any other host whose video
        // ad has not loaded.
        if (isTraining) {
            buttonsCompact = true;
            tenTimesButton.setVisibility(View.GONE);
            tenTimesHidden = true;
        }
        if(!isTraining) {
            if (!((PlumberGamePlay) getActivity()).isVideoAdLoaded()) {
                buttonsCompact = true;
                tenTimesButton.setVisibility(View.GONE);
                tenTimesHidden = true;
            }
        }
        // Shows the rewarded coin ad only if it is still loaded. The dialog is dismissed either
        // way.
        tenTimesButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(dialog.isShowing()){
                    if((getActivity()!=null)&&((PlumberGamePlay)getActivity()).isVideoAdLoaded())
                        ((PlumberGamePlay)getActivity()).showCoinRewardedAd( RewardType.COINS);
                    dialog.dismiss();
                }

            }

        });

        // From training, goes on to PlumberGamePlay at levelNum+1. Otherwise, after levels 10, 17,
        // 28 and 38 it opens the training screen for the next level, and after any other level it
        // asks the host to advance. The dialog is dismissed in every case.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isTraining) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }

                    Intent intent = new Intent(getActivity(), PlumberGamePlay.class);
                    intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum + 1);
                    intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", levelType.toString().toLowerCase(Locale.US));
                    getActivity().startActivity(intent);
                } else {
                    if (getActivity() != null) {
                        if (levelNum == 10 || levelNum == 17 || levelNum == 28 || levelNum ==38) {
                            getActivity().finish();

                            Intent intent = new Intent(getActivity(), TrainingScreenGamePlay.class);
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum + 1);
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", levelType.toString().toLowerCase(Locale.US));
                            getActivity().startActivity(intent);
                        } else {
                            ((PlumberGamePlay) getActivity()).advanceToNextLevel();
                        }
                    }
                }
                dialog.dismiss();
            }

        });

        if(isTrainingMode) {
            tenTimesHidden = true;
            buttonsCompact = true;
            tenTimesButton.setVisibility(View.GONE);
        }

        // If sizing runs out of memory, the dialog and the host are closed instead of showing a
        // half-laid-out screen.
        try {
            setupLayout();
        } catch (OutOfMemoryError e) {
            dialog.dismiss();
            if (getActivity() != null)
                getActivity().finish();
        }

        // The level is capped at the number of character images, so the asset path
        // "character_images/<n>.png" stays within the images that exist. A NullPointerException
        // while loading leaves characterBackground null.
        int maxImageLevel= levelData.getLevel();
        if(isTrainingMode) {
            if (maxImageLevel > GameProgress.getImageCount()) maxImageLevel = GameProgress.getImageCount();
            try {
                characterBackground = MainMenu.loadAssetDrawable(getActivity().getApplicationContext(), "character_images/" + maxImageLevel + ".png");
            } catch (NullPointerException e) {}
        }

        // Read before anything below changes the width, so it is the bar's full length.
        progressBarWidth = progressImage.getLayoutParams().width;
        // Example: progress 7 with 2 newly earned stars gives pointsEarned 5. The two star end
        // handlers raise it back to 7.
        int levelValue = levelData.getProgress() - earnesdPunits;
        pointsEarned = levelValue;
        View characterView = dialog.findViewById(R.id.characterImageView);
        if(!isTrainingMode){
            // (p*100/xp)/100 is p/xp. With a 300 px bar, 5 points and 20 XP to the next level, the
            // width is 75 px.
            progressImage.getLayoutParams().width = (int) (progressBarWidth * (pointsEarned *100f/ levelData.getXpToNextLevel()/100f));
            String text = pointsEarned + "/" + levelData.getXpToNextLevel();
            progressText.setText(text);
            xpText.setText(String.valueOf(levelData.getLevel()));
            characterView.setBackground(levelData.getCurrentImage());
        }else{
            // Training draws the bar against the previous level's total. With a total of 20 and
            // pointsEarned -2, the bar shows 18/20 and is 90 % full.
            previousLevelTotal = levelData.getXpForLevel(levelData.getLevel() - 1);
            progressImage.getLayoutParams().width = (int) (progressBarWidth * ((previousLevelTotal +pointsEarned) *100f/previousLevelTotal/100f));
            String text = previousLevelTotal + pointsEarned + "/" + previousLevelTotal;
            progressText.setText(text);
            xpText.setText(String.valueOf(levelData.getLevel()-1));
            // Puts the first level-up frame in place, so tryLevelUp's frame sequence starts from
            // the same picture.
            dialog.findViewById(R.id.progressBg).setBackgroundResource(R.drawable.level_up_1);
            characterView.setBackground(levelData.getImageForLevel(levelData.getLevel() - 1));
        }

        // One pulse of the ten-times button at creation. tryLevelUp starts a repeating pulse once
        // the stars finish.
        if(tenTimesButton.getVisibility()==View.VISIBLE){
            if((getActivity()!=null)&&(getActivity().getApplicationContext() != null)) {
                Animation tenTimesAnimation = AnimationUtils.loadAnimation(
                        getActivity().getApplicationContext(),
                        R.anim.new_game_icon_scale_anim);
                tenTimesButton.startAnimation(tenTimesAnimation);
            }

        }
        return dialog;
    }



    /**
     * Sizes every view from the screen width. Example: 1080 px wide gives dialogWidth 990
     * (1080/1.09) and dialogHeight 1217 (990*1.23).
     */
    private void setupLayout() throws OutOfMemoryError {

        // Nothing is sized when the fragment is not shown as a dialog or has no activity.
        if(!getShowsDialog())return;
        if (getActivity() == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(
                displayMetrics);
        // Stores the measured screen size in ScreenUtils, which getWidth and scaledTextSize then
        // read.
        ScreenUtils.setScreenSize(displayMetrics.widthPixels,displayMetrics.heightPixels);
        typeface = MainMenu.getFontTypeface(getActivity());

        dialogWidth = (int) (ScreenUtils.getWidth()/1.09f);
        int dialogHeight = (int) (dialogWidth*1.23f);
        dialog.findViewById(R.id.progressBg).setBackground(MainMenu.loadAssetDrawable(
                getActivity().getApplicationContext(),"progress_bg.png"));
        dialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.level_passed_bg);
        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);
        RelativeLayout.LayoutParams exitButtonParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.closeButton).getLayoutParams();
        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.mainLayout).getLayoutParams();
        RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressLayout).getLayoutParams();
        RelativeLayout.LayoutParams progressBgLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.backgroundColorImageView).getLayoutParams();
        RelativeLayout.LayoutParams progressBgLayoutParamsOverlay = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressBg).getLayoutParams();
        RelativeLayout.LayoutParams progressImageParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressImage).getLayoutParams();
        RelativeLayout.LayoutParams starsLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.starsImageView).getLayoutParams();


        mainLayoutParams.width = dialogWidth;
        mainLayoutParams.height = dialogHeight;

        // The close button is a square, 990/6.65 = 148 px in the example.
        exitButtonParams.width = exitButtonParams.height = (int) (dialogWidth/6.65f);

        progressLayoutParams.width = dialogWidth;
        progressLayoutParams.height = (int) (dialogHeight/3.06f);

        // Level 9 and below use a wider right margin (dialogWidth/4.3) than two-digit levels
        // (dialogWidth/4.8). It pads the title and, at 70 %, the level number.
        int marginRight = (int) (levelData.getLevel()<=9?dialogWidth/4.3f:dialogWidth/4.8f);

        titleText.setTypeface(typeface);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ScreenUtils.scaledTextSize(getActivity().getWindowManager(),getActivity(),36));

        // The overlay is 1/1.4 of the dialog width, with its height set by a 1.76 width-to-height
        // ratio.
        progressBgLayoutParamsOverlay.width = (int) (dialogWidth/1.4f);
        progressBgLayoutParamsOverlay.height = (int) (progressBgLayoutParamsOverlay.width/1.76f);

        titleText.setPadding(0,progressLayoutParams.height/10,marginRight,0);

        // The bar sits inside the overlay. marginLeft centres it in the dialog: (dialogWidth -
        // progressWidth)/2.
        int progressHeight = (int) (progressBgLayoutParamsOverlay.height/3.2f);
        int progressWidth = (int) (progressBgLayoutParamsOverlay.width/2.07f);
        int marginLeft =(int) ((dialogWidth/2f-progressWidth/2f));
        progressText.getLayoutParams().width = progressWidth;
        progressText.getLayoutParams().height = progressHeight;
        progressText.setTypeface(typeface);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ScreenUtils.scaledTextSize(getActivity().getWindowManager(),getActivity(),16));

        xpText.setTypeface(typeface);
        xpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ScreenUtils.scaledTextSize(getActivity().getWindowManager(),getActivity(),36));
        xpText.setPadding(0,progressLayoutParams.height/15,0,0);
        RelativeLayout.LayoutParams xpLayoutParams = (RelativeLayout.LayoutParams) xpText.getLayoutParams();

        // The level number's box is a quarter of the overlay's width and 1.2 times the bar's
        // height. Its pivot is at the centre.
        xpText.getLayoutParams().width = xpLayoutParams.width = (int) (progressBgLayoutParamsOverlay.width*0.25f);
        xpText.getLayoutParams().height = xpLayoutParams.height = (int) (progressHeight*1.2f);
        xpLayoutParams.rightMargin = (int) (marginRight*0.7f);
        xpText.setPivotX(xpLayoutParams.width/2f);
        xpText.setPivotY(xpLayoutParams.height/2f);

        progressBgLayoutParams.width = progressWidth;
        progressBgLayoutParams.height = progressHeight;


        progressImageParams.height=progressHeight;
        progressImageParams.width=progressWidth;
        progressImageParams.leftMargin = marginLeft;

        // The stars strip is about 1/4.4 of the progress area's height, with a 3.35
        // width-to-height ratio, raised from the bottom edge.
        starsLayoutParams.height = (int) (progressLayoutParams.height/4.4f);
        starsLayoutParams.width = (int) (starsLayoutParams.height*3.35f);
        starsLayoutParams.bottomMargin = (int) (progressLayoutParams.height/12.8f);

        RelativeLayout.LayoutParams characterLayoutParams = (RelativeLayout.LayoutParams) characterView.getLayoutParams();
        // The character keeps a 0.77 width-to-height ratio. Its margins place it relative to the
        // dialog's size.
        characterView.getLayoutParams().width = characterLayoutParams.width = (int) (dialogWidth/2.7f);
        characterView.getLayoutParams().height = characterLayoutParams.height = (int) (characterLayoutParams.width/0.77f);
        characterLayoutParams.leftMargin = (int) (dialogWidth*0.25499f);
        characterLayoutParams.topMargin = (int) (dialogHeight/2.798f);
        RelativeLayout.LayoutParams coinsLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.coinsImageView).getLayoutParams();
        // Coin art is a 2:1 strip whose height is tied to the character's height.
        coinsLayoutParams.height = (int) (characterLayoutParams.height/5.3f);
        coinsLayoutParams.width = 2*coinsLayoutParams.height;
        coinsLayoutParams.bottomMargin = (int) (dialogHeight/2.65f);

        RelativeLayout.LayoutParams buttonsLainoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.buttonsLayout).getLayoutParams();
        buttonsLainoutParams.width = (int) (dialogWidth/1.2f);
        buttonsLainoutParams.height = (int) (dialogHeight/5.46f);

        // A round button is 0.7 of the row's height, and a wide button is 2.05 round widths. In
        // the example: row 825x222, round 155, wide 317, extraMargin (412-317)/2 = 47.
        int onePlayButtonWidth = (int) (buttonsLainoutParams.height*0.7f);
        int oneExtNewLevelButtonWidth = (int) (onePlayButtonWidth*2.05f);
        int extraMargin = (buttonsLainoutParams.width/2-oneExtNewLevelButtonWidth)/2;

        // set unlocked package button if hasUnlockedPackage is true
        LinearLayout.LayoutParams unlockedPackageButtonParams = (LinearLayout.LayoutParams) unlockPackageButton.getLayoutParams();

        // Package art is chosen by the player's current level, 2 to 4. Any other level drops the
        // flag and hides the button, so tryLevelUp will not show it.
        if (hasUnlockedPackage) {
            switch (levelData.getLevel()) {
                case 2:
                    unlockPackageButton.setBackgroundResource(R.drawable.unlocked_pressure_button);
                    break;
                case 3:
                    unlockPackageButton.setBackgroundResource(R.drawable.unlocked_multicolor_button);
                    break;
                case 4:
                    unlockPackageButton.setBackgroundResource(R.drawable.unlocked_fire_button);
                    break;
                default:
                    hasUnlockedPackage = false;
                    unlockPackageButton.setVisibility(View.GONE);
                    break;
            }
            unlockedPackageButtonParams.width = oneExtNewLevelButtonWidth;
            unlockedPackageButtonParams.height = onePlayButtonWidth;
            unlockPackageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (analytics != null) {
                        analytics.logEvent("try_new_unlocked_package", null);
                    }
                    // CLEAR_TOP with SINGLE_TOP goes back to an existing mode-selection screen in
                    // the task, removing the screens above it, instead of stacking a new one.
                    Intent intent = new Intent(getActivity(), ModeSelectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
        } else {
            unlockPackageButton.setVisibility(View.GONE);
        }

        tenTimesButton.setBackgroundResource(R.drawable.buttons_ten_times_more);
        LinearLayout.LayoutParams extraButtonParams = (LinearLayout.LayoutParams) tenTimesButton.getLayoutParams();
        LinearLayout.LayoutParams nextLevelButtonParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
        LinearLayout.LayoutParams playAgainButtonParams = (LinearLayout.LayoutParams) replayButton.getLayoutParams();

        extraButtonParams.width = oneExtNewLevelButtonWidth;
        extraButtonParams.height = onePlayButtonWidth;
        tenTimesButton.setPivotX(oneExtNewLevelButtonWidth/2);
        tenTimesButton.setPivotY(onePlayButtonWidth/2);
        nextLevelButtonParams.height = onePlayButtonWidth;
        playAgainButtonParams.height = onePlayButtonWidth;
        nextLevelButtonParams.width = onePlayButtonWidth;
        playAgainButtonParams.width = onePlayButtonWidth;
        // Compact mode splits the row's spare width into four equal margins around the two round
        // buttons: (825-310)/4 = 128 px in the example.
        if(buttonsCompact&&!hasUnlockedPackage) {
            nextLevelButtonParams.leftMargin = nextLevelButtonParams.rightMargin = (buttonsLainoutParams.width - (onePlayButtonWidth * 2)) / 4;
            playAgainButtonParams.leftMargin = playAgainButtonParams.rightMargin = (buttonsLainoutParams.width - (onePlayButtonWidth * 2)) / 4;
        }else{
            extraButtonParams.leftMargin = extraMargin;
            extraButtonParams.rightMargin = extraMargin;
            nextLevelButtonParams.leftMargin = extraMargin;
            nextLevelButtonParams.rightMargin = extraMargin;
        }
        if(hasUnlockedPackage){
            unlockedPackageButtonParams.leftMargin = extraMargin;
            unlockedPackageButtonParams.rightMargin = extraMargin;
        }



        RelativeLayout.LayoutParams star1ImageParams = (RelativeLayout.LayoutParams) star1Image.getLayoutParams();
        RelativeLayout.LayoutParams star2ImageParams = (RelativeLayout.LayoutParams) star2Image.getLayoutParams();
        RelativeLayout.LayoutParams star3ImageParams = (RelativeLayout.LayoutParams) star3Image.getLayoutParams();

        // All three star images match the strip's height. The middle star's side margins spread
        // the three across the strip's width.
        star3ImageParams.height = star2ImageParams.height = star1ImageParams.height = starsLayoutParams.height;
        star3ImageParams.width = star2ImageParams.width = star1ImageParams.width = (int) (star1ImageParams.height/1.03f);
        star3ImageParams.bottomMargin = star2ImageParams.bottomMargin = star1ImageParams.bottomMargin = starsLayoutParams.bottomMargin;
        star2ImageParams.rightMargin = star2ImageParams.leftMargin =
                (starsLayoutParams.width -star1ImageParams.width*3 - 2)/2;


        ImageView levelUpCoinsImage = (ImageView)dialog.findViewById(R.id.levelUpCoinsImageView);
        RelativeLayout.LayoutParams levelUpCoinsImageParams = (RelativeLayout.LayoutParams) levelUpCoinsImage.getLayoutParams();
        levelUpCoinsImage.getLayoutParams().height = levelUpCoinsImageParams.height = (int) (dialogHeight/11.0f);

        levelUpCoinsImage.getLayoutParams().width = levelUpCoinsImageParams.width = (int) (levelUpCoinsImageParams.height*2.02f);
        levelUpCoinsImageParams.bottomMargin = (int) (dialogHeight/2f);
        levelUpCoinsImageParams.leftMargin = (int) (dialogWidth*0.65f);

        // The level-up coins image is shown only in training mode.
        if(isTrainingMode){
            levelUpCoinsImage.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Called from each star's end handler with the current pointsEarned, so the bar moves one step
     * per star.
     */
    private void updateProgress(int earnedPonts){
        // At zero the bar is empty and reads 0/xpToNext. Only outside training does the count then
        // go up by one.
        if(earnedPonts==0){
            String text = 0 + "/" + levelData.getXpToNextLevel();

            progressImage.getLayoutParams().width = (int) (progressBarWidth*(pointsEarned*100f/levelData.getXpToNextLevel()/100f));
            progressText.setText(text);
            xpText.setText(String.valueOf(levelData.getLevel()));
            if(!isTrainingMode) {
                pointsEarned++;
            }
        }else {
            pointsEarned++;

            // A negative count means the points still belong to the previous level. With
            // previousLevelTotal 20 and pointsEarned -1 after the increment, the bar reads 19/20.
            // From zero up, it is drawn against getXpToNextLevel.
            int pointsToDraw = pointsEarned < 0 ?previousLevelTotal+ pointsEarned : pointsEarned;
            int levelTotal = pointsEarned < 0 ? previousLevelTotal : levelData.getXpToNextLevel();
            progressImage.getLayoutParams().width = (int) (progressBarWidth * (pointsToDraw * 100f / levelTotal / 100f));
            String text = pointsToDraw + "/" + levelTotal;
            progressText.setText(text);
        }

    }

    /**
     * Start of the chain on first clears and daily games. The sound plays only when ScoreTracker
     * reports sound on.
     */
    private void animateStar1(){
        if(getActivity() != null) {
            if (ScoreTracker.isSoundOn(getActivity().getApplicationContext()))
                sounds.playStars();
        }
        star1Image.startAnimation(star1Anim);
        // The listener is attached right after startAnimation. The animation runs on later frames,
        // so onAnimationEnd still reaches it.
        star1Anim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                updateProgress(pointsEarned);
                star1Image.setVisibility(View.INVISIBLE);
                starsView.setBackgroundResource(R.drawable.stars_1);
                if(starCount>1){
                    animateStar2();
                }else{
                    tryLevelUp();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
    }

    private void animateStar2(){
        if(getActivity()!=null) {
            if (ScoreTracker.isSoundOn(getActivity().getApplicationContext()))
                sounds.playStars();
        }
        // The replay path can enter here directly. Star 1 is hidden and the strip is forced to one
        // star before star 2 scales in.
        star1Image.setVisibility(View.INVISIBLE);
        starsView.setBackgroundResource(R.drawable.stars_1);
        star2Image.setVisibility(View.VISIBLE);
        star2Image.startAnimation(star2Anim);
        star2Anim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                updateProgress(pointsEarned);
                star2Image.setVisibility(View.INVISIBLE);
                starsView.setBackgroundResource(R.drawable.stars_2);
                if(starCount>2){
                    animateStar3();
                }else{
                    tryLevelUp();
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
    }

    private void animateStar3(){
        if(getActivity()!=null) {
            if (ScoreTracker.isSoundOn(getActivity().getApplicationContext()))
                sounds.playStars();
        }
        // Can be the first animation on replay, so the earlier stars are hidden and the two-star
        // strip is set before star 3 appears.
        star1Image.setVisibility(View.INVISIBLE);
        star2Image.setVisibility(View.INVISIBLE);
        starsView.setBackgroundResource(R.drawable.stars_2);
        star3Image.setVisibility(View.VISIBLE);
        star3Image.startAnimation(star3Anim);
        star3Anim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                updateProgress(pointsEarned);
                star3Image.setVisibility(View.INVISIBLE);
                starsView.setBackgroundResource(R.drawable.stars_3);
                tryLevelUp();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
    }



    /**
     * Last step of every star path. It shows the buttons and, in training mode, plays the level-up
     * effects before showing the final progress values.
     */
    private void tryLevelUp(){
        System.out.println("_additional trytoLevelUp");
        if (hasUnlockedPackage) {
            unlockPackageButton.setVisibility(View.VISIBLE);
        }
        nextButton.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.VISIBLE);
        // The repeating pulse starts only if the ten-times button was not hidden earlier. That
        // covers training, a missing video ad and replays.
        if(!tenTimesHidden) {
            tenTimesButton.setVisibility(View.VISIBLE);
            if ((tenTimesButton.getVisibility() == View.VISIBLE) && (getActivity() != null) && (getActivity().getApplicationContext() != null)) {
                Animation tenTimesAnimation = AnimationUtils.loadAnimation(
                        getActivity().getApplicationContext(),
                        R.anim.new_game_icon_scale_anim);
                tenTimesAnimation.setRepeatCount(Animation.INFINITE);
                tenTimesButton.startAnimation(tenTimesAnimation);
            }
        }
            if(isTrainingMode){
            if((getActivity() != null)) {
                if ((ScoreTracker.isSoundOn(getActivity().getApplicationContext())))
                    AdHelper.getInstance(getActivity().getApplicationContext()).playLevelUp();
            }

            // When the level still has a character image, the character animates in with its new
            // background first. The frame sequence and number effects wait for that animation to
            // end.
            if(levelData.getLevel()<=GameProgress.getImageCount()){
                Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                        R.anim.character_anim);
                characterView.setAnimation(animation);
                characterView.setBackground(characterBackground);
                animation.start();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            AnimationDrawable anim = new AnimationDrawable();
                            anim.setOneShot(true);
                            for (int frameID : LevelPassedDialog.levelUpFrames) {
                                Drawable drawable = LevelPassedDialog.this.getResources().getDrawable(frameID);
                                if (drawable != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                        anim.addFrame(drawable, 60);
                                    } else {

                                        anim.addFrame(drawable, 60);
                                    }
                                }
                            }
                            // Briefly draws the bar against the previous level's total. The values
                            // set after the try block replace it with the current level's
                            // progress.
                            previousLevelTotal = levelData.getXpForLevel(levelData.getLevel() - 1);
                            progressImage.getLayoutParams().width = (int) (progressBarWidth * ((previousLevelTotal + pointsEarned) * 100f / previousLevelTotal / 100f));
                            dialog.findViewById(R.id.progressBg).setBackground(anim);
                            ((AnimationDrawable) dialog.findViewById(R.id.progressBg).getBackground()).start();

                            // animation for the numbers
                            Animation pauseAnimation = new ScaleAnimation(
                                    1, 1,  // Start and end values for the X axis scaling
                                    1, 1); // Start and end values for the Y axis scaling
                            pauseAnimation.setDuration(600);

                            Animation enlargeTextAnimation = new ScaleAnimation(
                                    0, 1.5f,  // Start and end values for the X axis scaling
                                    0, 1.5f, // Start and end values for the Y axis scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                            enlargeTextAnimation.setDuration(400);
                            enlargeTextAnimation.setFillAfter(true);
                            Animation normalizeTextAnimation = new ScaleAnimation(
                                    1f, 0.7f,  // Start and end values for the X axis scaling
                                    1, 0.7f, // Start and end values for the Y axis scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                            normalizeTextAnimation.setDuration(400);
                            pauseAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    xpText.setText(String.valueOf(levelData.getLevel()));
                                    xpText.startAnimation(enlargeTextAnimation);

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            xpText.startAnimation(pauseAnimation);
                            enlargeTextAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    xpText.startAnimation(normalizeTextAnimation);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } catch (OutOfMemoryError oom) {}
                        String text = levelData.getProgress() + "/" + levelData.getXpToNextLevel();
                        // The final width comes from the stored percentage. A 300 px bar at 40 %
                        // is 120 px.
                        progressImage.getLayoutParams().width = (int) (progressBarWidth * (levelData.getProgressPercent() / 100f));
                        progressText.setText(text);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }else {
                // Past the last character image, only the frame sequence and the final values are
                // shown, with no character or number animation.
                try {
                    AnimationDrawable anim = new AnimationDrawable();
                    anim.setOneShot(true);
                    for (int frameID : levelUpFrames) {
                        Drawable drawable = getResources().getDrawable(frameID);
                        if (drawable != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                anim.addFrame(drawable, 60);
                            } else {
                                anim.addFrame(drawable, 60);
                            }
                        }
                    }
                    dialog.findViewById(R.id.progressBg).setBackground(anim);

                    ((AnimationDrawable) dialog.findViewById(R.id.progressBg).getBackground()).start();
                } catch (OutOfMemoryError oom) {
                }
                String text = levelData.getProgress() + "/" + levelData.getXpToNextLevel();
                progressImage.getLayoutParams().width = (int) (progressBarWidth * (levelData.getProgressPercent() / 100f));
                progressText.setText(text);
                xpText.setText(String.valueOf(levelData.getLevel()));
            }
            }
        }



}
