/*
 * Runs the mode-selection screen: a stack of cards for the main sets, the construct set and the
 * additional sets, with progress bars, buy and info buttons, lock images and sale badges. onCreate
 * finds and wires the views, adjustLayout sizes them all from the screen width, and
 * updateModeButtons with setModeVisibility applies the lock and purchase flags from
 * SharedPreferences; onResume runs the state pass again. Almost every card view sends taps to
 * onClick, which either opens a buy dialog or writes the chosen mode and level set into the static
 * AppSettings fields. It then starts PackMenu, or in mixed-levels mode launches the level
 * directly. The clickBusy, dialogBusy and launchingActivity flags refuse repeated taps until
 * something clears them.
 */
package com.dralavia.waterpipespuzzle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.billing.BillingManager;
import com.dralavia.waterpipespuzzle.billing.BuyPackageDialog;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.characterinfo.LockedInfoDialog;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the one click listener for card containers, titles, icons, progress views, buy and info
 * buttons and sale badges, so the id switch in onClick decides what each tap does. Of the
 * GameActionListener methods, only onPackUnlocked does any work here.
 */
public class ModeSelectionActivity extends FragmentActivity implements View.OnClickListener, GameActionListener {

    /**
     * Large image buttons of the main, pressure, multivalve and fire cards; adjustLayout sizes all
     * four, and setupModeButton gives the last three their lock or open behaviour.
     */
    private ImageView pressureModeImage, normalModeImage, multivalveModeImage, fireModeImage;
    /**
     * Holds the per-package bought flags and the per-mode unlock flags that every state pass
     * reads; it is loaded in onCreate before adjustLayout or updateModeButtons run.
     */
    private SharedPreferences prefs;
    /**
     * Receives the mode_selected_event from logModeSelected; it is assigned in onCreate before
     * updateModeButtons attaches any listener that logs.
     */
    private FirebaseAnalytics analytics;

    /**
     * Filled by adjustLayout in MODE_TITLE_VIEW_IDS order, so index 1 is the pressure title, 2
     * multivalve and 3 fire; setupModeButton relies on these indices when it recolours titles.
     */
    private TextView[] modeTitles;
    /**
     * Created on the first locked tap and reused after that; setLockInfo refreshes its content on
     * each tap.
     */
    private LockedInfoDialog lockedInfoDialog;
    private Button buyNormalButton, buyFireButton, buyMultivalveButton, buyPressureButton, buyConstructButton;
    /**
     * Set on entry to onClick and cleared by showBuyDialog and onResume; while it is true, onClick
     * returns at once, so a quick second tap cannot start a second screen.
     */
    private boolean clickBusy = false;
    /**
     * A new dialog replaces this field on every buy request, and onPackUnlocked dismisses it if it
     * is still attached.
     */
    private BuyPackageDialog buyPackageDialog;
    /**
     * Shared by the lock dialog and the buy dialog, so only one of the two can be requested at a
     * time; a request made while it is set is ignored.
     */
    private boolean dialogBusy = false;
    /**
     * Card containers. adjustLayout gives all nine the same size and margins, and onCreate then
     * stacks some of them with RelativeLayout BELOW rules.
     */
    private RelativeLayout normalModeLayout, multivalveModeLayout, pressureModeLayout, fireModeLayout,
            normalAdditionalLayout, constructModeLayout, pressureAdditionalLayout, fireAdditionalLayout, multivalveAdditionalLayout;
    /**
     * Progress fills; setProgressBitmap puts a scaled bitmap into each one, and visibility follows
     * the lock and purchase state.
     */
    private ImageView normalProgress, multivalveProgress, pressureProgress, fireProgress, normalAdditionalProgress, constructProgress,
            pressureAdditionalProgress, fireAdditionalProgress, multivalveAdditionalProgress;
    /**
     * Frames behind the fills, sized to match them and shown or hidden together with their fill.
     */
    private ImageView normalProgressBg, multivalveProgressBg, pressureProgressBg, fireProgressBg, normalAdditionalProgressBg,
                      pressureAdditionalProgressBg, fireAdditionalProgressBg, multivalveAdditionalProgressBg, constructProgressBg;

    /**
     * Parallel to MODE_TITLE_STRINGS: the view at index i gets the string at index i, and the same
     * order fixes the modeTitles indices.
     */
    private static final int[] MODE_TITLE_VIEW_IDS = {
            R.id.normalModeTitleText, R.id.pressureModeTitleText, R.id.multivalveModeTitleText,
            R.id.fireModeTitleText, R.id.normalAdditionalTitleText, R.id.constructModeTitleText,
            R.id.pressureAdditionalTitleText, R.id.fireAdditionalTitleText,
            R.id.multivalveAdditionalTitleText
    };

    /**
     * The additional pressure, fire and multivalve cards reuse their main mode titles; only the
     * normal additional card, at index 4, has a title of its own.
     */
    private static final int[] MODE_TITLE_STRINGS = {
            R.string.classic_mode_title, R.string.pressure_mode_title, R.string.multivalve_mode_title,
            R.string.fire_mode_title, R.string.mega_hard_mode_title, R.string.construct_mode_title,
            R.string.pressure_mode_title, R.string.fire_mode_title, R.string.multivalve_mode_title
    };

    /**
     * adjustLayout makes each icon a square at 0.95 of the card height, then widens index 4, the
     * normal additional icon, by a factor of 1.57.
     */
    private static final int[] MODE_ICON_IDS = {
            R.id.normalModeIcon, R.id.pressureModeIcon, R.id.multivalveModeIcon, R.id.fireModeIcon,
            R.id.normalAdditionalModeIcon, R.id.constructModeIcon, R.id.pressureAdditionalModeIcon,
            R.id.fireAdditionalModeIcon, R.id.multivalveAdditionalModeIcon
    };
    /**
     * Lock images over the pressure, fire and multivalve cards. They are found in adjustLayout,
     * and setupModeButton makes a tap on each one open the lock dialog for its own mode.
     */
    private ImageView pressureLocked, fireLocked, multivalveLocked;

    /**
     * Counts taps on the credits image; the listener in adjustLayout shows a notice at 7 and
     * starts the count over, and onResume also clears it.
     */
    int secretTapCount = 0;
    /**
     * Sale badges, hidden until adjustForSale picks a card; a tap on one goes to the same onClick
     * case as that card's buy button.
     */
    ImageView pressureSale, multivalveSale, fireSale, constructSale, normalSale;
    /**
     * Each info button opens the buy dialog for its mode whether or not the package is bought;
     * setModeVisibility hides it once the package is bought.
     */
    private Button infoButtonNormal;
    private Button infoButtonMultivalve;
    private Button infoButtonFire;
    private Button infoButtonPressure;
    private Button infoButtonConstruct;
    /**
     * Offer index from DailyOfferDialog; -1 means no offer has been chosen. Only the values 3 to 7
     * change a card, as adjustForSale shows.
     */
    private int saleItemIndex = -1;
    /**
     * Loaded by adjustForSale and cancelled by setModeVisibility when a bought package's badge is
     * hidden; it stays null until an offer is shown.
     */
    private Animation saleAnimation;
    /**
     * Set by launchLevel and cleared only in onResume, so each visit to this screen can start at
     * most one level screen.
     */
    private boolean launchingActivity = false;

    /**
     * Starts the next level of the stored package and postfix. The unlocked count serves as the
     * 0-based stage, so with 12 levels unlocked levelIntent opens level 13. The count is read and
     * printed even when the call is then dropped.
     */
    public void launchLevel() {
        int stageId = LevelStateManager.getUnlockedLevelsCount(AppSettings.currentPackage, AppSettings.levelSetPostfix );

        System.out.println("LEVEL_NUM__ stageId = " + stageId);
        System.out.println("LEVEL_NUM__ currType = " + AppSettings.currentPackage);
        System.out.println("LEVEL_NUM__ isAdditional = " + AppSettings.levelSetPostfix);

        if( launchingActivity )
            return;
        // Set before startActivity, so a second call that arrives before the level screen covers
        // this one returns without starting anything.
        launchingActivity = true;

        startActivity(levelIntent(this, stageId));
    }

