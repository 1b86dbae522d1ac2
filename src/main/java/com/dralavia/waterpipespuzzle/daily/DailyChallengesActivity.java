/*
 * Shows the daily-puzzle screen: four mode panels, each with a progress bar, a count text and a
 * play or done button, an overall progress image, and a coin or chest reward overlay. onCreate
 * binds every view, takes a snapshot of the unlocked-worlds flags from the shared
 * LevelStateManager, sizes the views from the screen dimensions and attaches the panel click
 * handlers. Each onResume redraws the four bars and compares the unlocked flags with that
 * snapshot. A change plays a reward animation and updates the overall image. Tapping a panel
 * starts DailyPuzzlesGamePlay on that mode's first UNLOCKED level, guarded by the launching flag.
 */
package com.dralavia.waterpipespuzzle.daily;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.AnimationSettings;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

import java.util.Locale;

public class DailyChallengesActivity extends FragmentActivity {
	private TextView descriptionText;
	private TextView titleText;
	private ImageView progressImage;
	private ImageView normalProgressImage;
	private ImageView pressureProgressImage;
	private ImageView multivalveProgressImage;
	private ImageView fireProgressImage;
	private ImageView normalProgressBg;
	private ImageView pressureProgressBg;
	private ImageView multivalveProgressBg;
	private ImageView fireProgressBg;
	private LevelStateManager progressManager;
	private ImageView progressCoinsImage;
	private RelativeLayout rewardLayout;
	private ImageView rewardImage;
	private ImageView coinsImage;
	/**
	 * Indexed by the number of unlocked worlds, so counts 0 to 4 pick the five stages; a count of
	 * 2 shows daily_progress3.
	 */
	private int progressDrawables[] = {
			R.drawable.daily_progress1,
			R.drawable.daily_progress2,
			R.drawable.daily_progress3,
			R.drawable.daily_progress4,
			R.drawable.daily_progress5
	};
	/**
	 * This and the other four-slot arrays are indexed by mode in the order of their id lists: 0
	 * normal, 1 pressure, 2 multivalve, 3 fire. updateModeProgress and the click handlers rely on
	 * the same order.
	 */
	private Button playButtons[] = new Button[4];
	private int playButtonIds[] = {
			R.id.normalModePlayOrDoneIcon,
			R.id.pressureModePlayOrDoneIcon,
			R.id.multivalveModePlayOrDoneIcon,
			R.id.fireModePlayOrDoneIcon,
	};
	private TextView progressTexts[] = new TextView[4];
	private int progressTextIds[] = {
			R.id.normalModeProgressText,
			R.id.pressureModeProgressText,
			R.id.multivalveModeProgressText,
			R.id.fireModeProgressText
	};
	/**
	 * Snapshot of getUnlockedWorlds() taken in onCreate and replaced in tryToAnimateGift2. A
	 * difference against the current flags is what triggers a reward.
	 */
	private boolean previousUnlocked[] = new boolean[4];
	RelativeLayout modeLayouts[] = new RelativeLayout[4];
	ImageView modeIcons[] = new ImageView[4];
	/**
	 * Set when a puzzle activity is started and cleared in onResume, so repeated taps before the
	 * screen is left start only one activity.
	 */
	private boolean launching = false;
	/**
	 * False when AnimationSettings reports low memory. The chest animation is then skipped and
	 * only the static progress image changes.
	 */
	private boolean ramAvailable = true;

