/*
 * Runs the game's main menu screen. On create it requests ad consent and loads remote config,
 * falling back to a stored snapshot when the fetch fails, then picks the level set. It may grant a
 * notification bonus, wires the buttons, sizes every view from the screen metrics and starts the
 * daily reward fetch. The daily offer countdown is kept in offerSecondsLeft and offerTimer: it
 * starts in onDayStarted, is saved in onStop and is rebuilt from prefs in onResume. Housing ads
 * come through showHousingAd and showHousingBanner, whose store clicks are later matched to
 * installed packages by syncInstalledGames.
 */
package com.dralavia.waterpipespuzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.firebase.ui.auth.IdpResponse;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dralavia.waterpipespuzzle.billing.BillingManager;
import com.dralavia.waterpipespuzzle.characterinfo.CharacterInfoDialog;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.characterinfo.InstallRewardsDialog;
import com.dralavia.waterpipespuzzle.characterinfo.RateDialogs;
import com.dralavia.waterpipespuzzle.daily.DailyChallengesActivity;
import com.dralavia.waterpipespuzzle.daily.DailyReward;
import com.dralavia.waterpipespuzzle.daily.DailyRewardDialog;
import com.dralavia.waterpipespuzzle.housing_ad.GameListFetcher;
import com.dralavia.waterpipespuzzle.housing_ad.HousingCandidate;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;
import com.dralavia.waterpipespuzzle.housing_ad.HousingDialog;
import com.dralavia.waterpipespuzzle.housing_ad.MoreGames;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main menu screen. It sizes its views from the screen metrics and shows the banner and housing
 * ads. It runs the daily offer countdown, grants the notification bonus and picks the level set
 * from remote config. As the GameActionListener it closes the offer dialog when a purchase
 * unlocks a pack or adds coins.
 */
public class MainMenu extends FragmentActivity implements GameActionListener
{
    private ImageView logoImageView;
    private Button rateButton;
    private Button helpButton;
    private Button moreGamesButton;
    private Button playButton;
    /**
     * Receives every activity result at the end of onActivityResult, whatever the request code.
     */
    CallbackManager facebookCallbackManager;
    /**
     * Built in onCreate from the stored consent; when it is null the banner view is never added to
     * the footer.
     */
    AdRequest adRequest;
    /**
     * Only created when ads are enabled in onCreate, so onPause, onResume and onDestroy all check
     * it for null.
     */
    private AdView bannerView;

    private ImageView newGameIcon;

    private Button characterInfoButton;

    /**
     * Assigned in onCreate before the fetch; saveDefaultValues reads from it only after a
     * successful fetch.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The activity's main prefs file, shared with the ads-removed and first-launch flags; it must
     * be set before readDefaultValues can run on the synchronous fallback path in onCreate.
     */
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;




    private TextView dailyTimerText;
    private RelativeLayout dailyOfferLayout;

    private RelativeLayout newGameLayout;

    /**
     * Non-null only while a countdown is running; onStop saves the offer state only then, and
     * restoreDailyOffer starts a new countdown only when it is null.
     */
    private Timer offerTimer;

    /**
     * Set when the reward dialog could not be shown; onResume clears it and tries again, and
     * onSplashClosed tries again while it and dailyRewardReady are both true.
     */
    private boolean dailyRewardPending = false;
    private ImageView dailyAnimImage;
    /**
     * Set by a tap on the timer text and cleared only by clearOfferClickGuard, so repeated taps
     * cannot stack several offer dialogs.
     */
    private boolean offerClickBusy = false;

    /**
     * Day number from showDailyReward, logged to analytics and passed to the reward dialog as the
     * "currentDay" argument.
     */
    private int currentDay = 0;

    /**
     * Becomes true once showDailyReward has run; this class never sets it back to false.
     */
    private boolean dailyRewardReady = false;
    /**
     * Set when the play or daily button starts an activity, so further taps are ignored until
     * onResume sets it back to false.
     */
    private boolean launchingActivity = false;


    /**
     * Request code compared in onActivityResult to pick out the sign-in result.
     */
    private int authRequestCode = 100;

    /**
     * Static, so it keeps its value across instances of this screen; this class only ever sets it
     * to true, in onDailyChallengesLoaded, and the daily button ignores taps until then.
     */
    public static boolean challengesReady;
    private Button dailyPuzzlesButton;
    /**
     * Created in onDailyChallengesLoaded or lazily on the first timer tap, then reused for every
     * later tap.
     */
    private DailyOfferDialog offerDialog;
    /**
     * Computed in onCreate; while true, the offer countdown and the housing banner are both
     * skipped.
     */
    private boolean firstLaunch = false;

    private Button settingsButton;

    /**
     * Makes restoreDailyOffer open the offer dialog by itself at most once per instance of this
     * screen.
     */
    boolean offerAutoOpened = false;




