/*
 * Draws one puzzle tile as two stacked ImageViews, mainImage and secondImage, whose pictures
 * depend on the tile type, its one or two pipe colours and the frozen flag. loadAllImages fills
 * static drawable tables shared by every instance, and setColors fails until it has run because it
 * loops over bubbleFrames. setMode is read both while loading and on each repaint, so the mode in
 * force at load time decides which colour folders were used. The constructor paints the unfrozen
 * state; callers then move a tile through setColors or setSingleColor, freezeTube,
 * setTubesFinishedStates and the unfreeze methods, each of which rewrites the two images and the
 * stored colours.
 */
package com.dralavia.waterpipespuzzle.model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dralavia.waterpipespuzzle.AnimationSettings;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.solver.Board;

import java.util.Locale;

public class TubeView {


	/**
	 * Lower layer: its background holds the empty or correct shape, and its image holds the fill,
	 * the valve background or the finish picture.
	 */
	private ImageView mainImage;
	/**
	 * Colour of the first half; null means that half is unfilled, which freezeTube and the
	 * double-tile branches test.
	 */
	private Board.PipeColor firstColor;

	private ImageView secondImage;
	/**
	 * On single-colour tiles this is set equal to firstColor; on double tiles it is the colour of
	 * the crossing half.
	 */
	private Board.PipeColor secondColor;

	private TileType tileType;
	/**
	 * Set by freezeTube and cleared only by setUnfreezedStates; setTubesFinishedStates uses it to
	 * choose the filled or plain table.
	 */
	private boolean frozen = false;

	/**
	 * Shared by all tiles. Changing it after loadAllImages changes the painting branches but not
	 * the folders already loaded for F.
	 */
	private static GameMode mode = GameMode.N;
	/**
	 * Slot i of every per-colour table below holds the image for pipeColors[i], but painters index
	 * with PipeColor.ordinal(), so both orders must agree for a colour to reach its own slot.
	 */
	private static Board.PipeColor[] pipeColors = new Board.PipeColor[]{
			Board.PipeColor.BLUE,
			Board.PipeColor.GREEN,
			Board.PipeColor.PINK,
			Board.PipeColor.ORANGE,
			Board.PipeColor.RED
	};
	//valveBG
	private static Drawable []	valveBackgrounds = new Drawable[pipeColors.length];
	//valve
	private static Drawable []	valveDrawables = new Drawable[pipeColors.length];
	//finish
	private static Drawable []	finishDrawables = new Drawable[pipeColors.length];
	private static Drawable []	finishPreviewDrawables = new Drawable[pipeColors.length];

	//full tubes & angles
	private static Drawable []	tubeDownDrawables = new Drawable[pipeColors.length];
	private static Drawable []	tubeEmptyDrawables = new Drawable[pipeColors.length];

	/**
	 * Loaded from the same file as tubeDownDrawables, so frozen and unfrozen straight fills look
	 * alike; the angle tables pair up the same way.
	 */
	private static Drawable []	tubeDownFilledDrawables = new Drawable[pipeColors.length];

	private static Drawable []	angleEmptyDrawables = new Drawable[pipeColors.length];
	private static Drawable []	angleUpDrawables = new Drawable[pipeColors.length];
	private static Drawable []	angleUpFilledDrawables = new Drawable[pipeColors.length];
	/**
	 * Index 0 is the straight tube and index 1 the angle; freezeTube sets them as backgrounds of
	 * halves that have no colour.
	 */
	private static Drawable [] correctDrawables = new Drawable[2];

	private static Drawable bluePinkDrawable;
	private static Drawable blueGreenDrawable;
	private static Drawable greenPinkDrawable;
	/**
	 * Seven frames for the bubble loop built in setColors; null until loadAllImages runs.
	 */
	private static Drawable[] bubbleFrames;

	/**
	 * Both views are created here and never replaced, so the later null checks on secondImage
	 * always pass. setUnfreezedStates paints the start picture, which for VALVE and END_TUBE also
	 * sets both colours to RED.
	 */
	public TubeView(Context context, TileType tileType){

		mainImage = new ImageView(context);
		secondImage = new ImageView(context);
		secondImage.setImageResource(0);
		this.tileType = tileType;
		this.setUnfreezedStates();
	}

