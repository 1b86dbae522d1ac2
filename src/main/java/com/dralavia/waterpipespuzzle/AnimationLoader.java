/*
 * Loads frame images for pipes, valves, finish lines, portals, the character and wrong paths from
 * app assets into static Drawable arrays, and turns them into one-shot AnimationDrawable
 * sequences. The static loadAnimations call fills the arrays for a GameMode and skips the work
 * when that mode is already loaded; registerDrawables then indexes the arrays by slash-separated
 * keys such as "tube/down/pink". Each instance holds a per-level frame duration and its mode, and
 * its build methods form a key from the shared static pipe colour, look up the frames and spread
 * the duration over them. loadAnimations and setPipeColor must run before the keyed build methods.
 * frameStep must not change between loading and building, so that only filled array slots are
 * read.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.dralavia.waterpipespuzzle.solver.Board;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All frame state is static and shared by every instance, so loading a new mode replaces the
 * frames that any existing instance uses on its next build call.
 */
public class AnimationLoader {

    /**
     * Each frame array is sized to the number of numbered files in its asset folder. With
     * frameStep 2 only every other slot plus the last is filled, and the other slots stay null.
     */
    private static Drawable[] finishUpGreen, finishDownGreen;
    private static Drawable[] finishRightGreen, finishLeftGreen;
    private static Drawable[] tubeDownPink, tubeUpPink;
    private static Drawable[] tubeDownGreen, tubeUpGreen;
    private static Drawable[] tubeDownBlue, tubeUpBlue;
    private static Drawable[] angleRightRed;
    private static Drawable[] angleUpRed;
    private static Drawable[] angleRightPink, angleUpPink;
    private static Drawable[] angleRightBlue, angleUpBlue;
    private static Drawable[] angleRightGreen, angleUpGreen;
    /**
     * Orange pressure arrays are cleared in loadAnimations but not loaded there, so their map
     * entries hold whatever these fields reference when registerDrawables runs.
     */
    private static Drawable[] angleRightOrange, angleRightFreezedOrange, angleUpOrange, angleUpFreezedOrange;
    /**
     * Portal frames are filled only for modes N and C; other modes leave the previously loaded
     * portal arrays in place.
     */
    private static Drawable[] portalBlue, portalGreen, portalPink;
    private static Drawable[] characterFrames;
    private static Drawable[] wrongPathFrames;
    private static Drawable transparentFrame;
    /**
     * 1 loads and plays every frame; 2 loads and plays every other frame plus the last. It is set
     * at the start of each loadAnimations call and read again by buildAnimation.
     */
    private static int frameStep = 1;
    /**
     * Mode whose frames are currently loaded. A repeat call with the same mode returns before any
     * asset is read.
     */
    private static GameMode loadedMode;
    /**
     * Colour shared by all instances. Its lower-cased name is the last segment of the keys that
     * the colour-based build methods look up.
     */
    private static Board.PipeColor pipeColor;
    /**
     * Index from key to frame array, rebuilt by registerDrawables after each full load. It holds
     * array references, so an array field reassigned later is not seen until the next
     * registration.
     */
    private static Map<String, Drawable[]> drawablesByPath;
    private static Drawable[] valveRed, valveBgRed;
    private static Drawable[] valveOrange, valveBgOrange;
    private static Drawable[] valvePink, valveBgPink;
    private static Drawable[] valveBlue, valveBgBlue;
    private static Drawable[] valveGreen, valveBgGreen;
    private static Drawable[] finishUpRed, finishDownRed, finishRightRed, finishLeftRed;

    /**
     * Fire-mode finish frames, loaded only for mode F and cleared by the other mode branches.
     */
    private static Drawable[] finishUpF, finishDownF, finishRightF, finishLeftF;
    private static Drawable[] finishUpPink, finishDownPink;
    private static Drawable[] finishRightPink, finishLeftPink;
    /**
     * Mode given at construction; only the finish builders read it, to switch to the fire frames
     * for F.
     */
    private GameMode mode;
    /**
     * Time budget in milliseconds for one animation; buildAnimation divides it among the frames
     * after multiplying by its multiple argument, and the character and wrong-path builders scale
     * it by 5.
     */
    private int frameDuration;

    /**
     * Any level number up to 10 gets 300 ms, and later levels get 200 ms, so early levels animate
     * more slowly; setFrameDuration can override this.
     */
    public AnimationLoader(int levelNumber, GameMode gameMode) {
        mode = gameMode;
        if (levelNumber <= 10)
            frameDuration = 300;
        else
            frameDuration = 200;
    }

