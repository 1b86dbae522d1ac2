/*
 * Shows the daily login reward as a full-screen dialog with five day blocks, a reward picture for
 * each, and a rotating shine over the current day. onCreateDialog reads currentDay from the
 * arguments, fills in the day views, stamps the days before it as done and highlights the current
 * one. It then calls layoutDialog, which sizes and places every view from the screen width held in
 * ScreenUtils. Tapping a day, the collect button or the close button plays the coin reward through
 * AdHelper and closes the dialog. onResume stores the current screen size in ScreenUtils.
 */
package com.dralavia.waterpipespuzzle.daily;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class DailyRewardDialog extends DialogFragment {
    /**
     * Zero-based index of today's block. It must be 0 to 4, because it indexes the margin and
     * block arrays.
     */
    private int currentDay;
    private static final int[] dayLayoutIds = {R.id.day1_layout, R.id.day2_layout, R.id.day3_layout, R.id.day4_layout, R.id.day5_layout};
    private static final int[] dayTextIds = {R.id.day1Text, R.id.day2Text, R.id.day3Text, R.id.day4Text, R.id.day5Text};
    private static final int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
    private static final int[] rewardImageIds = {R.drawable.daily_reward_10, R.drawable.daily_reward_25, R.drawable.daily_reward_50, R.drawable.daily_reward_75, R.drawable.daily_reward_100};
    /**
     * Only four entries, because days 1 to 4 have a done stamp and day 5 has none.
     */
    private static final int[] dayCompletedIds = {R.id.day1Completed, R.id.day2Completed, R.id.day3Completed, R.id.day4Completed};

    /**
     * The fifth entry is a separate image for the wider last block, and the active images below
     * follow the same order.
     */
    private static final int[] dayBlockIds = {R.drawable.daily_reward_day_block, R.drawable.daily_reward_day_block, R.drawable.daily_reward_day_block, R.drawable.daily_reward_day_block, R.drawable.daily_reward_day_block2};
    private static final int[] dayBlockActiveIds = {R.drawable.daily_reward_day_block_active, R.drawable.daily_reward_day_block_active, R.drawable.daily_reward_day_block_active, R.drawable.daily_reward_day_block_active, R.drawable.daily_reward_day_block2_active};
    private RelativeLayout[] dayLayouts;
    private Button collectButton;
    private ImageView shineView;


    private Typeface typeface;private Button closeButton;


    /**
     * Needs closeButton, shineView, collectButton and dayLayouts to be set already, which is why
     * onCreateDialog calls it last.
     */
    private void layoutDialog(Dialog dialog) {
        TextView rewardText = ((TextView) dialog.findViewById(R.id.rewardText));
        String text = getString(R.string.daily_reward_intro);
        rewardText.setText(text);
        TextView day1TextView = (TextView) dialog.findViewById(R.id.day1Text);
        TextView day2TextView = (TextView) dialog.findViewById(R.id.day2Text);
        TextView day3TextView = (TextView) dialog.findViewById(R.id.day3Text);
        TextView day4TextView = (TextView) dialog.findViewById(R.id.day4Text);
        TextView day5TextView = (TextView) dialog.findViewById(R.id.day5Text);

        dialog.findViewById(R.id.rootLayout).setBackgroundResource(R.drawable.daily_reward_dialogue_bg);
        RelativeLayout.LayoutParams rootLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.rootLayout).getLayoutParams();
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.topLayout).getLayoutParams();
        RelativeLayout.LayoutParams rewardTextParams = (RelativeLayout.LayoutParams) rewardText.getLayoutParams();
        RelativeLayout.LayoutParams middleLayoutParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.middleLayout).getLayoutParams();
        RelativeLayout.LayoutParams day1TextViewParam = (RelativeLayout.LayoutParams) day1TextView.getLayoutParams();
        RelativeLayout.LayoutParams day2TextViewParam = (RelativeLayout.LayoutParams) day2TextView.getLayoutParams();
        RelativeLayout.LayoutParams day3TextViewParam = (RelativeLayout.LayoutParams) day3TextView.getLayoutParams();
        RelativeLayout.LayoutParams day4TextViewParam = (RelativeLayout.LayoutParams) day4TextView.getLayoutParams();
        RelativeLayout.LayoutParams day5TextViewParam = (RelativeLayout.LayoutParams) day5TextView.getLayoutParams();

        // Every size below is derived from the screen width. At 1080 px wide, rootDim is 974, so
        // the square dialog is 974 by 974.
        int rootDim = (int) (ScreenUtils.getWidth()/1.108108f);
        int topLayoutDim = (int) (ScreenUtils.getWidth()/1.108108f);
        int closeButtonDim = (int) (0.175f * rootDim);
        // For example, at rootDim 974 the top band is 244 high, the middle area 689 and the close
        // button 170 square.
        int topLayoutHeight = (int) (topLayoutDim/3.9784f);
        int rewardTextWidth = ScreenUtils.percentOfWidthChecked(70.732f);
        int rewardTextHeight = (int) (rewardTextWidth/4.461f);
        int middleLayoutHeight = (int) (rootDim/1.412f);
        ScreenUtils.percentOfWidthChecked(48.780f);
        float textSize = ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(),
                14);

        // The font set here reaches only rewardText, because the day labels already got their
        // typeface in onCreateDialog.
        if (MainMenu.isRussianLocale(getActivity())) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/russianfont.ttf");
            rewardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 12));
        }

        rootLayoutParams.height = rootDim;
        rootLayoutParams.width = rootDim;

        closeButtonParams.width = closeButtonDim;
        closeButtonParams.height = closeButtonDim;

        topLayoutParams.width = topLayoutDim;
        topLayoutParams.height = topLayoutHeight;

        rewardTextParams.width = rewardTextWidth;
        rewardTextParams.height = rewardTextHeight;

        rewardText.setTypeface(typeface);
        rewardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(),
                MainMenu.isRussianLocale(getActivity()) ? 12 : 18));

        middleLayoutParams.width = rootDim;
        middleLayoutParams.height = middleLayoutHeight;

        //calculate the size of the day layouts
        int dayWidth = (int) (rootDim/3.7f);
        // At rootDim 974, each day block is 263 wide and 249 high.
        int dayHeight = (int) (dayWidth/1.05263f);

        //set the widths of the day texts
        day1TextViewParam.width = dayWidth;
        day2TextViewParam.width = dayWidth;
        day3TextViewParam.width = dayWidth;
        day4TextViewParam.width = dayWidth;
        day5TextViewParam.width = dayWidth;

        //set the top margins of the textviews
        int textTopMargin = (int) (dayHeight/18.8f);
        // At day height 249, the labels sit 13 px below the top of the block.
        day1TextViewParam.topMargin = textTopMargin;
        day2TextViewParam.topMargin= textTopMargin;
        day3TextViewParam.topMargin = textTopMargin;
        day4TextViewParam.topMargin = textTopMargin;
        day5TextViewParam.topMargin = textTopMargin;

        //set textsizes
        day1TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        day2TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        day3TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        day4TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        day5TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        // At rootDim 974 the columns start at 78, 355 and 644.
        int gap = (int) (rootDim/12.33f);
        int secondColumnLeft  = (int) (rootDim/2.7407f);
        int thirdColumnLeft = (int) (rootDim/1.5102f);
        int firstRowLeft = gap;
        int secondRowLeft = secondColumnLeft;

        // Days 1 to 3 form the first row at the three column offsets, and days 4 and 5 form the
        // second row at the first two offsets.
        float[] dayLayoutMargins = {firstRowLeft, secondColumnLeft, thirdColumnLeft, firstRowLeft, secondRowLeft};

        for (int i=0; i<dayLayouts.length; i++) {
            dayLayouts[i].getLayoutParams().width = dayWidth;
            dayLayouts[i].getLayoutParams().height = dayHeight;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dayLayouts[i].getLayoutParams();
            layoutParams.leftMargin = (int) dayLayoutMargins[i];
        }

        //set dimensions of the fifth layout
        dayLayouts[dayLayoutIds.length-1].getLayoutParams().height = dayHeight;
        // The fifth block is wider, at 2.22105 times its height, which gives 553 for a height of
        // 249.
        dayLayouts[dayLayoutIds.length-1].getLayoutParams().width = (int) (2.22105f * dayHeight);

        RelativeLayout.LayoutParams shineParams = (RelativeLayout.LayoutParams) shineView.getLayoutParams();
        shineParams.width = (int) (1.4f * dayWidth);
        shineParams.height = shineParams.width;
        // The shine is 1.4 day widths square and is shifted left by a fifth of a day width, which
        // centres it across a normal block. At rootDim 974 and day 2, 355 minus 52.6 gives 302.
        int shineLeftMargin = (int) (dayLayoutMargins[currentDay] - 0.2f * dayWidth);
        shineParams.leftMargin = shineLeftMargin;
        // For the wide fifth block the shine moves right by 30% of that block's width, so 302 plus
        // 165.9 gives 467.
        if (currentDay == dayLayouts.length-1) {
            shineParams.leftMargin = (int) (shineLeftMargin + 0.3f * dayLayouts[dayLayoutIds.length-1].getLayoutParams().width);
        }
        // Indexes 0 to 2 are the first row. Later days sit one block height lower, at 184 instead
        // of -65 for rootDim 974.
        if (currentDay < 3) {
            shineParams.topMargin = 0 - dayWidth/4;
        }

        else {
            shineParams.topMargin = dayHeight - dayWidth/4;
        }
        shineView.setPivotX(shineParams.width/2f);
        shineView.setPivotY(shineParams.height/2f);

        shineView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_portal));

        RelativeLayout.LayoutParams collectButtonParams = (RelativeLayout.LayoutParams) collectButton.getLayoutParams();
        // At topLayoutDim 974 the collect button is 157 high, 316 wide and 65 above the bottom.
        collectButtonParams.height = (int) (topLayoutDim/6.1666f);
        collectButtonParams.width = (int) (collectButtonParams.height * 2.0129f);
        collectButtonParams.bottomMargin = (int) (topLayoutDim/14.8f);

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collect reuses the first day's click handler, so it has the same effect as
                // tapping any day.
                dayLayouts[0].callOnClick();
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        dialog.setContentView(R.layout.dialog_daily_rewards);

        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is created. If the currentDay key is missing,
        // day 1 is used.
        currentDay =  bundle.getInt("currentDay", 0);

        dayLayouts = new RelativeLayout[dayLayoutIds.length];
        shineView = (ImageView) dialog.findViewById(R.id.dailyShine);
        collectButton = (Button) dialog.findViewById(R.id.collectButton);
        collectButton.setBackgroundResource(R.drawable.buttons_daily_reward_collect);
        shineView.setBackgroundResource(R.drawable.daily_reward_shine);

        TextView[] textViews = new TextView[dayTextIds.length];

        final AdHelper adHelper = AdHelper.getInstance(getActivity().getApplicationContext());
        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);
        closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adHelper.playCoinsReward();
                dismiss();
            }
        });

        //set the background images and stamps etc
        typeface = MainMenu.getFontTypeface(getActivity());

        for (int i=0; i<dayLayouts.length; i++) {
            dayLayouts[i] = (RelativeLayout) dialog.findViewById(dayLayoutIds[i]);
            textViews[i] = (TextView) dialog.findViewById(dayTextIds[i]);

            textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(),
                    14));
            String text = String.format(getString(R.string.dailyDayText), i+1);

            textViews[i].setText(text);
            textViews[i].setTypeface(typeface);

            // Every stamp starts hidden, and the guard skips day 5, which has no stamp.
            if (i < dayCompletedIds.length) {
                dialog.findViewById(dayCompletedIds[i]).setVisibility(View.GONE);
            }

            // Days before currentDay show their stamp. With currentDay at most 4, i stays below 4
            // here, within the four stamp ids.
            if (i < currentDay) {
                dayLayouts[i].setBackgroundResource(dayBlockIds[i]);
                dialog.findViewById(dayCompletedIds[i]).setVisibility(View.VISIBLE);
                dialog.findViewById(dayCompletedIds[i]).setBackgroundResource(R.drawable.daily_reward_day_block_done);
            }

            else {
                // Only today's block gets the active image.
                dayLayouts[i].setBackgroundResource((i==currentDay)?dayBlockActiveIds[i]:dayBlockIds[i]);
            }


            dayLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  adHelper.playCoinsReward();
                    // Dismiss is skipped when the fragment is detached or the activity is
                    // finishing. An IllegalStateException from dismiss after the state has been
                    // saved is swallowed.
                    if (getActivity() != null) {
                        if (!getActivity().isFinishing()) {
                            try {
                                dismiss();
                            } catch (IllegalStateException e) {

                            }
                        }
                    }
                }
            });
        }

        for (int i = 0; i< dayIds.length; i++) {
            // Reward images follow day order, so rewardImageIds[i] goes on dayIds[i].
            dialog.findViewById(dayIds[i]).setBackgroundResource(rewardImageIds[i]);
        }
        layoutDialog(dialog);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        //set the Screen Utils width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // onCreateDialog runs before onResume, so layoutDialog uses whatever size ScreenUtils
        // already held. The size stored here only affects layouts done later.
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);

    }



}
