/*
 * Shows a full-screen store dialog offering six coin packs, an ad-removal purchase and a rewarded
 * video, with every tile sized from the screen dimensions. onCreateDialog builds the Dialog and a
 * BillingManager, then layoutDialog sizes each tile and binds both tile and button clicks to a
 * purchase flow or to the video listener supplied by the host; onResume repeats that layout. The
 * host can report video availability through setVideoAdLoaded at any time, and the flag is kept
 * until views exist. When no activity is available or layout runs out of memory, showsDialog is
 * switched off, and layoutDialog, showCoinButtons and onResume then return early.
 */
package com.dralavia.waterpipespuzzle.billing;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.gameplays.PlumberGamePlay;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class BuyCoinsDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    /**
     * Created in onCreateDialog and null before that, which setVideoAdLoaded checks before
     * touching views.
     */
    private Dialog dialog;
    private BillingManager purchaser;
    /**
     * Starts false, so the video row is disabled until the host reports a loaded ad.
     */
    private boolean videoAdLoaded = false;
    private View.OnClickListener videoListener;

    /**
     * These five arrays are parallel by index: 0 to 5 are the coin packs, 6 the ad-removal row and
     * 7 the video row. layoutDialog picks its branch by position from the end, so the last two
     * entries must stay in this order and every array must keep the same length.
     */
    private static final int[] coinLayoutIds = {R.id.coins250, R.id.coins550, R.id.coins1000, R.id.coins2000,
            R.id.coins4000,  R.id.coins10000, R.id.noAdsLayout, R.id.watchVideoLayout };
    private static final int[] itemLayoutIds = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5,
            R.id.item6, R.id.noAdsLayout, R.id.watchVideoLayout };
    private static final int[] buyButtonIds = {R.id.button099, R.id.button199, R.id.button349, R.id.button599,
            R.id.button999, R.id.button1999, R.id.noAdsButton_199, R.id.watchVideoButton};
    private static final int[] priceBackgroundIds = {R.drawable.market_get_250, R.drawable.market_get_550,
            R.drawable.market_get_1000, R.drawable.market_get_2000, R.drawable.market_get_4000, R.drawable.market_get_10000,
            R.drawable.market_remove_ads, R.drawable.market_watch_video_25 };
    /**
     * Prices are fixed display strings, not read from the billing library; the empty last entry
     * leaves the video button without a price.
     */
    private static final String[] prices = { "$0.99", "$1.99", "$3.49", "$5.99", "$9.99", "$19.99", "$1.99", "" };



    /**
     * Sizes the dialog and its tiles from the screen size and binds every click handler. It can be
     * run again, for example from onResume, to resize the existing views.
     */
    private void layoutDialog() throws OutOfMemoryError{
        if(!getShowsDialog())
            return;

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        ScreenUtils.setScreenSize(displaymetrics.widthPixels, displaymetrics.heightPixels );

        // Example: on a 1920 pixel tall screen, height is (int)(1920 / 1.2746) = 1506 and width is
        // (int)(1506 / 1.7696) = 851.
        float bgRatio = 1.2746f;
        float bgWidthRatio = 1.7696f;
        int height = (int) (ScreenUtils.getHeight() / bgRatio);
        int width = (int) (height / bgWidthRatio);

        // keep the dialog inside the screen width
        if(width > ScreenUtils.getWidth()) {
            // Height is rebuilt from the clamped width so the background ratio is kept; on a 720
            // pixel wide screen, 851 becomes 705 and height becomes (int)(705 * 1.7696) = 1247.
            width = (int)(ScreenUtils.getWidth() * 0.98f);
            height = (int)(width * bgWidthRatio);
        }

        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.mainLayout).getLayoutParams();
        mainParams.width = width;
        mainParams.height = height;
        dialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.market_dialogue_bg);

        int filler_height = 0;
        // With ads off, the ad-removal row is removed and the first coin row is anchored below the
        // video row, and each coin tile gets a top margin of height / 80; with ads on,
        // filler_height stays 0.
        if(!AppSettings.adsEnabled) {
            dialog.findViewById(R.id.noAdsLayout).setVisibility(View.GONE);
            int videoTopMargin = height / 41;
            filler_height = (height / 80);

            ((RelativeLayout.LayoutParams) (dialog.findViewById(R.id.coins250).getLayoutParams())).addRule(RelativeLayout.BELOW, R.id.watchVideoLayout);
            ((RelativeLayout.LayoutParams) (dialog.findViewById(R.id.coins550).getLayoutParams())).addRule(RelativeLayout.BELOW, R.id.watchVideoLayout);

            ((RelativeLayout.LayoutParams) (dialog.findViewById(R.id.watchVideoLayout).getLayoutParams())).topMargin = videoTopMargin;
        }

        // These size the two full-width rows at indices 6 and 7; for width 851, item_width is 669
        // and no_ads_height is 167.
        int item_width = (int) (width / 1.2714f);
        int no_ads_height = (int) (item_width / 4f);

        // For the same example, item_height is 320 and coin_item_width is 334.
        int item_height = (int) (height / 4.7014f);
        int coin_item_width = (int) (item_height * 1.04477f);

        int top_layout_height = height / 10;
        dialog.findViewById(R.id.topLayout).getLayoutParams().height = top_layout_height;

        TextView mText = dialog.findViewById(R.id.title);
        mText.getLayoutParams().height = (int) (top_layout_height / 1.022807f);
        mText.getLayoutParams().width = (int) (width / 1.97777f);
        mText.setText(getString(R.string.store_text));
        mText.setTypeface(MainMenu.getFontTypeface(getActivity()));
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mText.setPadding(0,0,0, (int) (mText.getLayoutParams().height*0.1f));

        for(int i=0; i<coinLayoutIds.length; i++) {

            // The first six entries form two columns: even indices get a left margin and odd ones
            // a right margin of width / 10.1714, which is 83 for width 851.
            if(i < coinLayoutIds.length-2) {
                dialog.findViewById(coinLayoutIds[i]).getLayoutParams().width = coin_item_width;
                dialog.findViewById(coinLayoutIds[i]).getLayoutParams().height = item_height;
                ((RelativeLayout.LayoutParams) dialog.findViewById(coinLayoutIds[i]).getLayoutParams()).topMargin = filler_height;
                int left_margin_item = (int) (width / 10.1714f);
                if(i % 2 == 0) ((RelativeLayout.LayoutParams) dialog.findViewById(coinLayoutIds[i]).getLayoutParams()).leftMargin = left_margin_item;
                else ((RelativeLayout.LayoutParams) dialog.findViewById(coinLayoutIds[i]).getLayoutParams()).rightMargin = left_margin_item;

                dialog.findViewById(itemLayoutIds[i]).getLayoutParams().width = coin_item_width;
                dialog.findViewById(itemLayoutIds[i]).getLayoutParams().height = item_height;

            }else {
                dialog.findViewById(coinLayoutIds[i]).getLayoutParams().width = item_width;
                dialog.findViewById(coinLayoutIds[i]).getLayoutParams().height = no_ads_height;
            }

            dialog.findViewById(itemLayoutIds[i]).setBackgroundResource(priceBackgroundIds[i]);

            dialog.findViewById(buyButtonIds[i]).setBackgroundResource(R.drawable.market_button);
            Button buyButton = dialog.findViewById(buyButtonIds[i]);
            // Every button, the full-width rows included, is sized from coin_item_width; for 334
            // that gives 190 wide and (int)(190 / 1.9512) = 97 high.
            buyButton.getLayoutParams().width = (int) (coin_item_width / 1.75f);
            buyButton.getLayoutParams().height = (int) (buyButton.getLayoutParams().width / 1.9512f);
            buyButton.setText(prices[i]);
            buyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            buyButton.setTypeface(MainMenu.getFontTypeface(getActivity()));
            buyButton.setTextColor(Color.parseColor("#113942"));
            buyButton.setBackgroundResource(R.drawable.market_prices_button);

            // p copies the loop index so each listener keeps its own pack;
            // BillingManager.coinProductIds must list products in the same order as the first six
            // tiles.
            final int p = i;
            OnClickListener listener;
            // The video tile and button take videoListener as it is now, so setVideoListener must
            // run before layout; a later change only applies at the next layoutDialog, such as
            // from onResume, and a null value leaves both without a handler.
            if(i == coinLayoutIds.length-1) {
                dialog.findViewById(coinLayoutIds[i]).setOnClickListener(videoListener);
                listener = videoListener;
            }else if(i == coinLayoutIds.length-2) {
                // Tile and button start the same purchase, so a tap anywhere on the row launches
                // the flow.
                dialog.findViewById(coinLayoutIds[i]).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaser.launchPurchaseFlow("com.dralavia.waterpipes_remove_ads");
                    }
                });
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaser.launchPurchaseFlow("com.dralavia.waterpipes_remove_ads");
                    }
                };
            }else {
                dialog.findViewById(coinLayoutIds[i]).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaser.launchPurchaseFlow(BillingManager.coinProductIds[p]);
                    }
                });
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaser.launchPurchaseFlow(BillingManager.coinProductIds[p]);
                    }
                };
            }
            buyButton.setOnClickListener(listener);
        }

        // Applying videoAdLoaded here as well as in setVideoAdLoaded means a value set before the
        // views existed still takes effect.
        dialog.findViewById(R.id.watchVideoButton).setEnabled(videoAdLoaded);
        dialog.findViewById(R.id.watchVideoLayout).setEnabled(videoAdLoaded);


        if(!videoAdLoaded)
            dialog.findViewById(R.id.watchVideoButton).setBackgroundResource(R.drawable.watch_video_button_free_pressed);
        else
            dialog.findViewById(R.id.watchVideoButton).setBackgroundResource(R.drawable.market_watch_video_button);


        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);
        Button closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check keeps a tap arriving after dismissal from calling
                // resumeGameplay again.
                if(dialog.isShowing()) {
                    resumeGameplay();
                    dialog.dismiss();
                }
            }
        });
        // The close button is square; for height 1506 each side is (int)(1506 / 9.63) = 156.
        closeButton.getLayoutParams().width = closeButton.getLayoutParams().height = (int) (height / 9.63f);

    }

    private void resumeGameplay() {
        // Only a PlumberGamePlay host gets its video-dialog flag cleared; any other host is left
        // untouched.
        if(getActivity() instanceof PlumberGamePlay)
            ((PlumberGamePlay)getActivity()).setVideoDialogShown(false);
    }

    @Override
    public void onClick(View v) {

    }

    public void showCoinButtons() {
        if(!getShowsDialog())
            return;

        // All eight rows become visible, the ad-removal row included; onCreateDialog calls this
        // before layoutDialog so that the later GONE wins when ads are off.
        for(int i=0; i<coinLayoutIds.length; i++)
            dialog.findViewById(coinLayoutIds[i]).setVisibility(View.VISIBLE);
    }

    public void setVideoAdLoaded(boolean _adLoaded) {
        // The flag is stored even when the dialog is not built yet, so the next layoutDialog can
        // apply it.
        videoAdLoaded = _adLoaded;

        if(dialog == null || dialog.findViewById(R.id.watchVideoButton) == null)
            return;

        dialog.findViewById(R.id.watchVideoButton).setEnabled(videoAdLoaded);
        dialog.findViewById(R.id.watchVideoLayout).setEnabled(videoAdLoaded);

        System.out.println("mMediationAdLoaded = " + videoAdLoaded);

        if(!videoAdLoaded)
            dialog.findViewById(R.id.watchVideoButton).setBackgroundResource(R.drawable.watch_video_button_free_pressed);
        else
            dialog.findViewById(R.id.watchVideoButton).setBackgroundResource(R.drawable.market_watch_video_button);

    }

    public void setVideoListener(View.OnClickListener listener) {
        videoListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!getShowsDialog())
            return;

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        ScreenUtils.setScreenSize(displaymetrics.widthPixels, displaymetrics.heightPixels );

        // Each resume re-measures the display and reruns the full layout, rebinding every listener
        // and the current video state.
        layoutDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!getShowsDialog())
            return;

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity == null)
            return;
    }

    /**
     * If getActivity() stays null after five reads, this returns the dialog field, which is null unless an
     * earlier call created it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        androidx.fragment.app.FragmentActivity activity  = getActivity();
        // The loop reads getActivity at most five more times after the first read.
        int tries = 1;
        while (activity == null && tries <= 5) {
            activity  = getActivity();
            tries++;
        }

        if(activity == null) {
            // With showsDialog off, the returned field may still be null if no earlier call
            // created it.
            setShowsDialog(false);
            return dialog;
        }

        dialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_buy_coins);

        // The listeners bound in layoutDialog call this manager, so it must exist before
        // layoutDialog runs.
        purchaser = new BillingManager(getActivity());

        showCoinButtons();

        FirebaseAnalytics.getInstance(getActivity().getApplicationContext());

        // If sizing the backgrounds runs out of memory, this calls setShowsDialog(false) and still returns the
        // partly laid-out dialog.
        try {
            layoutDialog();
        } catch (OutOfMemoryError e) {
            this.setShowsDialog(false);
        }

        return dialog;
    }
}
