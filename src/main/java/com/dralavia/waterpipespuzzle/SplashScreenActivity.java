package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dralavia.waterpipespuzzle.billing.BillingManager;

/**
 * The launcher. Its BillingManager restores earlier purchases, which BillingManager does only for
 * this activity; after a short pause it goes on to MainMenu.
 */
public class SplashScreenActivity extends Activity
{
    private static final long SPLASH_DURATION_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setBackgroundResource(R.drawable.background);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setImageDrawable(MainMenu.loadAssetDrawable(this, "main_logo.png"));
        setContentView(logo);

        // The instance is not kept; creating it is what starts the purchase restore.
        new BillingManager(this);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If the splash was closed during the 1.5 s pause, for example with Back, MainMenu is
            // not started.
            if (!isFinishing())
            {
                startActivity(new Intent(SplashScreenActivity.this, MainMenu.class));
                // Removes the splash from the task so Back from MainMenu does not return to it.
                finish();
            }
        }, SPLASH_DURATION_MS);
    }
}
