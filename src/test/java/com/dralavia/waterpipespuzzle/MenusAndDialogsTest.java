/*
 * Robolectric tests walk the app from the launcher through the main menu, mode selection, level
 * list and game screen, clicking real views. They check results in shared preferences, the coin
 * wallet and shadowed system services. Helpers chain screens by taking each activity's next
 * started intent and building the next activity from it, idling the main looper after each step so
 * dialog fragments and posted work settle. Reflection reads or resets private fields such as the
 * LevelStateManager singleton, AdHelper's SoundPool and the game's board and cells. setUp runs
 * AsyncTasks inline, and tearDown clears daily-offer and consent state.
 */
package com.dralavia.waterpipespuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dralavia.waterpipespuzzle.billing.BillingManager;
import com.dralavia.waterpipespuzzle.billing.BuyPackageDialog;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import servers.StandInServer;

/**
 * The shop, sale, consent, notification bonus, character info, rate and sound jobs of the menus
 * and dialogs, from the launcher through the real screens; billing, ads and consent are the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusAndDialogsTest
{
    /**
     * Shared prefix of the preference keys and intent extras the tests write and read.
     */
    private static final String PREFIX = "com.dralavia.waterpipespuzzle.";
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        // Frame callbacks run only when a test advances the looper, so idle() and launch() decide
        // when layout and animation happen.
        ShadowChoreographer.setPaused(true);
        // the time request (and so a daily reward) is answered before a test counts the coins
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = AppStart.startServer();
        // singletons and settings an earlier test left over
        set(LevelStateManager.class, null, "instance", null);
        AppSettings.dailyOfferShown = false;
        AppSettings.adsEnabled = true;
    }

    @After
    public void tearDown() throws Exception
    {
        server.stop();
        AppSettings.dailyOfferShown = false;
        set(DailyOfferDialog.class, null, "selectedItemIndex", -1);
        // Resetting consent and turning off the debug geography undoes the EEA setting the consent
        // test makes.
        ConsentInformation.getInstance(context).reset();
        ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
    }

    private static void idle()
    {
        // Advances the main looper one second, enough for posted work and fragment transactions
        // after a click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Five seconds of looper time lets delayed posts made during setup run before the activity
        // is handed back.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return activity;
    }

    /** The launcher (splash, which restores purchases) and the main menu it goes on to. */
    private MainMenu startMenu()
    {
        // The package's launch intent resolves to the launcher activity, which is built as the
        // splash screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = launch(SplashScreenActivity.class, launcher);
        // The menu is built from the intent the splash screen started, so whatever extras it adds
        // are kept.
        return launch(MainMenu.class, shadowOf(splash).getNextStartedActivity());
    }

    private static ModeSelectionActivity openModes(MainMenu menu)
    {
        menu.findViewById(R.id.playButton).performClick();
        return launch(ModeSelectionActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    /** Normal mode's level list, then the tile of the level. */
    private static PlumberGamePlay openLevel(ModeSelectionActivity modes, String level)
    {
        // The normal-mode card starts the level list, which is built from that intent.
        modes.findViewById(R.id.normalModeLayout).performClick();
        PackMenu levels = launch(PackMenu.class, shadowOf(modes).getNextStartedActivity());
        // A level tile is found by its number text, for example "2".
        find(levels.getWindow().getDecorView(), level).performClick();
        return launch(PlumberGamePlay.class, shadowOf(levels).getNextStartedActivity());
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given text, or
     * null when none does.
     */
    private static View find(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A null target reads a static field; getDeclaredField sees only fields declared on the given
     * class, not inherited ones.
     */
    private static Object get(Class<?> type, Object target, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Progress of an earlier session: the first levels of normal mode passed. */
    private void passLevels(int count)
    {
        // Builds a JSON array of count "POINTS3" entries, e.g. 2 gives ["POINTS3","POINTS3"], and
        // commits it at once so the next screen reads it.
        String[] states = new String[count];
        Arrays.fill(states, "\"POINTS3\"");
        prefs().edit().putString(PREFIX + "LEVELS_STATES_PREF", "[" + String.join(",", states) + "]").commit();
    }

    private SharedPreferences prefs()
    {
        return context.getSharedPreferences(PREFIX + "preferences", Context.MODE_PRIVATE);
    }

    private SharedPreferences ratePrefs()
    {
        return context.getSharedPreferences(PREFIX + "RATE_NAME", Context.MODE_PRIVATE);
    }

    private int coins()
    {
        // Builds a wallet on each call; tests take a count before a step and compare it with one
        // taken after.
        return new CoinWallet("com.dralavia.waterpipespuzzle", context).getCoins();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag)
    {
        // Returns null when no fragment with that tag is attached, which the tests use to check
        // that a dialog closed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Purchase purchase(String productId, String token) throws Exception
    {
        // Builds a Purchase from its JSON form with the given product and token, marked as not yet
        // acknowledged.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1,\"acknowledged\":false}", "signature");
    }

    @Test
    public void unpaidPurchasesLeavePackLockedAndCoinsAndAds()
    {
        passLevels(1);
        MainMenu menu = startMenu();
        int coins = coins();
        ModeSelectionActivity modes = openModes(menu);
        modes.findViewById(R.id.buyConstructButton).performClick();
        idle();
        BuyPackageDialog buy = (BuyPackageDialog) dialog(modes, "buy_package_dialog");
        // With billing not completing a purchase, the buy click leaves the dialog attached.
        buy.getDialog().findViewById(R.id.buyButton).performClick();
        idle();
        assertTrue(buy.isAdded());
        buy.getDialog().findViewById(R.id.closeButton).performClick();
        idle();
        // still locked: the card leads to the buy dialog again
        modes.findViewById(R.id.constructModeLayout).performClick();
        idle();
        assertNotNull(dialog(modes, "buy_package_dialog"));
        assertFalse(prefs().getBoolean(PREFIX + "PACKAGE_CONSTRUCT_WAS_BOUGHT", false));

        // the game screen's shop: every coin pack and remove-ads
        PlumberGamePlay game = openLevel(modes, "2");
        game.findViewById(R.id.coinsButton).performClick();
        idle();
        Dialog shop = dialog(game, "watchVideoDialog").getDialog();
        // Every coin pack and the remove-ads button are tapped; with no purchase completing, coins
        // and ad settings stay unchanged.
        for (int id : new int[]{R.id.button099, R.id.button199, R.id.button349, R.id.button599, R.id.button999, R.id.button1999, R.id.noAdsButton_199})
            shop.findViewById(id).performClick();
        idle();
        assertEquals(coins, coins());
        assertFalse(prefs().getBoolean(PREFIX + "NEED_TO_REMOVE_ADS", false));
        assertTrue(AppSettings.adsEnabled);
    }

    @Test
    public void handedInPurchaseUnlocksPackAndCreditsCoins() throws Exception
    {
        MainMenu menu = startMenu();
        int coins = coins();
        ModeSelectionActivity modes = openModes(menu);
        modes.findViewById(R.id.buyConstructButton).performClick();
        idle();
        BuyPackageDialog buy = (BuyPackageDialog) dialog(modes, "buy_package_dialog");

        // Calls the purchase listener directly with an OK result, as a finished purchase flow
        // would, handing in the construct pack, 1000 coins and the multicolor sale pack.
        new BillingManager(modes).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(purchase("com.dralavia.waterpipes_pack_construct", "t1"),
                        purchase("com.dralavia.waterpipes_1000coins", "t2"),
                        purchase("com.dralavia.waterpipes_pack_sell_multicolor", "t3")));
        idle();
        assertFalse(buy.isAdded());
        assertTrue(prefs().getBoolean(PREFIX + "PACKAGE_CONSTRUCT_WAS_BOUGHT", false));
        // The multicolor sale pack sets the multivalve flag and, as the remove-ads assertion
        // shows, turns ads off.
        assertTrue(prefs().getBoolean(PREFIX + "PACKAGE_MULTIVALVE_WAS_BOUGHT", false));
        assertEquals(coins + 1000, coins());
        assertTrue(prefs().getBoolean(PREFIX + "NEED_TO_REMOVE_ADS", false));
        // the construct card now opens its levels
        modes.findViewById(R.id.constructModeLayout).performClick();
        // The open pack starts its level list with levelgroup "c" instead of showing the buy
        // dialog.
        assertEquals("c", shadowOf(modes).getNextStartedActivity().getStringExtra(PREFIX + "levelgroup"));
    }

    @Test
    public void dailyOfferSalePairsWithItsPack()
    {
        // an offer running from an earlier session, its item the construct pack (index 4)
        passLevels(1);
        // A 600-second offer with the last in-game time set to now, so the offer is still running
        // when the menu starts.
        prefs().edit().putLong(PREFIX + "DAILY_OFFER_SECONDS", 600).putLong(PREFIX + "LAST_TIME_IN_GAME", System.currentTimeMillis())
                .putInt(PREFIX + "DAILY_OFFER_ITEM_INDEX", 4).commit();
        MainMenu menu = startMenu();
        int coins = coins();
        // The menu shows the running offer on start; buying from it without a completed purchase
        // grants nothing.
        Dialog offer = dialog(menu, "offerDialog").getDialog();
        offer.findViewById(R.id.buyButton).performClick();
        idle();
        offer.findViewById(R.id.closeButton).performClick();
        idle();
        ModeSelectionActivity modes = openModes(menu);
        modes.findViewById(R.id.buyConstructButton).performClick();
        idle();
        Dialog buy = dialog(modes, "buy_package_dialog").getDialog();
        // The sale button shows because the running offer's item is this pack.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.saleButton).getVisibility());
        buy.findViewById(R.id.buyButton).performClick();
        idle();
        assertFalse(prefs().getBoolean(PREFIX + "PACKAGE_CONSTRUCT_WAS_BOUGHT", false));
        assertEquals(coins, coins());
    }

    @Test
    public void notificationBonusCreditsOnceIn24Hours()
    {
        // not a first launch, so today's daily reward is taken here
        passLevels(1);
        startMenu();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing the next scheduled alarm posts the reminder notification whose id the test reads
        // back.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent gives the intent it would start, which must
        // open the main menu.
        Intent open = shadowOf(shadowOf(notifications).getNotification(11101001).contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());

        int coins = coins();
        // Opening the menu from the notification shows the bonus dialog, credits 40 coins and
        // cancels the notification.
        MainMenu bonus = launch(MainMenu.class, new Intent(open));
        assertNotNull(dialog(bonus, "Bonus Coins"));
        assertEquals(coins + 40, coins());
        assertNull(shadowOf(notifications).getNotification(11101001));

        // A second open within 24 hours shows no dialog and adds nothing.
        MainMenu again = launch(MainMenu.class, new Intent(open));
        assertNull(dialog(again, "Bonus Coins"));
        assertEquals(coins + 40, coins());

        // a day after the bonus
        prefs().edit().putLong(PREFIX + "lastrewardtime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24) - 1000).commit();
        MainMenu nextDay = launch(MainMenu.class, new Intent(open));
        assertNotNull(dialog(nextDay, "Bonus Coins"));
        assertEquals(coins + 80, coins());
    }

    @Test
    public void rateYesStopsTheInGamePrompt() throws Exception
    {
        // past level 10, four earlier visits make this one a prompt visit
        passLevels(11);
        ratePrefs().edit().putInt(PREFIX + "FREC_PREF", 5).commit();
        MainMenu menu = startMenu();
        PlumberGamePlay game = openLevel(openModes(menu), "12");
        // The latest dialog shown is the rate prompt that the game screen opened.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Yes stores APP_RATED, closes the prompt and starts the store page of this app.
        rate.findViewById(R.id.rateButton).performClick();
        assertFalse(rate.isShowing());
        assertTrue(ratePrefs().getBoolean(PREFIX + "APP_RATED", false));
        assertEquals("market://details?id=com.dralavia.waterpipespuzzle", shadowOf(game).getNextStartedActivity().getDataString());

        // the next prompt visit shows nothing
        ratePrefs().edit().putInt(PREFIX + "FREC_PREF", 10).commit();
        int shown = ShadowDialog.getShownDialogs().size();
        openLevel(openModes(menu), "12");
        assertEquals(11, ratePrefs().getInt(PREFIX + "FREC_PREF", 0));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // the menu's rate button, offline: Yes only says so; No closes
        menu.findViewById(R.id.rateButton).performClick();
        rate = ShadowDialog.getLatestDialog();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rate.findViewById(R.id.rateButton).performClick();
        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.not_now_button).performClick();
        assertFalse(rate.isShowing());
    }

    @Test
    public void consentFormChoiceGovernsAdRequestsAndSettingsResetsIt()
    {
        ConsentInformation consent = ConsentInformation.getInstance(context);
        // The EEA debug geography makes the consent form appear when the menu starts.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        MainMenu menu = startMenu();
        // the form was shown and its choice recorded: personalised ads, no npa
        assertNull(ConsentManager.createAdRequest(menu).getNetworkExtrasBundle(AdMobAdapter.class));

        View settings = menu.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // Settings resets the recorded consent, so the next ad request is built with npa set to
        // "1", non-personalised.
        settings.performClick();
        assertEquals(context.getString(R.string.reset_text), ShadowToast.getTextOfLatestToast());
        assertEquals("1", ConsentManager.createAdRequest(menu).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void characterInfoShowsCharactersProgressSolvedAndCoins()
    {
        // 11 levels passed and 750 points: XP level 3, 10 of 40 towards the next
        passLevels(11);
        prefs().edit().putInt(PREFIX + "POINTS_PREF", 750).commit();
        MainMenu menu = startMenu();
        menu.findViewById(R.id.characterInfoButton).performClick();
        idle();
        Dialog info = dialog(menu, "character_info_dialog").getDialog();
        // 750 points give XP level 3 with 10 of the 40 points to the next level.
        assertEquals("10/40", ((TextView) info.findViewById(R.id.progressText)).getText().toString());
        assertEquals("3", ((TextView) info.findViewById(R.id.progressBg)).getText().toString());
        assertEquals("11", ((TextView) info.findViewById(R.id.passedLevelsCountTextView)).getText().toString());
        assertEquals(String.valueOf(coins()), ((TextView) info.findViewById(R.id.coinsTextView)).getText().toString());
        // the XP bar, a quarter long, keeps its length when the app is left and resumed
        int track = info.findViewById(R.id.backgroundColorImageView).getLayoutParams().width;
        assertEquals(track / 4, info.findViewById(R.id.progressImage).getLayoutParams().width);
        // A stop and start of the menu must not change the bar's length.
        getInstrumentation().callActivityOnStop(menu);
        getInstrumentation().callActivityOnStart(menu);
        assertEquals(track / 4, info.findViewById(R.id.progressImage).getLayoutParams().width);

        ViewPager pager = info.findViewById(R.id.charactersViewPager);
        // 30 characters; current item 2 is the third page, the player's XP 3.
        assertEquals(30, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        info.findViewById(R.id.rightArrow).performClick();
        assertEquals(3, pager.getCurrentItem());
        idle();
        // character 3 is the player's, character 4 is tinted
        assertNull(character(pager, 3).getBackground().getColorFilter());
        assertNotNull(character(pager, 4).getBackground().getColorFilter());
        // Five left taps from item 3 end at 0, so the left arrow stops at the first page.
        for (int i = 0; i < 5; i++)
            info.findViewById(R.id.leftArrow).performClick();
        assertEquals(0, pager.getCurrentItem());
        info.findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(dialog(menu, "character_info_dialog"));
    }

    private static ImageView character(ViewPager pager, int number)
    {
        // Finds the card by its "XP n" label; the label's parent holds that character's image.
        View card = find(pager, "XP " + number);
        return ((View) card.getParent()).findViewById(R.id.characterImageView);
    }

    @Test
    public void soundsPlayWhileSoundIsOn() throws Exception
    {
        // Every media source reports a 1000 ms duration and no preparation delay, so the water
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        passLevels(1);
        PlumberGamePlay game = openLevel(openModes(startMenu()), "2");
        // the clips load
        SoundPool pool = (SoundPool) get(AdHelper.class, null, "soundPool");
        for (int clip : new int[]{R.raw.hint_used, R.raw.coins_reward, R.raw.game_over, R.raw.level_up, R.raw.pressure_up,
                R.raw.pressure_down, R.raw.put_out_fire, R.raw.stars, R.raw.touch, R.raw.gift, R.raw.level_fail,
                R.raw.level_completed, R.raw.level_completed_end, R.raw.star_1, R.raw.star_2, R.raw.star_3})
            shadowOf(pool).notifyResourceLoaded(clip, true);

        Board board = (Board) get(PlumberGamePlay.class, game, "board");
        TubeView[][] cells = (TubeView[][]) get(PlumberGamePlay.class, game, "cells");
        // The first solution path: element 0 is the valve, tapped below, and the rest are the
        // tiles that must be turned into place.
        ArrayList<CellPosition> path = board.getSolutionPaths().get(0);
        View sound = game.findViewById(R.id.sound_btn);
        // sound off: a tap plays nothing
        sound.performClick();
        cells[path.get(1).getRow()][path.get(1).getColumn()].getSecondImage().performClick();
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.touch));

        // sound on: the tiles turned into place play the touch clip; the valve opens and the water
        // loop plays until the sound is turned off
        sound.performClick();
        for (CellPosition cell : path.subList(1, path.size()))
            for (int taps = 0; taps < 4 && board.getCell(cell.getRow(), cell.getColumn()).getRotation() != cell.getRotation(); taps++)
                cells[cell.getRow()][cell.getColumn()].getSecondImage().performClick();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.touch));
        MediaPlayer water = (MediaPlayer) get(PlumberGamePlay.class, game, "mediaPlayer");
        cells[path.get(0).getRow()][path.get(0).getColumn()].getSecondImage().performClick();
        // Polls up to 40 times, 50 ms each, for the water loop to start once the opened valve lets
        // water through.
        for (int i = 0; i < 40 && !shadowOf(water).isReallyPlaying(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(shadowOf(water).isReallyPlaying());
        // Turning sound off stops the loop at once.
        sound.performClick();
        assertFalse(shadowOf(water).isReallyPlaying());
    }

    @Test
    public void bonusDialogKeepsItsTextWhenTheMenuIsRecreated()
    {
        // The notification extra makes the menu show the bonus dialog on creation.
        Intent open = new Intent(context, MainMenu.class).putExtra(PREFIX + "isfromnotification", true);
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, open).setup();
        String text = context.getString(R.string.youhavegot) + " 40 " + context.getString(R.string.coins);
        // the system ends the app while the bonus shows and restores it
        Bundle saved = new Bundle();
        // The saved state is passed to a new controller's setup, as when the system restores an
        // ended app, and the restored dialog must show the same reward text.
        controller.saveInstanceState(saved);
        MainMenu restored = Robolectric.buildActivity(MainMenu.class, controller.get().getIntent()).setup(saved).get();
        idle();
        Dialog bonus = dialog(restored, "Bonus Coins").getDialog();
        assertEquals(text, ((TextView) bonus.findViewById(R.id.rewardText)).getText().toString());
    }
}
