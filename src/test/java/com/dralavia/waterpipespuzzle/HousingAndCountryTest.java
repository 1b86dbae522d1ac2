/*
 * Robolectric tests drive the games catalog and the country look-up end to end. Each test starts a
 * local StandInServer or a raw HttpServer, fakes installed packages through the shadow package
 * manager and builds real activities. It then pumps background AsyncTasks and the main looper with
 * waitFor or drainTasks until the expected view text, fragment or preference shows up. setUp and
 * tearDown reset the static HousingConfig and AppSettings fields the screens read, so no test
 * inherits another's catalog, enabled flag or solved-level count. Clicked games are read back from
 * the housing preferences as a Gson string array, and store launches are checked by their market
 * URI.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.GameListFetcher;
import com.dralavia.waterpipespuzzle.housing_ad.HousingAdDialog;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;
import com.dralavia.waterpipespuzzle.housing_ad.MoreGames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import servers.StandInServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The games catalog and the country look-up against the stand-in server: More games, the main
 * menu's housing banner, the native housing dialog in the game screen and the stored country.
 */
@RunWith(RobolectricTestRunner.class)
public class HousingAndCountryTest
{
    /**
     * Common prefix of every store URI asserted here; appending a game's suffix, such as
     * "wordmix", gives the full details link, matching the package names install() registers.
     */
    private static final String MARKET = "market://details?id=com.dralavia.";
    /**
     * The application context whose package manager and shared preferences the tests edit and read
     * back after the activities under test have run.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Some tests stop this server and assign a new one started on port 0, so tearDown stops
     * whichever instance is current at the end.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        // With the choreographer paused, frame callbacks run only as a test advances the main
        // looper's clock, so layout and animation steps happen inside waitFor or drainTasks.
        ShadowChoreographer.setPaused(true);
        // Dropping the cached list makes each test start with no catalog, so a screen or fetcher
        // must go to the server for it.
        HousingConfig.games = null;
        // a player whose level set is the normal one, whatever an earlier test drew
        AppSettings.turnBasedMode = false;
        AppSettings.turnBasedLevelsFolder = AppSettings.levelsFolder;
        server = AppStart.startServer();
    }

    @After
    public void tearDown()
    {
        server.stop();
        // housingDialogInGamePagesEligibleGames turns housing on and raises the solved-level
        // count; both are put back here so later tests see no housing dialog.
        HousingConfig.games = null;
        HousingConfig.enabled = false;
        AppSettings.solvedLevelsCount = 0;
    }

    @Test
    public void moreGamesGridHoldsEligibleGamesByProbabilityAndClosesWhenServerIsDown() throws Exception
    {
        // The fake install of this package is what removes Game four from the grid asserted below.
        install("carparking");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.moreGamesButton).performClick();
        // The button only starts MoreGames through an intent, so the test builds that activity
        // itself from the same intent.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MoreGames.class.getName(), intent.getComponent().getClassName());

        MoreGames moreGames = Robolectric.buildActivity(MoreGames.class, intent).setup().get();
        GridView grid = moreGames.findViewById(R.id.imageGridView);
        // The adapter is set only once the background catalog request has returned, so the test
        // polls for it rather than reading it straight after setup.
        waitFor(() -> grid.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
        {
            // Passing no recycled view makes the adapter build each cell, whose title and icon
            // drawable are then checked.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.appTitleTxt)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.appIconImageView)).getDrawable());
        }
        // "ru" is not the device's language and game four is installed
        assertEquals(Arrays.asList("Game one", "Game three", "Game five", "Game six"), names);
        // Position 1 holds "Game three", and its click must start the store for wordmix, tying the
        // second cell to that package.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent store = shadowOf(moreGames).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MARKET + "wordmix", store.getDataString());

        // With the server stopped, the second MoreGames's fetch fails; it shows the
        // server_some_error toast and finishes itself.
        server.stop();
        MoreGames down = Robolectric.buildActivity(MoreGames.class, intent).setup().get();
        waitFor(down::isFinishing);
        assertEquals(context.getString(R.string.server_some_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerTapStoresTheGameAndAnInstalledGameIsDroppedOnce() throws Exception
    {
        // The first-launch flag is set to false so the menu starts as it would on a later launch.
        prefs().edit().putBoolean("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF", false).apply();
        // With these four packages installed the banner settles on Game four, whose store link, as
        // the click below shows, ends in carparking.
        install("guessthepicture");
        install("wordmix");
        install("connections");
        install("ballsorting");
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        TextView name = menu.findViewById(R.id.gameNameText);
        // The banner text arrives from a background request, so the test waits for it before
        // checking the icon.
        waitFor(() -> "Game four".equals(name.getText().toString()));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.newGameIconImage).getVisibility());
        assertNotNull(((ImageView) menu.findViewById(R.id.newGameIconImage)).getDrawable());

        menu.findViewById(R.id.newGameLayout).performClick();
        // The tap records the game's URI in the main-menu clicked list before the store is opened.
        assertEquals(Arrays.asList(MARKET + "carparking"), clicked("INSTALL_CLICKED_GAMES_FROM_MAIN_MENU"));
        Intent store = shadowOf(menu).getNextStartedActivity();
        // Other activities can be started ahead of the store, so intents are skipped until the
        // ACTION_VIEW one; if none comes, the next line fails on null.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()))
        {
            store = shadowOf(menu).getNextStartedActivity();
        }
        assertEquals(MARKET + "carparking", store.getDataString());

        install("carparking");
        // Two pause and resume cycles after the install show the game is dropped from the clicked
        // list and the install event is logged once, not once per resume.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Arrays.asList(), clicked("INSTALL_CLICKED_GAMES_FROM_MAIN_MENU"));
        // ShadowLog keeps the analytics log lines, so counting those holding install_game_event
        // counts the events sent.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.contains("install_game_event")).count());
    }

    @Test
    public void countryIsStoredOnceAndReadOnTheNextStart() throws Exception
    {
        String key = "com.dralavia.waterpipespuzzle.COUNTRY_PREF";
        // With no server answering, the look-up fails, and drainTasks waits for it to end before
        // checking that nothing was stored.
        server.stop();
        Robolectric.buildActivity(MainMenu.class).setup();
        drainTasks();
        assertFalse(prefs().contains(key));

        // Port 0 lets the system pick a free port, so the detector's URL has to be pointed at the
        // new server's address.
        server = StandInServer.start(0);
        CountryDetector.url = server.baseUrl() + StandInServer.COUNTRY_PATH;
        Robolectric.buildActivity(MainMenu.class).setup();
        waitFor(() -> prefs().contains(key));
        // The value checked is the default locale's country name in English, for example "United
        // States" for a US locale.
        assertEquals(Locale.getDefault().getDisplayCountry(Locale.ENGLISH), prefs().getString(key, null));

        // With a country already stored and countryKnown cleared, setup reads "Russia" and sets
        // both flags before any task runs; the drained tasks must leave the stored value as it
        // was.
        prefs().edit().putString(key, "Russia").apply();
        AppSettings.countryKnown = false;
        Robolectric.buildActivity(MainMenu.class).setup();
        assertTrue(AppSettings.countryKnown);
        assertTrue(AppSettings.inRussia);
        drainTasks();
        assertEquals("Russia", prefs().getString(key, null));
    }

    @Test
    public void housingDialogInGamePagesEligibleGames() throws Exception
    {
        // With the server down, a fetch leaves games null rather than an empty list.
        server.stop();
        new GameListFetcher("en").fetch();
        drainTasks();
        assertNull(HousingConfig.games);
        server = StandInServer.start(0);
        HousingConfig.url = server.baseUrl() + StandInServer.GAMES_PATH;
        // Installing connections drops it from the games the dialog can offer.
        install("connections");
        new GameListFetcher("en").fetch();
        waitFor(() -> HousingConfig.games != null);
        HousingConfig.enabled = true;
        // levelsBeforeHousing is cast because it is held in a wider numeric type than
        // solvedLevelsCount.
        AppSettings.solvedLevelsCount = (int) HousingConfig.levelsBeforeHousing;
        // no dialog up to level 10; level 11 shows it
        PlumberGamePlay early = normalLevel(10);
        assertNull(early.getSupportFragmentManager().findFragmentByTag("housing"));
        PlumberGamePlay game = normalLevel(11);
        waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("housing") != null);
        HousingAdDialog dialog = (HousingAdDialog) game.getSupportFragmentManager().findFragmentByTag("housing");
        assertTrue(dialog.getDialog().isShowing());
        // Showing the dialog stores the shown flag and clears enabled, so the dialog comes up once
        // and not on every later level.
        assertTrue(prefs().getBoolean("com.dralavia.waterpipespuzzle.HOUSING_WAS_SHOWN", false));
        assertFalse(HousingConfig.enabled);

        ViewPager pager = dialog.getDialog().findViewById(R.id.tutorialViewPager);
        // One page per eligible game: four are left after the install, language and art filters.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        // Next on the last page (3) goes back to page 0 instead of closing.
        dialog.getDialog().findViewById(R.id.nextButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Each page's install button starts a store view and appends its URI, so the stored list
        // follows page order.
        for (int i = 0; i < 4; i++)
        {
            pager.setCurrentItem(i);
            dialog.getDialog().findViewById(R.id.installButton).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        }
        // not installed, in the device's language, with bundled art; rising probability
        assertEquals(Arrays.asList(MARKET + "ballsorting", MARKET + "carparking", MARKET + "wordmix", MARKET + "guessthepicture"),
                clicked("INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG"));

        dialog.getDialog().findViewById(R.id.closeButton).performClick();
        // The close button removes the fragment, which is seen only after the looper has run.
        waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("housing") == null);
    }

    @Test
    public void aFractionalProbabilityOrABadAddressLoadsNoGames() throws Exception
    {
        prefs().edit().putBoolean("com.dralavia.waterpipespuzzle.FIRST_LAUNCH_PREF", false).apply();
        // A listener on a free local port answers every path with one game whose probability is
        // the string "2.5"; the assertions show such a listing yields no games.
        HttpServer listing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listing.createContext("/", exchange -> {
            byte[] body = ("{\"game_images\":[{\"lang\":\"no_locale\",\"game_name\":\"Game one\",\"web_url\":\"" + MARKET
                    + "guessthepicture\",\"probability\":\"2.5\",\"picture_url\":\"\",\"large_picture_url\":\"\"}]}").getBytes();
            // The content length is sent before the body is written, as HttpServer requires.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        listing.start();
        HousingConfig.url = "http://127.0.0.1:" + listing.getAddress().getPort() + "/";
        // the main menu's banner and the in-game list; the tasks run at once, so a failure in one
        // reaches the test, and a task cancelled while it runs interrupts the test's thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The banner must not take up the game from the listing that failed to load.
        assertNotEquals("Game one", ((TextView) menu.findViewById(R.id.gameNameText)).getText().toString());
        new GameListFetcher("en").fetch();
        assertNull(HousingConfig.games);
        // Clears the interrupt flag a cancelled task may have left, so the later Thread.sleep in
        // waitFor does not throw InterruptedException.
        Thread.interrupted();
        // More games closes with its error
        ShadowPausedAsyncTask.overrideExecutor(null);
        MoreGames moreGames = Robolectric.buildActivity(MoreGames.class).setup().get();
        waitFor(moreGames::isFinishing);
        listing.stop(0);

        // an address that cannot be opened
        HousingConfig.url = "nowhere";
        // Tasks run inline again, so the failure to open the address reaches this thread before
        // the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainMenu.class).setup();
        new GameListFetcher("en").fetch();
        assertNull(HousingConfig.games);
    }

    /**
     * Opens the game screen for a normal-group level and drains the tasks, so any housing decision
     * has been made before the caller checks for the dialog.
     */
    private PlumberGamePlay normalLevel(int level) throws InterruptedException
    {
        Intent intent = new Intent(context, PlumberGamePlay.class)
                .putExtra("com.dralavia.waterpipespuzzle.levelgroup", "n")
                .putExtra("com.dralavia.waterpipespuzzle.levelnum", level);
        PlumberGamePlay game = Robolectric.buildActivity(PlumberGamePlay.class, intent).setup().get();
        drainTasks();
        return game;
    }

    /**
     * A missing key reads as "[]", so a list never stored and a list emptied both come back as an
     * empty list.
     */
    private List<String> clicked(String key)
    {
        String stored = context.getSharedPreferences("housing_ad_pref_name", Context.MODE_PRIVATE)
                .getString("com.dralavia.waterpipespuzzle." + key, "[]");
        return Arrays.asList(new Gson().fromJson(stored, String[].class));
    }

    private SharedPreferences prefs()
    {
        // The app's main preferences file, holding the first-launch, country and housing-shown
        // keys the tests set and check.
        return context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
    }

    private void install(String game)
    {
        // Registering a PackageInfo with the shadow package manager makes later package queries by
        // the app report the prefixed package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dralavia." + game;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Waits for the AsyncTasks queued so far (they run one after another) and takes their results. */
    private static void drainTasks() throws InterruptedException
    {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every earlier queued task's background work has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The task results are posted to the main looper, so it is advanced by 50 ms to deliver
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the background tasks run and the main looper take their results, until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 250 times, sleeping 20 ms of real time and advancing the looper 50 ms each
        // round, about five seconds in all, then fails if the condition still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