    /**
     * Steps run in this order: frameStep, asset folder, mode check, shared frames, mode branches,
     * then recording the mode and registering. The mode branches overlap: N, C and P run both the
     * N/F/C/P block and the N/M/C/P block, F runs the first block and then the fire block, and M
     * runs only the last block. Decoding many images can end in OutOfMemoryError, which the
     * signature declares for callers.
     */
    public static void loadAnimations(Context context, GameMode type) throws OutOfMemoryError {
        // frameStep is set before the early return, so it changes even when nothing is reloaded:
        // 2 on a low-memory device or at LOW quality, else 1.
        if (AnimationSettings.isLowMemory(context))
            frameStep = 2;
        else if (AnimationSettings.getDeviceTier(context) == AnimationSettings.QualityLevel.LOW)
            frameStep = 2;
        else
            frameStep = 1;

        // The asset prefix is the tier's toString() followed by a slash. MEDIUM is replaced by
        // HIGH, so medium devices read the same folder as high ones.
        AnimationSettings.QualityLevel pathLevel = AnimationSettings.getDeviceTier(context);
        if (pathLevel == AnimationSettings.QualityLevel.MEDIUM)
            pathLevel = AnimationSettings.QualityLevel.HIGH;
        String path = pathLevel.toString() + "/";

        // On the first call the mode is recorded before loading. A later call with a different
        // mode falls through and reloads, and a call with the same mode stops here.
        if (loadedMode == null) {
            loadedMode = type;
            System.out.println("ANIMATION_LOADER = from null" + type.toString());
        } else if (loadedMode == type) {
            System.out.println("ANIMATION_LOADER = type " + loadedMode.toString());
            return;
        }

        // Character frames are read on every full load from files 1 to 21. Every slot is filled
        // whatever frameStep is.
        characterFrames = new Drawable[21];
        for (int i = 0; i < characterFrames.length; i++) {
            int number = i + 1;
            characterFrames[i] = MainMenu.loadAssetDrawable(context, "character_animation/" + number + ".png");
        }

        // Wrong-path frames come from files 1 to 19, with every slot filled as for the character.
        wrongPathFrames = new Drawable[19];
        for (int i = 0; i < wrongPathFrames.length; i++) {
            int number = i + 1;
            wrongPathFrames[i] = MainMenu.loadAssetDrawable(context, "wrong_path_animation/" + number + ".png");
        }

        // Appended as the last frame of the character and wrong path animations
        transparentFrame = MainMenu.loadAssetDrawable(context, "transparent.png");

        // Six frames per portal colour; with frameStep 2, slots 0, 2, 4 and 5 are filled (files 1,
        // 3, 5 and 6).
        if (type == GameMode.N || type == GameMode.C) {
            portalBlue = new Drawable[6];
            portalPink = new Drawable[6];
            portalGreen = new Drawable[6];
            for (int i = 0; i < portalBlue.length; i += frameStep) {
                int number = i + 1;
                portalBlue[i] = MainMenu.loadAssetDrawable(context, "portal/blue/portal_bg_anim_" + number + ".png");
                portalPink[i] = MainMenu.loadAssetDrawable(context, "portal/pink/portal_bg_anim_" + number + ".png");
                portalGreen[i] = MainMenu.loadAssetDrawable(context, "portal/green/portal_bg_anim_" + number + ".png");

                // For an even length, a step of 2 would end on the second-to-last slot, so there i
                // is set to length - 3 and the loop increment lands on the last slot. With 6
                // frames, i runs 0, 2, 4, becomes 3, then 5, and 7 ends the loop. Odd lengths
                // already end on the last slot.
                if (frameStep == 2 && portalBlue.length % 2 == 0)
                    if (i + frameStep == portalBlue.length)
                        i = portalBlue.length - 3;
            }

        }

        // First mode block. It clears the pressure, multivalve and fire arrays before loading, so
        // for F only the single-colour frames loaded here and the fire frames loaded below remain.
        if (type == GameMode.N
                || type == GameMode.F
                || type == GameMode.C
                || type == GameMode.P) {
            // For N, C and P the order matters: the multivalve arrays cleared here are refilled by
            // the later N/M/C/P block, and clearing them after that block would lose them.
            releasePressureDrawables();
            releaseMultivalveDrawables();
            releaseFireDrawables();
            System.out.println("ANIMATION_LOADER = " + type.toString());
            tubeDownBlue = new Drawable[10];
            tubeUpBlue = new Drawable[10];
            angleRightRed = new Drawable[7];
            angleUpRed = new Drawable[7];
            valveRed = new Drawable[11];
            valveBgRed = new Drawable[18];
            finishUpRed = new Drawable[21];
            finishDownRed = new Drawable[22];
            finishRightRed = new Drawable[20];
            finishLeftRed = new Drawable[20];

            // Ten tube frames; with step 2, slots 0, 2, 4, 6, 8 and 9 are filled.
            for (int i = 0; i < tubeDownBlue.length; i += frameStep) {
                int number = i + 1;
                tubeDownBlue[i] = MainMenu.loadAssetDrawable(context, path + "tube/down/blue/" + number + ".png");
                tubeUpBlue[i] = MainMenu.loadAssetDrawable(context, path + "tube/up/blue/" + number + ".png");

                if (frameStep == 2 && tubeDownBlue.length % 2 == 0)
                    if (i + frameStep == tubeDownBlue.length)
                        i = tubeDownBlue.length - 3;
            }

            // Eleven valve frames, an odd count, so step 2 fills slots 0 to 10 by twos (six
            // frames) without the end adjustment.
            for (int i = 0; i < valveRed.length; i += frameStep) {
                int number = i + 1;
                valveRed[i] = MainMenu.loadAssetDrawable(context, path + "valve/red/" + number + ".png");
                System.out.println("ANIMATION__ valve[i]");

                if (frameStep == 2 && valveRed.length % 2 == 0)
                    if (i + frameStep == valveRed.length)
                        i = valveRed.length - 3;
            }

            // The red angle arrays are filled from the blue angle folders; seven frames, so step 2
            // fills slots 0, 2, 4 and 6.
            for (int i = 0; i < angleRightRed.length; i += frameStep) {
                int number = i + 1;
                angleRightRed[i] = MainMenu.loadAssetDrawable(context, path + "angle/right/blue/" + number + ".png");
                angleUpRed[i] = MainMenu.loadAssetDrawable(context, path + "angle/up/blue/" + number + ".png");

                if (frameStep == 2 && angleRightRed.length % 2 == 0)
                    if (i + frameStep == angleRightRed.length)
                        i = angleRightRed.length - 3;
            }

            // The red valve background is filled from the blue background files. With 18 frames
            // and step 2, slots 0 to 16 by twos plus 17 are filled, ten frames in all.
            for (int i = 0; i < valveBgRed.length; i += frameStep) {
                int number = i + 1;
                valveBgRed[i] = MainMenu.loadAssetDrawable(context, path + "valve_bg/blue/" + number + ".png");

                if (frameStep == 2 && valveBgRed.length % 2 == 0)
                    if (i + frameStep == valveBgRed.length)
                        i = valveBgRed.length - 3;
            }

            // Fire mode skips the red finishes, so the red finish arrays allocated above stay all
            // null for F and the fire finish frames are used instead.
            if (type != GameMode.F) {
                // LOAD RED FINISH UP
                for (int i = 0; i < finishUpRed.length; i += frameStep) {
                    int number = i + 1;
                    finishUpRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/up/red/" + number + ".png");

                    if (frameStep == 2 && finishUpRed.length % 2 == 0)
                        if (i + frameStep == finishUpRed.length)
                            i = finishUpRed.length - 3;
                }

                // LOAD RED FINISH DOWN
                for (int i = 0; i < finishDownRed.length; i += frameStep) {
                    int number = i + 1;
                    finishDownRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/down/red/" + number + ".png");

                    if (frameStep == 2 && finishDownRed.length % 2 == 0)
                        if (i + frameStep == finishDownRed.length)
                            i = finishDownRed.length - 3;
                }

                // LOAD RED FINISH LEFT AND RIGHT
                for (int i = 0; i < finishLeftRed.length; i += frameStep) {
                    int number = i + 1;
                    finishLeftRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/left/red/" + number + ".png");
                    finishRightRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/right/red/" + number + ".png");

                    if (frameStep == 2 && finishLeftRed.length % 2 == 0)
                        if (i + frameStep == finishLeftRed.length)
                            i = finishLeftRed.length - 3;
                }
            }

        }

        // Four directions of 15 frames each. The odd length means step 2 fills slots 0, 2 … 14
        // with no end adjustment.
        if (type == GameMode.F) {

            // LOAD FIRE FINISH UP
            finishUpF = new Drawable[15];
            finishDownF = new Drawable[15];
            finishRightF = new Drawable[15];
            finishLeftF = new Drawable[15];

            for (int i = 0; i < finishUpF.length; i += frameStep) {
                int number = i + 1;
                finishUpF[i] = MainMenu.loadAssetDrawable(context, path + "finish/up/f/" + number + ".png");

                if (frameStep == 2 && finishUpF.length % 2 == 0)
                    if (i + frameStep == finishUpF.length)
                        i = finishUpF.length - 3;
            }

            // LOAD FIRE FINISH DOWN
            for (int i = 0; i < finishDownF.length; i += frameStep) {
                int number = i + 1;
                finishDownF[i] = MainMenu.loadAssetDrawable(context, path + "finish/down/f/" + number + ".png");

                if (frameStep == 2 && finishDownF.length % 2 == 0)
                    if (i + frameStep == finishDownF.length)
                        i = finishDownF.length - 3;
            }

            // LOAD FIRE FINISH LEFT AND RIGHT
            for (int i = 0; i < finishLeftF.length; i += frameStep) {
                int number = i + 1;
                finishLeftF[i] = MainMenu.loadAssetDrawable(context, path + "finish/left/f/" + number + ".png");
                finishRightF[i] = MainMenu.loadAssetDrawable(context, path + "finish/right/f/" + number + ".png");

                if (frameStep == 2 && finishLeftF.length % 2 == 0)
                    if (i + frameStep == finishLeftF.length)
                        i = finishLeftF.length - 3;
            }
        }

        // Second mode block, for the multi-colour frames. It clears the pressure and fire arrays
        // but not the red valve and red angle arrays, so for M those keep whatever an earlier load
        // left, possibly null.
        if (type == GameMode.N
                || type == GameMode.M
                || type == GameMode.C
                || type == GameMode.P) {
            releasePressureDrawables();
            releaseFireDrawables();

            System.out.println("ANIMATION_LOADER = " + type.toString());
            angleRightPink = new Drawable[7];
            angleUpPink = new Drawable[7];
            angleRightBlue = new Drawable[7];
            angleUpBlue = new Drawable[7];
            angleRightGreen = new Drawable[7];
            angleUpGreen = new Drawable[7];

            finishUpPink = new Drawable[21];
            finishDownPink = new Drawable[22];
            finishRightPink = new Drawable[20];
            finishLeftPink = new Drawable[20];
            finishUpGreen = new Drawable[21];
            finishDownGreen = new Drawable[22];
            finishRightGreen = new Drawable[20];
            finishLeftGreen = new Drawable[20];
            tubeDownPink = new Drawable[10];
            tubeUpPink = new Drawable[10];
            tubeDownGreen = new Drawable[10];
            tubeUpGreen = new Drawable[10];
            // The blue tubes and the red finishes are allocated again here, so for N, C and P the
            // arrays filled by the first block are replaced and read a second time.
            tubeDownBlue = new Drawable[10];
            tubeUpBlue = new Drawable[10];
            valvePink = new Drawable[11];
            valveBgPink = new Drawable[18];
            valveBlue = new Drawable[11];
            valveBgBlue = new Drawable[18];
            valveGreen = new Drawable[11];
            valveBgGreen = new Drawable[18];
            finishUpRed = new Drawable[21];
            finishDownRed = new Drawable[22];
            finishRightRed = new Drawable[20];
            finishLeftRed = new Drawable[20];

            // All six tube arrays have length 10, so one loop bounded by the first array fills
            // them all.
            for (int i = 0; i < tubeDownPink.length; i += frameStep) {
                int number = i + 1;
                tubeDownPink[i] = MainMenu.loadAssetDrawable(context, path + "tube/down/pink/" + number + ".png");
                tubeUpPink[i] = MainMenu.loadAssetDrawable(context, path + "tube/up/pink/" + number + ".png");
                tubeDownBlue[i] = MainMenu.loadAssetDrawable(context, path + "tube/down/blue/" + number + ".png");
                tubeUpBlue[i] = MainMenu.loadAssetDrawable(context, path + "tube/up/blue/" + number + ".png");
                tubeDownGreen[i] = MainMenu.loadAssetDrawable(context, path + "tube/down/green/" + number + ".png");
                tubeUpGreen[i] = MainMenu.loadAssetDrawable(context, path + "tube/up/green/" + number + ".png");

                if (frameStep == 2 && tubeDownPink.length % 2 == 0)
                    if (i + frameStep == tubeDownPink.length)
                        i = tubeDownPink.length - 3;
            }

            // The three valve colours share length 11 and one loop.
            for (int i = 0; i < valvePink.length; i += frameStep) {
                int number = i + 1;
                valvePink[i] = MainMenu.loadAssetDrawable(context, path + "valve/pink/" + number + ".png");
                valveBlue[i] = MainMenu.loadAssetDrawable(context, path + "valve/blue/" + number + ".png");
                valveGreen[i] = MainMenu.loadAssetDrawable(context, path + "valve/green/" + number + ".png");

                if (frameStep == 2 && valvePink.length % 2 == 0)
                    if (i + frameStep == valvePink.length)
                        i = valvePink.length - 3;
            }

            for (int i = 0; i < angleRightPink.length; i += frameStep) {
                int number = i + 1;
                angleRightPink[i] = MainMenu.loadAssetDrawable(context, path + "angle/right/pink/" + number + ".png");
                angleUpPink[i] = MainMenu.loadAssetDrawable(context, path + "angle/up/pink/" + number + ".png");
                angleRightBlue[i] = MainMenu.loadAssetDrawable(context, path + "angle/right/blue/" + number + ".png");
                angleUpBlue[i] = MainMenu.loadAssetDrawable(context, path + "angle/up/blue/" + number + ".png");
                angleRightGreen[i] = MainMenu.loadAssetDrawable(context, path + "angle/right/green/" + number + ".png");
                angleUpGreen[i] = MainMenu.loadAssetDrawable(context, path + "angle/up/green/" + number + ".png");

                if (frameStep == 2 && angleRightPink.length % 2 == 0)
                    if (i + frameStep == angleRightPink.length)
                        i = angleRightPink.length - 3;
            }

            // The three valve backgrounds share length 18; with step 2, ten slots each are filled,
            // ending on slot 17.
            for (int i = 0; i < valveBgPink.length; i += frameStep) {
                int number = i + 1;
                valveBgPink[i] = MainMenu.loadAssetDrawable(context, path + "valve_bg/pink/" + number + ".png");
                valveBgBlue[i] = MainMenu.loadAssetDrawable(context, path + "valve_bg/blue/" + number + ".png");
                valveBgGreen[i] = MainMenu.loadAssetDrawable(context, path + "valve_bg/green/" + number + ".png");

                if (frameStep == 2 && valveBgPink.length % 2 == 0)
                    if (i + frameStep == valveBgPink.length)
                        i = valveBgPink.length - 3;
            }

            // LOAD PINK FINISH UP
            for (int i = 0; i < finishUpPink.length; i += frameStep) {
                int number = i + 1;
                finishUpPink[i] = MainMenu.loadAssetDrawable(context, path + "finish/up/pink/" + number + ".png");
                // Red finishes are loaded alongside pink and green; in M this block is the only
                // place they are filled.
                finishUpRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/up/red/" + number + ".png");
                finishUpGreen[i] = MainMenu.loadAssetDrawable(context, path + "finish/up/green/" + number + ".png");

                if (frameStep == 2 && finishUpPink.length % 2 == 0)
                    if (i + frameStep == finishUpPink.length)
                        i = finishUpPink.length - 3;
            }

            // LOAD PINK FINISH DOWN
            for (int i = 0; i < finishDownPink.length; i += frameStep) {
                int number = i + 1;
                finishDownPink[i] = MainMenu.loadAssetDrawable(context, path + "finish/down/pink/" + number + ".png");
                finishDownRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/down/red/" + number + ".png");
                finishDownGreen[i] = MainMenu.loadAssetDrawable(context, path + "finish/down/green/" + number + ".png");

                if (frameStep == 2 && finishDownPink.length % 2 == 0)
                    if (i + frameStep == finishDownPink.length)
                        i = finishDownPink.length - 3;
            }

            // LOAD PINK, RED, GREEN FINISH LEFT AND RIGHT
            for (int i = 0; i < finishLeftPink.length; i += frameStep) {
                // Left and right finishes have 20 frames, an even count, so step 2 fills 0 to 18
                // by twos and then 19.
                int number = i + 1;
                finishLeftPink[i] = MainMenu.loadAssetDrawable(context, path + "finish/left/pink/" + number + ".png");
                finishRightPink[i] = MainMenu.loadAssetDrawable(context, path + "finish/right/pink/" + number + ".png");
                finishLeftRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/left/red/" + number + ".png");
                finishRightRed[i] = MainMenu.loadAssetDrawable(context, path + "finish/right/red/" + number + ".png");
                finishLeftGreen[i] = MainMenu.loadAssetDrawable(context, path + "finish/left/green/" + number + ".png");
                finishRightGreen[i] = MainMenu.loadAssetDrawable(context, path + "finish/right/green/" + number + ".png");

                if (frameStep == 2 && finishLeftPink.length % 2 == 0)
                    if (i + frameStep == finishLeftPink.length)
                        i = finishLeftPink.length - 3;
            }
        }

        // The mode is recorded only after loading, and registration then makes the new arrays
        // visible to buildAnimation through the map.
        loadedMode = type;
        registerDrawables();
    }

