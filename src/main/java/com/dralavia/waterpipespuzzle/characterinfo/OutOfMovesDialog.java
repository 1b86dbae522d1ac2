/*
 * Builds the full-screen out-of-moves dialog for a level and wires its buttons to the hosting game
 * activity. The caller sets level data through setLevelInfo before the dialog is created.
 * onCreateDialog then inflates the layout, hides the video button when no rewarded ad is ready or
 * video is not allowed, and attaches listeners. Only after that does it call layoutDialog, which
 * sizes the views from the screen width and chooses which coin button appears from the video
 * button's visibility. Replay and close can first pass through an interstitial ad, which is handed
 * their real listener; replay restarts the same level, while close and cancel finish the host
 * activity.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.RewardType;
import com.dralavia.waterpipespuzzle.TrainingScreenGamePlay;
import com.dralavia.waterpipespuzzle.daily.DailyPuzzlesGamePlay;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.Locale;

/**
 * Offered when a level runs out of moves: rewarded video, coins for moves, replay or close. The
 * handlers cast getActivity() to PlumberGamePlay, so this dialog depends on that cast holding.
 */
public class OutOfMovesDialog extends DialogFragment {

    /**
     * Sent as a string in every analytics event and put into the replay intent; stays 0 unless
     * setLevelInfo is called.
     */
    private int levelNumber = 0;
    /**
     * Only onCreateDialog sets this to false, when no activity could be obtained; isActive()
     * reports it.
     */
    private boolean active = true;
    /**
     * Lowercased into the replay intent's level group; GameMode.N is used when setLevelInfo was
     * never called.
     */
    private GameMode levelGroup = GameMode.N;
    /**
     * Filled from the host intent's "_additional" extra in onCreateDialog, with null turned into
     * an empty string so the replay intent never carries null here.
     */
    private String additionalData = "";
    /**
     * Computed once when the dialog is created, not at click time, so a dialog left open keeps the
     * value it had when shown.
     */
    private boolean intervalPassed = false;
    /**
     * Read in onCreateDialog, so setLevelInfo must run before the dialog is created; left at
     * false, the video button is always hidden.
     */
    private boolean watchVideoAllowed;

    private Dialog dialog;
    private Button watchVideoButton, replayButton, addMovesByCoinsButton, addMovesByCoinsButtonWithoutAd;
    private ImageView addMovesImage;

    private FirebaseAnalytics analytics;

