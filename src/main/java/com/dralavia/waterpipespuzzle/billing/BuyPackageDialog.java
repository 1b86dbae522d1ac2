/*
 * Shows a full-screen translucent dialog that offers one level package for purchase, and starts
 * the billing flow when the buy button is pressed. The caller passes the mode and product id
 * through setPackage() before the dialog is shown, and that call may swap in a sale product id and
 * set onSale from the daily offer state. onCreateDialog() builds the dialog, wires the buy and
 * close buttons and sizes the views. onStart() starts the package and button animations, picks the
 * button image and sizes the views again. On dismissal, resetDialogBusy() is called on the host
 * when it is a ModeSelectionActivity.
 */
package com.dralavia.waterpipespuzzle.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.ModeSelectionActivity;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.characterinfo.DailyOfferDialog;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

/**
 * Dialog offering the purchase of a level package.
 */
public class BuyPackageDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Created in onCreateDialog() for the current activity. The buy click passes the chosen
     * product id to its launchPurchaseFlow().
     */
    private BillingManager purchaseManager;

    /**
     * Stays null when onCreateDialog() finds no activity. In that case setShowsDialog(false) keeps
     * updateLayout() and onStart() from using it.
     */
    private Dialog dialog;

    private ImageView packageImage;

    private Button buyButton;

    /**
     * Set by setPackage() and possibly replaced there by a sale id. If it is still null when the
     * buy button is clicked, the listener fills it from packageType and onSale, and later clicks
     * reuse that value.
     */
    private String productId;
    private GameMode packageType;
    /**
     * Only setPackage() sets this to true, and nothing in this class sets it back. It selects the
     * modes_buy_099 background in onStart() and decides in updateLayout() whether the sale button
     * stays visible and how the button row margins are split.
     */
    private boolean onSale = false;

    /**
     * Does nothing when getShowsDialog() is false or getActivity() is null. This is also the only place packageImage is
     * assigned, so the field stays null until a call gets past these checks.
     */
    private void updateLayout() {
        if (!getShowsDialog())
            return;
        if (getActivity() == null)
            return;
        DisplayMetrics metrics = new DisplayMetrics();
        // ScreenUtils is given the current display size before getWidth() is read, so every size
        // below follows from the screen width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels,
                metrics.heightPixels);
        // For a 1080 px wide screen, maxWidth = (int)(1080 / 1.09) = 990 and maxHeight = (int)(990
        // / 0.82) = 1207, which keeps the dialog's width-to-height ratio at 0.82.
        int maxWidth = (int) (ScreenUtils.getWidth() / 1.09f);
        int maxHeight = (int) ((maxWidth) / 0.82f);
        packageImage = dialog.findViewById(R.id.packageImage);
        TextView infoText = dialog.findViewById(R.id.infoText);
        Typeface mTypeface = MainMenu.getFontTypeface(getActivity());
        // On a Russian locale, the app font is replaced by the bundled asset font for the info
        // text.
        if (MainMenu.isRussianLocale(getActivity())) {
            mTypeface = Typeface.createFromAsset((getActivity()).getAssets(),
                    "fonts/russianfont.ttf");
        }
        dialog.findViewById(R.id.mainLayout)
                .setBackgroundResource(R.drawable.lock_dialog_bg);
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) dialog
                .findViewById(R.id.closeButton).getLayoutParams();
        RelativeLayout.LayoutParams dialogLayoutParams = (RelativeLayout.LayoutParams) dialog
                .findViewById(R.id.mainLayout).getLayoutParams();
        RelativeLayout.LayoutParams infoTextParams = (RelativeLayout.LayoutParams) infoText
                .getLayoutParams();
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) packageImage
                .getLayoutParams();
        // With maxWidth 990, the close button is a 148 px square, the info text box is 792 by 369
        // px and the banner is 779 by 505 px.
        closeButtonParams.height = closeButtonParams.width = (int) (maxWidth / 6.65f);
        dialogLayoutParams.width = maxWidth;
        dialogLayoutParams.height = maxHeight;
        infoTextParams.width = (int) (0.80f * maxWidth);
        infoTextParams.height = (int) (maxHeight / 3.27f);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils
                .scaledTextSize(getActivity().getWindowManager(), getActivity(), 24));
        infoText.setTypeface(mTypeface);
        infoText.setText(R.string.buy_package_description);
        bannerParams.width = (int) (maxWidth / 1.27f);
        bannerParams.height = (int) (bannerParams.width / 1.54f);
        // With a null or unmatched mode, no background is set. onStart() checks for a null background
        // before starting the animation.
        if (packageType != null) {
            switch (packageType) {
                case N:
                    packageImage.setBackgroundResource(R.drawable.anim_hard);
                    break;
                case C:
                    packageImage.setBackgroundResource(R.drawable.anim_construct);
                    break;
                case P:
                    packageImage.setBackgroundResource(R.drawable.anim_pressure);
                    break;
                case M:
                    packageImage.setBackgroundResource(R.drawable.anim_multicolor);
                    break;
                case F:
                    packageImage.setBackgroundResource(R.drawable.anim_fire);
                    break;
                default:
                    break;
            }
        }

        // Continuing the 990 by 1207 example, the button row is 891 by 178 px with an 85 px bottom
        // margin.
        RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) dialog
                .findViewById(R.id.buttonsLayout).getLayoutParams();
        buttonsLayoutParams.height = (int) (maxHeight / 6.76f);
        buttonsLayoutParams.width = (int) (0.90f * maxWidth);
        buttonsLayoutParams.bottomMargin = (int) (maxHeight / 14.2f);
        LinearLayout.LayoutParams buyButtonLayoutParams = (LinearLayout.LayoutParams) buyButton
                .getLayoutParams();
        // Each button gets 80% of half the row. 891 / 2 is 445 by integer division, 445 * 0.8
        // gives 356 px wide, and 356 / 2.05 gives 173 px high.
        buyButtonLayoutParams.width = (int) ((buttonsLayoutParams.width / 2) * 0.8f);
        buyButtonLayoutParams.height = (int) ((buyButtonLayoutParams.width) / 2.05f);

        // The sale button always gets its image and size here. It is hidden only in the
        // not-on-sale branch below.
        dialog.findViewById(R.id.saleButton)
                .setBackgroundResource(R.drawable.x_199);
        LinearLayout.LayoutParams saleButtonLayoutParams = (LinearLayout.LayoutParams) dialog
                .findViewById(R.id.saleButton).getLayoutParams();
        saleButtonLayoutParams.width = (int) ((buttonsLayoutParams.width / 2) * 0.8f);
        saleButtonLayoutParams.height = (int) ((saleButtonLayoutParams.width) / 2.05f);

        if (onSale) {
            // On sale, both buttons sit side by side with margins of (int)(445 * 0.15) = 66 px on
            // each side in the example.
            buyButtonLayoutParams.leftMargin = buyButtonLayoutParams.rightMargin = (int) ((buttonsLayoutParams.width / 2) * 0.15);
            saleButtonLayoutParams.leftMargin = saleButtonLayoutParams.rightMargin = (int) ((buttonsLayoutParams.width / 2) * 0.15);
        } else {
            // Without a sale, the sale button is taken out of the layout and the buy button is
            // centred, with (891 - 356) / 2 = 267 px on each side.
            dialog.findViewById(R.id.saleButton).setVisibility(View.GONE);
            buyButtonLayoutParams.leftMargin = buyButtonLayoutParams.rightMargin = (buttonsLayoutParams.width - buyButtonLayoutParams.width) / 2;
        }
    }

    /**
     * Call this before the dialog is laid out or shown. updateLayout(), onStart() and the buy click all
     * read packageType, productId and onSale.
     */
    public void setPackage(GameMode type, String productId) {
        this.productId = productId;
        packageType = type;
        // The index comes from DailyOfferDialog's static state, and it is read together with
        // AppSettings.dailyOfferShown. The println calls only log these inputs.
        int index = DailyOfferDialog.getSelectedItemIndex();
        System.out.println("buy_package_ type = " + type);
        System.out.println("buy_package_ index = " + index);
        System.out
                .println("buy_package_ isDailyOfferDialogShows = " + AppSettings.dailyOfferShown);
        // A sale applies only while the daily offer dialog is showing and its selected index pairs
        // with this mode: N with 3, C with 4, F with 5, P with 6, M with 7. Any other pairing keeps
        // the given productId. The index must be within saleProductIds.
        if (AppSettings.dailyOfferShown && index >= 3) {
            if ((type == GameMode.N && index == 3)
                    || (type == GameMode.C && index == 4)
                    || (type == GameMode.F && index == 5)
                    || (type == GameMode.P && index == 6)
                    || (type == GameMode.M && index == 7)) {
                this.productId = BillingManager.saleProductIds[DailyOfferDialog
                        .getSelectedItemIndex()];
                onSale = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!getShowsDialog())
            return;
        // packageImage is null until updateLayout() has run once. The cast assumes the background
        // came from one of the anim drawables set there, and with no background nothing is
        // started.
        if (packageImage != null && packageImage.getBackground() != null)
            ((AnimationDrawable) packageImage.getBackground()).start();
        if (getActivity() != null) {
            Animation newGameAnim = AnimationUtils.loadAnimation(getActivity()
                    .getApplicationContext(), R.anim.new_game_icon_scale_anim);
            if (buyButton != null) {
                buyButton.startAnimation(newGameAnim);
                // The regular image is set first and then replaced when onSale is true.
                buyButton.setBackgroundResource(R.drawable.modes_buy_199);
                if (onSale) {
                    buyButton.setBackgroundResource(R.drawable.modes_buy_099);
                }
            }
        }
        // Layout runs again after the button background is set, so the sizes are reapplied each
        // time the fragment starts.
        updateLayout();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The class is compared with ==, so a subclass of ModeSelectionActivity would not get the
        // resetDialogBusy() call.
        if (getActivity() != null
                && getActivity().getClass() == ModeSelectionActivity.class) {
            ((ModeSelectionActivity) (getActivity())).resetDialogBusy();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // getActivity() is read up to five more times. If it is still null, the fragment turns off
        // dialog mode and returns a null dialog, and the getShowsDialog() checks in updateLayout()
        // and onStart() depend on that.
        int count = 1;
        while (activity == null && count <= 5) {
            activity = getActivity();
            count++;
        }
        if (activity == null) {
            this.setShowsDialog(false); // disable this DialogFragment
        } else {
            dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            dialog.setContentView(R.layout.dialog_buy_packages);

            purchaseManager = new BillingManager(getActivity());

            buyButton = dialog.findViewById(R.id.buyButton);

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no mode, the click only closes the dialog. An IllegalStateException
                    // from dismiss() is ignored so the click cannot crash.
                    if (packageType == null) {
                        try {
                            dismiss();
                        } catch (IllegalStateException e) {
                        }
                        return;
                    }
                    // The fallback ids apply only when setPackage() gave no id. An unmatched mode
                    // returns without starting a purchase.
                    if (productId == null) {
                        switch (packageType) {
                            case N:
                                productId = onSale ? "com.dralavia.waterpipes_pack_sale_hard" : "com.dralavia.waterpipes_pack_hard";
                                break;
                            case C:
                                productId = onSale ? "com.dralavia.waterpipes_pack_sale_construct" : "com.dralavia.waterpipes_pack_construct";
                                break;
                            case P:
                                productId = onSale ? "com.dralavia.waterpipes_pack_sale_pressure" : "com.dralavia.waterpipes_pack_pressure";
                                break;
                            case M:
                                productId = onSale ? "com.dralavia.waterpipes_pack_sell_multicolor" : "com.dralavia.waterpipes_pack_multicolor";
                                break;
                            case F:
                                productId = onSale ? "com.dralavia.waterpipes_pack_sale_fire" : "com.dralavia.waterpipes_pack_fire";
                                break;
                            default:
                                return;
                        }
                    }
                    purchaseManager.launchPurchaseFlow(productId);
                }
            });

            dialog.findViewById(R.id.closeButton).setBackgroundResource(
                    R.drawable.close_button);
            dialog.findViewById(R.id.closeButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dismiss();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });
            // Sizes are applied here once so the dialog is laid out before onStart() applies them
            // again.
            updateLayout();
        }
        return dialog;
    }
}
