/*
 * Posts a PressureTickRunnable to the UI thread on each timer tick and skips ticks while
 * gamePlay.isPaused, so paused time adds nothing to startTime.
 */
package com.dralavia.waterpipespuzzle.gameplays;

import java.util.TimerTask;

class PressureTimerTask extends TimerTask {
    final PlumberGamePlay gamePlay;
    final float tickSeconds;

    PressureTimerTask(PlumberGamePlay p_gamePlay, float p_tickSeconds) {
        gamePlay = p_gamePlay;
        tickSeconds = p_tickSeconds;
    }

    @Override
    public void run() {
        if (gamePlay.isPaused) return;
        gamePlay.runOnUiThread(new PressureTickRunnable(this));
    }
}
