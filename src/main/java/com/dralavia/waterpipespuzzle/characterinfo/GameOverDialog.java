/*
 * Shows the fire-mode game-over panel with replay, menu and close buttons, and plays a game-over
 * sound when sound is enabled. onCreateDialog inflates the layout, reads any "_additional" extra
 * from the host intent, wires the buttons, then calls layoutViews to size everything from the
 * screen width. Menu, close and cancel each dismiss the dialog and finish the host activity.
 * Replay does the same, then starts a fresh game activity for levelNum, which callers set through
 * setLevelNum before the button is pressed.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.ScoreTracker;
import com.dralavia.waterpipespuzzle.daily.DailyPuzzlesGamePlay;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.Locale;

public class GameOverDialog extends DialogFragment {

    private Dialog dialog;

    /**
     * Level sent in the replay intent; it stays 1 unless setLevelNum is called first.
     */
    private int levelNum = 1;
    /**
     * Forwarded as "_additional" only when replaying in PlumberGamePlay.
     */
    private String additionalData = "";

    /**
     * Has effect only if the host intent carries no extras, because onCreateDialog overwrites the
     * field otherwise.
     */
    public void setAdditionalData (String s) {
        additionalData = s;
    }

    private void layoutViews () {
        if(!getShowsDialog()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        Typeface fontTypeFace = MainMenu.getFontTypeface(getActivity());

        View mainLayout = dialog.findViewById(R.id.mainLayout);
        View closeButton = dialog.findViewById(R.id.closeButton);

        // Every size follows the screen width. At 1080 wide: panel 990 x 1217, close button 148
        // square, button row 825 x 222 with a 67 px bottom margin.
        int mainLayoutWidth = (int)(ScreenUtils.getWidth() / 1.09f);
        int mainLayoutHeight = (int)(mainLayoutWidth * 1.23f);
        mainLayout.setBackgroundResource(R.drawable.fireman_dialog_bg);
        closeButton.setBackgroundResource(R.drawable.close_button);

        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams)dialog.findViewById(R.id.closeButton).getLayoutParams();
        RelativeLayout.LayoutParams mainLayoutPar = (RelativeLayout.LayoutParams)dialog.findViewById(R.id.mainLayout).getLayoutParams();

        mainLayoutPar.width = mainLayoutWidth;
        mainLayoutPar.height = mainLayoutHeight;

        closeButtonParams.width = closeButtonParams.height = (int)(mainLayoutWidth / 6.65f);

        View buttonsLayout = dialog.findViewById(R.id.buttonsLayout);
        RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
        buttonsLayoutParams.width = (int)(mainLayoutWidth / 1.2f);
        buttonsLayoutParams.height = (int)(mainLayoutHeight / 5.46f);
        buttonsLayoutParams.bottomMargin = (int)(mainLayoutHeight / 18f);

        // Each button is 70% of the row height with a 2.05 width-to-height ratio, and the padding
        // centres one button in each half of the row. At 1080 wide: 155 high, 317 wide, padding
        // (412 - 317) / 2 = 47 on each side.
        int buttonHeight = (int)(buttonsLayoutParams.height * 0.7f);
        int buttonWidth = (int)(buttonHeight * 2.05f);
        int horizontalPadding = (int)(((buttonsLayoutParams.width / 2) - buttonWidth) / 2);

        TextView gameOverText = (TextView)dialog.findViewById(R.id.gameOverText);
        gameOverText.setText(getString(R.string.fire_game_over_text));
        RelativeLayout.LayoutParams paramsGameOverText = (RelativeLayout.LayoutParams) gameOverText.getLayoutParams();
        // At 1080 wide the text box is 860 x 236. Its top margin is taken from that height rather
        // than the panel's, giving 73 px.
        paramsGameOverText.width = (int) (mainLayoutWidth / 1.15f);
        paramsGameOverText.height = (int) (mainLayoutHeight / 5.14f);
        paramsGameOverText.topMargin = (int) (paramsGameOverText.height / 3.23f);

        gameOverText.setTypeface(fontTypeFace);
        gameOverText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 22));

        dialog.findViewById(R.id.menuButton).setBackgroundResource(R.drawable.buttons_menu_in_dialog);
        dialog.findViewById(R.id.replayButton).setBackgroundResource(R.drawable.buttons_replay_dialog);

        LinearLayout.LayoutParams replayButtonParams = (LinearLayout.LayoutParams)dialog.findViewById(R.id.replayButton).getLayoutParams();
        LinearLayout.LayoutParams menuButtonParams = (LinearLayout.LayoutParams)dialog.findViewById(R.id.menuButton).getLayoutParams();
        menuButtonParams.width = replayButtonParams.width = buttonWidth;
        menuButtonParams.height = replayButtonParams.height = buttonHeight;

        // Both buttons get the same margins, so each fills about half the row: 317 + 2 × 47 = 411
        // of the 412 px half.
        replayButtonParams.leftMargin = replayButtonParams.rightMargin = horizontalPadding;
        menuButtonParams.leftMargin = menuButtonParams.rightMargin = horizontalPadding;
    }

    public void setLevelNum (int levelNum) {
        this.levelNum = levelNum;
    }

    @Override
    public void onResume () {
        super.onResume();
        if(!getShowsDialog()) {
            return;
        }
        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A cancel, such as from the back key, finishes the host just as close and menu do.
        super.onCancel(dialogInterface);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Re-reads getActivity up to five more times. If it is still null, setShowsDialog(false) is called and
        // a null dialog is returned.
        int retryCount = 1;
        FragmentActivity activity = getActivity();
        while (activity == null && retryCount <= 5) {
            activity = getActivity();
            retryCount++;
        }
        if (activity == null) {
            setShowsDialog(false);
        } else {
            dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_fire_game_over);
            // Overwrites any value from setAdditionalData with the host's "_additional" extra,
            // which is null if the extras lack that key.
            if (getActivity() != null) {
                if (getActivity().getIntent() != null) {
                    if (getActivity().getIntent().getExtras() != null) {
                        additionalData = getActivity().getIntent().getExtras().getString("_additional");
                        System.out.println("_additional " + additionalData);
                    }
                }
            }
            dialog.findViewById(R.id.replayButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    Intent intent;
                    // Checked after finish(), on the same activity object, so it still tells which
                    // game is being left. Daily replays go to daily slot 3 under "daily/" plus the
                    // lowercased GameMode.F name, and do not forward additionalData.
                    if (getActivity() instanceof DailyPuzzlesGamePlay) {
                        intent = new Intent(getActivity(), DailyPuzzlesGamePlay.class);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum);
                        intent.putExtra("com.dralavia.waterpipespuzzle.dailylevelindex", 3);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", "daily/" + GameMode.F.toString().toLowerCase(Locale.US));
                    } else {
                        // Any other host restarts PlumberGamePlay in the fire-mode level group,
                        // carrying additionalData along.
                        intent = new Intent(getActivity(), PlumberGamePlay.class);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNum);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", GameMode.F.toString().toLowerCase(Locale.US));
                        intent.putExtra("_additional", additionalData);
                    }
                    startActivity(intent);
                }
            });
            // Close and menu behave identically here: dismiss, then finish the host.
            dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            dialog.findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            // The sound plays once, when the dialog is created, and only if ScoreTracker reports
            // sound as on.
            if (ScoreTracker.isSoundOn(getActivity().getApplicationContext())) {
                AdHelper adHelper = AdHelper.getInstance(getActivity().getApplicationContext());
                adHelper.playGameOver();
            }
            // Runs after setContentView because it looks its views up inside the dialog.
            layoutViews();
        }
        // Null when no activity could be found, after setShowsDialog(false).
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