    /**
     * Rebuilds the index from scratch. Several keys share one array: each freezed key maps to the
     * same array as its plain key except for the orange angles, red tubes use the blue arrays,
     * blue finishes use the red arrays, and the red portal uses the blue portal. Null fields are
     * stored as null values, which buildAnimation treats like a missing key.
     */
    private static void registerDrawables() {
        drawablesByPath = new HashMap<>();
        // red tubes
        drawablesByPath.put("tube/down/red", tubeDownBlue);
        drawablesByPath.put("tube/down_freezed/red", tubeDownBlue);
        drawablesByPath.put("tube/up/red", tubeUpBlue);
        drawablesByPath.put("tube/up_freezed/red", tubeUpBlue);
        // pink tubes
        drawablesByPath.put("tube/down/pink", tubeDownPink);
        drawablesByPath.put("tube/down_freezed/pink", tubeDownPink);
        drawablesByPath.put("tube/up/pink", tubeUpPink);
        drawablesByPath.put("tube/up_freezed/pink", tubeUpPink);
        // blue tubes
        drawablesByPath.put("tube/down/blue", tubeDownBlue);
        drawablesByPath.put("tube/down_freezed/blue", tubeDownBlue);
        drawablesByPath.put("tube/up/blue", tubeUpBlue);
        drawablesByPath.put("tube/up_freezed/blue", tubeUpBlue);
        // green tubes
        drawablesByPath.put("tube/down/green", tubeDownGreen);
        drawablesByPath.put("tube/down_freezed/green", tubeDownGreen);
        drawablesByPath.put("tube/up/green", tubeUpGreen);
        drawablesByPath.put("tube/up_freezed/green", tubeUpGreen);
        // red angles
        drawablesByPath.put("angle/right/red", angleRightRed);
        drawablesByPath.put("angle/right_freezed/red", angleRightRed);
        drawablesByPath.put("angle/up/red", angleUpRed);
        drawablesByPath.put("angle/up_freezed/red", angleUpRed);
        // pink angles
        drawablesByPath.put("angle/right/pink", angleRightPink);
        drawablesByPath.put("angle/right_freezed/pink", angleRightPink);
        drawablesByPath.put("angle/up/pink", angleUpPink);
        drawablesByPath.put("angle/up_freezed/pink", angleUpPink);
        // blue angles
        drawablesByPath.put("angle/right/blue", angleRightBlue);
        drawablesByPath.put("angle/right_freezed/blue", angleRightBlue);
        drawablesByPath.put("angle/up/blue", angleUpBlue);
        drawablesByPath.put("angle/up_freezed/blue", angleUpBlue);
        // green angles
        drawablesByPath.put("angle/right/green", angleRightGreen);
        drawablesByPath.put("angle/right_freezed/green", angleRightGreen);
        drawablesByPath.put("angle/up/green", angleUpGreen);
        drawablesByPath.put("angle/up_freezed/green", angleUpGreen);
        // pressure orange angles
        drawablesByPath.put("angle/right/orange", angleRightOrange);
        drawablesByPath.put("angle/right_freezed/orange", angleRightFreezedOrange);
        drawablesByPath.put("angle/up/orange", angleUpOrange);
        drawablesByPath.put("angle/up_freezed/orange", angleUpFreezedOrange);
        // red main valve
        drawablesByPath.put("valve/red", valveRed);
        drawablesByPath.put("valve_bg/red", valveBgRed);
        // multi pipe main valves
        drawablesByPath.put("valve/pink", valvePink);
        drawablesByPath.put("valve_bg/pink", valveBgPink);
        drawablesByPath.put("valve/blue", valveBlue);
        drawablesByPath.put("valve_bg/blue", valveBgBlue);
        drawablesByPath.put("valve/green", valveGreen);
        drawablesByPath.put("valve_bg/green", valveBgGreen);
        // pressure main valves
        drawablesByPath.put("valve/orange", valveOrange);
        drawablesByPath.put("valve_bg/orange", valveBgOrange);
        // finish lines
        drawablesByPath.put("finish/up/red", finishUpRed);
        drawablesByPath.put("finish/down/red", finishDownRed);
        drawablesByPath.put("finish/right/red", finishRightRed);
        drawablesByPath.put("finish/left/red", finishLeftRed);
        // finish lines
        drawablesByPath.put("finish/up/pink", finishUpPink);
        drawablesByPath.put("finish/down/pink", finishDownPink);
        drawablesByPath.put("finish/right/pink", finishRightPink);
        drawablesByPath.put("finish/left/pink", finishLeftPink);
        // Blue finish keys point at the red finish arrays.
        drawablesByPath.put("finish/up/blue", finishUpRed);
        drawablesByPath.put("finish/down/blue", finishDownRed);
        drawablesByPath.put("finish/right/blue", finishRightRed);
        drawablesByPath.put("finish/left/blue", finishLeftRed);
        drawablesByPath.put("finish/up/green", finishUpGreen);
        drawablesByPath.put("finish/down/green", finishDownGreen);
        drawablesByPath.put("finish/right/green", finishRightGreen);
        drawablesByPath.put("finish/left/green", finishLeftGreen);
        // fire finish lines
        drawablesByPath.put("finish/up/f", finishUpF);
        drawablesByPath.put("finish/down/f", finishDownF);
        drawablesByPath.put("finish/right/f", finishRightF);
        drawablesByPath.put("finish/left/f", finishLeftF);

        // teleports
        drawablesByPath.put("portal/blue", portalBlue);
        // The red portal key plays the blue portal frames.
        drawablesByPath.put("portal/red", portalBlue);
        drawablesByPath.put("portal/pink", portalPink);
        drawablesByPath.put("portal/green", portalGreen);

        // wrong path animations
        drawablesByPath.put("wrong_path_animation/", wrongPathFrames);
    }

