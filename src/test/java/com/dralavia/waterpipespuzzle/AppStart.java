package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import com.dralavia.waterpipespuzzle.daily.DailyReward;
import com.dralavia.waterpipespuzzle.housing_ad.HousingConfig;

import servers.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric is the host. Launches the manifest's launcher activity,
 * follows it to the screen it opens and saves a PNG of that screen to target/screens/. The stand-in
 * servers (time, games catalog, country) run on this machine for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StandInServer server = startServer();
        // The finally stops the server even when launching or saving fails.
        try
        {
            save(startLauncher());
        }
        finally
        {
            server.stop();
        }
    }

    /** Starts the stand-in server on this machine and points the app's server settings at it. */
    public static StandInServer startServer() throws java.io.IOException
    {
        // Port 0 asks for any free port, so the start never depends on a fixed one.
        StandInServer server = StandInServer.start(0);
        DailyReward.timeUrl = server.baseUrl() + StandInServer.TIME_PATH;
        HousingConfig.url = server.baseUrl() + StandInServer.GAMES_PATH;
        CountryDetector.url = server.baseUrl() + StandInServer.COUNTRY_PATH;
        return server;
    }

    /** Starts the manifest's launcher activity and the screen it goes on to. */
    static Activity startLauncher() throws ClassNotFoundException
    {
        // frames only as the clock moves, so that the game's endless animations let the looper idle
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest, so changing it needs no change here.
        Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Only the first screen the launcher started is followed. The splash posts MainMenu after
        // 1.5 s, which launch's 5 s idle covers.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If nothing was started, the launcher screen itself is saved.
        return next == null ? activity : launch(next);
    }

    private static void save(Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // The decor view is laid out by setup(); w360dp-h640dp at xhdpi is about 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = activity.getClass().getSimpleName();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screen saved to target/screens/" + name + ".png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException
    {
        // Loads the activity class named by the intent's component; an intent without a component
        // throws here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the view is laid out before save
        // draws it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the main looper's queued and delayed tasks due within 5 s.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }
}