    /**
     * Needs every view field assigned first, so onCreate calls it only after all the lookups, and
     * onResume calls it again. Every size is derived from ScreenUtils after updateScreenMetrics
     * has stored the current screen size; for example, the play button size feeds the daily
     * button, the new-game badge and the offer banner.
     */
    @SuppressLint("WrongViewCast")
    private void applyLayout()
    {
        updateScreenMetrics();
        int height;
        int width;
        findViewById( R.id.mainLayout ).setBackgroundResource( R.drawable.background );
        playButton.setBackgroundResource( R.drawable.buttons_play );
        findViewById( R.id.buttonsLayout ).setBackgroundResource( R.drawable.main_bottom );
        moreGamesButton.setBackgroundResource( R.drawable.buttons_more );
        rateButton.setBackgroundResource( R.drawable.buttons_rate );
        characterInfoButton.setBackgroundResource( R.drawable.buttons_info_mainmenu );
        helpButton.setBackgroundResource( R.drawable.buttons_help );
        RelativeLayout.LayoutParams logoImageLp = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
        RelativeLayout.LayoutParams playButtonLp = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
        RelativeLayout.LayoutParams dailyPuzzlesButtonLp = (RelativeLayout.LayoutParams) dailyPuzzlesButton.getLayoutParams();
        RelativeLayout.LayoutParams settingButtonLp;
        LinearLayout.LayoutParams moreGamesButtonLp = (LinearLayout.LayoutParams) moreGamesButton.getLayoutParams();
        LinearLayout.LayoutParams helpButtonLp = (LinearLayout.LayoutParams) helpButton.getLayoutParams();
        LinearLayout.LayoutParams characterInfoButtonLp = (LinearLayout.LayoutParams) characterInfoButton.getLayoutParams();
        LinearLayout.LayoutParams rateButtonLp = (LinearLayout.LayoutParams) rateButton.getLayoutParams();
        int pX;
        settingButtonLp = (RelativeLayout.LayoutParams) settingsButton.getLayoutParams();
        // Square settings button with a side of 15% of the screen width; a 1080 px wide screen
        // gives 162 px.
        pX = (int) (ScreenUtils.getWidth() * 0.15f);
        settingButtonLp.width = pX;
        settingButtonLp.height = pX;
        settingsButton.setBackgroundResource(R.drawable.reset_ads);



        // The logo is a square whose side is a third of the screen height, pivoting on its centre;
        // a 1920 px tall screen gives 640 x 640.
        logoImageLp.height = ScreenUtils.getHeight() / 3;
        height = logoImageLp.height;
        width = height;
        logoImageLp.width = width;
        System.out.println("ROPE___LOGO height before  = " + logoImageLp.height);
        System.out.println("ROPE___LOGO width  before = " + logoImageLp.width);
        logoImageView.setPivotX((float) width / 2);
        logoImageView.setPivotY((float) height / 2);
        System.out.println("ROPE___LOGO height after = " + logoImageLp.height);
        System.out.println("ROPE___LOGO width  after = " + logoImageLp.width);
        // The width keeps the 1.8794 aspect ratio of the button art; a height of 260 gives a width
        // of 488.
        playButtonLp.height = ScreenUtils.percentOfWidth(24);
        playButtonLp.width = (int) (playButtonLp.height * 1.8794f);
        int middleHeight = ScreenUtils.getHeight() / 2;
        // Centres the play button vertically: on a 1920 px screen the middle is 960, so a 260 px
        // button gets a top margin of 960 - 130 = 830.
        playButtonLp.topMargin = middleHeight - playButtonLp.height / 2;



        // The daily button is 0.8 of the play button's height and has the same aspect ratio; its
        // top margin is 17% of the play height, so a 260 px play button gives a 208 px tall daily
        // button with a 44 px margin.
        dailyPuzzlesButtonLp.height = (int) (playButtonLp.height * 0.8f) ;
        dailyPuzzlesButtonLp.width = (int) (dailyPuzzlesButtonLp.height * 1.8794f);

        dailyPuzzlesButtonLp.topMargin = (int) (playButtonLp.height * 0.17f);

        int buttonWidth = ScreenUtils.percentOfWidthChecked( 8 );
        // Each bottom button plus its two margins spans about a third of the screen width; with a
        // width of 1080 and a button of 86 px, each margin is (360 - 86) / 2 = 137.
        int interval = (ScreenUtils.getWidth() / 3 - buttonWidth) / 2;
        moreGamesButtonLp.leftMargin = interval;
        helpButtonLp.leftMargin = interval;
        characterInfoButtonLp.leftMargin = interval;
        rateButtonLp.leftMargin = interval;
        moreGamesButtonLp.rightMargin = interval;
        helpButtonLp.rightMargin = interval;
        characterInfoButtonLp.rightMargin = interval;
        rateButtonLp.rightMargin = interval;
        moreGamesButtonLp.width = buttonWidth;
        helpButtonLp.width = buttonWidth;
        characterInfoButtonLp.width = buttonWidth;
        rateButtonLp.width = buttonWidth;
        moreGamesButtonLp.height = buttonWidth;
        helpButtonLp.height = buttonWidth;
        characterInfoButtonLp.height = buttonWidth;
        rateButtonLp.height = buttonWidth;
        // The button bar is exactly one button tall, so the buttons fill its height.
        findViewById( R.id.buttonsLayout ).getLayoutParams().height = buttonWidth;

        Typeface typeFace = getFontTypeface( this );

        // The badge icon is 60% of a base size of 20% of the width, and it is square.
        int newGameIconSize = ScreenUtils.percentOfWidth( 20 );

        RelativeLayout.LayoutParams newGameLayoutLp = (RelativeLayout.LayoutParams) newGameLayout.getLayoutParams();
        newGameLayoutLp.rightMargin = ScreenUtils.percentOfWidthChecked( 3 );

        newGameLayoutLp.topMargin = (int) (playButtonLp.height * 0.4f);

        RelativeLayout.LayoutParams newGameIconLp = (RelativeLayout.LayoutParams) findViewById( R.id.newGameIconImage).getLayoutParams();
        newGameIconLp.width = newGameIconLp.height = (int) (newGameIconSize * 0.6f );
        // Both texts start at a scaled size of 18 and drop to 14 when the Russian font replaces
        // the default typeface.
        float titleTextSize = ScreenUtils.scaledTextSize( getWindowManager(), this, 18 );
        float nameTextSize = ScreenUtils.scaledTextSize( getWindowManager(), this, 18);

        if( isRussianLocale( this ) ) {
            // Russian font
            typeFace = Typeface.createFromAsset(getAssets(), "fonts/russianfont.ttf");
            titleTextSize = ScreenUtils.scaledTextSize( getWindowManager(), this, 14 );
            nameTextSize = ScreenUtils.scaledTextSize( getWindowManager(), this, 14);
        }

        TextView newGameText = (TextView) findViewById( R.id.newGameText );
        newGameText.setTextSize(  TypedValue.COMPLEX_UNIT_DIP, titleTextSize );
        newGameText.setTypeface( typeFace );

        TextView adText = (TextView)findViewById( R.id.gameNameText );
        adText.setTextSize(  TypedValue.COMPLEX_UNIT_DIP, nameTextSize );
        adText.setGravity( Gravity.CENTER );
        adText.setTypeface( typeFace );

        int flags = getApplicationInfo().flags;
        boolean debuggable = ( 0 != ( flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if(  debuggable ) {
            finish();
        }


        // Offer Dialog layout

        dailyOfferLayout.setBackgroundResource(R.drawable.sale_rope);
        RelativeLayout.LayoutParams dailyOfferLayoutLp = (RelativeLayout.LayoutParams) dailyOfferLayout.getLayoutParams();


        // The offer banner takes half of the horizontal space left beside the play button,
        // enlarged by 5%; with a width of 1080 and a play width of 488 that is (592 / 2) * 1.05 =
        // 310.
        int dailyOfferLayoutWidth = (int)((((float)ScreenUtils.getWidth() - playButtonLp.width) / 2) * 1.05f);
        dailyOfferLayoutLp.width =dailyOfferLayoutWidth ;

        dailyAnimImage = (ImageView) findViewById(R.id.dailyAnimImageView);

        dailyAnimImage.getLayoutParams().width = dailyOfferLayoutWidth;

        // Dividing by 0.8 makes the animation 1.25 times as tall as it is wide, so a 310 px width
        // gives 387.
        int dailyOfferAnimHeight =(int)(dailyAnimImage.getLayoutParams().width / 0.8f);

        RelativeLayout.LayoutParams dailyTimerLayoutLp = (RelativeLayout.LayoutParams) dailyTimerText.getLayoutParams();
        // The timer block uses 85% of the same side space, and its height is 1.09859 times that;
        // 296 * 0.85 = 251 wide, 275 tall.
        dailyTimerLayoutLp.width = (int ) (((((float)ScreenUtils.getWidth() - playButtonLp.width) / 2) *.85f));
        int dailyOfferHeight =(int)(dailyTimerLayoutLp.width * 1.09859f);


        // The banner is 2.22962 times as tall as it is wide, so a 310 px width gives 691.
        dailyOfferLayoutLp.height = (int)( dailyOfferLayoutLp.width * 2.22962f);


        dailyAnimImage.getLayoutParams().height = dailyOfferAnimHeight;




        dailyTimerLayoutLp.height = dailyOfferHeight;

        // Hidden here; onStart attaches the frame animation that goes on this image.
        dailyAnimImage.setVisibility(View.GONE);

        Typeface timerTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontfortimer.ttf");

        dailyTimerText.setTypeface(timerTypeface);
        dailyTimerText.setTextSize(  TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize( getWindowManager(), this, 18 ) );


        // Bottom padding of 10% of the timer block's height lifts the digits within the block art.
        dailyTimerText.setPadding(0,0,0,(int)(dailyTimerLayoutLp.height * 0.1f));

        // setLetterSpacing only exists from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dailyTimerText.setLetterSpacing(0.2f);
        }

        dailyTimerText.setBackgroundResource(R.drawable.sale_block);



        // The pulse animation is attached to the timer text and set to repeat with no end.
        final Animation an = AnimationUtils.loadAnimation(this, R.anim.daily_offer_anim);
        dailyTimerText.setAnimation(an);
        an.setRepeatCount(Animation.INFINITE);

        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // start the animation all over again
                animation.start();
                animation.setRepeatCount(Animation.INFINITE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });



        // Places the timer inside the banner: a left inset of 5.8% of the banner width, and
        // bottom-aligned with a margin of 20% of the banner height.
        dailyTimerLayoutLp.leftMargin = (int)(dailyOfferLayoutLp.width * 0.058f);
        dailyTimerLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        dailyTimerLayoutLp.bottomMargin = (int)(dailyOfferLayoutLp.height * 0.2f);

        // The banner top sits half a play-button height above the play button's top: the play top
        // is middle - h/2, and this is middle - h.
        dailyOfferLayoutLp.topMargin = ScreenUtils.getHeight() / 2 - playButtonLp.height;


    }