    /**
     * Builds the intent that opens level stageId + 1 of AppSettings.currentPackage and
     * AppSettings.levelSetPostfix; PackMenu uses it too.
     */
    static Intent levelIntent(Context context, int stageId) {
        Intent intent;
        // Stage 0 goes to training whatever the other flags say, and it arrives as level 1.
        boolean trainingLevel = stageId == 0;
        // These counts lead to training only in mixed-levels mode and only for main levels (empty
        // postfix).
        boolean standardTraining = stageId == 10 || stageId == 17 || stageId == 28 ||
                stageId == 56 || stageId == 120 || stageId == 199;
        // Worked example: stageId 17 with mixedLevelsMode on and an empty postfix gives training;
        // the same 17 with the postfix _additional fails this test and falls through to the
        // branches below.
        if( trainingLevel || (AppSettings.mixedLevelsMode && AppSettings.levelSetPostfix.isEmpty() && standardTraining ))
        {
            intent = new Intent( context, TrainingScreenGamePlay.class );
        }
        else if( !AppSettings.turnBasedLevelsFolder.isEmpty() )
        {
            // A non-empty turn-based folder sends every stage that was not already sent to
            // training to PlumberGamePlay, so the newLevelsFolder test below runs only when that
            // folder is empty.
            intent = new Intent( context, PlumberGamePlay.class );
        }
        else if( !AppSettings.newLevelsFolder.isEmpty() && AppSettings.currentPackage == GameMode.N &&
                (AppSettings.levelSetPostfix.isEmpty() &&
                        (stageId==10 || stageId==23)) ) {
            // Stages 10 and 23 of the main N set go to training when newLevelsFolder is set, the
            // turn-based folder is empty and the first training test failed.
            intent = new Intent( context, TrainingScreenGamePlay.class );
        }
        else
        {
            // Every remaining case plays as an ordinary level.
            intent = new Intent( context, PlumberGamePlay.class );
        }

        // The extras carry the 1-based level number, the package's toString in lower case
        // (Locale.US keeps the case mapping the same on every device) and the postfix unchanged.
        intent.putExtra( "com.dralavia.waterpipespuzzle.levelnum", stageId + 1 );
        intent.putExtra( "com.dralavia.waterpipespuzzle.levelgroup", AppSettings.currentPackage.toString().toLowerCase(Locale.US));
        intent.putExtra( "_additional", AppSettings.levelSetPostfix );

        return intent;
    }

    /**
     * Reads the five bought flags, false when unset, and passes setModeVisibility the inverse, so
     * an unbought package shows its buy button; it runs from updateModeButtons and from
     * onPackUnlocked.
     */
    private void updatePackageStates() {
        boolean normalBought = prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_NORMAL_WAS_BOUGHT", false);
        boolean constructBought = prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT", false);
        boolean pressureBought = prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_PRESSURE_WAS_BOUGHT", false);
        boolean fireBought = prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT", false);
        boolean multivalveBought = prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_MULTIVALVE_WAS_BOUGHT", false);

        // Construct goes through the same call; its case in setModeVisibility hides its main
        // progress, because it has no additional set.
        setModeVisibility(GameMode.N, !normalBought);
        setModeVisibility(GameMode.C, !constructBought);
        setModeVisibility(GameMode.P, !pressureBought);
        setModeVisibility(GameMode.F, !fireBought);
        setModeVisibility(GameMode.M, !multivalveBought);
    }

    /**
     * Redraws all nine bars: the five main sets with an empty postfix and the four additional sets
     * with _additional. Construct has only its main bar.
     */
    private void updateProgressBars() {
        setProgressBitmap(normalProgress, GameMode.N, "");
        setProgressBitmap(pressureProgress, GameMode.P, "");
        setProgressBitmap(multivalveProgress, GameMode.M, "");
        setProgressBitmap(fireProgress, GameMode.F, "");
        setProgressBitmap(constructProgress, GameMode.C, "");

        setProgressBitmap(normalAdditionalProgress, GameMode.N, "_additional");
        setProgressBitmap(fireAdditionalProgress, GameMode.F, "_additional");
        setProgressBitmap(multivalveAdditionalProgress, GameMode.M, "_additional");
        setProgressBitmap(pressureAdditionalProgress, GameMode.P, "_additional");
    }

