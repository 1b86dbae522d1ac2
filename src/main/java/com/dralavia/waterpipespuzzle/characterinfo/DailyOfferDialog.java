/*
 * Shows one daily sale offer, either a coin pack or a level package, and starts its purchase.
 * chooseRandomOfferIndex picks an index from a Random seeded by AppSettings.dailyDayOfYear,
 * weighted by the player's coin balance and by which packages are still unbought. It saves the
 * index both in shared preferences and in the static selectedItemIndex. onCreateDialog inflates
 * the views, reuses the saved index or picks a new one, then calls layoutDialog, which must run
 * after every view field is assigned. Indices 0–2 show the coins layout and 3 and up the package
 * layout; the same index selects the product id that the buy button passes to BillingManager.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.billing.BillingManager;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class DailyOfferDialog extends DialogFragment implements View.OnClickListener {

    private Dialog dialog;

    private RelativeLayout coinsSaleLayout;
    private ImageView itemImage;
    /**
     * Drawables for coin offers 0, 1 and 2, looked up directly by selectedItemIndex, so their
     * order must match the coin entries at the start of BillingManager.saleProductIds.
     */
    public static int[] saleItemImages = new int[] {
            R.drawable.special_coins2000,
            R.drawable.special_coins4000,
            R.drawable.special_coins10000
    };

    private RelativeLayout packagesSaleLayout;
    private ImageView packageImage, ropesImage;

    private Button buyButton;

    private BillingManager purchaseManager;

    /**
     * Static, so it is shared by every instance and by callers of getSelectedItemIndex; -1 means
     * no offer has been chosen yet in this process. Values 0–2 are coin offers, 3 and up are
     * packages.
     */
    private static int selectedItemIndex = -1;

    private FirebaseAnalytics analytics;

    public static int getSelectedItemIndex () {
        return selectedItemIndex;
    }

    /**
     * Picks today's offer index and saves it; the Activity is used only to read the coin balance
     * and the preferences.
     */
    public static int chooseRandomOfferIndex (Activity activity) {
        int currentCoinsNum = new CoinWallet("com.dralavia.waterpipespuzzle", activity.getApplicationContext()).getCoins();
        int chosenItemIndex;

        SharedPreferences prefs = activity.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);

        // Seeding from the day value makes every call on the same day draw the same sequence, so
        // the same offer comes out while coins and purchases are unchanged. Example: day 45 gives
        // seed 450000.
        Random random = new Random(AppSettings.dailyDayOfYear * 10000);
        System.out.println("RANDOM___ daysBetween = " + AppSettings.dailyDayOfYear);

        ArrayList<Integer> packagesInd = new ArrayList<Integer>();
        // Package flag i maps to offer index i + 3, which keeps 0–2 free for coin offers; e.g.
        // with flags 0 and 2 unbought the candidates are [3, 5]. Flag 0 is left out whenever
        // AppSettings.newLevelsFolder is non-empty.
        for(int i = 0; i < BillingManager.boughtFlagKeys.length; i++) {
            if (i == 0 && !AppSettings.newLevelsFolder.isEmpty()) {
                continue;
            }
            boolean isBought = prefs.getBoolean(BillingManager.boughtFlagKeys[i], false);
            if (!isBought) {
                packagesInd.add(i + 3);
            }
        }
        // The fewer coins the player has, the more often a coin pack is offered. Under 50 coins, 7
        // of the 9 weights pick a coin pack and 2 pick a package; 50–99 is an even split; 100–199
        // gives packages 7 in 9; 200–399 gives them 8 in 9; 400 and over always picks a package.
        // Every branch falls back to a uniform coin pack 0–2 when no package is left unbought.
        if (currentCoinsNum < 50) {
            if (packagesInd.isEmpty()) { //all packages bought
                chosenItemIndex = random.nextInt(3);
            } else {
                // Each slot is equally likely; 0 means a coin offer and 1 a package offer, so the
                // count of 1s out of 9 sets the package chance.
                int[] weights = {0, 0, 0, 0, 0, 0, 0, 1, 1};
                int val = random.nextInt(9);
                int resCode = weights[val];
                if (resCode == 0) {
                    chosenItemIndex = random.nextInt(3);
                } else {
                    // Uniform choice among the unbought packages, so once the package branch is
                    // taken each remaining package is equally likely.
                    int i = random.nextInt(packagesInd.size());
                    chosenItemIndex = packagesInd.get(i);
                }
            }
        } else {
            if (currentCoinsNum < 100) {
                if (packagesInd.isEmpty()) { //all packages bought
                    chosenItemIndex = random.nextInt(3);
                } else {
                    int[] weights = {0, 1};
                    int val = random.nextInt(2);
                    int resCode = weights[val];
                    if (resCode == 0) {
                        chosenItemIndex = random.nextInt(3);
                    } else {
                        int i = random.nextInt(packagesInd.size());
                        chosenItemIndex = packagesInd.get(i);
                    }
                }
            } else {
                if (currentCoinsNum < 200) {
                    if (packagesInd.isEmpty()) { //all packages bought
                        chosenItemIndex = random.nextInt(3);
                    } else {
                        int[] weights = {0, 0, 1, 1, 1, 1, 1, 1, 1};
                        int val = random.nextInt(9);
                        int resCode = weights[val];
                        if (resCode == 0) {
                            chosenItemIndex = random.nextInt(3);
                        } else {
                            int i = random.nextInt(packagesInd.size());
                            chosenItemIndex = packagesInd.get(i);
                        }
                    }
                } else {
                    if (currentCoinsNum >= 400) {
                        if (packagesInd.isEmpty()) {
                            chosenItemIndex = random.nextInt(3);
                        } else {
                            System.out.println("RANDOM___ packagesInd = " + Arrays.toString(packagesInd.toArray()));
                            int i = random.nextInt(packagesInd.size());
                            System.out.println("RANDOM___ i = " + i);
                            chosenItemIndex = packagesInd.get(i);
                        }
                    } else {
                        if (packagesInd.isEmpty()) { //all packages bought
                            chosenItemIndex = random.nextInt(3);
                        } else {
                            int[] weights = {0, 1, 1, 1, 1, 1, 1, 1, 1};
                            int val = random.nextInt(9);
                            int resCode = weights[val];
                            if (resCode == 0) {
                                chosenItemIndex = random.nextInt(3);
                            } else {
                                int i = random.nextInt(packagesInd.size());
                                chosenItemIndex = packagesInd.get(i);
                            }
                        }
                    }
                }
            }
        }
        System.out.println("RANDOM___ index = " + chosenItemIndex);
        // Stores the pick in the static field, which layoutDialog and onClick read, and under the
        // DAILY_OFFER_ITEM_INDEX key, which onCreateDialog checks first so later dialogs show the
        // same offer.
        selectedItemIndex = chosenItemIndex;
        prefs.edit().putInt("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_INDEX", selectedItemIndex).apply();
        System.out.println("SALE__ = index in Dialog = " + selectedItemIndex);
        return chosenItemIndex;
    }

    @Override
    public void onDismiss (DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The exact-class comparison means only a MainMenu host, not a subclass, has its offer
        // click guard cleared when the dialog closes.
        if (getActivity() != null) {
            if (getActivity().getClass() == MainMenu.class) {
                ((MainMenu)getActivity()).clearOfferClickGuard();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeButton: {
                dismiss();
                break;
            }
            case R.id.buyButton: { //Buy
                if (analytics != null) {
                    analytics.logEvent("sale_dialog_accepted", null);
                }
                // The offer index doubles as the position in BillingManager.saleProductIds, so
                // indices 0–2 buy coin packs and 3 and up buy packages; the dialog stays open
                // while the purchase flow runs.
                purchaseManager.launchPurchaseFlow(BillingManager.saleProductIds[selectedItemIndex]);
                break;
            }
        }
    }

    private TextView dailyOfferText;

    /**
     * Pushes the current display size into ScreenUtils, whose getWidth and getHeight drive every
     * size in layoutDialog.
     */
    private void refreshScreenSize () {
        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        }
    }

    private Button closeButton;

    /**
     * Sizes everything from the main panel width, which is 90% of the screen width. At 1080 px
     * wide: panel 972 x 981, top bar 720 x 186, close button 145 square. Returns early when getShowsDialog()
     * is false or no activity is attached.
     */
    private void layoutDialog () {
        refreshScreenSize();
        // When the fragment is not shown as a dialog, the dialog field is never set, so no view
        // lookup may happen.
        if(!getShowsDialog()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Typeface fontTypeFace = MainMenu.getFontTypeface(getActivity());

        RelativeLayout.LayoutParams mainLayoutPar = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.mainLayout).getLayoutParams();
        RelativeLayout.LayoutParams topSectionParams = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.topLayout).getLayoutParams();
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

        mainLayoutPar.width = (int)(ScreenUtils.getWidth() * 0.9f);
        mainLayoutPar.height = (int)(mainLayoutPar.width * 1.01f);

        topSectionParams.width = (int)(mainLayoutPar.width / 1.35f);
        topSectionParams.height = (int)(mainLayoutPar.width / 5.217f);
        topSectionParams.topMargin = (int)(mainLayoutPar.height / 40.7f);

        // The Russian locale switches to its own font file and uses 16 instead of 26 as the base
        // size passed to ScreenUtils.scaledTextSize.
        int textSize = 26;
        getCurrentLocale();
        if (MainMenu.isRussianLocale(getActivity())) {
            fontTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/russianfont.ttf");
            textSize = 16;
        }

        dailyOfferText.setTypeface(fontTypeFace);
        dailyOfferText.setText(getActivity().getString(R.string.daily_offer_text));
        dailyOfferText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), textSize));

        closeButton.setBackgroundResource(R.drawable.close_button);
        closeButtonParams.width = closeButtonParams.height = (int)(mainLayoutPar.width * 0.15f);
        // Half the height left over by the panel, which is the gap above a vertically centred
        // panel, minus 15% of the button size. At 1080 x 1920 this is (1920 - 981) / 2 ≈ 469, less
        // about 22, giving a top margin near 447.
        closeButtonParams.topMargin = (int) ((ScreenUtils.getHeight() - mainLayoutPar.height) / 2 - closeButtonParams.height * 0.15f);
        // At 1080 wide: 10% of the width is 108, less half the 145 px button (72), leaves 36 px
        // from the right edge of the screen.
        closeButtonParams.rightMargin = (int) (ScreenUtils.getWidth() * 0.1f) - closeButtonParams.width / 2;

        // Coin offers 0–2 get a square image. At 1080 wide it is 525 px, with margins of 163 on
        // top and 119 on the left.
        if (selectedItemIndex < 3) {
            coinsSaleLayout.setVisibility(View.VISIBLE);
            packagesSaleLayout.setVisibility(View.GONE);

            itemImage.setBackgroundResource(saleItemImages[selectedItemIndex]);
            RelativeLayout.LayoutParams itemImageParams = (RelativeLayout.LayoutParams) itemImage.getLayoutParams();
            itemImageParams.width = (int) (mainLayoutPar.width / 1.85f);
            itemImageParams.height = (int) (itemImageParams.width * 1f);
            itemImageParams.topMargin = (int) (mainLayoutPar.height / 5.985f);
            itemImageParams.leftMargin = (int) (mainLayoutPar.width / 8.14f);
        }

        if (selectedItemIndex >= 3) {
            // Only indices 3 to 7 get an animation here. onStart casts this background to
            // AnimationDrawable, so each anim_ resource must be an animation list.
            switch (selectedItemIndex) {
                case 3: {
                    packageImage.setBackgroundResource(R.drawable.anim_hard);
                    break;
                }
                case 4: {
                    packageImage.setBackgroundResource(R.drawable.anim_construct);
                    break;
                }
                case 5: {
                    packageImage.setBackgroundResource(R.drawable.anim_fire);
                    break;
                }
                case 6: {
                    packageImage.setBackgroundResource(R.drawable.anim_pressure);
                    break;
                }
                case 7: {
                    packageImage.setBackgroundResource(R.drawable.anim_multicolor);
                    break;
                }
            }
            coinsSaleLayout.setVisibility(View.GONE);
            packagesSaleLayout.setVisibility(View.VISIBLE);

            packagesSaleLayout.setBackgroundResource(R.drawable.special_pack);
            RelativeLayout.LayoutParams packageImageParams = (RelativeLayout.LayoutParams) packageImage.getLayoutParams();
            packageImageParams.width = (int) (mainLayoutPar.width / 1.85f);
            // At 1080 wide the package image is 525 x 336 (525 / 1.5602), with margins of 83 on
            // the left and 241 on top.
            packageImageParams.height = (int) (packageImageParams.width / 1.5602f);
            packageImageParams.leftMargin = (int) (mainLayoutPar.width / 11.6285f);
            packageImageParams.topMargin = (int) (mainLayoutPar.height / 4.07f);

            RelativeLayout.LayoutParams ropesImageParams = (RelativeLayout.LayoutParams) ropesImage.getLayoutParams();
            // At 1080 wide the ropes strip is 453 x 109, with a left margin of 107. Its top margin
            // of 216 starts it 25 px above the package image, so the two overlap.
            ropesImageParams.width = (int) (mainLayoutPar.width / 2.1421f);
            ropesImageParams.height = (int) (ropesImageParams.width / 4.1304f);
            ropesImageParams.leftMargin = (int) (mainLayoutPar.width / 9.04444f);
            ropesImageParams.topMargin = (int) (mainLayoutPar.height / 4.5222f);
            ropesImage.setBackgroundResource(R.drawable.special_pack_ropes);
        }

        RelativeLayout.LayoutParams buyButtonParams = (RelativeLayout.LayoutParams) buyButton.getLayoutParams();
        // At 1080 wide the buy button is 274 x 136, with a bottom margin of 67.
        buyButtonParams.width = (int) (mainLayoutPar.width / 3.5391f);
        buyButtonParams.height = (int) (buyButtonParams.width / 2.0129f);
        buyButtonParams.bottomMargin = (int) (mainLayoutPar.height / 14.5357f);
        buyButton.setBackgroundResource(R.drawable.buttons_special_offer_buy);
    }

    /**
     * From API 24 (Build.VERSION_CODES.N) it reads the first entry of the locale list; before that
     * it reads the single locale field. Returns null when no activity is attached.
     */
    private Locale getCurrentLocale () {
        if (getActivity() == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getActivity().getApplicationContext().getResources().getConfiguration().getLocales().get(0);
        }
        return getActivity().getApplicationContext().getResources().getConfiguration().locale;
    }

    @Override
    public void onResume () {
        super.onResume();
        if(!getShowsDialog()) {
            return;
        }
        // Only updates ScreenUtils; views already laid out keep their sizes.
        refreshScreenSize();
    }

    @Override
    public void onStart () {
        super.onStart();
        if(!getShowsDialog()) {
            return;
        }
        // Starts the package animation. The cast relies on layoutDialog having set an anim_
        // drawable for indices 3 and up.
        if (packageImage != null && packageImage.getBackground() != null) {
            if (selectedItemIndex >= 3) {
                ((AnimationDrawable)packageImage.getBackground()).start();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int retryCount = 1;
        FragmentActivity activity = getActivity();
        // Re-reads getActivity up to five more times. If it is still null, setShowsDialog(false) is called and
        // a null dialog is returned.
        while (activity == null && retryCount <= 5) {
            activity = getActivity();
            retryCount++;
        }
        if (activity == null) {
            setShowsDialog(false);
        } else {
            dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_daily_offer);

            coinsSaleLayout = (RelativeLayout)dialog.findViewById(R.id.coinsSaleLayout);
            itemImage = (ImageView)dialog.findViewById(R.id.itemImage);

            packagesSaleLayout = (RelativeLayout)dialog.findViewById(R.id.packagesSaleLayout);
            packageImage = (ImageView)dialog.findViewById(R.id.packageImage);
            ropesImage = (ImageView)dialog.findViewById(R.id.ropesImage);

            buyButton = (Button)dialog.findViewById(R.id.buyButton);

            // A new BillingManager is built for each dialog, bound to the current activity.
            purchaseManager = new BillingManager(getActivity());

            SharedPreferences prefs = getActivity().getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);

            // A saved index wins over a new pick, so the same offer reappears each time the dialog
            // opens until that preference key changes. Only -1, meaning no saved value, triggers
            // chooseRandomOfferIndex.
            selectedItemIndex = prefs.getInt("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_INDEX", -1);
            if (selectedItemIndex == -1) {
                selectedItemIndex = chooseRandomOfferIndex(getActivity());
                prefs.edit().putInt("com.dralavia.waterpipespuzzle.DAILY_OFFER_ITEM_INDEX", selectedItemIndex).apply();
            }

            // closeButton and dailyOfferText must be assigned before layoutDialog, which
            // dereferences both.
            closeButton = (Button)dialog.findViewById(R.id.closeButton);
            dailyOfferText = (TextView)dialog.findViewById(R.id.dailyOfferTextView);
            if (getActivity() != null) {
                analytics = FirebaseAnalytics.getInstance(getActivity());
            }
            if (analytics != null) {
                analytics.logEvent("sale_dialog_opened", null);
            }
            closeButton.setOnClickListener(this);
            buyButton.setOnClickListener(this);

            // Runs last because it reads every view field assigned above and the selectedItemIndex
            // just resolved.
            layoutDialog();
        }
        // Null when no activity could be found.
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