    /**
     * Returns before fetching anything when ads are disabled, and fetches only when a network is
     * connected; the language is taken from the first configured locale on API 24 and later.
     */
    private void showHousingAd() {
        String lang = "";
        if (Build.VERSION.SDK_INT >= 24) {
            lang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            //noinspection deprecation
            lang = getResources().getConfiguration().locale.getLanguage();
        }

        if (!AppSettings.adsEnabled) {
            return;
        }

        if (isNetworkAvailable(getApplicationContext())) {
            // Enables the shared housing flag right before the fetch for the device language
            // starts.
            HousingConfig.enabled = true;
            GameListFetcher housingFetcher = new GameListFetcher(lang);
            housingFetcher.fetch();

        }


    }


    /**
     * Copies the fetched remote values into AppSettings, then writes a snapshot as JSON that
     * readDefaultValues restores when a later fetch fails. The housing, starting-coin and
     * interstitial-level entries are written as those fields currently stand, not read from remote
     * config here.
     */
    private void saveDefaultValues() {
        System.out.println("BUG_WITH_LEVELS_ changeValues");
        Map<String, Object> map = new HashMap<>();
        Gson gson = new Gson();
        AppSettings.adIntervalMs = remoteConfig.getLong("big_ad_show_frequency_time_tag_android");
        AppSettings.timeLimitSeconds = remoteConfig.getLong("remote_sale_delay_duration_android");
        AppSettings.turnBasedMode = remoteConfig.getBoolean("is_turn_based_game_mode_enabled_android");
        // Both rewarded-video probabilities come from the same key, so they are always equal.
        AppSettings.rewardedVideoProbability = Long.valueOf(remoteConfig.getLong("add_moves_dialog_probability_android")).intValue();
        AppSettings.configuredRewardedVideoProbability = Long.valueOf(remoteConfig.getLong("add_moves_dialog_probability_android")).intValue();
        AppSettings.showAdIfRefusedReward = remoteConfig.getBoolean("show_interstitial_if_refused_reward_android");
        map.put("big_ad_show_frequency_time_tag_android", AppSettings.adIntervalMs);
        map.put("remote_sale_delay_duration_android", AppSettings.timeLimitSeconds);
        map.put("housing_rate_by_days_tag_android", HousingConfig.daysBetweenHousing);
        map.put("housing_rate_by_levels_tag_android", HousingConfig.levelsBeforeHousing);
        map.put("start_coins_android", CoinWallet.startingCoins);
        map.put("android_show_big_from_level",  AppSettings.interstitialStartLevel);
        map.put("add_moves_dialog_probability_android",  AppSettings.rewardedVideoProbability);
        map.put("is_turn_based_game_mode_enabled_android",  AppSettings.turnBasedMode);
        // Gson writes every number as a plain JSON number, which is why readDefaultValues reads
        // each one back as a Double.
        prefs.edit().putString("com.dralavia.waterpipespuzzle.DEFAULT_VALUES_PREFERENCES", gson.toJson(map)).apply();

    }

    /**
     * Reconciles the store clicks saved by showHousingBanner with what is installed now. Each
     * entry is a store URL; the package is the text after its first '=', so "...details?id=a.b"
     * gives "a.b". An entry with no '=' is used whole. Does nothing when the key was never
     * written.
     */
    private void syncInstalledGames() {
        Gson gson = new Gson();
        SharedPreferences installsPrefs = getSharedPreferences("housing_ad_pref_name", Context.MODE_PRIVATE);
        String[] array;
        if (installsPrefs.contains("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_MAIN_MENU")) {
            String pref = installsPrefs.getString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_MAIN_MENU", "");
            array = gson.fromJson(pref, String[].class);
            System.out.println("HOUSING_INSTALLS  gameplay = " + Arrays.toString(array));

            // The set drops duplicate clicks of the same game and does not keep their order when
            // it is written back.
            Set<String> installsSet = new HashSet<>(Arrays.asList(array));
            for (String installValue : array) {
                int equalsPosition = installValue.indexOf('=');
                String packageName = installValue.substring(equalsPosition + 1).trim();
                // An installed entry is removed and logged only when analytics exists; otherwise
                // it stays and is checked again on the next resume.
                if (isPackageInstalled(packageName)) {
                    if (analytics != null) {
                        installsSet.remove(installValue);
                        Bundle bundle = new Bundle();
                        bundle.putString("from_main_menu", installValue);
                        analytics.logEvent("install_game_event", bundle);
                    }
                }
            }
            // The list is rebuilt from the remaining set, so the stored array holds only games
            // that are not yet installed.
            array = new String[installsSet.size()];
            int i = 0;
            for (String installValue : installsSet) {
                array[i] = installValue;
                i++;
            }
            System.out.println("HOUSING_INSTALLS gameplay = " + Arrays.toString(array));
            installsPrefs.edit().putString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_MAIN_MENU", gson.toJson(array)).apply();
        }
    }