    /**
     * Looks up frames by key and returns null when the key is absent or its array is null; from is
     * the first slot used and multiple scales the total time. Each frame lasts frameDuration *
     * multiple / ((length - from) / frameStep + 1) ms, using integer division. With step 2 and
     * from 0, the divisor equals the number of frames added: length 22 gives 12 frames of 300 / 12
     * = 25 ms. With step 1 it is one more than the frame count: 300 / 23 = 13 ms over 22 frames,
     * 286 ms in all.
     */
    private AnimationDrawable buildAnimation(String type, int from, int multiple) {
        System.out.println("ANIMATION__ path = " + type);
        Drawable[] animationDrawables = drawablesByPath.get(type);
        System.out.println("ANIMATION__ drawables = " + Arrays.toString(animationDrawables));
        if (animationDrawables == null) {
            return null;
        }
        AnimationDrawable returnAnimation = new AnimationDrawable();
        // One-shot, so the sequence plays once and stays on its last frame instead of looping.
        returnAnimation.setOneShot(true);
        // The walk uses the same frameStep as loading, because the slots that loading skipped are
        // null.
        for (int i = from; i < animationDrawables.length; i += frameStep) {
            // Skips slot length - 2 of an odd-length array at step 2, a slot that loading left
            // null. The walk reaches that slot only when from is odd.
            if (frameStep == 2 && i == animationDrawables.length - 2 && animationDrawables.length % 2 != 0)
                continue;
            if (Build.VERSION.SDK_INT >= 21)
                returnAnimation.addFrame(animationDrawables[i], frameDuration * multiple / ((animationDrawables.length - from) / frameStep + 1));
            else
                returnAnimation.addFrame(animationDrawables[i], frameDuration * multiple / ((animationDrawables.length - from) / frameStep + 1));

            // Same end adjustment as in loading, so even-length arrays also finish on their last,
            // filled slot.
            if (frameStep == 2 && animationDrawables.length % 2 == 0)
                if (i + frameStep == animationDrawables.length)
                    i = animationDrawables.length - 3;
        }
        System.out.println("ANIMATION__ path & anim = " + type + " " + returnAnimation);
        return returnAnimation;
    }

