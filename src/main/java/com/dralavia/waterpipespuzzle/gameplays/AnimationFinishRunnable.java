package com.dralavia.waterpipespuzzle.gameplays;

import android.view.View;

/**
 * Final UI step once all steps ran. A completed board moves on to the next-level ad. Otherwise,
 * the flow stops (the level timer runs on), the water sound is reloaded and the path tube images
 * are reset to the unfilled state.
 */
class AnimationFinishRunnable implements Runnable {
    final AnimationTimerTask timerTask;

    AnimationFinishRunnable(AnimationTimerTask p_timerTask) {
        timerTask = p_timerTask;
    }

    @Override
    public void run() {
        timerTask.gamePlay.flowInterrupted = false;
        if (timerTask.gamePlay.bottomButton != null)
            timerTask.gamePlay.bottomButton.setVisibility(View.INVISIBLE);
        timerTask.gamePlay.hidePanel();

        if (timerTask.gamePlay.boardCompleted) {
            timerTask.gamePlay.showNextLevelAd();
        } else {
            timerTask.gamePlay.stopGameTimer();
            timerTask.gamePlay.reloadWaterSound();
            timerTask.gamePlay.setTubeImages(timerTask.path, false);
        }
    }
}