    /**
     * An index of -1 means no offer item was chosen, and indexes below 3 are never checked.
     * Otherwise the index picks a sale product id, and that id gives the pref key of its purchase
     * flag. When the flag is set the offer is marked bought, which restoreDailyOffer also honours,
     * and the banner is hidden.
     */
    private void checkDailyOfferPurchase() {
        if (DailyOfferDialog.getSelectedItemIndex() != -1) {
            if (DailyOfferDialog.getSelectedItemIndex() >= 3) {
                String saleProductId = BillingManager.saleProductIds[DailyOfferDialog.getSelectedItemIndex()];
                String prefId = BillingManager.saleFlagKeys.get(saleProductId);
                if (prefs.getBoolean(prefId, false)) {
                    prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_BOUGHT", true).apply();
                    dailyOfferLayout.setVisibility(View.GONE);
                    AppSettings.dailyOfferShown = false;
                    System.out.println("DAILYOFFER callback = " + AppSettings.dailyOfferCallback);
                    if (AppSettings.dailyOfferCallback != null) {
                        AppSettings.dailyOfferCallback.onReady();
                    }
                }
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; 1080 px at a density of
     * 2.625 gives 411 dp.
     */
    public static AdSize getAdSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


    /**
     * On API 24 and later this is the first locale in the list; older versions use the single
     * deprecated locale field.
     */
    public static Locale getLocale(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Configuration config = context.getResources().getConfiguration();
        return sdkVersion >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    /**
     * Creates a new dialog on every call; onResume calls it on each return to this screen.
     */
    private void loadHousingAds() {
        String lang = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                getResources().getConfiguration().getLocales().get(0).getLanguage() :
                getResources().getConfiguration().locale.getLanguage();
        HousingDialog housingDialog = new HousingDialog();
        housingDialog.loadAndShow(lang, this);
    }

    /**
     * A JP country code and a KR country code each get their own asset font; any other country, an
     * empty code or an unknown locale gets the default game font. Each call creates a new Typeface
     * from assets.
     */
    public static Typeface getFontTypeface(Context context) {
        Typeface typeFace;
        Locale locale = getLocale(context);
        if (locale != null && locale.getCountry() != null) {
            System.out.println("COUNTRY__ " + getLocale(context).getCountry());
            switch (getLocale(context).getCountry()) {
                case "JP":
                    typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/malgunbd.ttf");
                    break;
                case "KR":
                    typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/msyhbd.ttf");
                    break;
                default:
                    typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/ourfont.ttf");
                    break;
            }
        } else {
            typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/ourfont.ttf");
        }
        return typeFace;

    }



    /**
     * A NameNotFoundException from the package manager means the package is not installed; any
     * package that resolves counts as installed.
     */
    private boolean isPackageInstalled(String packageName) {

        PackageManager pm = getPackageManager();

        try {

            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            return true;

        } catch (

                PackageManager.NameNotFoundException e) {

            return false;

        }

    }

    /**
     * False when the connectivity service is missing, when there is no active network, or when the
     * active network is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * The request follows the stored consent, like the adRequest field that decides in onCreate
     * whether the banner is added.
     */
    private void loadBannerAd() {
        AdRequest adRequest = ConsentManager.createAdRequest(this);
        AdSize adSize = getAdSize(this);
        bannerView.setAdSize(adSize);
        bannerView.loadAd(adRequest);
    }

    /**
     * Stores the current pixel size in ScreenUtils, which every later size computation reads;
     * onResume refreshes it before applyLayout runs again.
     */
    private void updateScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * try-with-resources closes the asset stream; on an IOException the trace is printed and null
     * is returned, so the caller sets a null drawable.
     */
    public static Drawable loadAssetDrawable( Context context, String fName ) {
        try ( InputStream inputStream = context.getAssets().open( fName ) ) {
            return Drawable.createFromStream( inputStream, null );
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the country code only, not the language, so only a locale with the country RU counts.
     */
    public static boolean isRussianLocale( Context context ) {
        Locale locale = getLocale(context);
        if( locale != null && locale.getCountry() != null ) {
            if(getLocale(context).getCountry().equals( "RU" )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the snapshot written by saveDefaultValues. Gson parses untyped JSON numbers as
     * Double, so each value is cast to Double and then narrowed; a stored 30 comes back as 30.0
     * and becomes 30. Keys missing from the snapshot leave the current static values untouched,
     * and nothing happens when no snapshot exists.
     */
    private void readDefaultValues() {
        System.out.println("BUG_WITH_LEVELS_ readDefaultValues");
        Gson gson = new Gson();
        Map<String, Object> map;
        if (prefs.contains("com.dralavia.waterpipespuzzle.DEFAULT_VALUES_PREFERENCES")) {
            String dValues = prefs.getString("com.dralavia.waterpipespuzzle.DEFAULT_VALUES_PREFERENCES","");
            TypeToken<Map<String, Object>> mapToken = new TypeToken<Map<String, Object>>() {};
            map = gson.fromJson(dValues, mapToken.getType());
            if (map.get("big_ad_show_frequency_time_tag_android") != null) {
                AppSettings.adIntervalMs = ((Double)map.get("big_ad_show_frequency_time_tag_android")).longValue();
            }
            if (map.get("remote_sale_delay_duration_android") != null) {
                AppSettings.timeLimitSeconds = ((Double)map.get("remote_sale_delay_duration_android")).longValue();
            }
            if (map.get("housing_rate_by_days_tag_android") != null) {
                HousingConfig.daysBetweenHousing = ((Double)map.get("housing_rate_by_days_tag_android")).longValue();
            }
            if (map.get("housing_rate_by_levels_tag_android") != null) {
                HousingConfig.levelsBeforeHousing = ((Double)map.get("housing_rate_by_levels_tag_android")).longValue();
            }
            if (map.get("start_coins_android") != null) {
                CoinWallet.startingCoins = ((Double)map.get("start_coins_android")).intValue();
            }
            if (map.get("android_show_big_from_level") != null) {
                AppSettings.interstitialStartLevel = ((Double)map.get("android_show_big_from_level")).intValue();
            }
            if (map.get("add_moves_dialog_probability_android") != null) {
                AppSettings.rewardedVideoProbability = ((Double)map.get("add_moves_dialog_probability_android")).intValue();
                AppSettings.configuredRewardedVideoProbability = ((Double)map.get("add_moves_dialog_probability_android")).intValue();
            }
        }


    }



    /**
     * Sets one wake-up alarm for each broadcast receiver that matches the intent, aiming the
     * broadcast directly at that receiver. The time is two days ahead at 19:00, keeping the
     * current minutes and seconds: 10:25:13 on day D gives 19:25:13 on D+2. A new alarm with an
     * equal pending intent replaces the earlier one, so each onStart moves the alarm later instead
     * of adding another.
     */
    private static void scheduleReceivers(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null) {
            for (ResolveInfo resolveInfo : list) {
                Intent myIntent = new Intent(intent);
                myIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 2);
                calendar.set(Calendar.HOUR_OF_DAY, 19);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, myIntent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Plays the scale animation on the whole badge layout each time a housing candidate is shown.
     */
    private void playNewGameAnimation(){
        Animation scale_animation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.new_game_icon_scale_anim);
        newGameLayout.startAnimation(scale_animation);
    }

    /**
     * Decides which level set and game mode play uses, reading the state of level index 10 in mode
     * N, so that list needs at least 11 entries. Runs after the remote config callback and again
     * on every play tap.
     */
    private void setPlayerType() {
        System.out.println("BUG_WITH_LEVELS_ setPlayerType");
        int levelToCheck = 10;
        LevelStateManager levelStateManager = LevelStateManager.init(this, GameMode.N, "");
        LevelStateManager.LevelState[] states = levelStateManager.getLevelStates();

        // Every other player is restored from stored prefs. A missing TURN_BASED_TAG means
        // turnBasedMode false.
        if (!prefs.contains("com.dralavia.waterpipespuzzle.NEW_LEVELS_PREF") && (states[levelToCheck] == LevelStateManager.LevelState.UNLOCKED ||
                states[levelToCheck] == LevelStateManager.LevelState.LOCKED)) {
            System.out.println("BUG_WITH_LEVELS_ setPlayerType 1");
            System.out.println("IS_TURN_BASED__ changeValues = " + AppSettings.turnBasedMode);
            // A player who already has a stored mode keeps it; when the stored mixed flag is set,
            // both folder overrides are cleared.
            if (prefs.contains("com.dralavia.waterpipespuzzle.TURN_BASED_TAG")) {
                AppSettings.turnBasedMode = prefs.getBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", false);
                AppSettings.mixedLevelsMode = prefs.getBoolean("com.dralavia.waterpipespuzzle.MIXED_LEVELS_MODE_PREF", false);
                System.out.println("BUG_WITH_LEVELS_ setPlayerType 2");
                if (AppSettings.mixedLevelsMode) {
                    System.out.println("BUG_WITH_LEVELS_ setPlayerType 3");
                    AppSettings.turnBasedLevelsFolder = "";
                    AppSettings.newLevelsFolder = "";
                }
            } else {
                System.out.println("BUG_WITH_LEVELS_ setPlayerType else 1");
                // Chooses the mode with a 50/50 draw and stores it together with the mixed flag,
                // so later launches take the restore path above and keep the same mode.
                Random r = new Random();
                int random = r.nextInt(2);
                AppSettings.turnBasedLevelsFolder = "";
                AppSettings.newLevelsFolder = "";
                AppSettings.mixedLevelsMode = true;
                if (random == 0) {
                    AppSettings.turnBasedMode = false;
                } else {
                    AppSettings.turnBasedMode = true;
                }
                prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", AppSettings.turnBasedMode)
                        .putString("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF", AppSettings.levelsFolder)
                        .putBoolean("com.dralavia.waterpipespuzzle.MIXED_LEVELS_MODE_PREF", true).apply();
            }
            System.out.println("IS_TURN_BASED__ changeValues = " + AppSettings.turnBasedMode);
            System.out.println("IS_TURN_BASED__ = " + AppSettings.turnBasedMode);

        } else {
            System.out.println("BUG_WITH_LEVELS_ setPlayerType else ");
            AppSettings.mixedLevelsMode = prefs.getBoolean("com.dralavia.waterpipespuzzle.MIXED_LEVELS_MODE_PREF", false);
            if (prefs.contains("com.dralavia.waterpipespuzzle.NEW_LEVELS_PREF")) {
                System.out.println("BUG_WITH_LEVELS_ setPlayerType 5");
                AppSettings.newLevelsFolder = prefs.getString("com.dralavia.waterpipespuzzle.NEW_LEVELS_PREF", "");
            } else {
                System.out.println("BUG_WITH_LEVELS_ setPlayerType 6");
                AppSettings.newLevelsFolder = "";
            }
            // When a mode is stored, turnBasedLevelsFolder keeps whatever AppSettings already
            // held, and that value is written to prefs below.
            if (prefs.contains("com.dralavia.waterpipespuzzle.TURN_BASED_TAG")) {
                System.out.println("BUG_WITH_LEVELS_ setPlayerType 7");
                AppSettings.turnBasedMode = prefs.getBoolean("com.dralavia.waterpipespuzzle.TURN_BASED_TAG", false);
            } else {
                System.out.println("BUG_WITH_LEVELS_ setPlayerType 8");
                AppSettings.turnBasedMode = false;
                AppSettings.turnBasedLevelsFolder = "";
            }
            System.out.println("BUG_WITH_LEVELS_ setPlayerType 9");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.dralavia.waterpipespuzzle.TURN_BASED_PATH_PREF", AppSettings.turnBasedLevelsFolder).apply();
            System.out.println("BUG_WITH_LEVELS__ else ARE_NEW_LEVELS_SHOWN = " + AppSettings.newLevelsFolder);
            System.out.println("BUG_WITH_LEVELS__ else IS_TURN_BASED = " + AppSettings.turnBasedMode);
            System.out.println("BUG_WITH_LEVELS__ else TURN_BASED_LEVELS_PATH = " + AppSettings.turnBasedLevelsFolder);
            System.out.println("BUG_WITH_LEVELS__ else isUserPlayedMixedLevels = " + AppSettings.mixedLevelsMode);
        }
    }


    /**
     * The caller must set offerSecondsLeft first; onDayStarted and restoreDailyOffer both do. Does
     * nothing on a first launch. Each tick runs on the UI thread, takes one second off and shows
     * mm:ss; 125 becomes 124 on the first tick and shows "02:04". When it reaches 0 it shows
     * "00:00", hides the banner and stops.
     */
    private void startDailyOfferTimer() {

        if (firstLaunch) {
            return;
        }

        // When seconds were saved, the saved leave time is removed, since the countdown now runs
        // live again.
        if (prefs.contains("com.dralavia.waterpipespuzzle.DAILY_OFFER_SECONDS")) {
            prefs.edit().remove("com.dralavia.waterpipespuzzle.LAST_TIME_IN_GAME").apply();
        }
        AppSettings.dailyOfferShown = true;
        System.out.println("DAILYOFFER callback = " + AppSettings.dailyOfferCallback);
        if (AppSettings.dailyOfferCallback != null) {
            AppSettings.dailyOfferCallback.onReady();
        }
        dailyOfferLayout.setVisibility(View.VISIBLE);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offerSecondsLeft -= 1;
                        System.out.println("DAILYOFFER time = " + offerSecondsLeft);
                        // Java division truncates toward zero, so a start of 0 becomes -1 and
                        // gives mins 0, not below 0; mins only goes negative at -60 or lower, and
                        // the secs check below catches -1 through -59.
                        int mins = (int) (offerSecondsLeft / 60);

                        if (mins < 0) {
                            dailyOfferLayout.setVisibility(View.GONE);
                            AppSettings.dailyOfferShown = false;
                            System.out.println("DAILYOFFER callback 1= " + AppSettings.dailyOfferCallback);
                            if (AppSettings.dailyOfferCallback != null) {
                                AppSettings.dailyOfferCallback.onReady();
                            }
                            if (offerTimer != null) {
                                offerTimer.cancel();
                                offerTimer = null;
                            }
                            return;
                        }

                        String minString = "";
                        if (mins <= 9) {
                            minString += "0";
                        }
                        minString += mins;
                        minString += ":";
                        // A negative remainder such as -1 % 60 = -1 means the time had already run
                        // out before the countdown started.
                        int secs = (int) (offerSecondsLeft % 60);
                        if (secs < 0) {
                            System.out.println("DAILYOFFER time is up = " + AppSettings.dailyOfferCallback);
                            dailyOfferLayout.setVisibility(View.GONE);
                            AppSettings.dailyOfferShown = false;
                            System.out.println("DAILYOFFER callback 2= " + AppSettings.dailyOfferCallback);
                            if (AppSettings.dailyOfferCallback != null) {
                                AppSettings.dailyOfferCallback.onReady();
                            }
                            if (offerTimer != null) {
                                offerTimer.cancel();
                                offerTimer = null;
                            }
                            return;
                        }


                        // Pads single digits so 4 shows as "04"; 100 minutes or more shows three
                        // digits.
                        if (secs <= 9) {
                            minString += "0";
                        }
                        minString += secs;
                        TextView timer = (TextView) findViewById(R.id.dailyTimerText);
                        timer.setText(minString);
                        if (offerSecondsLeft == 0) {
                            dailyOfferLayout.setVisibility(View.GONE);
                            AppSettings.dailyOfferShown = false;
                            System.out.println("DAILYOFFER callback 3= " + AppSettings.dailyOfferCallback);
                            if (AppSettings.dailyOfferCallback != null) {
                                AppSettings.dailyOfferCallback.onReady();
                            }
                            if (offerTimer != null) {
                                offerTimer.cancel();
                                offerTimer = null;
                            }
                        }
                    }
                });
            }
        };

        // Cancels any running countdown first so that two timers never both decrement
        // offerSecondsLeft.
        if (this.offerTimer != null) {
            this.offerTimer.cancel();
            this.offerTimer = null;
        }
        this.offerTimer = new Timer();
        offerTimer.schedule(task, 0, 1000);
    }

    /**
     * Shared by the timer ticks, onStop, which saves it, and restoreDailyOffer, which rebuilds it
     * from the saved value minus the time spent away.
     */
    private long offerSecondsLeft;

    /**
     * The dialog cannot be dismissed by back or an outside tap. An IllegalStateException from show
     * sets dailyRewardPending, so onResume tries again.
     */
    private void showDailyRewardDialog() {
        DialogFragment dialog = new DailyRewardDialog();
        dialog.setCancelable(false);
        if (!isFinishing()) {
            try {
                System.out.println("Daily__ try show");
                dialog.show(getFragmentManager(), "rewardDialog");
                System.out.println("Daily__ show");
            } catch (IllegalStateException e) {
                dailyRewardPending = true;
            }
        }
        Bundle args = new Bundle();
        args.putInt("currentDay", currentDay);
        dialog.setArguments(args);
    }

    /**
     * A pack unlocked by a purchase ends the offer on this screen. The banner is hidden and
     * dailyOfferCallback is told, even when closing the dialog threw.
     */
    @Override
    public void onPackUnlocked() {
        // Nothing happens when the offer dialog was never created or is not attached.
        if (offerDialog != null && offerDialog.isAdded()) {
            try {
                offerDialog.dismiss();
                clearOfferClickGuard();
            } catch (IllegalStateException e) {
            }
            dailyOfferLayout.setVisibility(View.GONE);
            AppSettings.dailyOfferShown = false;
            System.out.println("DAILYOFFER callback = " + AppSettings.dailyOfferCallback);
            if (AppSettings.dailyOfferCallback != null) {
                AppSettings.dailyOfferCallback.onReady();
            }
        }
    }

    @Override
    public void hideAds() {

    }

    /**
     * Unlike onPackUnlocked, a coin purchase closes the dialog but leaves the offer banner visible.
     */
    @Override
    public void updateCoins() {
        if (offerDialog != null && offerDialog.isAdded()) {
            offerDialog.dismiss();
            clearOfferClickGuard();
        }
    }

    /**
     * Re-arms the timer text so the next tap can open the offer dialog; both purchase callbacks
     * call it after dismissing.
     */
    public void clearOfferClickGuard() {
        offerClickBusy = false;
    }

    /**
     * May be called from any thread, since the work is posted to the UI thread. It marks
     * challenges ready, swaps the button from its pressed art to the active art, and stores the
     * day of year. It prepares a fresh offer dialog. The housing ad is fetched unless
     * HOUSING_WAS_SHOWN is set; onDayStarted clears that flag at each housing interval.
     */
    public void onDailyChallengesLoaded(final int dayOfYear) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                challengesReady = true;
                dailyPuzzlesButton.setBackgroundResource(R.drawable.buttons_daily_challenge);
                AppSettings.dailyDayOfYear = dayOfYear;
                try {
                    offerDialog = new DailyOfferDialog();
                } catch (IllegalStateException e) {
                }
                boolean wasHousingAdShown = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).getBoolean("com.dralavia.waterpipespuzzle.HOUSING_WAS_SHOWN", false);
                if (!wasHousingAdShown) {
                    showHousingAd();
                }
            }
        });
    }

    /**
     * Also posts to the UI thread; any exception from showing the dialog leaves dailyRewardPending
     * set so onResume or onSplashClosed retries.
     */
    public void showDailyReward(final int day) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dailyRewardReady = true;
                currentDay = day;
                // Log analytics event
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "current_day_" + currentDay);
                analytics.logEvent("daily_event", bundle);
                try {
                    System.out.println("Daily__ showDailyRewardDialog");
                    showDailyRewardDialog();
                } catch (Exception e) {
                    dailyRewardPending = true;
                }
            }
        });
    }

    /**
     * Each new day resets the offer to the full remote time limit and drops the saved seconds,
     * bought flag and chosen index before the countdown starts again.
     */
    public void onDayStarted() {
        offerSecondsLeft = AppSettings.timeLimitSeconds;
        prefs.edit().remove("com.dralavia.waterpipespuzzle.DAILY_OFFER_SECONDS")
                .remove("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_BOUGHT")
                .remove("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_INDEX").apply();
        // The housing ad is shown every daysBetweenHousing days. The counter starts at 1; with
        // daysBetweenHousing 3, days 1 and 2 increment, and day 3 resets to 1 and shows. A
        // daysBetweenHousing of 1 or less shows it every day.
        int countOfDays = prefs.getInt("com.dralavia.waterpipespuzzle.COUNT_OF_DAYS", 1);
        if (countOfDays >= HousingConfig.daysBetweenHousing) {
            prefs.edit().putInt("com.dralavia.waterpipespuzzle.COUNT_OF_DAYS", 1).remove("com.dralavia.waterpipespuzzle.HOUSING_WAS_SHOWN").apply();
            showHousingAd();
        } else {
            prefs.edit().putInt("com.dralavia.waterpipespuzzle.COUNT_OF_DAYS", countOfDays + 1).apply();
        }
        startDailyOfferTimer();
    }

    /**
     * Runs on the UI thread and does nothing on a first launch. The badge is hidden when there is
     * no candidate, no icon, or the advertised package is already installed. Otherwise the name
     * and "Ad" label are shown, the impression is logged, and a tap logs the click, appends the
     * store URL to the stored click list and opens the store page.
     */
    public void showHousingBanner(HousingCandidate candidate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (firstLaunch) {
                    return;
                }
                SharedPreferences installsPrefs = getSharedPreferences("housing_ad_pref_name", Context.MODE_PRIVATE);
                final Gson gson = new Gson();
                if (candidate == null || candidate.icon == null || isPackageInstalled(candidate.webUrl.substring(candidate.webUrl.indexOf('=') + 1).trim())) {
                    newGameIcon.setVisibility(View.GONE);
                } else {
                    newGameIcon.setImageBitmap(candidate.icon);
                    TextView gameNameTextView = (TextView)findViewById(R.id.gameNameText);
                    gameNameTextView.setText(candidate.gameName);
                    newGameIcon.setVisibility(View.VISIBLE);
                    findViewById(R.id.newGameText).setVisibility(View.VISIBLE);
                    TextView newGameTextView = (TextView) findViewById(R.id.newGameText);
                    newGameTextView.setText("Ad");
                    findViewById(R.id.gameNameText).setVisibility(View.VISIBLE);
                    playNewGameAnimation();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Shown: " + candidate.gameName);
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    newGameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                int equalsPosition = candidate.webUrl.indexOf('=');
                                String packageName = candidate.webUrl.substring(equalsPosition + 1).trim();
                                if (analytics != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clicked: " + candidate.gameName);
                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    bundle = new Bundle();
                                    bundle.putString("game_name", candidate.gameName);
                                    analytics.logEvent("new_game_install", bundle);
                                }
                                // A missing key yields "" and Gson returns null for it, so the
                                // null check starts an empty list; repeated clicks append
                                // duplicates, which syncInstalledGames later collapses.
                                String installs = installsPrefs.getString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_MAIN_MENU", "");
                                String[] array = gson.fromJson(installs, String[].class);
                                System.out.println("HOUSING_INSTALLS = " + Arrays.toString(array));
                                if (array == null) {
                                    array = new String[0];
                                }
                                List<String> list = new ArrayList<>(Arrays.asList(array));
                                list.add(candidate.webUrl);
                                array = new String[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    array[i] = list.get(i);
                                }
                                installs = gson.toJson(array);
                                installsPrefs.edit().putString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_MAIN_MENU", installs).apply();
                                // With no app able to open the market link,
                                // ActivityNotFoundException is caught and the tap does nothing
                                // further, though the click has already been saved.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException anfe) {
                            } catch (NullPointerException e) {
                            }

                        }
                    });

                }
            }
        });

    }

    /**
     * Retries the reward dialog only when a reward arrived and its earlier show failed.
     */
    public void onSplashClosed() {
        if (dailyRewardReady && dailyRewardPending) {
            System.out.println("Daily__ onSplashScreenClosed");
            showDailyRewardDialog();
        }
    }

    /**
     * Only the sign-in request code is inspected, and a successful result just logs the signed-in
     * user; every result, whatever its code, is then forwarded to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("AUTH__ onActivityResult " + requestCode);
        if (requestCode == authRequestCode) {
            IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                System.out.println("AUTH__ getDisplayName = " + user.getDisplayName());
                System.out.println("AUTH__ getEmail = " + user.getEmail());
                System.out.println("AUTH__ getProviderId = " + user.getProviderId());
            }

        }
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main_menu );
        // The consent update is requested first, and the ad request is built from the consent
        // state stored at this moment.
        new ConsentManager(this).requestConsentUpdate();
        adRequest = ConsentManager.createAdRequest(this);

        // Resets the shared last-ad timestamp to the moment this screen is created.
        AppSettings.lastAdTime = System.currentTimeMillis();

        final SharedPreferences preferences = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);
        // Country detection runs only until COUNTRY_PREF is written; after that the flags are
        // restored from the cached name, compared against "Russia".
        if (!preferences.contains("com.dralavia.waterpipespuzzle.COUNTRY_PREF")) {
            CountryDetector countryDetector = new CountryDetector(getApplicationContext());
            countryDetector.detectCountry();
        } else {
            final String country = preferences.getString("com.dralavia.waterpipespuzzle.COUNTRY_PREF", "");
            AppSettings.countryKnown = true;
            AppSettings.inRussia = country.equals("Russia");
        }



        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        // Uses CoinWallet.startingCoins as it stands here, before the asynchronous remote config
        // callback has run.
        CoinWallet wallet = new CoinWallet("com.dralavia.waterpipespuzzle", this.getApplicationContext(), CoinWallet.startingCoins);
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra("com.dralavia.waterpipespuzzle.isfromnotification",false);
        Log.i("Notification : ","isFromBefore = " + fromNotification);

        MobileAds.initialize(this, initializationStatus -> {});


        // Must be assigned before the remote config block, because the catch branch calls
        // readDefaultValues synchronously.
        prefs = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", MODE_PRIVATE);


        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            System.out.println("REMOTE_CONFIG__ = " + remoteConfig.toString());


            // A cache expiry of 0 asks for fresh values on every launch. The listener is scoped to
            // this activity. Success saves a new snapshot and failure restores the old one, and
            // setPlayerType runs on both branches.
            remoteConfig.fetch(0)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            System.out.println("REMOTE_CONFIG__ taskStatus = " + task.isSuccessful());
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                remoteConfig.activate();
                                saveDefaultValues();

                            } else {
                                readDefaultValues();
                            }
                            setPlayerType();



                        }
                    });
        } catch (IllegalStateException e) {
            readDefaultValues();
            setPlayerType();
        }
        // The bonus needs at least one whole day, 86,400,000 ms, since the last one; 30 hours
        // gives 1 day and pays, while 20 hours gives 0 and only logs the seconds. A missing
        // timestamp defaults to 0, so the first notification launch always pays.
        if(fromNotification) {
            long lastRewardTime = prefs.getLong("com.dralavia.waterpipespuzzle.lastrewardtime", 0);
            long now = System.currentTimeMillis();
            long theDifference = now - lastRewardTime;
            long daysDifference = theDifference / (24 * 3600 * 1000);
            if(daysDifference >= 1) {
                try {
                    InstallRewardsDialog newDialog = new InstallRewardsDialog();
                    newDialog.setRewardText(this.getString(R.string.youhavegot) + " " + 40 + " " + this.getString(R.string.coins));
                    newDialog.show(this.getSupportFragmentManager(), "Bonus Coins");
                    // Removes the flag from the launch intent, and re-reading it now gives false;
                    // then 40 coins are added, the notification is cancelled and the reward time
                    // is stored.
                    intent.removeExtra("com.dralavia.waterpipespuzzle.isfromnotification");
                    fromNotification = intent.getBooleanExtra("com.dralavia.waterpipespuzzle.isfromnotification",false);
                    Log.i("Notification : ","isFromAfter = " + fromNotification);
                    wallet.load();
                    wallet.addCoins(40);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    if (mNotifyMgr != null) {
                        mNotifyMgr.cancel(11101001);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("com.dralavia.waterpipespuzzle.lastrewardtime", now);
                    editor.apply();
                } catch (IllegalStateException e) {
                }
            }
            else
            {
                long differentSec = theDifference / (1000);
                Log.i("Notification : ","Double Reward " + differentSec);
            }

        }

        facebookCallbackManager = CallbackManager.Factory.create();

        playButton = (Button)findViewById( R.id.playButton );
        dailyPuzzlesButton = (Button)findViewById( R.id.dailyPuzzlesButton );
        helpButton=(Button)findViewById(R.id.helpButton);
        moreGamesButton = (Button)findViewById(R.id.moreGamesButton);
        rateButton = (Button)findViewById(R.id.rateButton);
        characterInfoButton = (Button)findViewById(R.id.characterInfoButton);
        logoImageView = (ImageView)findViewById(R.id.logoImageView);
        dailyTimerText = (TextView)findViewById(R.id.dailyTimerText);
        dailyOfferLayout = (RelativeLayout)findViewById(R.id.dailyOfferLayout);
        // Shows the pressed art until onDailyChallengesLoaded swaps in the active art.
        dailyPuzzlesButton.setBackgroundResource(R.drawable.daily_challenge_pressed);



        newGameLayout=(RelativeLayout) findViewById(R.id.newGameLayout);
        newGameIcon=(ImageView)findViewById(R.id.newGameIconImage);



        logoImageView.setImageDrawable( loadAssetDrawable( getApplicationContext(), "main_logo.png" ) );

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.footerLayout2);

        //To remove Ads
        SharedPreferences preferencess = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        // The ads-removed flag is read here to decide whether to build the banner, and read again
        // in every onResume to hide the footer.
        AppSettings.adsEnabled = !preferencess.getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);

        if (AppSettings.adsEnabled) {
            // Create an ad.
            bannerView = new AdView(this);
            bannerView.setAdUnitId(getString(R.string.banner_id));


            if (adRequest != null && bannerView != null) {
                bannerView.setBackgroundColor(Color.rgb(170, 170, 170));
                adLayout.addView(bannerView);
                loadBannerAd();
            }
        }

        settingsButton=(Button)findViewById(R.id.settingsButton);

        // Resets stored ad consent and confirms with a toast; onResume hides this button outside
        // the EEA or an unknown region.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ConsentManager.resetConsent(com.dralavia.waterpipespuzzle.MainMenu.this);
                analytics.logEvent("gdpr_reset_event", null);
                Toast.makeText(getApplicationContext(), R.string.reset_text, Toast.LENGTH_SHORT).show();

            }
        });

        characterInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    androidx.fragment.app.DialogFragment dialog;
                    dialog = new CharacterInfoDialog();
                    if (!isFinishing()) {
                        dialog.show(getSupportFragmentManager(), "character_info_dialog");
                    }
                }catch (IllegalStateException ingoreException){
                }
            }
        });


        // Ignored until challenges are loaded and while another launch is in progress.
        dailyPuzzlesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if (!challengesReady) {
                    // Button will appear disabled
                    return;
                } else if (launchingActivity) {
                    return;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clicked: dailyPuzzlesButton");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    launchingActivity = true;
                    startActivity(new Intent(com.dralavia.waterpipespuzzle.MainMenu.this, DailyChallengesActivity.class));
                }

            }
        });

        playButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The level set is decided again before every launch, even when the tap is then
                // ignored.
                setPlayerType();
                if (launchingActivity) {
                    return;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clicked: playButton");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    launchingActivity = true;
                    startActivity( new Intent(com.dralavia.waterpipespuzzle.MainMenu.this, ModeSelectionActivity.class) );
                }

            }
        } );


        rateButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                try{
                    RateDialogs.showRateDialog(com.dralavia.waterpipespuzzle.MainMenu.this);
                }catch (IllegalStateException ignored){
                } catch (OutOfMemoryError memoryError) {
                    // out of memory
                }
            }
        } );

        moreGamesButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {

                Intent moreGames = new Intent(com.dralavia.waterpipespuzzle.MainMenu.this, MoreGames.class);
                startActivity(moreGames);

            }
        } );

        helpButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clicked: helpButton in main menu");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Opens the training screen at level group "n", level 1, flagged as started from
                // the main menu.
                Intent intent = new Intent(com.dralavia.waterpipespuzzle.MainMenu.this, TrainingScreenGamePlay.class);
                intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", "n");
                intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", 1);
                intent.putExtra("is_from_main_menu", true);
                startActivity(intent);
            }
        } );

        dailyTimerText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (offerClickBusy) {
                    return;
                }
                offerClickBusy = true;
                // The dialog is created lazily and cannot be cancelled by back or an outside tap.
                if (offerDialog == null) {
                    offerDialog = new DailyOfferDialog();
                }


                offerDialog.setCancelable(false);
                if (!isFinishing()) {
                    try {
                        offerDialog.show(getSupportFragmentManager(), "offerDialog");
                    } catch (IllegalStateException ignoredException) {
                    }
                }
            }
        });

        applyLayout();


        System.out.println("GDPR_request = " + ConsentManager.isInEeaOrUnknown(this));

        // True exactly when FIRST_LAUNCH_PREF has never been written, since the default of the
        // second test is true whenever the key is absent.
        if (!prefs.contains("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF") && prefs.getBoolean("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF", true)) {
            firstLaunch = true;
        } else {
            firstLaunch = false;
        }


        // A first launch is overturned when any mode, including its "_additional" levels, already
        // has unlocked levels; the flag is stored as false either way, so the next launch is never
        // first.
        if(firstLaunch) {
            int unlockedLevelsCount = 0;
            LevelStateManager.getInstance(this);
            for(GameMode gameMode : GameMode.values()) {
                unlockedLevelsCount += LevelStateManager.getUnlockedLevelsCount(gameMode, "");
                if (gameMode.getAdditionalLevelsCount() != 0) {
                    unlockedLevelsCount += LevelStateManager.getUnlockedLevelsCount(gameMode, "_additional");
                }
            }
            if(unlockedLevelsCount != 0) {
                firstLaunch = false;
            }
            prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF", false).apply();
        }

        // On a first launch in the EEA or an unknown region, the daily button stays hidden and no
        // server time is fetched; any later launch shows the button and starts the daily reward
        // fetch.
        if (ConsentManager.isInEeaOrUnknown(this) && firstLaunch) {
            prefs.edit().putBoolean("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF", false).apply();
            dailyPuzzlesButton.setVisibility(View.INVISIBLE);

        } else {
            if (!firstLaunch) {
                dailyPuzzlesButton.setVisibility(View.VISIBLE);
                DailyReward dailyReward = new DailyReward(this, wallet);
                dailyReward.fetchServerTime();
            } else {
                dailyPuzzlesButton.setVisibility(View.INVISIBLE);
            }
        }

        Arrays.asList(new com.firebase.ui.auth.AuthUI.IdpConfig[]{new com.firebase.ui.auth.AuthUI.IdpConfig.FacebookBuilder().build()});

    } // END OF onCreate //


    /**
     * Cancelling the timer stops ticks from reaching views after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (offerTimer != null) {
            offerTimer.cancel();
            offerTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    /**
     * Order matters: the pending reward is retried first, then the footer is hidden once ads are
     * removed with the button bar pinned to the bottom, and the launch guard is cleared.
     * restoreDailyOffer runs before checkDailyOfferPurchase, so a purchase can hide an offer that
     * was just restored. The layout is rebuilt last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateScreenMetrics();
        if (dailyRewardPending) {
            dailyRewardPending = false;
            System.out.println("Daily__ from onResume");
            showDailyRewardDialog();
        }

        if (bannerView != null) {
            bannerView.resume();
        }


        syncInstalledGames();


        SharedPreferences preferencess = getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        AppSettings.adsEnabled = !preferencess.getBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", false);
        if (!AppSettings.adsEnabled) {
            findViewById(R.id.footerLayout2).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)findViewById(R.id.buttonsLayout).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        boolean inEeaOrUnknown = ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
        if (!inEeaOrUnknown) {
            settingsButton.setVisibility(View.GONE);
        }
        launchingActivity = false;
        restoreDailyOffer();

        checkDailyOfferPurchase();

        loadHousingAds();
        applyLayout();
    }


    /**
     * Alarms are scheduled only above API 23. The banner image gets a frame animation, and tapping
     * it acts like tapping the timer text. A RuntimeException here, for example a background that
     * is not an AnimationDrawable, hides the whole offer banner.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent dailyRewardIntent = new Intent("com.dralavia.waterpipespuzzle.notification");
        dailyRewardIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            scheduleReceivers(this, dailyRewardIntent);


        try {
            dailyAnimImage.setBackgroundResource(R.drawable.daily_offer_animation);

            AnimationDrawable balloonAnimation = (AnimationDrawable) dailyAnimImage.getBackground();
            balloonAnimation.start();
            dailyAnimImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dailyTimerText.callOnClick();
                }
            });

        } catch (RuntimeException e) {
            dailyOfferLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Saves the leave time and the seconds left only while a countdown runs, so restoreDailyOffer
     * can subtract the time spent away.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (offerTimer != null) {
            prefs.edit().putLong("com.dralavia.waterpipespuzzle.LAST_TIME_IN_GAME", Calendar.getInstance().getTimeInMillis()).putLong("com.dralavia.waterpipespuzzle.DAILY_OFFER_SECONDS", offerSecondsLeft).apply();
        }
    }

    @Override
    public void onWindowFocusChanged (final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A bought item hides the offer. Otherwise, when seconds were saved and no countdown runs, the
     * time away is subtracted: 300 s saved and 120 s away gives 180 and restarts the countdown,
     * while 400 s away gives -100 and hides the banner. A visible banner then opens the offer
     * dialog, at most once per instance of this screen.
     */
    public void restoreDailyOffer() {

        if (prefs.getBoolean("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_BOUGHT", false)) {
            dailyOfferLayout.setVisibility(View.GONE);
            AppSettings.dailyOfferShown = false;
            System.out.println("DAILYOFFER callback = " + AppSettings.dailyOfferCallback);
            if (AppSettings.dailyOfferCallback != null) {
                AppSettings.dailyOfferCallback.onReady();
            }
        } else {
            if (prefs.contains("com.dralavia.waterpipespuzzle.DAILY_OFFER_SECONDS")) {

                long lastTimeInGame = prefs.getLong("com.dralavia.waterpipespuzzle.LAST_TIME_IN_GAME", 0);
                long prevTimeLeft = prefs.getLong("com.dralavia.waterpipespuzzle.DAILY_OFFER_SECONDS", 0);

                if (offerTimer == null) {
                    long tls = prevTimeLeft - (int) ((Calendar.getInstance().getTimeInMillis() - lastTimeInGame) / 1000);
                    if (tls > 0) {
                        offerSecondsLeft = prevTimeLeft - (int) ((Calendar.getInstance().getTimeInMillis() - lastTimeInGame) / 1000);
                        startDailyOfferTimer();
                    } else {
                        dailyOfferLayout.setVisibility(View.GONE);
                        AppSettings.dailyOfferShown = false;
                        System.out.println("DAILYOFFER callback = " + AppSettings.dailyOfferCallback);
                        if (AppSettings.dailyOfferCallback != null) {
                            AppSettings.dailyOfferCallback.onReady();
                        }
                    }
                }
            }

        }


        if (dailyOfferLayout.getVisibility() == View.VISIBLE && !offerAutoOpened) {

            if (dailyTimerText != null) {
                offerAutoOpened = true;
                dailyTimerText.callOnClick();
            }
        }


    }



}