	public static void loadAllImages(Context context) throws OutOfMemoryError{
		System.out.println("PRESSURE_IMPR__ loadAllImages");
		//quality
		AnimationSettings.QualityLevel quality = AnimationSettings.getDeviceTier(context);
		// MEDIUM shares the HIGH folder, so only the other tiers read a folder of their own.
		if (quality == AnimationSettings.QualityLevel.MEDIUM) quality = AnimationSettings.QualityLevel.HIGH;
		String dirPath = quality.toString()+"/";

		// The colour-switcher images and bubble frames always come from the high folder, whatever
		// the tier.
		blueGreenDrawable = MainMenu.loadAssetDrawable(context, "high/color_switcher/blue_green.png");
		bluePinkDrawable = MainMenu.loadAssetDrawable(context, "high/color_switcher/blue_pink.png");
		greenPinkDrawable = MainMenu.loadAssetDrawable(context, "high/color_switcher/green_pink.png");


		bubbleFrames = new Drawable[7];
		for (int i=0; i < 7; i++){
			bubbleFrames[i] = MainMenu.loadAssetDrawable(context, "high/color_switcher/bubbles_anim/anim_"+i+".png");
		}
		for (int i =0; i < pipeColors.length; i++){
			if (pipeColors[i] == null) continue;


				String pathColor = pipeColors[i].toString().toLowerCase(Locale.US);
				// RED and every colour in F take the blue folder for backgrounds, tubes
				// and angles; valve and finish images still use the real colour name.
				if (pipeColors[i] == Board.PipeColor.RED){
					pathColor = "blue";
				}
				// Takes effect only if setMode ran before this call.
				if (mode == GameMode.F){
					pathColor = "blue";
				}

				//valve
			valveBackgrounds[i] = MainMenu.loadAssetDrawable(context, dirPath+"valve_bg/"+pathColor+"/1.png");
			// The handle uses the true colour name, so BLUE has its own handle even though its
			// background comes from the blue folder like RED's.
			valveDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"valve/"+pipeColors[i].toString().toLowerCase(Locale.US)+"/1.png");

			// No finish images are loaded for ORANGE and BLUE, so their slots stay null; later
			// painters give BLUE the RED slot and ORANGE nothing.
			if (pipeColors[i] != Board.PipeColor.ORANGE && pipeColors[i] != Board.PipeColor.BLUE) {
				finishDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"finish/down/"+pipeColors[i].toString().toLowerCase(Locale.US)+"/22.png");
				finishPreviewDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"finish/down/"+pipeColors[i].toString().toLowerCase(Locale.US)+"/1.png");
			}
			// Empty shapes use one file for every colour, which is why painters can always read
			// the RED slot.
			tubeEmptyDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"tube/empty.png");
			tubeDownDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"tube/down/"+pathColor+"/10.png");

			tubeDownFilledDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"tube/down/"+pathColor+"/10.png");

			angleEmptyDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"angle/empty.png");
			angleUpDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"angle/up/"+pathColor+"/7.png");

			angleUpFilledDrawables[i] = MainMenu.loadAssetDrawable(context, dirPath+"angle/up/"+pathColor+"/7.png");

		}

		correctDrawables[0] = MainMenu.loadAssetDrawable(context, "correct_tube.png");
		correctDrawables[1] = MainMenu.loadAssetDrawable(context, "correct_angle.png");

		MainMenu.loadAssetDrawable(context, "high/tube/tube_block.png");
		MainMenu.loadAssetDrawable(context, "high/tube/tube_block_empty.png");
		MainMenu.loadAssetDrawable(context, "high/angle/angle_block.png");
		MainMenu.loadAssetDrawable(context, "high/angle/angle_block_empty.png");

	}

	public static void setMode(GameMode game_mode) {
		mode = game_mode;
	}

	/**
	 * Stops view animations such as the endless end-tube blink. The bubble AnimationDrawable in
	 * secondImage's background is a drawable animation and keeps running.
	 */
	public void clearAnimations(){
		mainImage.clearAnimation();
		secondImage.clearAnimation();
	}

	/**
	 * Marks the tile frozen and shows the correct outline behind every half that still has no
	 * colour, so a filled half keeps its old background. A valve missing a colour falls back to
	 * RED before repainting; END_TUBE only gains the flag.
	 */
	public void freezeTube() {
		System.out.println("PRESSURE_IMPR__ freezeTube");
		System.out.println("PRESSURE_IMPR______________________________________");
		this.frozen = true;
		switch (tileType){
			case VALVE:
				if (this.firstColor == null || this.secondColor == null) {
					this.firstColor = this.secondColor = Board.PipeColor.RED;
				}
				this.setColorToValve(this.firstColor);
				break;
			case END_TUBE:
				break;
			case TUBE:
				if (this.firstColor == null){
					this.mainImage.setBackground(correctDrawables[0]);
				}
				break;
			case ANGLE:
				if (this.firstColor == null){
					this.mainImage.setBackground(correctDrawables[1]);
				}
				break;
			case DOUBLE_TUBE:
				if (this.firstColor == null){
					this.mainImage.setBackground(correctDrawables[0]);
				}
				if (this.secondColor == null){
					this.secondImage.setBackground(correctDrawables[0]);
				}
				break;

			case DOUBLE_ANGLE:

				if (this.firstColor == null){
					this.mainImage.setBackground(correctDrawables[1]);
				}
				if (this.secondColor == null){
					this.secondImage.setBackground(correctDrawables[1]);
				}

				break;
			default:
				break;
		}

	}

	public ImageView getMainImage() {
		return this.mainImage;
	}

	public Board.PipeColor getFirstColor() {
		return this.firstColor;
	}

	public ImageView getSecondImage(){
		return this.secondImage;
	}

	public Board.PipeColor getSecondColor(){
		return this.secondColor;
	}

	public TileType getTileType() {
		return this.tileType;
	}

	public boolean isFrozen(){
		return this.frozen;
	}



	/**
	 * Paints a colour-switcher tile. The pair picks one of three images regardless of order, e.g.
	 * (GREEN, BLUE) and (BLUE, GREEN) both give blueGreenDrawable. A pair with ORANGE, RED or
	 * twice the same colour leaves the image as it was; a null secondColor throws in the switch,
	 * while a null firstColor takes the last branch.
	 */
	public void setColors(Board.PipeColor firstColor, Board.PipeColor secondColor){
		this.firstColor = firstColor;
		this.secondColor = secondColor;
		if (firstColor == Board.PipeColor.BLUE) {
			switch (secondColor){
				case GREEN:
					this.mainImage.setImageDrawable(blueGreenDrawable);
					break;
				case PINK:
					this.mainImage.setImageDrawable(bluePinkDrawable);
					break;
			}
		} else if (firstColor == Board.PipeColor.GREEN) {
			switch (secondColor){
				case BLUE:
					this.mainImage.setImageDrawable(blueGreenDrawable);
					break;
				case PINK:
					this.mainImage.setImageDrawable(greenPinkDrawable);
					break;
			}
		} else {
			switch (secondColor){
				case BLUE:
					this.mainImage.setImageDrawable(bluePinkDrawable);
					break;
				case GREEN:
					this.mainImage.setImageDrawable(greenPinkDrawable);
					break;
			}
		}

		// Seven frames at 150 ms make a 1050 ms loop. Each call builds a fresh drawable on
		// secondImage's background and starts it; setOneShot(false) keeps it repeating.
		AnimationDrawable animation = new AnimationDrawable();
		animation.setOneShot(false);
		secondImage.setBackground(null);
		for (Drawable frame : bubbleFrames){
            if (Build.VERSION.SDK_INT >= 16)
            {
                animation.addFrame(frame, 150);
            } else {
                animation.addFrame(frame, 150);
            }
		}
		secondImage.setBackground(animation);
		AnimationDrawable ad = (AnimationDrawable)secondImage.getBackground();
		ad.start();

	}

	/**
	 * Outside M, non-red finish previews use the red image with a colour marker blinking
	 * on secondImage. ORANGE sets no image. A null colour throws in the switch.
	 */
	public void setSingleColor(Board.PipeColor color) {
		this.firstColor = this.secondColor = color;
		switch(color) {
			// RED sets no marker, so a marker left on secondImage by an earlier call stays
			// visible.
			case RED:
				this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);

				break;
			case GREEN:
				if (mode == GameMode.M){
					this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.GREEN.ordinal()]);
				} else {
					this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
					this.secondImage.setImageResource(R.drawable.green);
				}

				break;
			case BLUE:
				this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
				this.secondImage.setImageResource(R.drawable.blue);
				break;
			case PINK:
				if (mode == GameMode.M){
					this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.PINK.ordinal()]);
				} else {
					this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
					this.secondImage.setImageResource(R.drawable.pink);
				}
				break;

		}
		// secondImage is never null, so outside M the blink starts for every colour, RED and
		// ORANGE included. It fades from opaque to clear over 700 ms and repeats without end.
		if (this.secondImage != null && mode != GameMode.M){
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim .setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);
			this.secondImage.startAnimation(anim);
		}

	}

	public void setFirstColor(Board.PipeColor color) {
		this.firstColor = color;
	}

	public void setSecondColor(Board.PipeColor color) {
		this.secondColor = color;
	}



	/**
	 * Paints a valve with the background on mainImage and the handle on secondImage. RED and
	 * ORANGE share the RED slot, whose background was loaded from the blue folder, and BLUE reuses
	 * that background with its own handle. A null colour throws in the switch; any other enum
	 * value leaves mainImage cleared and secondImage unchanged.
	 */
	public void setColorToValve(Board.PipeColor color) {
		System.out.println("PRESSURE_IMPR__ setColorToValve");
		System.out.println("PRESSURE_IMPR______________________________________");
		// Cleared first, so the default case ends with no image rather than the previous valve.
		this.mainImage.setImageDrawable(null);

		this.firstColor = this.secondColor = color;
		switch(color) {
			case RED:
			case ORANGE:
				this.mainImage.setImageDrawable(valveBackgrounds[Board.PipeColor.RED.ordinal()]);
				this.secondImage.setImageDrawable(valveDrawables[Board.PipeColor.RED.ordinal()]);

				break;
			case GREEN:
				this.mainImage.setImageDrawable(valveBackgrounds[Board.PipeColor.GREEN.ordinal()]);
				this.secondImage.setImageDrawable(valveDrawables[Board.PipeColor.GREEN.ordinal()]);

				break;
			case PINK:
				this.mainImage.setImageDrawable(valveBackgrounds[Board.PipeColor.PINK.ordinal()]);
				this.secondImage.setImageDrawable(valveDrawables[Board.PipeColor.PINK.ordinal()]);

				break;
			case BLUE:
				this.mainImage.setImageDrawable(valveBackgrounds[Board.PipeColor.RED.ordinal()]);
				this.secondImage.setImageDrawable(valveDrawables[Board.PipeColor.BLUE.ordinal()]);

				break;

			default:
				break;
		}

	}

	/**
	 * @param flash for double tiles, fill the first image if it has a color;
	 * otherwise the second image is filled.
	 */
	public void setTubesFinishedStates(boolean flash) {
		System.out.println("PRESSURE_IMPR__ setTubesFinishedStates");
		System.out.println("PRESSURE_IMPR__ firstColor = "+firstColor);
		System.out.println("PRESSURE_IMPR__ secondColor = "+secondColor);
		System.out.println("PRESSURE_IMPR______________________________________");

		if (tileType == TileType.TUBE){
			if (frozen){
				this.mainImage.setImageDrawable(tubeDownFilledDrawables[this.firstColor.ordinal()]);
			} else {
				this.mainImage.setImageDrawable(tubeDownDrawables[this.firstColor.ordinal()]);
			}
			return;
		}
		if (tileType == TileType.ANGLE){
			if (frozen){
				this.mainImage.setImageDrawable(angleUpFilledDrawables[this.firstColor.ordinal()]);
			} else {
				this.mainImage.setImageDrawable(angleUpDrawables[this.firstColor.ordinal()]);
			}
			return;
		}
		// With flash true and a first colour, only mainImage fills and the method returns;
		// otherwise only secondImage fills. So one call never fills both halves, and with flash
		// false the first half is never filled.
		if (tileType == TileType.DOUBLE_TUBE){
			if (flash && firstColor != null){
				if (this.frozen){
					this.mainImage.setImageDrawable(tubeDownFilledDrawables[this.firstColor.ordinal()]);
				} else {
					this.mainImage.setImageDrawable(tubeDownDrawables[this.firstColor.ordinal()]);
				}
				return;
			}else if (secondColor != null){
				if (this.frozen){
					this.secondImage.setImageDrawable(tubeDownFilledDrawables[this.secondColor.ordinal()]);
				} else {
					this.secondImage.setImageDrawable(tubeDownDrawables[this.secondColor.ordinal()]);
				}
			}
		}
		if (tileType == TileType.DOUBLE_ANGLE){
			if (flash && firstColor != null){
				if (this.frozen){
					this.mainImage.setImageDrawable(angleUpFilledDrawables[this.firstColor.ordinal()]);
				} else {
					this.mainImage.setImageDrawable(angleUpDrawables[this.firstColor.ordinal()]);
				}

				return;
			}else if (secondColor != null) {
				if (this.frozen){
					this.secondImage.setImageDrawable(angleUpFilledDrawables[this.secondColor.ordinal()]);
				} else {
					this.secondImage.setImageDrawable(angleUpDrawables[this.secondColor.ordinal()]);
				}
			}
		}
		if (tileType == TileType.VALVE && this.firstColor != null){
			this.setColorToValve(this.firstColor);
		}
		// Outside M, GREEN and PINK use the red finish with a colour marker. BLUE uses the red
		// finish alone because its own slot was never loaded, and ORANGE sets nothing.
		if (tileType == TileType.END_TUBE && this.firstColor != null){

			switch(firstColor) {
				case RED:
					this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.RED.ordinal()]);
					break;
				case GREEN:
					if (mode == GameMode.M){
						this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.GREEN.ordinal()]);
					} else {
						this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.RED.ordinal()]);
						this.secondImage.setImageResource(R.drawable.green);
					}

					break;
				case BLUE:
					this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.RED.ordinal()]);
					break;
				case PINK:
					if (mode == GameMode.M){
						this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.PINK.ordinal()]);
					} else {
						this.mainImage.setImageDrawable(finishDrawables[Board.PipeColor.RED.ordinal()]);
						this.secondImage.setImageResource(R.drawable.pink);
					}
					break;

			}
		}
	}

	/**
	 * Clears both foreground images and switches the type, but keeps colours, the frozen flag,
	 * backgrounds and rotation. The new type is not drawn until a painter such as
	 * setUnfreezedStates runs.
	 */
	public void changeType(TileType newType) {
		this.mainImage.setImageResource(0);
		this.secondImage.setImageResource(0);
		this.tileType = newType;

	}

	/**
	 * Empties one half of a double tile: that half loses its colour and foreground fill, and its
	 * empty-shape background stays. TUBE and ANGLE clear the fill but keep firstColor. VALVE and
	 * END_TUBE fall back to a full reset, and only that path clears the frozen flag; EMPTY_TUBE
	 * and other types are left alone.
	 */
	public void setUnFreezedStateToOneImage(boolean firstImage) {
		System.out.println("PRESSURE_IMPR__ setUnFreezedStateToOneImage");
		System.out.println("PRESSURE_IMPR______________________________________");
		ImageView tempImage = null;
		switch(tileType){
			case VALVE:
				this.setUnfreezedStates();
				return;
			case END_TUBE:
				this.setUnfreezedStates();
				return;
			case EMPTY_TUBE:
				return;
			case TUBE:
				tempImage = mainImage;
				break;
			case ANGLE:
				tempImage = mainImage;
				break;
			case DOUBLE_TUBE:
				if (firstImage){
					this.firstColor = null;
					tempImage = mainImage;

				} else {
					this.secondColor = null;
					// Same rotation as the full reset, so the emptied half keeps its orientation.
					this.secondImage.setRotation(90);
					tempImage = secondImage;
				}
				break;

			case DOUBLE_ANGLE:
				if (firstImage){
					this.firstColor = null;
					tempImage = mainImage;
				} else {
					this.secondColor = null;

					this.secondImage.setRotation(180);
					tempImage = secondImage;
				}
				break;

			default:
				return;

		}
		tempImage.setImageDrawable(null);

	}

	/**
	 * Clears the frozen flag and repaints the start picture for the type. Pipe tiles get empty
	 * shapes as backgrounds and null colours, EMPTY_TUBE loses every image, and valves and end
	 * tubes missing a colour default to RED. Foreground fills of pipe tiles are not touched here.
	 */
	public void setUnfreezedStates() {
		frozen = false;
		System.out.println("PRESSURE_IMPR__ setUnfreezedStates");
		System.out.println("PRESSURE_IMPR__ type = "+tileType);

		System.out.println("PRESSURE_IMPR______________________________________");
		switch(this.tileType){
			case EMPTY_TUBE:
				System.out.println("NEWIMAGES_ setEmptyTubeImages");
				mainImage.setImageDrawable(null);

				mainImage.setImageResource(0);
				
				mainImage.setBackgroundResource(0);
				mainImage.setBackground(null);

				secondImage.setImageDrawable(null);

				secondImage.setImageResource(0);
				secondImage.setBackgroundResource(0);

				secondImage.setBackground(null);
				break;
			case TUBE:
				this.firstColor = null;
				this.mainImage.setBackground(tubeEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				break;
			case ANGLE:
				this.firstColor = null;
				this.mainImage.setBackground(angleEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				break;
			case DOUBLE_TUBE:
				this.firstColor = null;
				this.secondColor = null;
				this.mainImage.setBackground(tubeEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				// The second half is turned 90 degrees so that two straight tubes form a cross;
				// double angles use 180.
				this.secondImage.setRotation(90);
				System.out.println("NEWIMAGES_ setBackgroundToSecond image");
				this.secondImage.setBackground(tubeEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				break;

			case DOUBLE_ANGLE:
				this.firstColor = null;
				this.secondColor = null;
				this.mainImage.setBackground(angleEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				this.secondImage.setRotation(180);
				this.secondImage.setBackground(angleEmptyDrawables[Board.PipeColor.RED.ordinal()]);
				break;

			case VALVE:
				if (this.firstColor == null || this.secondColor == null) {
					this.firstColor = this.secondColor = Board.PipeColor.RED;
				}
				this.setColorToValve(this.firstColor);
				break;
			case END_TUBE:
				if (this.firstColor == null || this.secondColor == null) {
					this.firstColor = this.secondColor = Board.PipeColor.RED;
				}

				// Same preview choice as setSingleColor: ORANGE sets nothing, and BLUE gets the
				// red preview with a blue marker.
				switch(firstColor) {
					case RED:
						this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
						break;
					case GREEN:
						if (mode == GameMode.M){
							this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.GREEN.ordinal()]);
						} else {
							this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
							this.secondImage.setImageResource(R.drawable.green);
						}

						break;
					case BLUE:
						this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
						this.secondImage.setImageResource(R.drawable.blue);
						break;
					case PINK:
						if (mode == GameMode.M){
							this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.PINK.ordinal()]);
						} else {
							this.mainImage.setImageDrawable(finishPreviewDrawables[Board.PipeColor.RED.ordinal()]);
							this.secondImage.setImageResource(R.drawable.pink);
						}
						break;

				}
				break;

		}
		// The blink runs only for end tubes outside M. It also starts for RED, where no
		// marker image is set.
		if (this.secondImage != null && mode != GameMode.M && tileType == TileType.END_TUBE){
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim .setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);
			this.secondImage.startAnimation(anim);
		}

	}

	/**
	 * Both layers change together, so a tile is never half shown.
	 */
	public void setVisibility(int visibility) {
		this.mainImage.setVisibility(visibility);
		this.secondImage.setVisibility(visibility);
	}

	/**
	 * Valves animate only secondImage, so the handle moves over a still background. Other types
	 * run the same Animation object on both views.
	 */
	public void startAnimation(Animation anim) {
		if (this.tileType != TileType.VALVE){

			this.mainImage.startAnimation(anim);
		}
		this.secondImage.startAnimation(anim);
	}


}
