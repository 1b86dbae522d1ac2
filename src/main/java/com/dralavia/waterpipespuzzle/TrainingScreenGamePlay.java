package com.dralavia.waterpipespuzzle;

import android.app.AlertDialog;
import android.os.Bundle;

import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;

import java.util.Locale;

/**
 * The tutorial: the normal game screen with the mode's interactive tutorial texts shown over it,
 * one page at a time. LevelPassedDialog and OutOfMovesDialog know this host and go on in
 * PlumberGamePlay.
 */
public class TrainingScreenGamePlay extends PlumberGamePlay
{
    private int[] tutorialTexts;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The parent onCreate may already have finished the activity; then no tutorial page is
        // shown.
        if (isFinishing())
        {
            return;
        }
        String group = getIntent().getStringExtra("com.dralavia.waterpipespuzzle.levelgroup");
        // The group extra is the mode's lower-case name, as ModeSelectionActivity sends it.
        GameMode mode = GameMode.N;
        for (GameMode m : GameMode.values())
        {
            // Locale.US keeps the lower-casing independent of the device locale, such as the
            // Turkish dotless i.
            if (m.toString().toLowerCase(Locale.US).equals(group))
            {
                mode = m;
            }
        }
        tutorialTexts = mode.getInteractiveTutorialTexts();
        showTutorialPage(0);
    }

    private void showTutorialPage(final int page)
    {
        // Each page's OK opens the next; the chain ends after the last text or once the activity
        // is finishing.
        if (page >= tutorialTexts.length || isFinishing())
        {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(tutorialTexts[page])
                .setPositiveButton(android.R.string.ok, (dialog, which) -> showTutorialPage(page + 1))
                .show();
    }
}
