/*
 * Shows a full-screen dialog that tells the player a level is locked, with an animated image
 * chosen by game mode. The caller sets the level and mode through setLockInfo before the dialog is
 * created, because onCreateDialog builds the views and layoutViews reads both values only once.
 * onCreateDialog inflates the layout, wires the close and OK buttons to dismiss, then sizes every
 * view from the screen width stored in ScreenUtils. onStart starts the animation that layoutViews
 * attached, and onDismiss tells a ModeSelectionActivity host that its dialog is no longer busy.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dralavia.waterpipespuzzle.AnimationSettings;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.ModeSelectionActivity;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class LockedInfoDialog extends DialogFragment {
	/**
	 * Game mode from setLockInfo; layoutViews uses it to pick the animation drawable.
	 */
	private GameMode lockType;
	/**
	 * Set in layoutViews and read by onStart to start its animation; it stays null until a dialog
	 * has been built.
	 */
	private ImageView packageImage;
	/**
	 * Filled into the locked_text format string; it stays 0 if setLockInfo is never called.
	 */
	private int levelNumber;
	/**
	 * Built in onCreateDialog; layoutViews looks up every view through it, so it must be set
	 * first.
	 */
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skip the refresh when getShowsDialog() is false. Otherwise the screen size is re-measured from the
		// host activity each time the dialog resumes.
		if (!getShowsDialog())
			return;
		if (getActivity() != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!getShowsDialog())
			return;
		// Runs the animation only if layoutViews gave the image a background and AnimationSettings
		// does not report low memory; the cast expects that background to be an AnimationDrawable.
		if(packageImage!=null && packageImage.getBackground()!=null && !AnimationSettings.isLowMemory(getActivity()))((AnimationDrawable) packageImage.getBackground()).start();
	}

	/**
	 * Call this before the dialog is created, because the values are read only when onCreateDialog
	 * runs layoutViews.
	 */
	public void setLockInfo(int level, GameMode gameMode) {
		levelNumber = level;
		lockType = gameMode;
	}

	private void layoutViews() {
		// The screen is re-measured first so the sizes below follow the current display rather
		// than an older stored size.
		if (getActivity() != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
		}
		// On a 1080 px wide screen the panel is 990 px wide and 1207 px tall, giving a 148 px
		// square close button and a 792 by 369 px message area.
		int width = (int) (ScreenUtils.getWidth() / 1.09f);
		int height = (int) (width / 0.82f);
		packageImage = (ImageView) dialog.findViewById(R.id.packageImage);
		TextView infoText = (TextView) dialog.findViewById(R.id.infoText);
		Typeface typeface = MainMenu.getFontTypeface(getActivity());

		// On a Russian locale the game font is replaced by the fonts/russianfont.ttf asset.
		if (MainMenu.isRussianLocale(getActivity()))
			typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/russianfont.ttf");
		
		dialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.lock_dialog_bg);
		RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) dialog
				.findViewById(R.id.closeButton).getLayoutParams();
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) dialog
				.findViewById(R.id.mainLayout).getLayoutParams();
		RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) infoText
				.getLayoutParams();
		RelativeLayout.LayoutParams packageImageParams = (RelativeLayout.LayoutParams) packageImage
				.getLayoutParams();

		mainParams.width = width;
		mainParams.height = height;
		closeButtonParams.width = (int) (width / 6.65f);
		closeButtonParams.height = closeButtonParams.width;
		messageParams.width = (int) (width * 0.8f);
		messageParams.height = (int) (height / 3.27f);

		infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 24));
		infoText.setTypeface(typeface);
		// locked_text is a format string that takes the level number.
		String text = String.format(getString(R.string.locked_text), levelNumber);
		infoText.setText(text);
		// For the 990 px panel the image is 779 by 505 px.
		packageImageParams.width = (int) (width / 1.27f);
		packageImageParams.height = (int) (packageImageParams.width / 1.54f);

		// A null lockType, or any other mode, leaves the image without a background, and onStart() then
		// starts nothing.
		if (lockType != null)
			switch (lockType) {
			case M:
				packageImage.setBackgroundResource(R.drawable.anim_multicolor);
				break;
			case F:
				packageImage.setBackgroundResource(R.drawable.anim_fire);
				break;
			case C:
				packageImage.setBackgroundResource(R.drawable.anim_construct);
				break;
			case P:
				packageImage.setBackgroundResource(R.drawable.anim_pressure);
				break;
			default:
				break;
			}
		RelativeLayout.LayoutParams okButtonParams = (RelativeLayout.LayoutParams) dialog
				.findViewById(R.id.okButton).getLayoutParams();
		// For the 1207 px panel the OK button is 178 px tall, 364 px wide and 85 px above the
		// bottom edge.
		okButtonParams.height = (int) (height / 6.76f);
		okButtonParams.width = (int) (2.05f * okButtonParams.height);
		okButtonParams.bottomMargin = (int) (height / 14.2f);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Only the exact ModeSelectionActivity class is told; a subclass host would not match the
		// class comparison.
		if (getActivity() != null)
			if (getActivity().getClass() == ModeSelectionActivity.class)
				((ModeSelectionActivity)getActivity()).resetDialogBusy();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		// Retry fetching the host activity a few times before giving up
		for (int i=1; i<=5 && activity == null; i++)
			activity = getActivity();
		if (activity == null) {
			// Without an activity no Dialog can be built, so showing is turned off; onResume and
			// onStart then return early, and the dialog field is returned as it stands.
			setShowsDialog(false);
		} else {
			// The translucent full-screen theme lets the scaled panel sit over the host screen.
			dialog = new Dialog(getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.dialog_locked_info);
			
			dialog.findViewById(R.id.closeButton).setBackgroundResource(
					R.drawable.close_button);
			dialog.findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// An IllegalStateException from dismiss() is ignored, so the tap then has
						// no effect.
						dismiss();
					} catch (IllegalStateException e) {}					
				}
			});
			
			dialog.findViewById(R.id.okButton).setBackgroundResource(
					R.drawable.buttons_ok);
			dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dismiss();
					} catch (IllegalStateException e) {}					
				}
			});
			
			// Must run after setContentView, since layoutViews finds its views in that content.
			layoutViews();
		}
		return dialog;
	}
}