    /**
     * Declares OutOfMemoryError because the background drawables are loaded here; onCreateDialog
     * catches it and closes the level. It must run after every button field is assigned and the
     * video button's visibility is final, since both are read below.
     */
    private void layoutDialog() throws OutOfMemoryError {

        // When the fragment is not shown as a dialog, the views keep their XML sizes.
        if(!getShowsDialog()) {
            return;
        }

        if(getActivity() == null) {
            return;
        }

        // The current display size is pushed into ScreenUtils before ScreenUtils.getWidth() is
        // read below.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScreenUtils.setScreenSize(dm.widthPixels, dm.heightPixels);

        Typeface typeface = MainMenu.getFontTypeface(getActivity());

        // Example with a 1080 px wide screen: width 1080 / 1.09 = 990, height 990 * 1.23 = 1217;
        // the later sizes all derive from these two values.
        final int mainDialogWidth = (int) (ScreenUtils.getWidth() / 1.09f);
        final int mainDialogHeight = (int) (mainDialogWidth * 1.23f);

        dialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.no_moves_bg);
        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);

        RelativeLayout.LayoutParams closeButtonLayoutParams =
                (RelativeLayout.LayoutParams)dialog.findViewById(R.id.closeButton).getLayoutParams();

        RelativeLayout.LayoutParams mainLayoutParams =
                (RelativeLayout.LayoutParams)dialog.findViewById(R.id.mainLayout).getLayoutParams();
        mainLayoutParams.width = mainDialogWidth;
        mainLayoutParams.height = mainDialogHeight;
        // With width 990 the close button is 990 / 6.65 = 148 px square.
        closeButtonLayoutParams.width = (int) (mainDialogWidth / 6.65f);
        closeButtonLayoutParams.height = closeButtonLayoutParams.width;

        TextView out_of_moves_txtView = (TextView)dialog.findViewById(R.id.titleTextView);

        RelativeLayout.LayoutParams out_of_moves_params = (RelativeLayout.LayoutParams)out_of_moves_txtView.getLayoutParams();
        // Title is 990 / 1.2 = 825 wide, 1217 / 5.4 = 225 tall, with a top margin of 1217 / 14.4 =
        // 84.
        out_of_moves_params.width = (int)(mainDialogWidth / 1.2f);
        out_of_moves_params.height = (int)(mainDialogHeight / 5.4f);
        out_of_moves_params.topMargin = (int)(mainDialogHeight / 14.4f);
        out_of_moves_txtView.setText(getString(R.string.out_of_moves));

        out_of_moves_txtView.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 30));

        // For a Russian locale an asset font replaces the menu typeface; the text size is set
        // again to the same scaled value of 30.
        if(MainMenu.isRussianLocale(getActivity())) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/russianfont.ttf");
            out_of_moves_txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 30));
        }

        out_of_moves_txtView.setTypeface(typeface);

        RelativeLayout.LayoutParams buttonsHolderLayoutParams = (RelativeLayout.LayoutParams)dialog.findViewById(R.id.buttonsLayout).getLayoutParams();
        // The button row shares the title's width (825 in the example) and is 1217 / 3.32 = 366
        // tall.
        buttonsHolderLayoutParams.width = out_of_moves_params.width;
        buttonsHolderLayoutParams.height = (int)(mainDialogHeight / 3.32f);
        buttonsHolderLayoutParams.bottomMargin = (int)(mainDialogHeight / 21.6f);

        RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams)replayButton.getLayoutParams();
        // Replay is square, 366 / 2.16 = 169 px; buttonSize keeps that value so the coin-only
        // button and its image get the same height.
        buttonLayoutParams.height = (int)(buttonsHolderLayoutParams.height / 2.16f);
        buttonLayoutParams.width = buttonLayoutParams.height;
        buttonLayoutParams.leftMargin = (int)(buttonsHolderLayoutParams.width / 5.82f);
        final int buttonSize = buttonLayoutParams.height;

        buttonLayoutParams = (RelativeLayout.LayoutParams) addMovesByCoinsButtonWithoutAd.getLayoutParams();
        buttonLayoutParams.height = buttonSize;
        // The coin-only button is 169 * 1.833 = 309 wide, with a top margin of 825 / 9.7 = 85.
        buttonLayoutParams.width = (int)(buttonLayoutParams.height * 1.833f);
        buttonLayoutParams.topMargin = (int)(buttonsHolderLayoutParams.width / 9.7f);

        buttonLayoutParams = (RelativeLayout.LayoutParams) addMovesImage.getLayoutParams();
        buttonLayoutParams.height = buttonSize;
        buttonLayoutParams.width = buttonLayoutParams.height;
        buttonLayoutParams.rightMargin = (int)(buttonsHolderLayoutParams.width / 29.1f);

        RelativeLayout addMovesButtonsLayout = (RelativeLayout)dialog.findViewById(R.id.addMovesButtonsLayout);
        addMovesButtonsLayout.setBackgroundResource(R.drawable.no_moves_button_bg);
        RelativeLayout.LayoutParams addMovesButtonsLayoutLayoutParams =
                (RelativeLayout.LayoutParams) addMovesButtonsLayout.getLayoutParams();
        // The panel holding the video and coin buttons is 366 / 1.3 = 281 tall and 281 * 2.02 =
        // 567 wide.
        addMovesButtonsLayoutLayoutParams.height = (int)(buttonsHolderLayoutParams.height / 1.3f);
        addMovesButtonsLayoutLayoutParams.width = (int) (addMovesButtonsLayoutLayoutParams.height * 2.02f);
        addMovesButtonsLayoutLayoutParams.topMargin = (int)(buttonsHolderLayoutParams.height / 6.5f);

        dialog.findViewById(R.id.no_moves_moves_count).setBackgroundResource(R.drawable.no_moves_moves_count);
        RelativeLayout.LayoutParams movesCountLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.no_moves_moves_count).getLayoutParams();
        // The moves-count badge is 281 / 3.125 = 89 tall and 89 * 2.28125 = 203 wide, 281 / 14.28
        // = 19 from the top.
        movesCountLayoutParams.height = (int)(addMovesButtonsLayoutLayoutParams.height / 3.125f);
        movesCountLayoutParams.width = (int) (movesCountLayoutParams.height * 2.28125f);

        movesCountLayoutParams.topMargin = (int)(addMovesButtonsLayoutLayoutParams.height / 14.28f);

        //watch video button
        watchVideoButton.setBackgroundResource(R.drawable.buttons_get_10_moves);
        buttonLayoutParams =
                (RelativeLayout.LayoutParams) watchVideoButton.getLayoutParams();
        // Both panel buttons are 281 / 2.17 = 129 tall and 129 * 1.82 = 234 wide; their side
        // margins are 567 / 13.4666 = 42.
        buttonLayoutParams.height = (int)(addMovesButtonsLayoutLayoutParams.height / 2.17f);
        buttonLayoutParams.width = (int) (buttonLayoutParams.height * 1.82f);
        buttonLayoutParams.bottomMargin = (int)(addMovesButtonsLayoutLayoutParams.height / 10f);
        buttonLayoutParams.rightMargin = (int)(addMovesButtonsLayoutLayoutParams.width / 13.4666f);

        addMovesByCoinsButton.setBackgroundResource(R.drawable.buttons_get_10_moves_with_coins);
        buttonLayoutParams =
                (RelativeLayout.LayoutParams) addMovesByCoinsButton.getLayoutParams();
        buttonLayoutParams.height = (int)(addMovesButtonsLayoutLayoutParams.height / 2.17f);
        buttonLayoutParams.width = (int) (buttonLayoutParams.height * 1.82f);
        buttonLayoutParams.bottomMargin = (int)(addMovesButtonsLayoutLayoutParams.height / 10f);
        buttonLayoutParams.leftMargin = (int)(addMovesButtonsLayoutLayoutParams.width / 13.4666f);

        // With a visible video button the two-button panel shows, the coin-only button and its
        // image are hidden, and replay moves closer to it (825 / 16.1 = 51). Otherwise the panel
        // is hidden, the coin-only pair shows, and replay keeps 825 / 5.82 = 141.
        if (watchVideoButton.getVisibility() == View.VISIBLE) {
            addMovesButtonsLayout.setVisibility(View.VISIBLE);
            buttonLayoutParams =
                    (RelativeLayout.LayoutParams) replayButton.getLayoutParams();
            buttonLayoutParams.leftMargin = (int)(buttonsHolderLayoutParams.width / 16.1f);

            addMovesByCoinsButtonWithoutAd.setVisibility(View.GONE);
            addMovesImage.setVisibility(View.GONE);
        } else {
            addMovesButtonsLayout.setVisibility(View.GONE);
            buttonLayoutParams =
                    (RelativeLayout.LayoutParams) replayButton.getLayoutParams();
            buttonLayoutParams.leftMargin = (int)(buttonsHolderLayoutParams.width / 5.82f);

            addMovesByCoinsButtonWithoutAd.setVisibility(View.VISIBLE);
            addMovesImage.setVisibility(View.VISIBLE);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Stores level number, group and whether video is allowed; the moves count argument is not
     * stored.
     */
    public void setLevelInfo(int levelNumber, GameMode levelGroup, int movesCount, boolean watch_video_allowed) {
        this.levelNumber = levelNumber;
        this.levelGroup = levelGroup;
        this.watchVideoAllowed = watch_video_allowed;
    }

    private void resetDialog() {
        getActivity();
    }

    /**
     * Cancelling also finishes getActivity() when it is non-null.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity may not be attached yet, so retry a few times
        Activity activity = getActivity();
        int tryNum = 1;
        while (activity == null && tryNum <= 5) {
            activity = getActivity();
            tryNum++;
        }

        if (activity == null) {
            setShowsDialog(false);
            // Lets callers learn through isActive() that this dialog will not appear.
            active = false;
        } else {
            dialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_level_failed);

            // True once at least adIntervalMs has passed since AppSettings.lastAdTime; only used
            // to decide whether to log "moves_interstitial_time_came".
            intervalPassed = (System.currentTimeMillis() - AppSettings.lastAdTime) >= AppSettings.adIntervalMs;

            if(getActivity() != null) {
                if(getActivity().getIntent() != null) {
                    if(getActivity().getIntent().getExtras() != null) {
                        // getString returns null when the extra is absent, hence the replacement
                        // below.
                        additionalData = getActivity().getIntent().getExtras().getString("_additional");
                        if(additionalData == null) {
                            additionalData = "";
                        }
                        System.out.println("_additional " + additionalData);
                    }
                }
            }

            watchVideoButton = (Button) dialog.findViewById(R.id.watchVideoButton);
            watchVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks arriving after the dialog was dismissed are ignored.
                    if(dialog.isShowing()) {
                        // The rewarded video probability is reset to its configured value on every
                        // video click, even when no ad turns out to be ready.
                        AppSettings.rewardedVideoProbability = AppSettings.configuredRewardedVideoProbability;
                        if(getActivity() != null) {
                            // The ad is shown only when the host still reports it ready; either
                            // way the dialog is dismissed afterwards.
                            if(((PlumberGamePlay) getActivity()).isRewardedMovesReady()) {
                                if(analytics != null) {
                                    Bundle data = new Bundle();
                                    data.putString("level_number", "" + levelNumber);
                                    analytics.logEvent("Reward_Moves_Get", data);
                                }
                                ((PlumberGamePlay) getActivity()).showMovesRewardedAd(RewardType.MOVES);
                            }
                        }
                        dialog.dismiss();
                        resetDialog();
                    }
                }
            });

            if(getActivity() != null) {
                // Two separate checks hide the button: no rewarded ad ready, or video not allowed
                // through setLevelInfo. layoutDialog later reads this visibility.
                if (!((PlumberGamePlay) getActivity()).isRewardedMovesReady()) {
                    watchVideoButton.setVisibility(View.GONE);
                }
            }

            if(!watchVideoAllowed) {
                watchVideoButton.setVisibility(View.GONE);
            }

            // Captured once here as finals so the listeners below can use them; they choose which
            // activity the replay starts.
            final boolean isTraining = getActivity() instanceof TrainingScreenGamePlay;
            final boolean isDaily = getActivity() instanceof DailyPuzzlesGamePlay;

            replayButton = (Button) dialog.findViewById(R.id.replayButton);
            replayButton.setBackgroundResource(R.drawable.buttons_replay);

            // Calls dismiss(), finishes getActivity(), then starts the same level again. Daily levels get a
            // "daily/" group prefix; only normal levels carry "_additional".
            final View.OnClickListener replayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The host is finished before startActivity, and the intent below still
                        // uses getActivity() as its context.
                        OutOfMovesDialog.this.dismiss();
                        resetDialog();

                        if (getActivity() != null) {
                            getActivity().finish();
                        }

                        if(analytics != null) {
                            Bundle data = new Bundle();
                            data.putString("level_number", "" + levelNumber);
                            analytics.logEvent("Reward_Moves_Replay", data);
                        }

                        // A reject event is logged only outside training and only when a video
                        // offer was on screen.
                        if(!isTraining && watchVideoButton.getVisibility() == View.VISIBLE) {
                            if(analytics != null) {
                                Bundle data = new Bundle();
                                data.putString("level_number", "" + levelNumber);
                                analytics.logEvent("Reward_Moves_Reject", data);
                            }
                        }

                        // Default is a normal level in PlumberGamePlay; the daily and training
                        // branches replace this intent with one for their own activity. Example: a
                        // daily level gets group "daily/" plus the lowercased group name, and
                        // Locale.US keeps that lowercasing independent of the device language.
                        Intent intent = new Intent(getActivity(), PlumberGamePlay.class);
                        intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNumber);
                        if(isDaily) {
                            intent = new Intent(getActivity(), DailyPuzzlesGamePlay.class);
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", "daily/" + levelGroup.toString().toLowerCase(Locale.US));
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNumber);
                        } else if(!isTraining) {
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", levelGroup.toString().toLowerCase(Locale.US));
                            intent.putExtra("_additional", additionalData);
                        } else {
                            intent = new Intent(getActivity(), TrainingScreenGamePlay.class);
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", levelGroup.toString().toLowerCase(Locale.US));
                            intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNumber);
                        }
                        startActivity(intent);
                    }
                    catch(IllegalStateException e) {

                    }
                }
            };

            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // True when the video button is hidden, or when it is visible and
                    // AppSettings.showAdIfRefusedReward is set.
                    boolean needToShowAd = (watchVideoButton.getVisibility() == View.VISIBLE
                            && AppSettings.showAdIfRefusedReward) || watchVideoButton.getVisibility() == View.GONE;
                    System.out.println("FAILED__ needToShowAd in dialog = " + needToShowAd);
                    // When an ad is due and the host says one should show, replayListener is
                    // handed to showInterstitialAd instead of being run here; in every other case
                    // replay runs at once.
                    if (needToShowAd && getActivity() != null) {
                        if (((PlumberGamePlay) getActivity()).shouldShowAd()) {
                            if (AppSettings.adsEnabled && !intervalPassed && analytics != null) {
                                analytics.logEvent("moves_interstitial_time_came", null);
                            }
                            ((PlumberGamePlay) getActivity()).showInterstitialAd(replayListener, replayButton);
                        } else {
                            replayListener.onClick(replayButton);
                        }
                    } else {
                        replayListener.onClick(replayButton);
                    }
                }
            });

            // Finishing getActivity() ends the level after the close events are logged.
            final View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a second click after dismissal, so close events are logged
                    // once.
                    if(dialog.isShowing()) {

                        if(analytics != null) {
                            Bundle data = new Bundle();
                            data.putString("level_number", "" + levelNumber);
                            analytics.logEvent("Reward_Moves_Close", data);
                        }

                        if(!isTraining && watchVideoButton.getVisibility() == View.VISIBLE) {
                            if(analytics != null) {
                                Bundle data = new Bundle();
                                data.putString("level_number", "" + levelNumber);
                                analytics.logEvent("Reward_Moves_Reject", data);
                            }
                        }
                        dialog.dismiss();
                        resetDialog();
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }
            };

            final Button closeButton = (Button)dialog.findViewById(R.id.closeButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same rule as the replay button: an ad is considered only if the video offer
                    // was hidden or refusing it should still bring an ad.
                    final boolean needToShowAd = (watchVideoButton.getVisibility() == View.VISIBLE
                            && AppSettings.showAdIfRefusedReward) || watchVideoButton.getVisibility() == View.GONE;
                    System.out.println("FAILED__ needToShowAd in dialog = " + needToShowAd);
                    System.out.println("FAILED__ SHOW_AD_IF_REFUSED_REWARD in dialog = " + AppSettings.showAdIfRefusedReward);
                    if(needToShowAd && getActivity() != null) {
                        if(((PlumberGamePlay)getActivity()).shouldShowAd()) {
                            if(AppSettings.adsEnabled && !intervalPassed && analytics != null) {
                                analytics.logEvent("moves_interstitial_time_came", null);
                            }
                            ((PlumberGamePlay)getActivity()).showInterstitialAd(closeListener, closeButton);
                        } else {
                            // closeListener never reads its view argument, so passing replayButton
                            // here changes nothing.
                            closeListener.onClick(replayButton);
                        }
                    } else {
                        closeListener.onClick(replayButton);
                    }
                }

            });


            addMovesByCoinsButton = (Button) dialog.findViewById(R.id.addMovesByCoinsButton);
            addMovesByCoinsButton.setBackgroundResource(R.drawable.buttons_get_10_moves_with_coins);

            addMovesByCoinsButtonWithoutAd = (Button)dialog.findViewById(R.id.addMovesByCoinsButtonWithoutAd);
            addMovesByCoinsButtonWithoutAd.setBackgroundResource(R.drawable.buttons_get_10_moves_with_coins);

            final View.OnClickListener addMovesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing once the dialog is gone or the host is detached.
                    if(getActivity() != null && dialog.isShowing()) {
                        // With enough coins the moves are added and the dialog closes; otherwise
                        // the host shows its watch-video dialog and this one stays open.
                        if(((PlumberGamePlay) getActivity()).hasEnoughCoins()) {

                            if(analytics != null) {
                                Bundle data = new Bundle();
                                data.putString("level_number", "" + levelNumber);
                                analytics.logEvent("Coins_Moves_Get", data);
                            }

                            ((PlumberGamePlay) getActivity()).addRewardMoves();
                            dialog.dismiss();
                            resetDialog();
                        } else {
                            ((PlumberGamePlay) getActivity()).showWatchVideoDialog();
                        }
                    }
                }
            };

            // One listener serves both coin buttons; layoutDialog leaves only one of them visible.
            addMovesByCoinsButton.setOnClickListener(addMovesListener);
            addMovesByCoinsButtonWithoutAd.setOnClickListener(addMovesListener);

            addMovesImage = (ImageView)dialog.findViewById(R.id.addMovesImage);
            addMovesImage.setBackgroundResource(R.drawable.no_moves_add10);
            // If layout runs out of memory, the dialog is dismissed and getActivity() finished instead of
            // crashing.
            try {
                // Runs after all buttons are found and visibility is decided, because layoutDialog
                // reads both.
                layoutDialog();
            }
            catch(OutOfMemoryError e) {
                dialog.dismiss();
                resetDialog();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            // Analytics is only obtained here, after the listeners exist; they check it for null
            // when clicked. The local activity is known to be non-null in this branch.
            analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
            // The offer event uses the visibility left after layout, so it fires only when a video
            // reward was actually shown.
            if (watchVideoButton.getVisibility() == View.VISIBLE && analytics != null) {
                Bundle data = new Bundle();
                data.putString("level_number", "" + levelNumber);
                analytics.logEvent("Reward_Moves_Offer", data);
            }

            // The scale animation draws attention to the video button only while it is visible.
            if (watchVideoButton.getVisibility() == View.VISIBLE && getActivity() != null) {
                if(getActivity().getApplicationContext() != null) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                            R.anim.new_game_icon_scale_anim);
                    watchVideoButton.startAnimation(animation);
                }
            }

        }

        // Returns null on a first creation when no activity was found, because the dialog field
        // was never assigned.
        return dialog;
    }

}
