/*
 * Turns one filled cell into view changes: the constructor reads the cell's type, flow direction
 * and quarter-turn angle, paints the matching TubeView layer with the loader's pipe color, and
 * either marks the tube finished at once, when the frame duration is 0, or installs a freshly
 * built animation on that layer. It then reads that layer's drawable back as the animation to run,
 * and start, called afterwards, begins it. AnimationLoader supplies the color, the duration and
 * every builder; the TubeView grid is changed in place, so the constructor's effects stay even if
 * start is never called.
 */
package com.dralavia.waterpipespuzzle;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;

import java.util.Objects;

/**
 * Picks and installs the fill animation for one board cell from its tile type, flow direction and
 * rotation, and keeps the chosen AnimationDrawable so start can run it later.
 */
public class PipeFiller {
    /**
     * The drawable start runs: either the empty one made first in the constructor or the one read
     * back from the filled layer at its end.
     */
    private AnimationDrawable animation;

    /**
     * fillerPipe.row and column must index into both pipesAngles and tubeViews; pipesAngles holds
     * quarter turns compared against 0 to 3 below, and colorIndex is used only by the valve
     * background.
     */
    public PipeFiller(AnimationLoader loader, PipeCell fillerPipe, Integer[][] pipesAngles, TubeView[][] tubeViews, int colorIndex) throws OutOfMemoryError, NullPointerException {
        // Set before any early return, so the field is never null after the zero-duration paths;
        // start then starts this empty drawable.
        animation = new AnimationDrawable();
        // A null loader fails here, before any view is touched.
        Objects.requireNonNull(loader);

        int row = fillerPipe.row;
        int column = fillerPipe.column;
        TileType tileType = fillerPipe.type;

        TubeView tubeView = (TubeView) tubeViews[row][column];
        // Both layers get software rendering for every tile type, including tiles that fill only
        // one layer and paths that return early.
        tubeView.getMainImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tubeView.getSecondImage().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // True when the new animation was placed on the second image layer
        boolean animateSecondImage = false;
        // Each case paints the layer being filled, then returns with no animation when the frame
        // duration is 0, otherwise installs a new animation on that layer. setTubesFinishedStates
        // gets true after a first-color fill and false after a fill that set only the second
        // color.
        switch (tileType) {
            // Single layer: UP and RIGHT share the up animation, DOWN and LEFT the down one; the
            // view's frozen state is passed to the builder.
            case TUBE:
                ((TubeView) tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                if(loader.getFrameDuration() == 0) {
                    ((TubeView) tubeViews[row][column]).setTubesFinishedStates(true);
                    return;
                }
                switch (fillerPipe.direction) {
                    case UP:
                    case RIGHT:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildTubeUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        break;
                    case DOWN:
                    case LEFT:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildTubeDownAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        break;
                }
                break;
            // One finish animation per direction, built without the frozen state.
            case END_TUBE:
                ((TubeView) tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                if(loader.getFrameDuration() == 0) {
                    ((TubeView) tubeViews[row][column]).setTubesFinishedStates(true);
                    return;
                }
                switch (fillerPipe.direction) {
                    case UP:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildFinishUpAnimation());
                        break;
                    case RIGHT:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildFinishRightAnimation());
                        break;
                    case DOWN:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildFinishDownAnimation());
                        break;
                    case LEFT:
                        ((TubeView) tubeViews[row][column]).getMainImage()
                                .setImageDrawable(loader.buildFinishLeftAnimation());
                        break;
                }
                break;
            case ANGLE:
                ((TubeView) tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                if(loader.getFrameDuration() == 0) {
                    ((TubeView) tubeViews[row][column]).setTubesFinishedStates(true);
                    return;
                }
                // Each direction accepts two angles, one mapped to the up builder and one to the
                // right builder; e.g. RIGHT with angle 1 builds the up animation. Any other angle
                // builds nothing, so the main image keeps its old drawable and the read-back after
                // the switch gets that one.
                switch (fillerPipe.direction) {
                    case UP:
                        if(pipesAngles[row][column] == 0) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else if(pipesAngles[row][column] == 3) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    case RIGHT:
                        if(pipesAngles[row][column] == 0) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else if(pipesAngles[row][column] == 1) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    case DOWN:
                        if(pipesAngles[row][column] == 1) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else if(pipesAngles[row][column] == 2) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    case LEFT:
                        if(pipesAngles[row][column] == 2) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else if(pipesAngles[row][column] == 3) {
                            ((TubeView) tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                }
                break;
            // Angle 0 against any nonzero angle decides which layer fills. Example: UP with angle
            // 0 paints the first color and plays the up animation on the main image; UP with angle
            // 1 paints the second color and plays the down animation on the second image.
            case DOUBLE_TUBE:
                switch (fillerPipe.direction) {
                    case UP:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            tubeViews[row][column].getMainImage()
                                    .setImageDrawable(loader.buildTubeUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            tubeViews[row][column].getSecondImage()
                                    .setImageDrawable(loader.buildTubeDownAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        }
                        break;
                    // Reversed from UP: angle 0 fills the second layer here, any other angle the
                    // main one, both with the up animation.
                    case RIGHT:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            tubeViews[row][column].getSecondImage()
                                    .setImageDrawable(loader.buildTubeUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        } else {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            tubeViews[row][column].getMainImage()
                                    .setImageDrawable(loader.buildTubeUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    // Angle 0 plays the down animation on the main layer; any other angle plays
                    // the up animation on the second layer.
                    case DOWN:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            tubeViews[row][column].getMainImage()
                                    .setImageDrawable(loader.buildTubeDownAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            tubeViews[row][column].getSecondImage()
                                    .setImageDrawable(loader.buildTubeUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        }
                        break;
                    // Angle 0 fills the second layer, any other angle the main one, both with the
                    // down animation.
                    case LEFT:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            tubeViews[row][column].getSecondImage()
                                    .setImageDrawable(loader.buildTubeDownAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        } else {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            tubeViews[row][column].getMainImage()
                                    .setImageDrawable(loader.buildTubeDownAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                }
                break;
            // UP and DOWN switch layers on the angle; RIGHT always fills the main layer and LEFT
            // always the second, where the angle only picks the up or right builder.
            case DOUBLE_ANGLE:
                switch (fillerPipe.direction) {
                    case UP:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            (tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            (tubeViews[row][column]).getSecondImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        }
                        break;
                    // Both branches paint the first color on the main image; angle 0 picks the
                    // right builder, any other angle the up builder.
                    case RIGHT:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            (tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            (tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    // Angle 0 plays the up builder on the second layer; any other angle plays the
                    // right builder on the main layer.
                    case DOWN:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            (tubeViews[row][column]).getSecondImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                            animateSecondImage = true;
                        } else {
                            (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(true);
                                return;
                            }
                            (tubeViews[row][column]).getMainImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        break;
                    // Both branches fill the second layer; angle 0 picks the right builder, any
                    // other angle the up builder.
                    case LEFT:
                        if((pipesAngles[row][column] == 0)) {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            (tubeViews[row][column]).getSecondImage()
                                    .setImageDrawable(loader.buildAngleRightAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        } else {
                            (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                            if(loader.getFrameDuration() == 0) {
                                (tubeViews[row][column]).setTubesFinishedStates(false);
                                return;
                            }
                            (tubeViews[row][column]).getSecondImage()
                                    .setImageDrawable(loader.buildAngleUpAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                        }
                        // Set after the inner if, because either branch fills the second layer.
                        animateSecondImage = true;
                        break;
                }
                break;
            // Paints both layers and marks finished with true on zero duration; the main image
            // gets the background animation built for colorIndex, the second image the valve
            // animation.
            case VALVE:
                (tubeViews[row][column]).setFirstColor(loader.getPipeColor());
                (tubeViews[row][column]).setSecondColor(loader.getPipeColor());
                if(loader.getFrameDuration() == 0) {
                    (tubeViews[row][column]).setTubesFinishedStates(true);
                    return;
                }
                (tubeViews[row][column]).getMainImage()
                        .setImageDrawable(loader.buildValveBgAnimation(colorIndex));
                (tubeViews[row][column]).getSecondImage()
                        .setImageDrawable(loader.buildValveAnimation(((TubeView) tubeViews[row][column]).isFrozen()));
                break;
            // Sets no color and has no zero-duration check, so the portal animation is installed
            // even when the frame duration is 0.
            case PORTAL:
                (tubeViews[row][column]).getSecondImage()
                        .setImageDrawable(loader.buildPortalAnimation());
                animateSecondImage = true;
                break;
        }

        // Reads back the drawable of the layer just filled; if it is not an AnimationDrawable the
        // ClassCastException is swallowed and the field keeps the empty drawable from the top.
        try {
            AnimationDrawable mDrawable;
            if(animateSecondImage) {
                mDrawable = (AnimationDrawable) tubeViews[row][column].getSecondImage()
                        .getDrawable();
            } else {
                mDrawable = (AnimationDrawable) tubeViews[row][column].getMainImage()
                        .getDrawable();
            }
            // For a valve this is the main image's background animation, since the valve case
            // leaves animateSecondImage false.
            animation = mDrawable;

            // The valve's second image starts right away; only the stored main-image animation
            // waits for start.
            if (tileType == TileType.VALVE) {
                ((AnimationDrawable) tubeViews[row][column].getSecondImage()
                        .getDrawable()).start();
            }
        } catch(NullPointerException | ClassCastException e) {}
    }

    /**
     * Call only after construction; it starts just the stored drawable, since a valve's second
     * layer is already running.
     */
    public void start() {
        animation.start();
    }

}
