/*
 * Checks that the launcher, started while a StandInServer runs, ends on a MainMenu in the RESUMED
 * state; the finally block stops the server even when an assertion fails.
 */
package com.dralavia.waterpipespuzzle;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void launcherGoesOnToMainMenu() throws Exception
    {
        StandInServer server = AppStart.startServer();
        try
        {
            Activity activity = AppStart.startLauncher();
            assertEquals(MainMenu.class, activity.getClass());
            assertEquals(Lifecycle.State.RESUMED, ((MainMenu) activity).getLifecycle().getCurrentState());
        }
        finally
        {
            server.stop();
        }
    }
}
