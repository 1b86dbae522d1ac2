package com.dralavia.waterpipespuzzle.gameplays;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Drives the water-flow animation along path, one step per run. movesLeft counts the steps already
 * taken, postedSteps the steps handed to the UI thread, and stepCount is the end.
 */
class AnimationTimerTask extends TimerTask {
    final PlumberGamePlay gamePlay;
    final int stepCount;
    final ArrayList path;
    private int postedSteps;

    AnimationTimerTask(PlumberGamePlay p_gamePlay, int p_stepCount, ArrayList p_path) {
        gamePlay = p_gamePlay;
        stepCount = p_stepCount;
        path = p_path;
    }

    @Override
    public void run() {
        // The step is posted to the UI thread and runs later, so the movesLeft checks below read a
        // value that step has not yet incremented; postedSteps keeps the posts within the path.
        if (postedSteps < stepCount) {
            postedSteps++;
            gamePlay.runOnUiThread(new AnimationStepRunnable(this));
        }

        if (gamePlay.movesLeft >= stepCount) {
            try {
                if (gamePlay.mediaPlayer != null && gamePlay.mediaPlayer.isPlaying()) {
                    gamePlay.mediaPlayer.pause();
                    gamePlay.mediaPlayer.seekTo(0);
                }
            } catch (IllegalStateException e) {
            }
        }
        // At the end, the timer is cancelled before the finish runnable is posted, so no further
        // steps queue behind it.
        if (gamePlay.movesLeft >= stepCount) {
            gamePlay.cancelAnimationTimer();
            System.out.println("ANIMATION_DELAY FINISH_WAIT_TIME");
            gamePlay.runOnUiThread(new AnimationFinishRunnable(this));
        }
    }
}