    /**
     * Static, so one call changes the colour for all instances and for every later build.
     */
    public static void setPipeColor(Board.PipeColor color) {
        pipeColor = color;
        System.out.println("Color__ = " + pipeColor);
    }

    /**
     * Drops the fire finish references; once re-registered, those keys map to null.
     */
    private static void releaseFireDrawables() {
        finishUpF = null;
        finishDownF = null;
        finishRightF = null;
        finishLeftF = null;
        System.out.println("ANIMATION_LOADER = setNullFireModeUnusedDrawables");
    }

    /**
     * Drops the pink and green arrays, and the multi-colour blue tube, valve, background, angle
     * and finish arrays; the first mode block reloads the blue tubes right after. The red
     * finishes, red valve and red angles are kept.
     */
    private static void releaseMultivalveDrawables() {
        tubeDownPink = null;
        tubeUpPink = null;
        tubeDownBlue = null;
        tubeUpBlue = null;
        tubeDownGreen = null;
        tubeUpGreen = null;
        valvePink = null;
        valveBlue = null;
        valveGreen = null;
        angleRightPink = null;
        angleUpPink = null;
        angleRightBlue = null;
        angleUpBlue = null;
        angleRightGreen = null;
        angleUpGreen = null;
        valveBgPink = null;
        valveBgBlue = null;
        valveBgGreen = null;
        finishUpPink = null;
        finishUpGreen = null;
        finishDownPink = null;
        finishDownGreen = null;
        finishLeftPink = null;
        finishRightPink = null;
        finishRightGreen = null;
        finishLeftGreen = null;
        System.out.println("ANIMATION_LOADER = setNullMultivalveModeUnusedDrawables");
    }

