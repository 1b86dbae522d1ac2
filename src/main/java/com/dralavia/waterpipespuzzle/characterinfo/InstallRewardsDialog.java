package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

/**
 * Full-screen translucent dialog that shows a reward message. Call setRewardText before the dialog
 * is created, because the text is copied into the view only in onCreateDialog.
 */
public class InstallRewardsDialog extends DialogFragment {

    private String rewardText;
    private Dialog dialog;

    /**
     * Sizes every child view from screen percentages. This only runs when getShowsDialog() is true; otherwise
     * the views keep their sizes from the layout XML.
     */
    private void adjustLayout() {

        if(!getShowsDialog()) {
            return;
        }


        final int mainDialogWidth = ScreenUtils.percentOfWidthChecked(90f);
        // The height is taken from the width, not the screen height, so the dialog's proportions
        // follow the screen width.
        final int mainDialogHeight = ScreenUtils.percentOfWidthChecked(60f);
        final int okButtonHeight = ScreenUtils.percentOfWidth(10f);
        final int okButtonWidth = ScreenUtils.percentOfWidthChecked(20f);
        final int margin = ScreenUtils.percentOfDiagonal(3f);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)dialog
                        .findViewById(R.id.closeButtonLayout).getLayoutParams();
        // The close row gets a fifth of the dialog height. With the centre half and the bottom
        // quarter, the bands fill 1/5 + 1/2 + 1/4 = 95% of mainDialogHeight.
        layoutParams.height = mainDialogHeight / 5;
        layoutParams.setMargins(margin / 3, 0, margin / 3, 0);

        final int crossButtonSize = ScreenUtils.percentOfWidth(10f);

        layoutParams =
                (RelativeLayout.LayoutParams)dialog
                        .findViewById(R.id.closeButton).getLayoutParams();
        layoutParams.width = crossButtonSize;
        layoutParams.height = crossButtonSize;

        layoutParams =
                (RelativeLayout.LayoutParams)dialog
                        .findViewById(R.id.okButton).getLayoutParams();
        layoutParams.width = okButtonWidth;
        layoutParams.height = okButtonHeight;

        layoutParams =
                (RelativeLayout.LayoutParams)dialog
                        .findViewById(R.id.coinsImage).getLayoutParams();
        layoutParams.width = layoutParams.height = ScreenUtils.percentOfWidth(15f);
        layoutParams.leftMargin = ScreenUtils.percentOfDiagonal(5f);

        final TextView rewardTextView = (TextView)dialog.findViewById(R.id.rewardText);

        layoutParams = (RelativeLayout.LayoutParams)rewardTextView.getLayoutParams();
        layoutParams.height = ScreenUtils.percentOfWidth(20f);
        layoutParams.leftMargin = ScreenUtils.percentOfWidthChecked(3f);
        layoutParams.rightMargin = ScreenUtils.percentOfWidthChecked(5f);
        layoutParams.bottomMargin = ScreenUtils.percentOfWidth(3f);

        layoutParams = (RelativeLayout.LayoutParams)dialog
                .findViewById(R.id.centerLayout)
                .getLayoutParams();
        layoutParams.height = mainDialogHeight / 2;
        layoutParams.width = mainDialogWidth;
        layoutParams.setMargins(margin / 3, 0, margin / 3, 0);

        layoutParams = (RelativeLayout.LayoutParams)dialog
                .findViewById(R.id.bottomLayout)
                .getLayoutParams();
        layoutParams.height = mainDialogHeight / 4;
        layoutParams.setMargins(margin / 3, 0, margin / 3, 0);

        layoutParams = (RelativeLayout.LayoutParams)dialog
                .findViewById(R.id.dialogLayout)
                .getLayoutParams();
        layoutParams.width = mainDialogWidth;
        layoutParams.height = mainDialogHeight;


        // This is guarded because getActivity() is dereferenced twice inside the call.
        if(getActivity() != null) {
            rewardTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 20));
        }

    }

    /**
     * When getActivity() is still null after the retries, setShowsDialog(false) is called and the dialog field is
     * returned unchanged, which is null on a first creation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity may not be attached yet, so retry a few times
        FragmentActivity activity = getActivity();
        // getActivity() is called at most five more times, six in all, with no delay between the calls.
        int tryNum = 1;
        while (activity == null && tryNum <= 5) {
            activity = getActivity();
            tryNum++;
        }

        if (activity == null) {
            setShowsDialog(false);
        } else {
            dialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_install_rewards);

            // The OK and close buttons both call dismiss(), so the two buttons behave the same.
            dialog.findViewById(R.id.okButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InstallRewardsDialog.this.dismiss();
                        }
                    });

            dialog.findViewById(R.id.closeButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InstallRewardsDialog.this.dismiss();
                        }
                    });

            final TextView rewardTextView = (TextView)dialog.findViewById(R.id.rewardText);
            // A dialog recreated by the system takes the text it saved; rewardText is null when
            // setRewardText was never called.
            if (savedInstanceState != null) {
                rewardText = savedInstanceState.getString("rewardText");
            }
            rewardTextView.setText(rewardText);

            // This must come after setContentView, because it looks up views inside the dialog.
            adjustLayout();
        }

        return dialog;
    }

    public void setRewardText(final String rewardText) {
        this.rewardText = rewardText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("rewardText", rewardText);
    }
}