	/**
	 * Hands the current display size in pixels to ScreenUtils, whose size helpers applyLayout
	 * uses. It runs first there and again in onResume.
	 */
	private void configureScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Sizes every view from the screen dimensions, then draws the four mode bars. With a 1080x1920
	 * screen the top panel is 15% of the width, 162 px. The description strip is 1920/12.1666 =
	 * 157 px. The overall progress image is 1080/1.599 = 675 px wide and 675/10.074747 = 67 px
	 * tall.
	 */
	private void applyLayout() {
		configureScreenSize();

		Typeface typeFace = MainMenu.getFontTypeface(this);
		// A Russian locale swaps in a bundled font for the title and description; the per-mode
		// progress texts keep the default font.
		if(MainMenu.isRussianLocale(this)) {
			typeFace = Typeface.createFromAsset(getAssets(), "fonts/russianfont.ttf");
		}

		RelativeLayout topPanel = (RelativeLayout) findViewById(R.id.topPanel);
		topPanel.getLayoutParams().height = ScreenUtils.percentOfWidth(15);
		topPanel.setBackgroundResource(R.drawable.modes_upper_panel);

		findViewById(R.id.back_btn).setBackgroundResource(R.drawable.buttons_back);
		RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) findViewById(R.id.back_btn).getLayoutParams();
		lparams.height = lparams.width = ScreenUtils.percentOfWidth(11);
		lparams.bottomMargin = ScreenUtils.percentOfWidth(2);
		lparams.leftMargin = ScreenUtils.percentOfWidthChecked(5);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DailyChallengesActivity.this.finish();
			}
		});

		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 30));
		titleText.setTypeface(typeFace);
		titleText.getLayoutParams().height = topPanel.getLayoutParams().height;

		RelativeLayout.LayoutParams normalModeRL = (RelativeLayout.LayoutParams) modeLayouts[0].getLayoutParams();
		RelativeLayout.LayoutParams pressureModeRL = (RelativeLayout.LayoutParams) modeLayouts[1].getLayoutParams();
		RelativeLayout.LayoutParams multivalveModeRL = (RelativeLayout.LayoutParams) modeLayouts[2].getLayoutParams();
		RelativeLayout.LayoutParams fireModeRL = (RelativeLayout.LayoutParams) modeLayouts[3].getLayoutParams();

		descriptionText.getLayoutParams().height = (int)(ScreenUtils.getHeight()/12.1666f);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 28));
		descriptionText.setTypeface(typeFace);


		final int progressImageWidth = (int)(ScreenUtils.getWidth()/1.599f);
		final int progressImageHeight = (int)(progressImageWidth/10.074747f);

		RelativeLayout.LayoutParams progressImageRL = (RelativeLayout.LayoutParams) progressImage.getLayoutParams();
		progressImageRL.width = progressImageWidth;
		progressImageRL.height = progressImageHeight;
		progressImageRL.leftMargin = (int)(ScreenUtils.getWidth()/8.0111f);

		int progressCoinsSize = (int)(ScreenUtils.getWidth()/7.05454f);
		RelativeLayout.LayoutParams progressCoinsRL = (RelativeLayout.LayoutParams) progressCoinsImage.getLayoutParams();
		progressCoinsRL.width = progressCoinsSize;
		progressCoinsRL.height = (int)(progressCoinsSize*1.18181f);

		// Places the coin image so 30% of its height overlaps the description strip. With a 180 px
		// tall coin: 162 + 157 - 54 = 265 px from the top.
		progressCoinsRL.topMargin = (int)(topPanel.getLayoutParams().height + descriptionText.getLayoutParams().height - progressCoinsRL.height*0.3f);
		// Puts the coin over the right end of the progress image, overhanging by 40% of its width.
		// With the example sizes: 134 + 675 - 61 = 748 px.
		progressCoinsRL.leftMargin = (int)(progressImageRL.leftMargin + progressImageRL.width - progressCoinsRL.width*0.4f);

		ScreenUtils.percentOfWidth(5);

		// Splits the height left below the header, description and coin into four slots, one per
		// panel. Example: (1920 - (162 + 157 + 180)) / 4 = 355.25.
		final float modeTopPadding = (ScreenUtils.getHeight() - (topPanel.getLayoutParams().height + descriptionText.getLayoutParams().height + progressCoinsRL.height))/4.0f;
		final int modeBottomPadding = (int)(modeTopPadding*0.1f);
		float desiredHeight = (int)(0.9f*modeTopPadding);
		float desiredWidth = (int)(3.4653f*desiredHeight);
		// Panels keep a fixed width-to-height ratio. If the width taken from the slot height is
		// wider than the screen, width becomes 90% of the screen and height is taken from it.
		// Example: 0.9 * 355.25 gives 319, and 319 * 3.4653 gives 1105, which is over 1080. So the
		// width is 972 and the height is 972 / 3.4653 = 280.
		if(desiredWidth > ScreenUtils.getWidth()){
			desiredWidth = ScreenUtils.getWidth()*0.9f;
			float aspect  = 3.4653f;
			desiredHeight = (int)(desiredWidth/aspect);
		}

		// Only the first panel gets a top margin from the screen height (5%, 96 px at 1920). The
		// other three use the small padding of 10% of a slot, 35 px in the example.
		normalModeRL.topMargin = (int)(ScreenUtils.getHeight()*0.05f) + 0;
		fireModeRL.topMargin = multivalveModeRL.topMargin = pressureModeRL.topMargin = modeBottomPadding;

		fireModeRL.width = multivalveModeRL.width = pressureModeRL.width = normalModeRL.width = (int)desiredWidth;
		fireModeRL.height = multivalveModeRL.height = pressureModeRL.height = normalModeRL.height = (int)desiredHeight;

		// Icons scale from panel height. With a 280 px panel the icon is 230 px tall and 246 px
		// wide, inset 22 px.
		for(ImageView icon : modeIcons){
			RelativeLayout.LayoutParams irl = (RelativeLayout.LayoutParams) icon.getLayoutParams();
			irl.height = (int)(normalModeRL.height/1.2168f);
			irl.width = (int)(irl.height*1.0722f);
			irl.leftMargin = (int)(normalModeRL.width/43.75f);
		}

		// now progress bar

		final int progressWidth = (int)(normalModeRL.width*0.43f);


		// Bars are 43% of the panel width and keep a fixed ratio; the views are then 45% taller
		// than that. Example: 417 px wide, 37 px computed height, 53 px view height.
		final int progressHeight = (int)(progressWidth/11.23f);
		final int progressScaledHeight = (int)(1.45f*progressHeight);

		RelativeLayout.LayoutParams normalProgressRL = (RelativeLayout.LayoutParams) normalProgressImage.getLayoutParams();
		RelativeLayout.LayoutParams pressureProgressRL = (RelativeLayout.LayoutParams) pressureProgressImage.getLayoutParams();
		RelativeLayout.LayoutParams multiValveProgressRL = (RelativeLayout.LayoutParams) multivalveProgressImage.getLayoutParams();
		RelativeLayout.LayoutParams fireProgressRL = (RelativeLayout.LayoutParams) fireProgressImage.getLayoutParams();

		normalProgressRL.width = pressureProgressRL.width = multiValveProgressRL.width = fireProgressRL.width = progressWidth;
		normalProgressRL.height = pressureProgressRL.height = multiValveProgressRL.height = fireProgressRL.height = progressScaledHeight;

		// The fill image sits on a black background, so the part of the bar not covered by the
		// scaled bitmap stays black.
		normalProgressImage.setBackgroundColor(0xFF000000);
		pressureProgressImage.setBackgroundColor(0xFF000000);
		multivalveProgressImage.setBackgroundColor(0xFF000000);
		fireProgressImage.setBackgroundColor(0xFF000000);

		RelativeLayout.LayoutParams normalProgressBgRL = (RelativeLayout.LayoutParams) normalProgressBg.getLayoutParams();
		RelativeLayout.LayoutParams pressureProgressBgRL = (RelativeLayout.LayoutParams) pressureProgressBg.getLayoutParams();
		RelativeLayout.LayoutParams multiValveProgressBgRL = (RelativeLayout.LayoutParams) multivalveProgressBg.getLayoutParams();
		RelativeLayout.LayoutParams fireProgressBgRL = (RelativeLayout.LayoutParams) fireProgressBg.getLayoutParams();

		normalProgressBgRL.width = pressureProgressBgRL.width = multiValveProgressBgRL.width = fireProgressBgRL.width = progressWidth;
		normalProgressBgRL.height = pressureProgressBgRL.height = multiValveProgressBgRL.height = fireProgressBgRL.height = progressScaledHeight;

		normalProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
		pressureProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
		multivalveProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);
		fireProgressBg.setBackgroundResource(R.drawable.modes_normal_progress);

		// play buttons

		for(Button pBtn : playButtons){
			RelativeLayout.LayoutParams playRL = (RelativeLayout.LayoutParams) pBtn.getLayoutParams();
			playRL.width = (int)(normalModeRL.width/9.7222f);
			playRL.height = (int)(playRL.width*1.2903f);
			playRL.rightMargin = (int)(normalModeRL.width/11.6666f);
		}


		// Each count text gets the bar background's size, so the "n/5" label covers the bar it
		// describes.
		for(TextView txt : progressTexts){
			RelativeLayout.LayoutParams txtRL = (RelativeLayout.LayoutParams) txt.getLayoutParams();
			txtRL.width = normalProgressBgRL.width;
			txtRL.height = normalProgressBgRL.height;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getWindowManager(), this, 16));
			txt.setTypeface(MainMenu.getFontTypeface(this));
		}

		// The reward image is a quarter of the screen height, 480 px at 1920, and starts 989 px
		// down. The coin strip under it is as wide (404 px) and begins 65% of the way down the
		// image, at 1301 px.
		RelativeLayout.LayoutParams irl = (RelativeLayout.LayoutParams) rewardImage.getLayoutParams();
		RelativeLayout.LayoutParams crl = (RelativeLayout.LayoutParams) coinsImage.getLayoutParams();
		irl.height = (int)(ScreenUtils.getHeight()*0.25f);
		irl.width = (int)(irl.height/1.18666f);
		irl.topMargin = (int)(ScreenUtils.getHeight()/1.94f);
		crl.width = irl.width;
		crl.height = (int)(irl.width/2.14285f);
		crl.topMargin = (int)(irl.topMargin + irl.height*0.65f);

		// These calls read progressManager, progressTexts and playButtons, so onCreate must have
		// filled them before applyLayout runs.
		updateModeProgress(normalProgressImage, 0);
		updateModeProgress(pressureProgressImage, 1);
		updateModeProgress(multivalveProgressImage, 2);
		updateModeProgress(fireProgressImage, 3);

	}

	/**
	 * Plays the ten-coin reward on the coin image alone and hides the chest. AnimationSet(false)
	 * lets each child keep its own timing and interpolator. The coins fade in over 500 ms and rise
	 * by the reward image's height over 300 ms. Then they bounce down by 30% of their own height
	 * over 900 ms. With 480 and 188 px the coins end 480 - 56 = 424 px above their start, held
	 * there by fillAfter.
	 */
	private void animateSmallReward() {
		rewardLayout.setVisibility(View.VISIBLE);
		// An earlier reward's fade left the layout transparent.
		rewardLayout.setAlpha(1.0f);
		rewardImage.setVisibility(View.GONE);
		coinsImage.setBackgroundResource(R.drawable.daily_coins_10);

		final AnimationSet buttonAnim = new AnimationSet(false);
		// alpha anim
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(500);
		// translate anim
		final float translateUpFullHeigth = (rewardImage.getLayoutParams().height) * (-1);
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, translateUpFullHeigth);
		translateAnim.setFillAfter(true);
		translateAnim.setDuration(300);
		translateAnim.setStartOffset(100);


		float height = (coinsImage.getLayoutParams().height) * 0.3f;
		TranslateAnimation downAnim = new TranslateAnimation(0, 0, 0, height);
		downAnim.setDuration(900);
		downAnim.setFillAfter(true);
		downAnim.setStartOffset(400);
		downAnim.setInterpolator(new BounceInterpolator());

		// combine alpha and translate animations

		buttonAnim.addAnimation(alphaAnim);
		buttonAnim.addAnimation(translateAnim);
		buttonAnim.addAnimation(downAnim);
		// start the sequence
		buttonAnim.start();

		// The set's offset delays all children by 200 ms, so the rise starts at 300 ms and the
		// bounce at 600 ms.
		buttonAnim.setStartOffset(200);
		buttonAnim.setFillAfter(true);
		buttonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// do nothing
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Starts the fade 400 ms after the sequence ends; see fadeOutReward.
				fadeOutReward(400);
			}
		});

		coinsImage.startAnimation(buttonAnim);
	}

	/**
	 * Plays the fifty-coin reward with the chest image shown. The chest rises 60% of its height
	 * and then bounces down 10% (480 px: up 288, down 48, ending 240 px higher). The coins rise
	 * 60% of their own height and bounce down 30%. Both sets run at once on their own views.
	 */
	private void animateBigReward() {
		rewardLayout.setVisibility(View.VISIBLE);
		rewardLayout.setAlpha(1.0f);
		rewardImage.setVisibility(View.VISIBLE);
		coinsImage.setBackgroundResource(R.drawable.daily_coins_50);

		final AnimationSet buttonAnim = new AnimationSet(false);
		// alpha anim
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(500);
		// translate anim
		float repeatHeight = (rewardImage.getLayoutParams().height)* (-1) * 0.6f;
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, repeatHeight);
		translateAnim.setFillAfter(true);
		translateAnim.setDuration(300);

		float height = (rewardImage.getLayoutParams().height)* 0.1f;
		TranslateAnimation downAnim = new TranslateAnimation(0, 0, 0, height);
		downAnim.setDuration(900);
		downAnim.setFillAfter(true);
		downAnim.setStartOffset(300);
		downAnim.setInterpolator(new BounceInterpolator());

		// combine alpha and translate animations

		buttonAnim.addAnimation(alphaAnim);
		buttonAnim.addAnimation(translateAnim);
		buttonAnim.addAnimation(downAnim);
		// start the sequence
		buttonAnim.start();
		buttonAnim.setFillAfter(true);
		rewardImage.startAnimation(buttonAnim);

		// animate coins
		final AnimationSet buttonAnim1 = new AnimationSet(false);
		// alpha anim
		AlphaAnimation alphaAnim1 = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim1.setDuration(500);
		// translate anim
		float repeatHeight1 = (coinsImage.getLayoutParams().height)* (-1) * 0.6f;
		TranslateAnimation translateAnim1 = new TranslateAnimation(0, 0, 0, repeatHeight1);
		translateAnim1.setFillAfter(true);
		translateAnim1.setDuration(300);
		translateAnim1.setStartOffset(100);

		float height1 = (coinsImage.getLayoutParams().height)* 0.3f;
		TranslateAnimation downAnim1 = new TranslateAnimation(0, 0, 0, height1);
		downAnim1.setDuration(900);
		downAnim1.setFillAfter(true);
		downAnim1.setStartOffset(400);
		downAnim1.setInterpolator(new BounceInterpolator());

		// combine alpha and translate animations

		buttonAnim1.addAnimation(alphaAnim1);
		buttonAnim1.addAnimation(translateAnim1);
		buttonAnim1.addAnimation(downAnim1);
		// start the sequence
		buttonAnim1.start();
		buttonAnim1.setFillAfter(true);

		// Only the chest's animation is listened to, so the fade-out, 1000 ms after it ends, is
		// timed from the chest sequence rather than the coins.
		buttonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// do nothing
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeOutReward(1000);
			}
		});

		coinsImage.startAnimation(buttonAnim1);
	}

	/**
	 * The state grid is read once, here in onCreate, and captured by all four handlers. Each
	 * handler scans its mode's row for the first of five UNLOCKED entries. With no UNLOCKED entry
	 * the tap does nothing. Otherwise that 0-based position goes to launchLevel.
	 */
	private void setupModeClickListeners() {

		RelativeLayout normalLayout = (RelativeLayout) findViewById(R.id.dailyNormalLayout);
		RelativeLayout pressureLayout = (RelativeLayout) findViewById(R.id.dailyPressureLayout);
		RelativeLayout multivalveLayout = (RelativeLayout) findViewById(R.id.dailyMultivalveLayout);
		RelativeLayout fireLayout = (RelativeLayout) findViewById(R.id.dailyFireLayout);

		final LevelStateManager.LevelState[][] levelStates = LevelStateManager.getInstance(getApplicationContext()).getDailyStates();

		normalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = 0;
				for(i = 0; i < 5; i ++){
					if(levelStates[0][i] == LevelStateManager.LevelState.UNLOCKED)
						break;
				}
				System.out.println("DAILY_i = " + i);
				if(i >= 5) return;

				launchLevel(0, i, GameMode.N);
			}
		});
		pressureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = 0;
				for(i = 0; i < 5; i ++){
					if(levelStates[1][i] == LevelStateManager.LevelState.UNLOCKED)
						break;
				}
				System.out.println("DAILY_i = " + i);
				if(i >= 5) return;
				launchLevel(1, i, GameMode.P);
			}
		});
		multivalveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = 0;
				for(i = 0; i < 5; i ++){
					if(levelStates[2][i] == LevelStateManager.LevelState.UNLOCKED)
						break;
				}
				System.out.println("DAILY_i = " + i);
				if(i >= 5) return;
				launchLevel(2, i, GameMode.M);
			}
		});
		fireLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = 0;
				for(i = 0; i < 5; i ++){
					if(levelStates[3][i] == LevelStateManager.LevelState.UNLOCKED)
						break;
				}
				System.out.println("DAILY_i = " + i);
				if(i >= 5) return;
				launchLevel(3, i, GameMode.F);
			}
		});

	}

	/**
	 * Draws one mode's bar, count text and button from its row in the daily state grid. The
	 * completed count is the position of the first UNLOCKED entry, or the whole row length when
	 * none is UNLOCKED.
	 */
	private void updateModeProgress(ImageView iv, int index) {
		// The normal bar's size serves for all four, which applyLayout sized identically.
		int height = normalProgressImage.getLayoutParams().height;
		int width = normalProgressImage.getLayoutParams().width;
		int desiredHeight = (int)(height*0.93f);

		Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.square);

		LevelStateManager.LevelState[][] levelStates = progressManager.getDailyStates();

		int completedCount = levelStates[index].length;
		for(int i = 0; i < levelStates[index].length; i ++) {
			System.out.println("STATE__ i, j= " + index + " " + i + " = " + levelStates[index][i]);
			if (levelStates[index][i] == LevelStateManager.LevelState.UNLOCKED) {
				completedCount = i;
				break;
			}
		}
		// Example: UNLOCKED at position 2 gives 2 * 100 / 5 = 40%. A 417 px bar then gets a 166 px
		// wide bitmap, 93% of the bar's height tall.
		float progressPercent = completedCount*100.0f/5.0f;
		System.out.println("STATE__ completedCount = " + completedCount);
		Bitmap retBmp;
		// A zero count still builds a bitmap one pixel wide, since a scaled bitmap needs a
		// positive width.
		if(completedCount == 0) {
			iv.setImageBitmap(null);
			retBmp = Bitmap.createScaledBitmap(base, 1, desiredHeight, false);
		}
		else{
			retBmp = Bitmap.createScaledBitmap(base, (int)(Math.max(1, width*progressPercent/100.0f)), desiredHeight, false);
		}
		iv.setImageBitmap(retBmp);
		progressTexts[index].setText(completedCount + "/5");

		// The done icon appears only when no entry in the row is UNLOCKED.
		if(completedCount == levelStates[index].length){
			playButtons[index].setBackgroundResource(R.drawable.daily_done_icon);
		}
		else{
			playButtons[index].setBackgroundResource(R.drawable.daily_play_icon);
		}
		// Redraws the overall progress image as well, so each of the four calls in a row repeats
		// that work.
		updateProgressState();
	}

	/**
	 * The extras carry a 1-based level number, the mode index 0 to 3 and a level group built from
	 * the mode.
	 */
	private void launchLevel(int index, int levelNumber, GameMode gameMode){
		if(launching) return;
		launching = true;
		Intent intent = new Intent(DailyChallengesActivity.this, DailyPuzzlesGamePlay.class);
		intent.putExtra("com.dralavia.waterpipespuzzle.levelnum", levelNumber + 1);
		intent.putExtra("com.dralavia.waterpipespuzzle.dailylevelindex", index);
		// Produces groups such as "daily/n" (GameMode.N). Locale.US keeps the lowercasing independent of
		// the device locale.
		intent.putExtra("com.dralavia.waterpipespuzzle.levelgroup", "daily/"  + gameMode.toString().toLowerCase(Locale.US));
		startActivity(intent);
	}

	/**
	 * Animates the whole overlay to transparent over 400 ms after the given delay. The layout
	 * stays VISIBLE, which is why both reward methods set alpha back to 1.
	 */
	private void fadeOutReward(long offset){
		rewardLayout.animate().setStartDelay(offset).alpha(0.0f).setDuration(400).start();
	}

	/**
	 * Runs when a newly unlocked world is found. It asks AdHelper to play the coin reward and
	 * starts the small reward animation. It then counts the unlocked worlds to choose the overall
	 * progress stage.
	 */
	private void tryToAnimateChest2(){
		AdHelper.getInstance(getApplicationContext()).playCoinsReward();

		System.out.println("DAILY_ANIMS___ tryToAnimateChest()");

		animateSmallReward();

		boolean unlocked[] = progressManager.getUnlockedWorlds();
		int completedCount = 0;
		for(int i = 0; i < unlocked.length; i ++){
			if(unlocked[i])
				completedCount ++;
		}
		// With all four worlds unlocked, the chest animation plays over the small one when memory
		// allows. Its coin animation replaces the small one on the same coin view.
		if(completedCount == 4){
			if(ramAvailable){
				animateBigReward();
			}
			else {
				try {
					progressImage.setBackgroundResource(progressDrawables[completedCount]);
				} catch(OutOfMemoryError error){
					finish();
					return;
				}
			}
			descriptionText.setText(getString(R.string.passed_all_levels));
		}
		else {
			// Fewer than four worlds: the stage follows the count, so three unlocked shows
			// daily_progress4.
			progressImage.setBackgroundResource(progressDrawables[completedCount]);
		}

	}

	/**
	 * Refreshes all four bars, then compares the unlocked flags with the snapshot entry by entry.
	 * The first change found with memory available ends the scan after the chest animation starts.
	 */
	private void tryToAnimateGift2(){
		System.out.println("DAILY_ANIMS___ tryToAnimateGift() = ");
		updateModeProgress(normalProgressImage, 0);
		updateModeProgress(pressureProgressImage, 1);
		updateModeProgress(multivalveProgressImage, 2);
		updateModeProgress(fireProgressImage, 3);
		boolean unlockedNow[] = progressManager.getUnlockedWorlds();
		for(int i = 0; i < previousUnlocked.length; i ++){
			if(unlockedNow[i] != previousUnlocked[i]){
				System.out.println("DAILY_ANIMS___ isRamAvailable = " + ramAvailable );
				if(ramAvailable) {
					// The snapshot takes in every change the chest shows, so it plays once.
					previousUnlocked = unlockedNow;
					tryToAnimateChest2();
					return;
				}
				// On the low-memory path no chest animation runs.
				previousUnlocked[i] = unlockedNow[i];
			}
		}
	}

	/**
	 * Counts the unlocked worlds to pick the overall stage. A stored preference flag marking all
	 * daily puzzles complete then overrides it with the last stage and the completion text.
	 */
	private void updateProgressState() {
		boolean unlocked[] = progressManager.getUnlockedWorlds();
		int completedCount = 0;
		for(int i = 0; i < unlocked.length; i ++){
			if(unlocked[i])
				completedCount ++;
		}
		progressImage.setBackgroundResource(progressDrawables[completedCount]);
		SharedPreferences usefulData = getSharedPreferences(
				"com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
		boolean passed_all_dailies = usefulData.getBoolean("com.dralavia.waterpipespuzzle.DAILY_PUZZLES_COMPLETE", false);

		if(passed_all_dailies) {
			progressImage.setBackgroundResource(R.drawable.daily_progress5);
			descriptionText.setText(getString(R.string.passed_all_levels));
		}
	}

	private void refreshUnlockState(){
		LevelStateManager.LevelState[][] levelStates = progressManager.getDailyStates();
		for(int i = 0; i < levelStates.length; i ++){
			for(int j = 0; j < levelStates[0].length; j ++){
			}
		}
		boolean isWorldUnlocked[] = progressManager.getUnlockedWorlds();
		for(int i = 0; i < isWorldUnlocked.length; i ++){

		}
	}

	/**
	 * Views must be bound and progressManager set before applyLayout, because applyLayout ends by
	 * calling updateModeProgress. The snapshot is also taken here, before any onResume comparison.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_challenges_new);

		ramAvailable = !AnimationSettings.isLowMemory(getApplicationContext());

		descriptionText = (TextView) findViewById(R.id.descriptionText);
		descriptionText.setText(getString(R.string.daily_puzzles_text));

		titleText = (TextView) findViewById(R.id.dailyChallengesText);
		titleText.setText(getString(R.string.daily_challenges_text));

		rewardLayout = (RelativeLayout) findViewById(R.id.rewardLayout);
		rewardImage = (ImageView) findViewById(R.id.rewardImage);
		coinsImage = (ImageView) findViewById(R.id.coinsImage);

		progressCoinsImage= (ImageView) findViewById(R.id.progressCoinsImage);

		progressImage = (ImageView) findViewById(R.id.progressImage);
		progressCoinsImage.setBackgroundResource(R.drawable.daily_coins_image);
		findViewById(R.id.rootLayout).setBackgroundResource(R.drawable.modes_layout_bg);

		for(int i = 0; i < playButtons.length; i ++){
			playButtons[i] = (Button) findViewById(playButtonIds[i]);
			playButtons[i].setBackgroundResource(R.drawable.daily_play_icon);
		}

		for(int i = 0; i < progressTexts.length; i ++){
			progressTexts[i] = (TextView) findViewById(progressTextIds[i]);
		}

		modeLayouts[0] = (RelativeLayout) findViewById(R.id.dailyNormalLayout);
		modeLayouts[1] = (RelativeLayout) findViewById(R.id.dailyPressureLayout);
		modeLayouts[2] = (RelativeLayout) findViewById(R.id.dailyMultivalveLayout);
		modeLayouts[3] = (RelativeLayout) findViewById(R.id.dailyFireLayout);

		modeIcons[0] = (ImageView) findViewById(R.id.normalIcon);
		modeIcons[1] = (ImageView) findViewById(R.id.pressureIcon);
		modeIcons[2] = (ImageView) findViewById(R.id.multivalveIcon);
		modeIcons[3] = (ImageView) findViewById(R.id.fireIcon);

		findViewById(R.id.normalIcon).setBackgroundResource(R.drawable.daily_classic_mode_icon);
		findViewById(R.id.pressureIcon).setBackgroundResource(R.drawable.daily_pressure_icon);
		findViewById(R.id.multivalveIcon).setBackgroundResource(R.drawable.daily_multicolor_icon);
		findViewById(R.id.fireIcon).setBackgroundResource(R.drawable.daily_firefighter_icon);

		normalProgressImage = (ImageView) findViewById(R.id.normalProgressImageView);
		pressureProgressImage = (ImageView) findViewById(R.id.pressureProgressImageView);
		multivalveProgressImage = (ImageView) findViewById(R.id.multivalveProgressImageView);
		fireProgressImage = (ImageView) findViewById(R.id.fireProgressImageView);

		normalProgressBg = (ImageView) findViewById(R.id.normalProgressBg);
		pressureProgressBg = (ImageView) findViewById(R.id.pressureProgressBg);
		multivalveProgressBg = (ImageView) findViewById(R.id.multivalveProgressBg);
		fireProgressBg = (ImageView) findViewById(R.id.fireProgressBg);

		modeLayouts[0].setBackgroundResource(R.drawable.daily_panel_bg);
		modeLayouts[1].setBackgroundResource(R.drawable.daily_panel_bg);
		modeLayouts[2].setBackgroundResource(R.drawable.daily_panel_bg);
		modeLayouts[3].setBackgroundResource(R.drawable.daily_panel_bg);

		modeIcons[0].setBackgroundResource(R.drawable.daily_classic_mode_icon);
		modeIcons[1].setBackgroundResource(R.drawable.daily_pressure_icon);
		modeIcons[2].setBackgroundResource(R.drawable.daily_multicolor_icon);
		modeIcons[3].setBackgroundResource(R.drawable.daily_firefighter_icon);

		progressManager = LevelStateManager.getInstance(getApplicationContext());

		previousUnlocked = progressManager.getUnlockedWorlds();

		applyLayout();
		setupModeClickListeners();
		refreshUnlockState();
		updateProgressState();

		// The overlay stays hidden until one of the reward animations makes it visible.
		rewardLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Also runs right after onCreate, when the flags usually still match the snapshot and no
	 * reward plays. After a puzzle is finished and this screen returns, a newly unlocked world
	 * triggers the reward. Clearing launching here allows the next panel tap.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		configureScreenSize();
		launching = false;
		refreshUnlockState();
		tryToAnimateGift2();
	}

}