    /**
     * Clears the orange pressure valve, background and angle arrays, freezed ones included.
     */
    private static void releasePressureDrawables() {
        valveOrange = null;
        angleRightOrange = null;
        angleRightFreezedOrange = null;
        angleUpOrange = null;
        angleUpFreezedOrange = null;
        valveBgOrange = null;
        System.out.println("ANIMATION_LOADER = setNullPressureModeUnusedDrawables");
    }

    /**
     * Uses all 21 character frames whatever frameStep is, read straight from the static array
     * rather than through the map. Each frame lasts frameDuration * 5 / 22 ms: 300 gives 68 ms,
     * about 1.4 s in all, followed by 10 ms of the transparent frame.
     */
    public AnimationDrawable buildCharacterAnimation(GameMode gm) {
        AnimationDrawable returnAnimation = new AnimationDrawable();
        returnAnimation.setOneShot(true);
        System.out.println("ANIMATION__ character");
        Drawable[] drawables = characterFrames;
        for (int i = 0; i < drawables.length; i++) {
            if (Build.VERSION.SDK_INT >= 21)
                returnAnimation.addFrame(drawables[i],
                        frameDuration * 5 / (drawables.length + 1));
            else
                returnAnimation.addFrame(drawables[i],
                        frameDuration * 5 / (drawables.length + 1));
        }
        returnAnimation.addFrame(transparentFrame, 10);
        return returnAnimation;
    }

