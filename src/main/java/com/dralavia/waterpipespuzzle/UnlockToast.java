/*
 * Shows the same sized custom Toast as CoinToast, but with a caller-chosen image and the fixed
 * unlock text, placed at the bottom of the screen; shortToast picks LENGTH_SHORT, otherwise
 * LENGTH_LONG.
 */
package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class UnlockToast {

    /**
     * image is a drawable resource id passed straight to setImageResource.
     */
    public static void show(Activity activity, int image, boolean shortToast) {
        LayoutInflater inflater = activity.getLayoutInflater();
        //set the xml layout to be used
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView imageText = layout.findViewById(R.id.text);
        ImageView toastImage = layout.findViewById(R.id.toast_img);
        View toastRootLayout = layout.findViewById(R.id.toast_layout_root);

        toastRootLayout.setBackgroundResource(R.drawable.toast_background);
        toastImage.setImageResource(image);
        imageText.setText(activity.getString(R.string.toast_unlock_text));

        // Text size is scaled by ScreenUtils from a base of 18, in dip units.
        imageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ScreenUtils.scaledTextSize(((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)), activity, 18));

        // These casts require the row to sit in a RelativeLayout and the icon and text in a
        // LinearLayout; any other parent type in the XML throws ClassCastException.
        RelativeLayout.LayoutParams linearLayout = (RelativeLayout.LayoutParams) layout.findViewById(R.id.toast_linear_layout).getLayoutParams();
        LinearLayout.LayoutParams imageLayout = (LinearLayout.LayoutParams) toastImage.getLayoutParams();
        LinearLayout.LayoutParams textLayout = (LinearLayout.LayoutParams) imageText.getLayoutParams();

        int margin = ScreenUtils.percentOfWidthChecked(1.95f);

        linearLayout.width = ScreenUtils.percentOfWidthChecked(87.38f);
        // Row height is a sixth of its width with integer division, e.g. width 900 px gives height
        // 150.
        int linearLayoutHeight = linearLayout.width / 6;
        linearLayout.height = linearLayoutHeight;

        imageLayout.width = ScreenUtils.percentOfWidthChecked(10.68f);
        // Icon is square, with the same margin on every side.
        imageLayout.height = imageLayout.width;
        imageLayout.setMargins(margin, margin, margin, margin);

        textLayout.width = ScreenUtils.percentOfWidthChecked(70.39f);
        // Text height copies the icon's height so both sit on one line.
        textLayout.height = imageLayout.height;
        textLayout.topMargin = margin;

        Toast toast = new  Toast(activity);
        // With bottom gravity, five percent of screen width becomes the gap above the screen's
        // bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, ScreenUtils.percentOfWidth(5.0f));
        if(shortToast)
            toast.setDuration(Toast.LENGTH_SHORT);
        else
            toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
