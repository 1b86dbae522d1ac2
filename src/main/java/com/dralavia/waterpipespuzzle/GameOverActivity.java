package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

/**
 * Opened by the game screen when the player goes past the last level of a set. It says the set is
 * done; a tap goes back.
 */
public class GameOverActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.background);
        // A tap anywhere on the full-screen layout finishes this screen and goes back to the one
        // below it.
        layout.setOnClickListener(v -> finish());

        TextView text = new TextView(this);
        text.setText(R.string.passed_all_levels);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(MainMenu.getFontTypeface(this));
        // The 28 base size goes through ScreenUtils.scaledTextSize, and the result is applied as
        // dp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 28));
        layout.addView(text);

        setContentView(layout);
    }
}