    public Board.PipeColor getPipeColor() {
        return pipeColor;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    /**
     * Builds the colour key first, so pipeColor must be non-null even in fire mode. For F the fire
     * frames are returned whatever the colour.
     */
    public AnimationDrawable buildFinishDownAnimation() {
        String typePath = "finish/down/" + pipeColor.toString().toLowerCase(Locale.US);
        if (mode == GameMode.F)
            return buildAnimation("finish/down/f", 0, 1);
        return buildAnimation(typePath, 0, 1);
    }

    public AnimationDrawable buildFinishLeftAnimation() {
        String typePath = "finish/left/" + pipeColor.toString().toLowerCase(Locale.US);
        if (mode == GameMode.F)
            return buildAnimation("finish/left/f", 0, 1);
        return buildAnimation(typePath, 0, 1);
    }

    public AnimationDrawable buildFinishRightAnimation() {
        String typePath = "finish/right/" + pipeColor.toString().toLowerCase(Locale.US);
        if (mode == GameMode.F)
            return buildAnimation("finish/right/f", 0, 1);
        return buildAnimation(typePath, 0, 1);
    }

    public AnimationDrawable buildFinishUpAnimation() {
        String typePath = "finish/up/" + pipeColor.toString().toLowerCase(Locale.US);
        if (mode == GameMode.F)
            return buildAnimation("finish/up/f", 0, 1);
        return buildAnimation(typePath, 0, 1);
    }

    /**
     * Returns null when no portal array is registered for the colour; the red key reuses the blue
     * portal frames.
     */
    public AnimationDrawable buildPortalAnimation() {
        System.out.println("ANIMATION_LOADER = portal");
        String typePath = "portal/" + pipeColor.toString().toLowerCase(Locale.US);
        return buildAnimation(typePath, 0, 1);
    }

    /**
     * For red this reads the valve frames loaded by the first mode block; the other colours come
     * from the multi-colour block.
     */
    AnimationDrawable buildValveAnimation(boolean freezed) {
        String typePath = "valve/" + pipeColor.toString().toLowerCase(Locale.US);
        System.out.println("ANIMATION_LOADER = " + typePath);
        return buildAnimation(typePath, 0, 1);
    }

    /**
     * The red background key plays frames read from the blue background files.
     */
    AnimationDrawable buildValveBgAnimation(int frame) {
        String typePath = "valve_bg/" + pipeColor.toString().toLowerCase(Locale.US);
        return buildAnimation(typePath, 0, 1);
    }

    /**
     * true selects the angle/up_freezed key and false the plain angle/up key. The two keys share
     * one array for every colour except orange.
     */
    AnimationDrawable buildAngleUpAnimation(boolean pressure) {
        String pressureTypePath = "angle/up/" + pipeColor.toString().toLowerCase(Locale.US);
        String freezedTypePath = "angle/up_freezed/"
                + pipeColor.toString().toLowerCase(Locale.US);
        if (pressure)
            return buildAnimation(freezedTypePath, 0, 1);
        else
            return buildAnimation(pressureTypePath, 0, 1);
    }

    /**
     * Same selection as the up angle: only orange has distinct freezed frames, so for other
     * colours the flag changes the key but not the frames.
     */
    AnimationDrawable buildAngleRightAnimation(boolean freezed) {
        String pressureTypePath = "angle/right/" + pipeColor.toString().toLowerCase(Locale.US);
        String freezedTypePath = "angle/right_freezed/"
                + pipeColor.toString().toLowerCase(Locale.US);
        if (freezed)
            return buildAnimation(freezedTypePath, 0, 1);
        return buildAnimation(pressureTypePath, 0, 1);
    }

    /**
     * The freezed and plain tube keys map to the same arrays, so the flag changes only which key
     * is looked up.
     */
    AnimationDrawable buildTubeDownAnimation(boolean freezed) {
        String pressureTypePath = "tube/down/" + pipeColor.toString().toLowerCase(Locale.US);
        String freezedTypePath = "tube/down_freezed/"
                + pipeColor.toString().toLowerCase(Locale.US);
        if (freezed)
            return buildAnimation(freezedTypePath, 0, 1);
        else
            return buildAnimation(pressureTypePath, 0, 1);
    }

    AnimationDrawable buildTubeUpAnimation(boolean freezed) {
        String pressureTypePath = "tube/up/" + pipeColor.toString().toLowerCase(Locale.US);
        String freezedTypePath = "tube/up_freezed/"
                + pipeColor.toString().toLowerCase(Locale.US);
        if (freezed)
            return buildAnimation(freezedTypePath, 0, 1);
        else
            return buildAnimation(pressureTypePath, 0, 1);
    }

    /**
     * Uses all 19 frames whatever frameStep is, each lasting frameDuration * 5 / 20 ms: 200 gives
     * 50 ms, 950 ms in all, followed by 10 ms of the transparent frame.
     */
    public AnimationDrawable buildWrongPathAnimation() {
        AnimationDrawable returnAnimation = new AnimationDrawable();
        returnAnimation.setOneShot(true);
        for (int i = 0; i < wrongPathFrames.length; i++) {
            if (Build.VERSION.SDK_INT >= 21)
                returnAnimation.addFrame(wrongPathFrames[i], frameDuration * 5 / (wrongPathFrames.length + 1));
            else
                returnAnimation.addFrame(wrongPathFrames[i], frameDuration * 5 / (wrongPathFrames.length + 1));
        }
        returnAnimation.addFrame(transparentFrame, 10);
        return returnAnimation;
    }

    /**
     * Only animations built after this call use the new value, because each frame's duration is
     * fixed when addFrame is called.
     */
    public void setFrameDuration(int dur) {
        this.frameDuration = dur;
    }

}