    /**
     * Draws one bar as the square drawable stretched to the unlocked share of the available width.
     * Every bar takes its size from normalProgress, which adjustLayout sizes the same as the rest,
     * so adjustLayout must run first. Example with width 300 and height 40: the minimum width is
     * 22 px; 50 of 200 stages gives 25 percent, a bar 75 by 37 px; 1 of 200 gives 1.5 px, which is
     * raised to 22.
     */
    private void setProgressBitmap(ImageView targetProgressView, GameMode type, String postfix) {
        int barHeight = normalProgress.getLayoutParams().height;
        float progressBarMaxAvailableWidth = normalProgress.getLayoutParams().width;
        int minimumProgressbarWidth = (int) (progressBarMaxAvailableWidth / 13.6f);
        Bitmap progressBarBitmap;

        // LevelStateManager is initialised for this exact type and postfix before its unlocked
        // count is read.
        LevelStateManager.init(getApplicationContext(), type, postfix);
        int totalStages;
        // An empty postfix uses the main level total; any other postfix uses the additional total.
        if( postfix.isEmpty() )
            totalStages = type.getTotalLevelsCount();
        else
            totalStages = type.getAdditionalLevelsCount();

        int unlockedStages = LevelStateManager.getUnlockedLevelsCount(type, postfix);

        float percentage = 100f * unlockedStages / totalStages;

        // The black background shows through wherever the bitmap does not cover the view.
        targetProgressView.setBackgroundColor(Color.BLACK);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.square );
        if( unlockedStages == 0 ) {
            targetProgressView.setImageBitmap(null);
            progressBarBitmap = Bitmap.createScaledBitmap(bmp, minimumProgressbarWidth, (int)(barHeight*0.93f), false);
        } else {
            // From here on percentage holds a pixel width, not a percent, and it is never less
            // than the minimum width.
            percentage = Math.max(minimumProgressbarWidth, progressBarMaxAvailableWidth * percentage / 100f);
            progressBarBitmap = Bitmap.createScaledBitmap(bmp, (int) percentage, (int)(barHeight*0.93f), false);
        }
        targetProgressView.setImageBitmap(progressBarBitmap);
    }

    /**
     * Gets the unlocked modes and their required levels from GameProgress, applies them to the
     * three lockable cards, then reapplies the purchase state. It writes to modeTitles and the
     * lock images that adjustLayout sets up, so it must run after adjustLayout, both in onCreate
     * and in onResume.
     */
    private void updateModeButtons() {
        GameProgress gameProgress = GameProgress.getInstance(getApplicationContext());
        ArrayList<GameMode> unlockedModes = gameProgress.getUnlockedPackages(getApplicationContext());

        // Only P, M and F can be locked; the normal and construct cards have no lock image.
        setupModeButton(pressureModeImage, GameMode.P, unlockedModes.contains(GameMode.P),
                gameProgress.getRequiredLevel(GameMode.P));
        setupModeButton(multivalveModeImage, GameMode.M, unlockedModes.contains(GameMode.M),
                gameProgress.getRequiredLevel(GameMode.M));
        setupModeButton(fireModeImage, GameMode.F, unlockedModes.contains(GameMode.F),
                gameProgress.getRequiredLevel(GameMode.F));

        // The purchase pass runs after the lock pass, so buy buttons and additional progress
        // reflect the bought flags whatever the lock branch did.
        updatePackageStates();
    }

    /**
     * Applies the locked or open look to one of the three gated mode cards. requiredLevel is
     * handed to the lock dialog.
     */
    private void setupModeButton(ImageView modeButton, final GameMode mode, boolean unlocked, final int requiredLevel) {
        // One listener serves the card image, its lock image and, in the locked branch, its title
        // and icon. It logs a locked selection and shows the lock dialog, and it does nothing
        // while dialogBusy is set.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( dialogBusy )
                    return;
                dialogBusy = true;
                logModeSelected(mode, "locked", "");
                if( lockedInfoDialog == null )
                    lockedInfoDialog = new LockedInfoDialog();
                // setLockInfo runs on every tap, so a reused dialog always shows the required
                // level and mode of the card just tapped.
                lockedInfoDialog.setLockInfo(requiredLevel, mode);
                // No dialog is shown while the activity is finishing. An IllegalStateException
                // from the call below clears dialogBusy, so the tap cannot end the screen and a
                // later tap tries again.
                if( !isFinishing() ) {
                    try {
                        lockedInfoDialog.show(getSupportFragmentManager(), "locked_package");
                    } catch (IllegalStateException e) {
                        dialogBusy = false;
                    }
                }
            }
        };
        // The image gets the lock listener first; the open branch below replaces it with this
        // activity's onClick.
        modeButton.setOnClickListener(listener);
        // each lock icon opens the dialog of its own mode
        (mode == GameMode.P ? pressureLocked : mode == GameMode.M ? multivalveLocked : fireLocked).setOnClickListener(listener);

        // In mixed-levels mode nothing below is applied. The cards keep the lock listener set above.
        if (AppSettings.mixedLevelsMode)
            return;

        // The branch depends on both the unlocked list and the mode's package-unlock preference,
        // which is false when unset. When unlocked is true and that preference is false, the card
        // gets the lock image, the locked background, black title text and hidden progress; every
        // other combination takes the open branch.
        if (unlocked && !prefs.getBoolean(mode.getPackageUnlockPref(), false)) {
            switch (mode) {
                case P:
                    pressureLocked.setVisibility(View.VISIBLE);
                    modeButton.setBackgroundResource(R.drawable.modes_locked);
                    // Index 1 of modeTitles is the pressure title, from MODE_TITLE_VIEW_IDS order.
                    modeTitles[1].setTextColor(Color.parseColor("#000000"));
                    pressureProgressBg.setVisibility(View.GONE);
                    pressureProgress.setVisibility(View.GONE);
                    // The title and icon are moved to the lock listener, replacing the onClick
                    // that adjustLayout gave them.
                    findViewById(R.id.pressureModeTitleText).setOnClickListener(listener);
                    findViewById(R.id.pressureModeIcon).setOnClickListener(listener);
                    break;
                case F:
                    fireLocked.setVisibility(View.VISIBLE);
                    modeButton.setBackgroundResource(R.drawable.modes_locked);
                    modeTitles[3].setTextColor(Color.parseColor("#000000"));
                    fireProgressBg.setVisibility(View.GONE);
                    fireProgress.setVisibility(View.GONE);
                    findViewById(R.id.fireModeTitleText).setOnClickListener(listener);
                    findViewById(R.id.fireModeIcon).setOnClickListener(listener);
                    break;
                case M:
                    multivalveLocked.setVisibility(View.VISIBLE);
                    modeButton.setBackgroundResource(R.drawable.modes_locked);
                    modeTitles[2].setTextColor(Color.parseColor("#000000"));
                    multivalveProgressBg.setVisibility(View.GONE);
                    multivalveProgress.setVisibility(View.GONE);
                    findViewById(R.id.multivalveModeTitleText).setOnClickListener(listener);
                    findViewById(R.id.multivalveModeIcon).setOnClickListener(listener);
                    break;
            }
        } else {
            // The image is wired to onClick and then hidden, so in this branch taps reach onClick
            // through the card container, title, icon and progress views.
            modeButton.setOnClickListener(this);
            modeButton.setVisibility(View.GONE);
            switch (mode) {
                case P:
                    pressureLocked.setVisibility(View.GONE);
                    // Resource 0 removes the locked background that an earlier pass may have set.
                    modeButton.setBackgroundResource(0);
                    // The title goes back to its open colour, undoing the black set by the locked
                    // branch on an earlier pass.
                    modeTitles[1].setTextColor(Color.parseColor("#113249"));
                    pressureProgressBg.setVisibility(View.VISIBLE);
                    pressureProgress.setVisibility(View.VISIBLE);
                    findViewById(R.id.pressureModeTitleText).setOnClickListener(this);
                    findViewById(R.id.pressureModeIcon).setOnClickListener(this);
                    break;
                case F:
                    fireLocked.setVisibility(View.GONE);
                    modeButton.setBackgroundResource(0);
                    modeTitles[3].setTextColor(Color.parseColor("#113249"));
                    fireProgressBg.setVisibility(View.VISIBLE);
                    fireProgress.setVisibility(View.VISIBLE);
                    // modeTitles[3] is the same view that R.id.fireModeTitleText names, so this
                    // matches the other two cases.
                    modeTitles[3].setOnClickListener(this);
                    findViewById(R.id.fireModeIcon).setOnClickListener(this);
                    break;
                case M:
                    multivalveLocked.setVisibility(View.GONE);
                    modeButton.setBackgroundResource(0);
                    modeTitles[2].setTextColor(Color.parseColor("#113249"));
                    multivalveProgressBg.setVisibility(View.VISIBLE);
                    multivalveProgress.setVisibility(View.VISIBLE);
                    findViewById(R.id.multivalveModeTitleText).setOnClickListener(this);
                    findViewById(R.id.multivalveModeIcon).setOnClickListener(this);
                    break;
            }
        }
    }

    /**
     * Maps the tapped view to a mode and level set. Unbought packages and every info button open
     * the buy dialog and return, and showBuyDialog clears clickBusy so the next tap is accepted.
     * Otherwise clickBusy stays set until onResume. An unmatched id leaves selectedType null, so
     * the next screen opens with whatever package and postfix AppSettings already held.
     */
    @Override
    public void onClick(View v) {
        if (clickBusy) return;
        clickBusy = true;

        // PackMenu is the target outside mixed-levels mode; the intent is built even when a case
        // returns early.
        Intent intent = new Intent(ModeSelectionActivity.this, PackMenu.class);
        GameMode selectedType = null;
        String postfix = "";

        // buy buttons and sale badges open the additional levels once the package is bought
        switch (v.getId()) {
            // The buy button, the sale badge and every part of the normal additional card share
            // this case.
            case R.id.buyNormalButton:
            case R.id.normalAdditionalModeIcon:
            case R.id.normalAdditionalLevelsLayout:
            case R.id.normalAdditionalTitleText:
            case R.id.normalAdditionalProgressBg:
            case R.id.normalAdditionalProgressImageView:
            case R.id.normalSale:
                // Bought: open the normal additional levels. Not bought: offer the product key
                // that BillingManager maps to this bought flag.
                if( prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_NORMAL_WAS_BOUGHT", false) )
                {
                    selectedType = GameMode.N;
                    postfix = "_additional";
                } else {
                    showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_NORMAL_WAS_BOUGHT"), GameMode.N);
                    return;
                }
                break;

            case R.id.buyMultivalveButton:
            case R.id.multivalveAdditionalModeIcon:
            case R.id.multivalveAdditionalLevelsLayout:
            case R.id.multivalveAdditionalTitleText:
            case R.id.multivalveAdditionalProgressBg:
            case R.id.multivalveAdditionalProgressImageView:
            case R.id.multivalveSale:
                if( prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_MULTIVALVE_WAS_BOUGHT", false) )
                {
                    selectedType = GameMode.M;
                    postfix = "_additional";
                } else {
                    showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_MULTIVALVE_WAS_BOUGHT"), GameMode.M);
                    return;
                }
                break;

            case R.id.buyPressureButton:
            case R.id.pressureAdditionalModeIcon:
            case R.id.pressureAdditionalLevelsLayout:
            case R.id.pressureAdditionalTitleText:
            case R.id.pressureAdditionalProgressBg:
            case R.id.pressureAdditionalProgressImageView:
            case R.id.pressureSale:
                if( prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_PRESSURE_WAS_BOUGHT", false) )
                {
                    selectedType = GameMode.P;
                    postfix = "_additional";
                } else {
                    showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_PRESSURE_WAS_BOUGHT"), GameMode.P);
                    return;
                }
                break;

            case R.id.buyFireButton:
            case R.id.fireAdditionalModeIcon:
            case R.id.fireAdditionalLevelsLayout:
            case R.id.fireAdditionalTitleText:
            case R.id.fireAdditionalProgressBg:
            case R.id.fireAdditionalProgressImageView:
            case R.id.fireSale:
                if( prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT", false) )
                {
                    selectedType = GameMode.F;
                    postfix = "_additional";
                } else {
                    showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT"), GameMode.F);
                    return;
                }
                break;

            // Info buttons open the buy dialog without checking whether the package is bought.
            case R.id.infoButtonPressure:
                showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_PRESSURE_WAS_BOUGHT"), GameMode.P);
                return;
            case R.id.infoButtonNormal:
                showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_NORMAL_WAS_BOUGHT"), GameMode.N);
                return;
            case R.id.infoButtonMultivalve:
                showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_MULTIVALVE_WAS_BOUGHT"), GameMode.M);
                return;
            case R.id.infoButtonFire:
                showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT"), GameMode.F);
                return;
            case R.id.infoButtonConstruct:
                showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT"), GameMode.C);
                return;

            // The main normal card has no purchase or lock check and always selects N with an
            // empty postfix.
            case R.id.normalModeLayout:
            case R.id.normalModeIcon:
            case R.id.normalModeTitleText:
            case R.id.normalModeProgressBg:
            case R.id.normalModeProgressImageView:
                selectedType = GameMode.N;
                break;

            // Construct has no additional set, so once it is bought it opens with the empty
            // postfix.
            case R.id.buyConstructButton:
            case R.id.constructModeLayout:
            case R.id.constructModeIcon:
            case R.id.constructModeTitleText:
            case R.id.constructProgressBg:
            case R.id.constructModeProgressImageView:
            case R.id.constructSale:
                if (prefs.getBoolean("com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT", false)) {
                    selectedType = GameMode.C;
                }
                else
                {
                    showBuyDialog(BillingManager.findKeyByValue(BillingManager.packFlagKeys, "com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT"), GameMode.C);
                    return;
                }
                break;

            // Main fire, pressure and multivalve taps select the mode with no purchase check;
            // whether a locked card's views get here depends on setupModeButton, which moves some
            // of them to the lock dialog.
            case R.id.fireModeButton:
            case R.id.fireModeLayout:
            case R.id.fireModeIcon:
            case R.id.fireModeTitleText:
            case R.id.fireProgressBg:
            case R.id.fireModeProgressImageView:
                selectedType = GameMode.F;
                break;

            case R.id.pressureModeButton:
            case R.id.pressureModeLayout:
            case R.id.pressureModeIcon:
            case R.id.pressureModeTitleText:
            case R.id.pressureProgressBg:
            case R.id.pressureModeProgressImageView:
                selectedType = GameMode.P;
                break;

            case R.id.multivalveModeButton:
            case R.id.multivalveModeLayout:
            case R.id.multivalveModeIcon:
            case R.id.multivalveModeTitleText:
            case R.id.multivalveProgressBg:
            case R.id.multivalveModeProgressImageView:
                selectedType = GameMode.M;
                break;

            default:
                break;
        }

        // The intent carries no extras. The choice reaches the next screen only through
        // AppSettings.currentPackage and AppSettings.levelSetPostfix.
        if( selectedType != null) {
            // Analytics records the mode with its postfix as unlocked before the statics change.
            logModeSelected(selectedType, "unlocked", postfix);
            // These statics are read by the next screen and by launchLevel; they are written only
            // when a case matched.
            AppSettings.currentPackage = selectedType;
            AppSettings.levelSetPostfix = postfix;
        }

        // In mixed-levels mode PackMenu is skipped and the stored package's level starts directly.
        if (AppSettings.mixedLevelsMode){
            launchLevel();
        } else
            startActivity(intent);
    }

    /**
     * Sends one mode_selected_event with one parameter joining mode, postfix and state. For N,
     * _additional and unlocked, the value is N's string followed by _additional_unlocked.
     */
    private void logModeSelected(GameMode type, String unlocked, String postfix) {
        Bundle eventParams = new Bundle();
        eventParams.putString("mode_selected", type.toString() + postfix + "_" + unlocked );
        analytics.logEvent("mode_selected_event", eventParams);
    }

    /**
     * Clears clickBusy first, so a refused or failed dialog never blocks later card taps.
     * productId comes from BillingManager.findKeyByValue on the package's bought flag and goes to
     * the dialog as found.
     */
    private void showBuyDialog(String productId, GameMode type) {
        clickBusy = false;
        if( dialogBusy )
            return;
        // dialogBusy stays set after the dialog is shown, so further lock or buy requests are
        // ignored while it is up.
        dialogBusy = true;

        // Each request builds a new dialog and sets its package and product before showing it.
        buyPackageDialog = new BuyPackageDialog();
        buyPackageDialog.setPackage( type, productId );
        // Nothing is shown while finishing. An IllegalStateException from the call below clears
        // dialogBusy so the screen stays up and a later tap tries again.
        if( !isFinishing() && !buyPackageDialog.isAdded() ) {
            try {
                buyPackageDialog.show(getSupportFragmentManager(), "buy_package_dialog");
            } catch (IllegalStateException e) {
                dialogBusy = false;
            }
        }
    }

    /**
     * Builds the screen in a fixed order: views are found and wired to onClick, adjustLayout sizes
     * them, updateModeButtons applies locks and purchases, the daily-offer callback is registered
     * and any current offer applied, and last the card stacking rules are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_selection_new);
        // Constructs a BillingManager with this activity; this class keeps no reference to it.
        new BillingManager(this);

        // Every purchase and unlock flag this screen reads lives in this one private preferences
        // file.
        prefs = this.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);

        normalModeImage = (ImageView) findViewById(R.id.normalModeButton);
        multivalveModeImage = (ImageView) findViewById(R.id.multivalveModeButton);
        pressureModeImage = (ImageView) findViewById(R.id.pressureModeButton);
        fireModeImage = (ImageView) findViewById(R.id.fireModeButton);

        buyNormalButton = (Button) findViewById(R.id.buyNormalButton);
        buyConstructButton = (Button) findViewById(R.id.buyConstructButton);
        buyPressureButton = (Button) findViewById(R.id.buyPressureButton);
        buyFireButton = (Button) findViewById(R.id.buyFireButton);
        buyMultivalveButton = (Button) findViewById(R.id.buyMultivalveButton);
        buyNormalButton.setOnClickListener(this);
        buyFireButton.setOnClickListener(this);
        buyMultivalveButton.setOnClickListener(this);
        buyPressureButton.setOnClickListener(this);
        buyConstructButton.setOnClickListener(this);

        // All nine containers forward taps to onClick, where the container's id picks the case.
        normalModeLayout = (RelativeLayout) findViewById(R.id.normalModeLayout);
        multivalveModeLayout = (RelativeLayout) findViewById(R.id.multivalveModeLayout);
        pressureModeLayout = (RelativeLayout) findViewById(R.id.pressureModeLayout);
        fireModeLayout = (RelativeLayout) findViewById(R.id.fireModeLayout);
        normalAdditionalLayout = (RelativeLayout) findViewById(R.id.normalAdditionalLevelsLayout);
        constructModeLayout = (RelativeLayout) findViewById(R.id.constructModeLayout);
        pressureAdditionalLayout = (RelativeLayout) findViewById(R.id.pressureAdditionalLevelsLayout);
        fireAdditionalLayout = (RelativeLayout) findViewById(R.id.fireAdditionalLevelsLayout);
        multivalveAdditionalLayout = (RelativeLayout) findViewById(R.id.multivalveAdditionalLevelsLayout);
        normalModeLayout.setOnClickListener(this);
        multivalveModeLayout.setOnClickListener(this);
        pressureModeLayout.setOnClickListener(this);
        fireModeLayout.setOnClickListener(this);
        normalAdditionalLayout.setOnClickListener(this);
        constructModeLayout.setOnClickListener(this);
        pressureAdditionalLayout.setOnClickListener(this);
        fireAdditionalLayout.setOnClickListener(this);
        multivalveAdditionalLayout.setOnClickListener(this);

        // Progress fills forward taps too, so tapping a bar acts like tapping its card.
        normalProgress = (ImageView) findViewById(R.id.normalModeProgressImageView);
        multivalveProgress = (ImageView) findViewById(R.id.multivalveModeProgressImageView);
        pressureProgress = (ImageView) findViewById(R.id.pressureModeProgressImageView);
        fireProgress = (ImageView) findViewById(R.id.fireModeProgressImageView);
        normalAdditionalProgress = (ImageView) findViewById(R.id.normalAdditionalProgressImageView);
        constructProgress = (ImageView) findViewById(R.id.constructModeProgressImageView);
        pressureAdditionalProgress = (ImageView) findViewById(R.id.pressureAdditionalProgressImageView);
        fireAdditionalProgress = (ImageView) findViewById(R.id.fireAdditionalProgressImageView);
        multivalveAdditionalProgress = (ImageView) findViewById(R.id.multivalveAdditionalProgressImageView);
        normalProgress.setOnClickListener(this);
        multivalveProgress.setOnClickListener(this);
        pressureProgress.setOnClickListener(this);
        fireProgress.setOnClickListener(this);
        normalAdditionalProgress.setOnClickListener(this);
        constructProgress.setOnClickListener(this);
        pressureAdditionalProgress.setOnClickListener(this);
        fireAdditionalProgress.setOnClickListener(this);
        multivalveAdditionalProgress.setOnClickListener(this);

        normalProgressBg = (ImageView) findViewById(R.id.normalModeProgressBg);
        multivalveProgressBg = (ImageView) findViewById(R.id.multivalveProgressBg);
        pressureProgressBg = (ImageView) findViewById(R.id.pressureProgressBg);
        fireProgressBg = (ImageView) findViewById(R.id.fireProgressBg);
        normalAdditionalProgressBg = (ImageView) findViewById(R.id.normalAdditionalProgressBg);
        constructProgressBg = (ImageView) findViewById(R.id.constructProgressBg);
        pressureAdditionalProgressBg = (ImageView) findViewById(R.id.pressureAdditionalProgressBg);
        fireAdditionalProgressBg = (ImageView) findViewById(R.id.fireAdditionalProgressBg);
        multivalveAdditionalProgressBg = (ImageView) findViewById(R.id.multivalveAdditionalProgressBg);
        normalProgressBg.setOnClickListener(this);
        multivalveProgressBg.setOnClickListener(this);
        pressureProgressBg.setOnClickListener(this);
        fireProgressBg.setOnClickListener(this);
        constructProgressBg.setOnClickListener(this);
        normalAdditionalProgressBg.setOnClickListener(this);
        pressureAdditionalProgressBg.setOnClickListener(this);
        fireAdditionalProgressBg.setOnClickListener(this);
        multivalveAdditionalProgressBg.setOnClickListener(this);

        // Sale badges are found here and wired to onClick; adjustLayout sizes them and
        // adjustForSale shows one.
        pressureSale = (ImageView) findViewById(R.id.pressureSale);
        multivalveSale = (ImageView) findViewById(R.id.multivalveSale);
        fireSale = (ImageView) findViewById(R.id.fireSale);
        constructSale = (ImageView) findViewById(R.id.constructSale);
        normalSale = (ImageView) findViewById(R.id.normalSale);
        System.out.println("SALE__ id view = " + constructSale.getId());
        fireSale.setOnClickListener(this);
        multivalveSale.setOnClickListener(this);
        pressureSale.setOnClickListener(this);
        constructSale.setOnClickListener(this);
        normalSale.setOnClickListener(this);

        // Analytics is set here, before updateModeButtons attaches the lock listeners that call
        // logModeSelected.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // Info buttons all go to onClick, which always opens the buy dialog for their mode.
        infoButtonMultivalve = (Button) findViewById(R.id.infoButtonMultivalve);
        infoButtonConstruct = (Button) findViewById(R.id.infoButtonConstruct);
        infoButtonFire = (Button) findViewById(R.id.infoButtonFire);
        infoButtonPressure = (Button) findViewById(R.id.infoButtonPressure);
        infoButtonNormal = (Button) findViewById(R.id.infoButtonNormal);
        infoButtonMultivalve.setOnClickListener(this);
        infoButtonConstruct.setOnClickListener(this);
        infoButtonFire.setOnClickListener(this);
        infoButtonPressure.setOnClickListener(this);
        infoButtonNormal.setOnClickListener(this);

        // adjustLayout must run before updateModeButtons, because it fills modeTitles and finds
        // the lock images that setupModeButton writes to.
        adjustLayout();
        updateModeButtons();
        // Stored in a static field so it can be triggered from outside this activity; onDestroy
        // clears it. When no offer is flagged, every badge is stopped and hidden and every buy
        // button returns to the modes_buy_199 background. Otherwise the offer index is fetched or
        // picked and applied.
        AppSettings.dailyOfferCallback = new Callback() {
            @Override
            public void onReady() {
                System.out.println("DAILYOFFER callback");
                if( !AppSettings.dailyOfferShown ) {
                    constructSale.clearAnimation();
                    constructSale.setVisibility(View.GONE);
                    fireSale.clearAnimation();
                    fireSale.setVisibility(View.GONE);
                    pressureSale.clearAnimation();
                    pressureSale.setVisibility(View.GONE);
                    multivalveSale.clearAnimation();
                    multivalveSale.setVisibility(View.GONE);
                    normalSale.clearAnimation();
                    normalSale.setVisibility(View.GONE);


                    buyFireButton.setBackgroundResource(R.drawable.modes_buy_199);
                    buyMultivalveButton.setBackgroundResource(R.drawable.modes_buy_199);
                    buyPressureButton.setBackgroundResource(R.drawable.modes_buy_199);
                    buyConstructButton.setBackgroundResource(R.drawable.modes_buy_199);
                    buyNormalButton.setBackgroundResource(R.drawable.modes_buy_199);
                    refreshSaleViews();
                } else {
                    // An index already selected in DailyOfferDialog takes priority; -1 there falls
                    // back to chooseRandomOfferIndex.
                    saleItemIndex = DailyOfferDialog.getSelectedItemIndex() != -1 ? DailyOfferDialog.getSelectedItemIndex() : DailyOfferDialog.chooseRandomOfferIndex(ModeSelectionActivity.this);
                    if (saleItemIndex >= 3)
                        adjustForSale();
                }
            }
        };
        // The same offer step runs at once when an offer is already flagged, so the badge shows
        // without waiting for the callback.
        if( AppSettings.dailyOfferShown ) {
            saleItemIndex = DailyOfferDialog.getSelectedItemIndex() != -1 ? DailyOfferDialog.getSelectedItemIndex() : DailyOfferDialog.chooseRandomOfferIndex(ModeSelectionActivity.this);
            System.out.println("SALE__ mItemIndex = " + saleItemIndex);
            if( saleItemIndex >= 3 )
                adjustForSale();
        }

        System.out.println("Constants.TURN_BASED_LEVELS_PATH.isEmpty() = " + AppSettings.turnBasedLevelsFolder.isEmpty());
        // With no turn-based folder, the normal additional card stays only when the first flag in
        // BillingManager.boughtFlagKeys is set. When the card is hidden, construct moves up under
        // fire so no gap is left.
        if( AppSettings.turnBasedLevelsFolder.isEmpty() ) {
            System.out.println("Constants.TURN_BASED_LEVELS_PATH.isEmpty() = " + !prefs.getBoolean(BillingManager.boughtFlagKeys[0],false));
            if( !prefs.getBoolean(BillingManager.boughtFlagKeys[0],false) ) {
                System.out.println("Constants.TURN_BASED_LEVELS_PATH.isEmpty() = GONE");
                normalAdditionalLayout.setVisibility(View.GONE);
                normalSale.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) constructModeLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.fireModeLayout);

            } else {
                ((RelativeLayout.LayoutParams) normalAdditionalLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.fireModeLayout);
                ((RelativeLayout.LayoutParams) constructModeLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.normalAdditionalLevelsLayout);
            }
        }

        System.out.println("MIXED_LEVELS___ Constants.isUserPlayedMixedLevels = " + AppSettings.mixedLevelsMode);
        // Mixed-levels mode hides the pressure, multivalve and fire cards and stacks main, additional,
        // construct. These rules are added after the ones above, so for the same view and verb
        // they replace the anchor set there.
        if( AppSettings.mixedLevelsMode ) {
            pressureModeLayout.setVisibility(View.GONE);
            multivalveModeLayout.setVisibility(View.GONE);
            fireModeLayout.setVisibility(View.GONE);
            // The normal additional card is made visible here even if the bought check above hid
            // it.
            normalAdditionalLayout.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) normalAdditionalLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.normalModeLayout);
            ((RelativeLayout.LayoutParams) constructModeLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.normalAdditionalLevelsLayout);
        }
    }

    /**
     * Shows the offered package's sale badge, starts its rotation and gives its buy button the
     * modes_buy_099 background. Indices map 3 normal, 4 construct, 5 fire, 6 pressure, 7
     * multivalve; callers pass only 3 or more, and an index above 7 changes no view. The animation
     * is reloaded on each call and kept in saleAnimation for setModeVisibility to cancel.
     */
    private void adjustForSale() {

        System.out.println("SALE__ adjustForSale");
        System.out.println("SALE__ adjustForSale mItemIndex = " + saleItemIndex);
            saleAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_sale);

            switch ( saleItemIndex ) {
                case 3:
                    normalSale.setVisibility(View.VISIBLE);
                    buyNormalButton.setBackgroundResource(R.drawable.modes_buy_099);
                    normalSale.startAnimation(saleAnimation);
                    break;
                case 4:
                    constructSale.setVisibility(View.VISIBLE);
                    buyConstructButton.setBackgroundResource(R.drawable.modes_buy_099);
                    constructSale.startAnimation(saleAnimation);
                    break;
                case 5:
                    fireSale.setVisibility(View.VISIBLE);
                    buyFireButton.setBackgroundResource(R.drawable.modes_buy_099);
                    fireSale.startAnimation(saleAnimation);
                    break;
                case 6:
                    pressureSale.setVisibility(View.VISIBLE);
                    buyPressureButton.setBackgroundResource(R.drawable.modes_buy_099);
                    pressureSale.startAnimation(saleAnimation);
                    break;
                case 7:
                    multivalveSale.setVisibility(View.VISIBLE);
                    buyMultivalveButton.setBackgroundResource(R.drawable.modes_buy_099);
                    multivalveSale.startAnimation(saleAnimation);
                    break;
            }
            refreshSaleViews();
    }

    /**
     * Sizes every card element from the screen width. At 1080 px wide: cards 918 by 389, mode
     * images 1264 by 389, progress bars 505 by 44 with margins of 66 bottom and 50 right, locks
     * 108 square, buy buttons 202 by 116 and sale badges 125 by 213. It also fills modeTitles,
     * finds the lock images and draws the bars, so onCreate calls it before updateModeButtons.
     */
    private void adjustLayout() {

        System.out.println("UPDATE_____________adjust_________");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // ScreenUtils gets the current size first, because every percentOfWidth and getWidth value
        // below reads it.
        ScreenUtils.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Half this spacing is the top margin and half the bottom margin of every card, so stacked
        // neighbours sit about one full spacing apart.
        int spacingBetweenPacks = ScreenUtils.percentOfWidthChecked(4);

        int modeButtonWidth = (int) (ScreenUtils.getWidth()*0.85f);
        // 2.355 is the card's width-to-height ratio: a card 918 px wide is 389 px high.
        int modeButtonHeight = (int) (modeButtonWidth/2.355f);

        RelativeLayout.LayoutParams normalLayoutParams = ((RelativeLayout.LayoutParams) normalModeLayout.getLayoutParams());
        RelativeLayout.LayoutParams pressureLayoutParams = ((RelativeLayout.LayoutParams) pressureModeLayout.getLayoutParams());
        RelativeLayout.LayoutParams multivalveLayoutParams = ((RelativeLayout.LayoutParams) multivalveModeLayout.getLayoutParams());
        RelativeLayout.LayoutParams fireLayoutParams = ((RelativeLayout.LayoutParams) fireModeLayout.getLayoutParams());
        RelativeLayout.LayoutParams constructLayoutParams = ((RelativeLayout.LayoutParams) constructModeLayout.getLayoutParams());

        RelativeLayout.LayoutParams normalAdditionalLayoutParams = ((RelativeLayout.LayoutParams) normalAdditionalLayout.getLayoutParams());
        RelativeLayout.LayoutParams pressureAdditionalLayoutParams = ((RelativeLayout.LayoutParams) pressureAdditionalLayout.getLayoutParams());
        RelativeLayout.LayoutParams multivalveAdditionalLayoutParams = ((RelativeLayout.LayoutParams) multivalveAdditionalLayout.getLayoutParams());
        RelativeLayout.LayoutParams fireAdditionalLayoutParams = ((RelativeLayout.LayoutParams) fireAdditionalLayout.getLayoutParams());

        // All nine containers get the same size and the same half-spacing margins.
        normalAdditionalLayoutParams.width = normalLayoutParams.width = constructLayoutParams.width = multivalveLayoutParams.width = pressureLayoutParams.width  = fireLayoutParams.width = multivalveAdditionalLayoutParams.width = pressureAdditionalLayoutParams.width = fireAdditionalLayoutParams.width = modeButtonWidth;
        normalAdditionalLayoutParams.height = normalLayoutParams.height = constructLayoutParams.height = multivalveLayoutParams.height = pressureLayoutParams.height  = fireLayoutParams.height  = multivalveAdditionalLayoutParams.height = pressureAdditionalLayoutParams.height = fireAdditionalLayoutParams.height = modeButtonHeight;
        normalAdditionalLayoutParams.topMargin = normalLayoutParams.topMargin = constructLayoutParams.topMargin = multivalveLayoutParams.topMargin = pressureLayoutParams.topMargin  = fireLayoutParams.topMargin = multivalveAdditionalLayoutParams.topMargin = pressureAdditionalLayoutParams.topMargin = fireAdditionalLayoutParams.topMargin = spacingBetweenPacks/2;
        normalAdditionalLayoutParams.bottomMargin = normalLayoutParams.bottomMargin = constructLayoutParams.bottomMargin  = multivalveLayoutParams.bottomMargin = pressureLayoutParams.bottomMargin = fireLayoutParams.bottomMargin  = multivalveAdditionalLayoutParams.bottomMargin = pressureAdditionalLayoutParams.bottomMargin = fireAdditionalLayoutParams.bottomMargin = spacingBetweenPacks/2;

        // Main cards and the additional or construct cards use different backgrounds; the lock
        // pass later replaces only the mode image's background, never these.
        normalModeLayout.setBackgroundResource(R.drawable.modes_classic_bg);
        pressureModeLayout.setBackgroundResource(R.drawable.modes_pressure_default);
        multivalveModeLayout.setBackgroundResource(R.drawable.modes_multicolor_default);
        fireModeLayout.setBackgroundResource(R.drawable.modes_fire_default);

        normalAdditionalLayout.setBackgroundResource(R.drawable.modes_megahard_bg);
        constructModeLayout.setBackgroundResource(R.drawable.modes_construct_bg);
        pressureAdditionalLayout.setBackgroundResource(R.drawable.modes_pressure_bg);
        multivalveAdditionalLayout.setBackgroundResource(R.drawable.modes_multicolor_bg);
        fireAdditionalLayout.setBackgroundResource(R.drawable.modes_firefighter_bg);

        RelativeLayout.LayoutParams btnNormalModeParams = ((RelativeLayout.LayoutParams) normalModeImage.getLayoutParams());
        RelativeLayout.LayoutParams btnPressureModeParams = ((RelativeLayout.LayoutParams) pressureModeImage.getLayoutParams());
        RelativeLayout.LayoutParams btnMultivalveModeParams = ((RelativeLayout.LayoutParams) multivalveModeImage.getLayoutParams());
        RelativeLayout.LayoutParams btnFireModeParams = ((RelativeLayout.LayoutParams) fireModeImage.getLayoutParams());


        // Mode images keep a 3.25 width-to-height ratio at the card height: 389 px high gives 1264
        // px wide.
        int modeButtonImageWidth = (int) (modeButtonHeight * 3.25f);
        btnFireModeParams.height = btnMultivalveModeParams.height = btnPressureModeParams.height = btnNormalModeParams.height = modeButtonHeight;
        btnFireModeParams.width = btnMultivalveModeParams.width = btnPressureModeParams.width = btnNormalModeParams.width = modeButtonImageWidth;

        Typeface tf = MainMenu.getFontTypeface(this);
        // Title size starts from 23, scaled for this screen by ScreenUtils.
        float sp = ScreenUtils.scaledTextSize(getWindowManager(), this, 23);
        // A Russian locale switches to the bundled Russian font and a smaller base size of 21.
        if( MainMenu.isRussianLocale(this) ) {
            tf = Typeface.createFromAsset(getAssets(), "fonts/russianfont.ttf");
            sp = ScreenUtils.scaledTextSize(getWindowManager(), this, 21);
        }

        int progressBarModeWidth = (int) (modeButtonImageWidth * 0.4f);
        // Bars keep an 11.23 width-to-height ratio: 505 px wide gives 44 px high.
        // setProgressBitmap later reads this width and height back from normalProgress.
        int progressBarModeHeight = (int) (progressBarModeWidth / 11.23f);


        RelativeLayout.LayoutParams pbNormalModeParams = ((RelativeLayout.LayoutParams) normalProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbPressureModeParams = ((RelativeLayout.LayoutParams) pressureProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbMultivalveModeParams = ((RelativeLayout.LayoutParams) multivalveProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbFireModeParams = ((RelativeLayout.LayoutParams) fireProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbConstructModeParams = ((RelativeLayout.LayoutParams) constructProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbNormalAdditionalModeParams = ((RelativeLayout.LayoutParams) normalAdditionalProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbPressureAdditionalModeParams = ((RelativeLayout.LayoutParams) pressureAdditionalProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbMultivalveAdditionalModeParams = ((RelativeLayout.LayoutParams) multivalveAdditionalProgress.getLayoutParams());
        RelativeLayout.LayoutParams pbFireAdditionalModeParams = ((RelativeLayout.LayoutParams) fireAdditionalProgress.getLayoutParams());

        pbMultivalveAdditionalModeParams.width = pbFireAdditionalModeParams.width = pbPressureAdditionalModeParams.width = pbNormalAdditionalModeParams.width = pbConstructModeParams.width = pbFireModeParams.width = pbMultivalveModeParams.width = pbPressureModeParams.width = pbNormalModeParams.width = progressBarModeWidth;
        pbMultivalveAdditionalModeParams.height = pbFireAdditionalModeParams.height = pbPressureAdditionalModeParams.height = pbNormalAdditionalModeParams.height = pbConstructModeParams.height = pbFireModeParams.height = pbMultivalveModeParams.height = pbPressureModeParams.height = pbNormalModeParams.height = progressBarModeHeight;

        // Fills and frames get the same bottom and right margins, so each fill sits over its
        // frame.
        int bottomMargin = (int) (modeButtonHeight * 0.17f);
        pbMultivalveAdditionalModeParams.bottomMargin = pbFireAdditionalModeParams.bottomMargin = pbPressureAdditionalModeParams.bottomMargin = pbNormalAdditionalModeParams.bottomMargin = pbConstructModeParams.bottomMargin = pbFireModeParams.bottomMargin = pbMultivalveModeParams.bottomMargin = pbPressureModeParams.bottomMargin = pbNormalModeParams.bottomMargin = bottomMargin;
        int rightMargin = (int) (modeButtonHeight * 0.13f);
        pbMultivalveAdditionalModeParams.rightMargin = pbFireAdditionalModeParams.rightMargin = pbPressureAdditionalModeParams.rightMargin = pbNormalAdditionalModeParams.rightMargin = pbConstructModeParams.rightMargin = pbFireModeParams.rightMargin = pbMultivalveModeParams.rightMargin = pbPressureModeParams.rightMargin = pbNormalModeParams.rightMargin = rightMargin;

        normalProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
        pressureProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
        multivalveProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
        fireProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
        // Construct and the four additional sets use the premium frame; the four main sets use the
        // normal frame.
        constructProgressBg.setBackgroundResource(R.drawable.modes_premium_progress);
        normalAdditionalProgressBg.setBackgroundResource(R.drawable.modes_premium_progress);
        pressureAdditionalProgressBg.setBackgroundResource(R.drawable.modes_premium_progress);
        fireAdditionalProgressBg.setBackgroundResource(R.drawable.modes_premium_progress);
        multivalveAdditionalProgressBg.setBackgroundResource(R.drawable.modes_premium_progress);

        RelativeLayout.LayoutParams bgNormalModeParams = ((RelativeLayout.LayoutParams) normalProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgPressureModeParams = ((RelativeLayout.LayoutParams) pressureProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgMultivalveModeParams = ((RelativeLayout.LayoutParams) multivalveProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgFireModeParams = ((RelativeLayout.LayoutParams) fireProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgConstructModeParams = ((RelativeLayout.LayoutParams) constructProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgNormalAdditionalModeParams = ((RelativeLayout.LayoutParams) normalAdditionalProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgPressureAdditionalModeParams = ((RelativeLayout.LayoutParams) pressureAdditionalProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgMultivalveAdditionalModeParams = ((RelativeLayout.LayoutParams) multivalveAdditionalProgressBg.getLayoutParams());
        RelativeLayout.LayoutParams bgFireAdditionalModeParams = ((RelativeLayout.LayoutParams) fireAdditionalProgressBg.getLayoutParams());

        // Frames copy the fills' size and margins exactly.
        bgMultivalveAdditionalModeParams.width = bgFireAdditionalModeParams.width = bgPressureAdditionalModeParams.width = bgNormalAdditionalModeParams.width = bgConstructModeParams.width = bgFireModeParams.width = bgMultivalveModeParams.width = bgPressureModeParams.width = bgNormalModeParams.width = progressBarModeWidth;
        bgMultivalveAdditionalModeParams.height = bgFireAdditionalModeParams.height = bgPressureAdditionalModeParams.height = bgNormalAdditionalModeParams.height = bgConstructModeParams.height = bgFireModeParams.height = bgMultivalveModeParams.height = bgPressureModeParams.height = bgNormalModeParams.height = progressBarModeHeight;

        bgMultivalveAdditionalModeParams.bottomMargin = bgFireAdditionalModeParams.bottomMargin = bgPressureAdditionalModeParams.bottomMargin = bgNormalAdditionalModeParams.bottomMargin = bgConstructModeParams.bottomMargin = bgFireModeParams.bottomMargin = bgMultivalveModeParams.bottomMargin = bgPressureModeParams.bottomMargin = bgNormalModeParams.bottomMargin = bottomMargin;
        bgMultivalveAdditionalModeParams.rightMargin = bgFireAdditionalModeParams.rightMargin = bgPressureAdditionalModeParams.rightMargin = bgNormalAdditionalModeParams.rightMargin = bgConstructModeParams.rightMargin = bgFireModeParams.rightMargin = bgMultivalveModeParams.rightMargin = bgPressureModeParams.rightMargin = bgNormalModeParams.rightMargin = rightMargin;

        // Entry i takes view i and string i from the parallel arrays; each text is set, then
        // rewritten in upper case using the default locale.
        modeTitles = new TextView[MODE_TITLE_VIEW_IDS.length];

        for (int i = 0; i < MODE_TITLE_VIEW_IDS.length; i++) {
            modeTitles[i] = (TextView) findViewById(MODE_TITLE_VIEW_IDS[i]);
            modeTitles[i].setText(MODE_TITLE_STRINGS[i]);
            modeTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            modeTitles[i].setTypeface(tf);
            modeTitles[i].setText(modeTitles[i].getText().toString().toUpperCase());
            // Titles are sized from the mode image, at 40 percent of its width and 70 percent of
            // its height: 505 by 272 at 1080 px.
            modeTitles[i].getLayoutParams().width = (int) (btnNormalModeParams.width * 0.4f);
            modeTitles[i].getLayoutParams().height = (int) (btnNormalModeParams.height * 0.7f);
            ((RelativeLayout.LayoutParams) modeTitles[i].getLayoutParams()).rightMargin = (int) (btnNormalModeParams.width * 0.03f);
            // Every title goes to onClick here; setupModeButton may later move the pressure, fire
            // and multivalve titles to the lock listener.
            modeTitles[i].setOnClickListener(this);
        }

        // The credits image is a square at 10 percent of the screen width.
        ImageView creditsButton = (ImageView) findViewById(R.id.image);
        creditsButton.getLayoutParams().width = (int) (0.1f * ScreenUtils.getWidth());
        creditsButton.getLayoutParams().height = (int) (0.1f * ScreenUtils.getWidth());

        // seven taps show the rights notice
        creditsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                secretTapCount++;
                if( secretTapCount == 7 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ModeSelectionActivity.this);
                    builder.setMessage("All rights of this application belong to Bluefield Games Ltd (Pipecraft)")
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create();
                    builder.show();
                    // The count starts over after each notice, so every seventh tap shows it
                    // again.
                    secretTapCount = 0;
                }
            }
        });

        // Index 4 is the normal additional icon: at 1080 px it is 579 px wide and 369 px high,
        // while the others are 369 px square.
        ImageView[] modeImages = new ImageView[MODE_ICON_IDS.length];
        for (int i = 0; i < MODE_ICON_IDS.length; i++) {
            modeImages[i] = (ImageView) findViewById(MODE_ICON_IDS[i]);
            modeImages[i].getLayoutParams().width = (int) (0.95f * modeButtonHeight);
            modeImages[i].getLayoutParams().height = (int) (0.95f * modeButtonHeight);
            if( i == 4 ) {
                modeImages[i].getLayoutParams().width = (int) (modeImages[i].getLayoutParams().height * 1.57f);
            }
            modeImages[i].setOnClickListener(this);
        }

        findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.mode_selection_bg_3);
        // Bars are drawn only after every progress view has its size, because setProgressBitmap
        // reads normalProgress's layout width and height.
        updateProgressBars();

        // The top panel is 15 percent of the screen width high; the back button, 11 percent
        // square, just finishes this activity.
        findViewById(R.id.topPanel).getLayoutParams().height = ScreenUtils.percentOfWidth(15);
        findViewById(R.id.topPanel).setBackgroundResource(R.drawable.modes_upper_panel);

        findViewById(R.id.back_btn).setBackgroundResource(R.drawable.buttons_back);
        RelativeLayout.LayoutParams backButtonParams = ((RelativeLayout.LayoutParams) findViewById(R.id.back_btn).getLayoutParams());
        backButtonParams.height = backButtonParams.width = ScreenUtils.percentOfWidth(11);
        backButtonParams.bottomMargin = ScreenUtils.percentOfWidth(2);
        backButtonParams.leftMargin = ScreenUtils.percentOfWidthChecked(5);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Lock images are found here, inside the adjustLayout call, before updateModeButtons
        // writes to them.
        fireLocked = (ImageView) findViewById(R.id.fireLocked);
        fireLocked.setBackgroundResource(R.drawable.modes_lock_image);
        multivalveLocked = (ImageView) findViewById(R.id.multivalveLocked);
        multivalveLocked.setBackgroundResource(R.drawable.modes_lock_image);
        pressureLocked = (ImageView) findViewById(R.id.pressureLocked);
        pressureLocked.setBackgroundResource(R.drawable.modes_lock_image);

        RelativeLayout.LayoutParams fLockParams = ((RelativeLayout.LayoutParams) fireLocked.getLayoutParams());
        RelativeLayout.LayoutParams mLockParams = ((RelativeLayout.LayoutParams) multivalveLocked.getLayoutParams());
        RelativeLayout.LayoutParams pLockParams = ((RelativeLayout.LayoutParams) pressureLocked.getLayoutParams());
        // Locks are 0.28 of the card height. Their margins come from normalLayoutParams, which
        // holds the shared card size set above: 89 px bottom and 275 px right at 1080 px.
        int lockWidth = (int) (0.28f * modeButtonHeight);
        fLockParams.width = fLockParams.height = lockWidth;
        mLockParams.width = mLockParams.height = lockWidth;
        pLockParams.width = pLockParams.height = lockWidth;
        int lockMargin = (int) (normalLayoutParams.height * 0.23f);
        fLockParams.bottomMargin = mLockParams.bottomMargin = pLockParams.bottomMargin = lockMargin;
        int lockRightMargin = (int) (normalLayoutParams.width * 0.3f);
        fLockParams.rightMargin = mLockParams.rightMargin = pLockParams.rightMargin = lockRightMargin;

        // Every buy button starts with the modes_buy_199 background; adjustForSale may swap one of
        // them afterwards in onCreate.
        buyFireButton.setBackgroundResource(R.drawable.modes_buy_199);
        buyMultivalveButton.setBackgroundResource(R.drawable.modes_buy_199);
        buyPressureButton.setBackgroundResource(R.drawable.modes_buy_199);
        buyConstructButton.setBackgroundResource(R.drawable.modes_buy_199);
        buyNormalButton.setBackgroundResource(R.drawable.modes_buy_199);

        RelativeLayout.LayoutParams buyFireParams = ((RelativeLayout.LayoutParams) buyFireButton.getLayoutParams());
        RelativeLayout.LayoutParams buyMultivalveParams = ((RelativeLayout.LayoutParams) buyMultivalveButton.getLayoutParams());
        RelativeLayout.LayoutParams buyPressureParams = ((RelativeLayout.LayoutParams) buyPressureButton.getLayoutParams());
        RelativeLayout.LayoutParams buyConstructParams = ((RelativeLayout.LayoutParams) buyConstructButton.getLayoutParams());
        RelativeLayout.LayoutParams buyNormalParams = ((RelativeLayout.LayoutParams) buyNormalButton.getLayoutParams());

        int buyHeight = (int) (modeButtonHeight * 0.3f);
        buyNormalParams.height = buyConstructParams.height = buyPressureParams.height = buyFireParams.height = buyMultivalveParams.height = buyHeight;
        // Buy buttons keep a 1.7481 width-to-height ratio: 116 px high gives 202 px wide. They
        // share the progress bars' bottom margin.
        int buyWidth = (int) (buyNormalParams.height * 1.7481f);
        buyNormalParams.width = buyConstructParams.width = buyPressureParams.width = buyFireParams.width = buyMultivalveParams.width = buyWidth;

        buyNormalParams.bottomMargin = buyConstructParams.bottomMargin = buyPressureParams.bottomMargin = buyFireParams.bottomMargin = buyMultivalveParams.bottomMargin = bottomMargin;
        int buyRightMargin = (int) (modeButtonHeight * 0.2f);
        buyNormalParams.rightMargin = buyConstructParams.rightMargin = buyPressureParams.rightMargin = buyFireParams.rightMargin = buyMultivalveParams.rightMargin = buyRightMargin;

        RelativeLayout.LayoutParams constructSaleParams = ((RelativeLayout.LayoutParams) constructSale.getLayoutParams());
        RelativeLayout.LayoutParams pressureSaleParams = ((RelativeLayout.LayoutParams) pressureSale.getLayoutParams());
        RelativeLayout.LayoutParams fireSaleParams = ((RelativeLayout.LayoutParams) fireSale.getLayoutParams());
        RelativeLayout.LayoutParams multivalveSaleParams = ((RelativeLayout.LayoutParams) multivalveSale.getLayoutParams());
        RelativeLayout.LayoutParams normalSaleParams = ((RelativeLayout.LayoutParams) normalSale.getLayoutParams());

        constructSale.setBackgroundResource(R.drawable.sale_off);
        fireSale.setBackgroundResource(R.drawable.sale_off);
        pressureSale.setBackgroundResource(R.drawable.sale_off);
        multivalveSale.setBackgroundResource(R.drawable.sale_off);
        normalSale.setBackgroundResource(R.drawable.sale_off);

        // Badges are 0.55 of the card height and 1.7 times taller than wide: 213 by 125 px at 1080
        // px, with a right margin of 25.
        int saleHeight = (int) (modeButtonHeight*0.55f);
        int saleWidth = (int) (saleHeight/1.7f);
        normalSaleParams.height = multivalveSaleParams.height = fireSaleParams.height = pressureSaleParams.height = constructSaleParams.height = saleHeight;
        normalSaleParams.width = multivalveSaleParams.width = fireSaleParams.width = pressureSaleParams.width = constructSaleParams.width = saleWidth;
        int saleRightMargin = (int) (saleWidth*0.2f);
        normalSaleParams.rightMargin = multivalveSaleParams.rightMargin = fireSaleParams.rightMargin = pressureSaleParams.rightMargin = constructSaleParams.rightMargin = saleRightMargin;
        // The integer half of the spacing is taken first, then 5 percent of the card height is
        // added, so each badge sits a little below its card's top edge.
        int saleTopMargin = (int) (spacingBetweenPacks/2 + modeButtonHeight*0.05f);
        normalSaleParams.topMargin = multivalveSaleParams.topMargin = fireSaleParams.topMargin = pressureSaleParams.topMargin = constructSaleParams.topMargin = saleTopMargin;
    }

    /**
     * Clears the static daily-offer callback, so it no longer points at this destroyed activity or
     * its views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSettings.dailyOfferCallback = null;
    }

    /**
     * Only this method and onPackUnlocked clear dialogBusy. Until one of them runs, every lock and
     * buy dialog is refused.
     */
    public void resetDialogBusy() {
        dialogBusy = false;
    }

    /**
     * Runs on every return to this screen, for example after PackMenu or a level. It refreshes the
     * screen size, reopens taps and level launches, and redraws progress, locks and purchase
     * state, so new progress and purchases show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // ScreenUtils keeps the size in static state; it is set again here just as adjustLayout
        // does.
        ScreenUtils.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Both flags are cleared here so that taps and level launches refused during the last
        // visit work again.
        clickBusy = false;
        launchingActivity = false;
        refreshPurchases();
        updateProgressBars();
        updateModeButtons();
        secretTapCount = 0;
    }

    @Override
    public void updateCoins() {

    }

    @Override
    public void hideAds() {

    }

    /**
     * Clears the offer flag, reapplies the bought flags and, if the buy dialog is still attached,
     * dismisses it and frees dialogBusy. If the dialog is already gone, dialogBusy stays as it
     * was.
     */
    @Override
    public void onPackUnlocked() {

        // With dailyOfferShown cleared, the next daily-offer callback hides every sale badge and
        // restores the modes_buy_199 backgrounds.
        AppSettings.dailyOfferShown = false;
        updatePackageStates();
        refreshPurchases();
        if( buyPackageDialog != null && buyPackageDialog.isAdded()) {
            buyPackageDialog.dismiss();
            resetDialogBusy();
        }

    }

    public void refreshPurchases() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshSaleViews();
    }

    private void refreshSaleViews() {
    }

    /**
     * With notBought the buy button is shown and progress is hidden. For construct
     * the main progress is hidden, since it has no additional set. For the others only the
     * additional progress is hidden.
     */
    private void setModeVisibility(GameMode mode, boolean notBought) {
        if( notBought ) {
            switch ( mode ) {
                case N:
                    // An unbought package keeps its info button and sale badge as they are; only
                    // the buy button and the additional progress change.
                    buyNormalButton.setVisibility(View.VISIBLE);
                    normalAdditionalProgressBg.setVisibility(View.GONE);
                    normalAdditionalProgress.setVisibility(View.GONE);
                    break;
                case P:
                    buyPressureButton.setVisibility(View.VISIBLE);
                    pressureAdditionalProgressBg.setVisibility(View.GONE);
                    pressureAdditionalProgress.setVisibility(View.GONE);
                    break;
                case F:
                    buyFireButton.setVisibility(View.VISIBLE);
                    fireAdditionalProgressBg.setVisibility(View.GONE);
                    fireAdditionalProgress.setVisibility(View.GONE);
                    break;
                case M:
                    buyMultivalveButton.setVisibility(View.VISIBLE);
                    multivalveAdditionalProgressBg.setVisibility(View.GONE);
                    multivalveAdditionalProgress.setVisibility(View.GONE);
                    break;
                case C:
                    buyConstructButton.setVisibility(View.VISIBLE);
                    constructProgressBg.setVisibility(View.GONE);
                    constructProgress.setVisibility(View.GONE);
                    break;
            }
        } else {
            switch ( mode ) {
                case N:
                    // Bought: the buy and info buttons go, the progress shows, and a visible sale
                    // badge is stopped and hidden. saleAnimation is null until adjustForSale runs,
                    // hence the null check.
                    buyNormalButton.setVisibility(View.GONE);
                    normalAdditionalProgressBg.setVisibility(View.VISIBLE);
                    normalAdditionalProgress.setVisibility(View.VISIBLE);
                    infoButtonNormal.setVisibility(View.GONE);
                    if( normalSale.getVisibility() == View.VISIBLE ) {
                        if (saleAnimation != null) {
                            saleAnimation.cancel();
                        }
                        normalSale.clearAnimation();
                        normalSale.setVisibility(View.GONE);
                    }
                    break;
                case P:
                    buyPressureButton.setVisibility(View.GONE);
                    pressureAdditionalProgressBg.setVisibility(View.VISIBLE);
                    pressureAdditionalProgress.setVisibility(View.VISIBLE);
                    infoButtonPressure.setVisibility(View.GONE);
                    if( pressureSale.getVisibility() == View.VISIBLE ) {
                        if (saleAnimation != null) {
                            saleAnimation.cancel();
                        }
                        pressureSale.clearAnimation();
                        pressureSale.setVisibility(View.GONE);
                    }
                    break;
                case F:
                    buyFireButton.setVisibility(View.GONE);
                    fireAdditionalProgressBg.setVisibility(View.VISIBLE);
                    fireAdditionalProgress.setVisibility(View.VISIBLE);
                    infoButtonFire.setVisibility(View.GONE);
                    if( fireSale.getVisibility() == View.VISIBLE ) {
                        if (saleAnimation != null) {
                            saleAnimation.cancel();
                        }
                        fireSale.clearAnimation();
                        fireSale.setVisibility(View.GONE);
                    }
                    break;
                case M:
                    buyMultivalveButton.setVisibility(View.GONE);
                    multivalveAdditionalProgressBg.setVisibility(View.VISIBLE);
                    multivalveAdditionalProgress.setVisibility(View.VISIBLE);
                    infoButtonMultivalve.setVisibility(View.GONE);
                    if( multivalveSale.getVisibility() == View.VISIBLE ) {
                        if (saleAnimation != null) {
                            saleAnimation.cancel();
                        }
                        multivalveSale.clearAnimation();
                        multivalveSale.setVisibility(View.GONE);
                    }
                    break;
                case C:
                    buyConstructButton.setVisibility(View.GONE);
                    constructProgressBg.setVisibility(View.VISIBLE);
                    constructProgress.setVisibility(View.VISIBLE);
                    infoButtonConstruct.setVisibility(View.GONE);
                    if( constructSale.getVisibility() == View.VISIBLE ) {
                        if (saleAnimation != null) {
                            saleAnimation.cancel();
                        }
                        constructSale.clearAnimation();
                        constructSale.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
