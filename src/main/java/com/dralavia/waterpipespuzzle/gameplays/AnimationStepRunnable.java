/*
 * Runs one step of the water-flow animation on the UI thread. AnimationTimerTask posts it once per
 * tick, and it advances movesLeft, the step counter that AnimationTimerTask also reads to decide
 * when to post AnimationFinishRunnable. A run may first wrap up the level when the board is solved
 * and animationLoader reports no fill animation. It then fills the path cell at index movesLeft,
 * with last-step handling that depends on the game mode. Allocation or null failures cancel the
 * animation timer and finish the activity.
 */
package com.dralavia.waterpipespuzzle.gameplays;

import android.view.View;

import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.PipeFiller;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.SwitcherCell;
import com.dralavia.waterpipespuzzle.model.TileType;

class AnimationStepRunnable implements Runnable {
    /**
     * Shared task that gives access to gamePlay, the path of PipeCell steps and stepCount.
     */
    final AnimationTimerTask timerTask;

    AnimationStepRunnable(AnimationTimerTask p_timerTask) {
        timerTask = p_timerTask;
    }

    @Override
    public void run() {
        // The water sound starts only on the first step, when movesLeft is 0, and only when sound
        // is enabled.
        if (timerTask.gamePlay.movesLeft == 0 && timerTask.gamePlay.mediaPlayer != null && timerTask.gamePlay.soundEnabled)
            timerTask.gamePlay.mediaPlayer.start();
        // The level counts as complete only when the board is solved and animationLoader builds no
        // fill animation any more (frame duration 0, as after a skip).
        if (timerTask.gamePlay.board != null && timerTask.gamePlay.board.isSolved()
                && timerTask.gamePlay.animationLoader != null && timerTask.gamePlay.animationLoader.getFrameDuration() == 0) {
            timerTask.gamePlay.cancelAnimationTimer();

            timerTask.gamePlay.flowInterrupted = false;
            // Pausing and rewinding to position 0 leaves the water sound ready to play from its
            // beginning.
            if (timerTask.gamePlay.mediaPlayer != null && timerTask.gamePlay.mediaPlayer.isPlaying()) {
                timerTask.gamePlay.mediaPlayer.pause();
                timerTask.gamePlay.mediaPlayer.seekTo(0);
            }
            if (timerTask.gamePlay.bottomButton != null)
                timerTask.gamePlay.bottomButton.setVisibility(View.INVISIBLE);

            if (timerTask.gamePlay.levelData.getMode() == GameMode.P) {
                // In mode P, a run before the last step syncs the presented board up to movesLeft,
                // and a run from the last step on fills the rest of the path. With stepCount 5,
                // movesLeft 3 syncs, while movesLeft 4 covers path cells 4 to path.size()-1.
                if (timerTask.gamePlay.movesLeft < timerTask.stepCount - 1)
                    timerTask.gamePlay.syncPresentedBoard(timerTask.path, timerTask.gamePlay.movesLeft);
                else {
                    timerTask.gamePlay.stopGameTimer();
                    // Builds a PipeFiller for each remaining cell, and start is not called on
                    // these, unlike the per-step fills below.
                    for (int i = timerTask.gamePlay.movesLeft; i < timerTask.path.size(); i++) {
                        try {
                            new PipeFiller(timerTask.gamePlay.animationLoader, (PipeCell)timerTask.path.get(i), timerTask.gamePlay.rotations, timerTask.gamePlay.cells, timerTask.gamePlay.coins);
                        } catch (OutOfMemoryError e) {
                            // On failure the timer is cancelled and the activity finished, and
                            // returning skips the movesLeft increment at the end.
                            timerTask.gamePlay.cancelAnimationTimer();
                            timerTask.gamePlay.finish();
                            return;
                        } catch (NullPointerException e) {
                            timerTask.gamePlay.cancelAnimationTimer();
                            timerTask.gamePlay.finish();
                            return;
                        }
                    }
                    timerTask.gamePlay.hidePanel();
                    if (timerTask.gamePlay.boardCompleted)
                        timerTask.gamePlay.showNextLevelAd();
                }
            } else {
                // Other modes only sync the presented board.
                timerTask.gamePlay.syncPresentedBoard(timerTask.path, timerTask.gamePlay.movesLeft);
            }
        }
        // A run at or past stepCount only increments movesLeft, which AnimationTimerTask compares
        // with stepCount before posting AnimationFinishRunnable.
        if (timerTask.gamePlay.movesLeft < timerTask.stepCount) {
            // The last step ends the path's flow: the pressure gauge steps in mode P, and in mode F
            // the put-out-fire sound plays with a final fill.
            if (timerTask.gamePlay.movesLeft == timerTask.stepCount - 1 && timerTask.gamePlay.levelData.getMode() == GameMode.P) {
                // Both last-step branches pause and rewind the water sound as the path's flow
                // ends.
                if (timerTask.gamePlay.mediaPlayer != null && timerTask.gamePlay.mediaPlayer.isPlaying()) {
                    timerTask.gamePlay.mediaPlayer.pause();
                    timerTask.gamePlay.mediaPlayer.seekTo(0);
                }
                System.out.println("PRESSURE_COUNT from timer");
                try {
                    // Only OutOfMemoryError is caught here and there is no return, so movesLeft is
                    // still incremented after finish.
                    timerTask.gamePlay.animatePressure(timerTask.gamePlay.board.countConstructedPaths(), 0);
                } catch (OutOfMemoryError e) {
                    timerTask.gamePlay.finish();
                }
            } else if (timerTask.gamePlay.movesLeft == timerTask.stepCount - 1 && timerTask.gamePlay.levelData.getMode() == GameMode.F) {
                if (timerTask.gamePlay.mediaPlayer != null && timerTask.gamePlay.mediaPlayer.isPlaying()) {
                    timerTask.gamePlay.mediaPlayer.pause();
                    timerTask.gamePlay.mediaPlayer.seekTo(0);
                }
                if (timerTask.gamePlay.soundEnabled)
                    timerTask.gamePlay.adHelper.playPutOutFire();
                try {
                    new PipeFiller(timerTask.gamePlay.animationLoader, (PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft), timerTask.gamePlay.rotations, timerTask.gamePlay.cells, timerTask.gamePlay.coins).start();
                } catch (OutOfMemoryError e) {
                    timerTask.gamePlay.cancelAnimationTimer();
                    timerTask.gamePlay.finish();
                    return;
                } catch (NullPointerException e) {
                    timerTask.gamePlay.cancelAnimationTimer();
                    timerTask.gamePlay.finish();
                    return;
                }
            } else {
                try {
                    // A color-switcher cell sets the water color from the path step's direction:
                    // UP or RIGHT takes the switcher's first color, and DOWN or LEFT takes its
                    // second. Both AnimationLoader and selectedColor receive that color before
                    // this cell's PipeFiller is started.
                    if (timerTask.gamePlay.board.getCell(((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).row, ((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).column).getType() == TileType.COLOR_SWITCHER) {
                        switch (((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).direction) {
                            case UP:
                            case RIGHT:
                                AnimationLoader.setPipeColor(((SwitcherCell)timerTask.gamePlay.board.getCell(((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).row, ((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).column)).getFirstColor());
                                timerTask.gamePlay.selectedColor = ((SwitcherCell)timerTask.gamePlay.board.getCell(((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).row, ((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).column)).getFirstColor();

                                break;
                            case DOWN:
                            case LEFT:
                                AnimationLoader.setPipeColor(((SwitcherCell)timerTask.gamePlay.board.getCell(((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).row, ((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).column)).getSecondColor());
                                timerTask.gamePlay.selectedColor = ((SwitcherCell)timerTask.gamePlay.board.getCell(((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).row, ((PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft)).column)).getSecondColor();
                                break;
                        }
                    }
                    // Every step before the last, switcher or not, starts a fill of the cell at
                    // index movesLeft.
                    new PipeFiller(timerTask.gamePlay.animationLoader, (PipeCell)timerTask.path.get(timerTask.gamePlay.movesLeft), timerTask.gamePlay.rotations, timerTask.gamePlay.cells, timerTask.gamePlay.coins).start();
                } catch (OutOfMemoryError e) {
                    timerTask.gamePlay.cancelAnimationTimer();
                    timerTask.gamePlay.finish();
                    return;
                } catch (NullPointerException e) {
                    timerTask.gamePlay.cancelAnimationTimer();
                    timerTask.gamePlay.finish();
                    return;
                }
            }
        }
        // The increment runs on the UI thread after the step's work, so AnimationTimerTask's next
        // check of movesLeft counts this step as taken.
        timerTask.gamePlay.movesLeft++;
    }
}
