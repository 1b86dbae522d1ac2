/*
 * Builds and shows a rate-the-app dialog and records in shared preferences that the player chose
 * to rate. showRateDialog measures the screen into ScreenUtils, inflates rate_layout into a plain
 * Dialog, wires its buttons and then scales every view from the screen width. The rate button
 * marks the app as rated before checking the network; with a connection it opens the app's store
 * page through a market: link and closes the dialog, and without one it shows a toast and leaves
 * the dialog open. The dialog cannot be cancelled, so only its buttons close it.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class RateDialogs extends DialogFragment {

	/**
	 * Writes APP_RATED as true into the RATE_NAME preferences; apply() saves in the background,
	 * and repeat calls just write true again.
	 */
	public static void markRated(Context mcontext) {
		final SharedPreferences sharePrefer = mcontext.getSharedPreferences("com.dralavia.waterpipespuzzle.RATE_NAME",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = sharePrefer.edit();
		ed.putBoolean("com.dralavia.waterpipespuzzle.APP_RATED", true).apply();
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The activity must have a window, since its window manager and decor view are read, and its
	 * layout inflater builds the dialog content.
	 */
	public static void showRateDialog(final Activity activity) throws OutOfMemoryError {

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
		
		final View rateLayout = activity.getLayoutInflater().inflate(R.layout.rate_layout, null);
		// The inflated root's background is made fully transparent, and the window background set
		// below is transparent too.
		rateLayout.getBackground().setAlpha(0);
		final Dialog rateDialog = new Dialog(activity);
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateDialog.setContentView(rateLayout);

		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		colorDrawable.setAlpha(255);
		rateDialog.getWindow().setBackgroundDrawable(colorDrawable);
		Rect rectangle = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);

		View notNowView = rateLayout.findViewById(R.id.not_now_button);

		notNowView.setBackgroundResource(R.drawable.rate_not_now_button);
		notNowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rateDialog.isShowing())
					rateDialog.dismiss();
			}
		});

		View rateView = rateLayout.findViewById(R.id.rateButton);

		rateView.setBackgroundResource(R.drawable.rate_button_in_dialog_default);
		rateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marking happens before the network check, so the app counts as rated even when
				// the store page is never opened.
				markRated(activity.getApplicationContext());
				if (isNetworkAvailable(activity.getApplicationContext())) {
					final String appPackageName = activity.getApplicationContext().getPackageName();
					// If no app handles the market: link, the ActivityNotFoundException is ignored
					// and the dialog still closes.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
						activity.startActivity(i);
					} catch (ActivityNotFoundException anfe) {
					}
					if (rateDialog.isShowing())
						rateDialog.dismiss();
				} else {
					Toast.makeText(activity.getApplicationContext(),
							activity.getApplicationContext().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
				}

			}
		});

		// On a 1080 px wide screen the dialog is 1026 by 787 px and the close button 205 px
		// square.
		int dialogWidth = (int) (ScreenUtils.getWidth() * 0.95f);
		int dialogHeight = (int) (dialogWidth / 1.3022f);
        int closeButtonSize = (int) (0.2f * dialogWidth);


		rateDialog.findViewById(R.id.mainLayout).getLayoutParams().width = dialogWidth;
		rateDialog.findViewById(R.id.mainLayout).getLayoutParams().height = dialogHeight;
		rateDialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.rate_dialogue_box);

		rateDialog.findViewById(R.id.topLayout).getLayoutParams().width = dialogWidth;
		// For the 787 px dialog the top band is 208 px tall.
		rateDialog.findViewById(R.id.topLayout).getLayoutParams().height = (int) (dialogHeight / 3.7656f);

		// In the same example the character image is 457 px tall and 287 px wide, inset 117 px
		// from the right and 130 px from the top.
		int characterHeight = (int) (dialogHeight / 1.7214f);
		ImageView charImageView = (ImageView) rateDialog.findViewById(R.id.characterImageView);
        charImageView.setBackgroundResource(R.drawable.success_17);
        charImageView.getLayoutParams().width = (int) (characterHeight / 1.5909f);
        charImageView.getLayoutParams().height = characterHeight;
		((RelativeLayout.LayoutParams) charImageView.getLayoutParams()).rightMargin = (int) (dialogWidth / 8.75f);
		((RelativeLayout.LayoutParams) charImageView.getLayoutParams()).topMargin = (int) (dialogHeight / 6.025f);

		rateLayout.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);
		// The same view as above, now cast to Button for its listener and sizing.
		Button closeButton = (Button) rateLayout.findViewById(R.id.closeButton);



		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rateDialog.isShowing())
					rateDialog.dismiss();
			}
		});
		closeButton.getLayoutParams().width = closeButtonSize;
        closeButton.getLayoutParams().height = closeButtonSize;

        // The buttons are sized by the screen, not by the dialog: 25% of the screen width. For
        // example, 270 px wide and 131 px tall on a 1080 px wide screen.
        int buttonWidth = ScreenUtils.percentOfWidth(25);
        int buttonHeight = (int) (buttonWidth/2.05f);

		Typeface typeface = MainMenu.getFontTypeface(activity);

		if (MainMenu.isRussianLocale(activity.getApplicationContext()))
			typeface = Typeface.createFromAsset(activity.getAssets(),"fonts/russianfont.ttf");

		TextView titleTextView = (TextView) rateDialog.findViewById(R.id.title);
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
		// In the 1026 by 787 example the title area is 527 by 212 px, with 26 px of bottom
		// padding.
		titleParams.width = (int) (dialogWidth / 1.94444f);
		titleParams.height = (int) (dialogHeight / 3.70769f);
		titleTextView.setText(activity.getString(R.string.rate_us_text));
		titleTextView.setTypeface(typeface);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				ScreenUtils.scaledTextSize(activity.getWindowManager(), activity, 32));
		titleTextView.setPadding(0,0,0, (int)(titleParams.width*0.05f));

		// The view with id starsAndMessageLayout is cast to TextView, so the layout has to declare
		// it as one.
		TextView messageTextView = (TextView) rateDialog.findViewById(R.id.starsAndMessageLayout);
		RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) messageTextView.getLayoutParams();
		// In the example the message area is 556 by 284 px, 73 px in from the left.
		messageParams.width = (int) (dialogWidth / 1.8421f);
		messageParams.height = (int) (dialogHeight / 2.7701f);
		messageParams.leftMargin = (int) (dialogWidth / 13.937f);
		messageTextView.setText(activity.getString(R.string.rate_content_text));
		messageTextView.setTypeface(typeface);
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				ScreenUtils.scaledTextSize(activity.getWindowManager(), activity, 24));

		// These are the same views wired earlier as rateView and notNowView.
		Button rateButton = (Button) rateLayout.findViewById(R.id.rateButton);
		Button cancelButton = (Button) rateLayout.findViewById(R.id.not_now_button);
		RelativeLayout.LayoutParams cancelButtonParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
		RelativeLayout.LayoutParams rateButtonParams = (RelativeLayout.LayoutParams) rateButton.getLayoutParams();
		cancelButtonParams.width = buttonWidth;
		cancelButtonParams.height = buttonHeight;
		// In the example this is 97 px above the bottom and 161 px in from the left; the rate
		// button mirrors these values on the right.
		cancelButtonParams.bottomMargin = (int) (dialogHeight / 8.033f);
		cancelButtonParams.leftMargin = (int) (dialogWidth / 6.363f);
		cancelButton.setTypeface(typeface);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				ScreenUtils.scaledTextSize(activity.getWindowManager(), activity, 26));
		cancelButton.setText("No");

		rateButton.setTypeface(typeface);
		rateButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				ScreenUtils.scaledTextSize(activity.getWindowManager(), activity, 26));
		rateButton.setText("Yes");

		rateButtonParams.width = buttonWidth;
		rateButtonParams.height =buttonHeight;
		rateButtonParams.bottomMargin = cancelButtonParams.bottomMargin;
		rateButtonParams.rightMargin = cancelButtonParams.leftMargin;

		// The window is set to exactly the computed dialog size so that the scaled layout fills
		// it.
		rateDialog.getWindow().setLayout(dialogWidth, dialogHeight);
		// Back presses and outside taps do not close it, so only No, the close button, or Yes with
		// a connection dismisses it.
		rateDialog.setCancelable(false);
		rateDialog.show();
	}

}
