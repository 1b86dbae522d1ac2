package com.dralavia.waterpipespuzzle.gameplays;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.characterinfo.GameOverDialog;
import com.dralavia.waterpipespuzzle.model.TileKind;

import java.util.ArrayList;

class PressureTickRunnable implements Runnable {
    final PressureTimerTask timerTask;

    PressureTickRunnable(PressureTimerTask p_timerTask) {
        timerTask = p_timerTask;
    }

    @Override
    public void run() {
        // The zero check runs before the increment, so all three star images are reset only on the
        // very first tick.
        if (timerTask.gamePlay.startTime == 0) {
            timerTask.gamePlay.bonusImage.setBackgroundResource(R.drawable.timer_star);
            timerTask.gamePlay.secondIcon.setBackgroundResource(R.drawable.timer_star);
            timerTask.gamePlay.star3Image.setBackgroundResource(R.drawable.timer_star);
        }
        // startTime accumulates elapsed milliseconds per tick, and the star thresholds below
        // compare it with ==. The tick length must divide secondsPerStar*1000 exactly, or a
        // threshold is stepped over and never fires.
        timerTask.gamePlay.startTime += (long) (timerTask.tickSeconds*1000);
        // The bar shrinks linearly from timerBarWidth to 0 over three star periods. With width
        // 300 and 10 seconds per star, after 15000 ms the width is 300 - 15000*300/30000 = 150.
        int timerWaterWidth = Math.max(0, timerTask.gamePlay.timerBarWidth - (int) (timerTask.gamePlay.startTime*timerTask.gamePlay.timerBarWidth/(timerTask.gamePlay.levelData.getSecondsPerStar()*3*1000)));
        timerTask.gamePlay.timerWater.getLayoutParams().width = timerWaterWidth;
        timerTask.gamePlay.timerWater.requestLayout();
        System.out.println("SIZE____ width = " + timerTask.gamePlay.timerWater.getLayoutParams().width);

        // At one star period the third star is lost and a visible hint button shakes. At two star
        // periods the second star is lost.
        if (timerTask.gamePlay.startTime == timerTask.gamePlay.levelData.getSecondsPerStar()*1*1000) {
            timerTask.gamePlay.coins--;
            timerTask.gamePlay.star3Image.setBackgroundResource(R.drawable.timer_star_disabled);
            System.out.println("TIMER coins2 = " + timerTask.gamePlay.coins);
            if (timerTask.gamePlay.helpButton != null && timerTask.gamePlay.helpButton.getVisibility() == View.VISIBLE) {
                Animation shake = AnimationUtils.loadAnimation(timerTask.gamePlay, R.anim.shake_rotate);
                timerTask.gamePlay.helpButton.startAnimation(shake);
            }
        } else if (timerTask.gamePlay.startTime == timerTask.gamePlay.levelData.getSecondsPerStar()*2*1000) {
            timerTask.gamePlay.coins--;
            timerTask.gamePlay.secondIcon.setBackgroundResource(R.drawable.timer_star_disabled);
            System.out.println("TIMER coins1 = " + timerTask.gamePlay.coins);
        }
        // Coins never stay at 0 here, so a slow finish still keeps at least one.
        if (timerTask.gamePlay.coins == 0)
            timerTask.gamePlay.coins = 1;

        if (timerTask.gamePlay.levelData.getMode() == GameMode.F) {
            // In mode F, reaching three star periods ends the round. Every END cell whose path is
            // not filled explodes, then the game-over dialog is shown once.
            if (timerTask.gamePlay.startTime == timerTask.gamePlay.levelData.getSecondsPerStar()*3*1000) {
                timerTask.gamePlay.bonusImage.setBackgroundResource(R.drawable.timer_star_disabled);
                // Explode all end cells, then cancel the timer and show the game over dialog.
                for (int i = 0; i < timerTask.gamePlay.rowCount; i++)
                    for (int j = 0; j < timerTask.gamePlay.columnCount; j++)
                        if (timerTask.gamePlay.board.getCell(i,j).getKind() == TileKind.END) {
                            try {
                                ArrayList<ArrayList<CellPosition>> paths = timerTask.gamePlay.board.getSolutionPaths();
                                int k;
                                for (k = 0; k < paths.size(); k++)
                                    if (paths.get(k).get(paths.get(k).size() - 1).getRow() == i && paths.get(k).get(paths.get(k).size() - 1).getColumn() == j)
                                        break;
                                // fall back to the first path when no path ends in this cell
                                if (k == paths.size())
                                    k = 0;
                                // getConstructedPaths is indexed by path, so k must be a valid path
                                // index. A path list with no match still reads index 0.
                                if (!timerTask.gamePlay.board.getConstructedPaths()[k]) {
                                    // The cast throws ClassCastException when the cell's drawable
                                    // is not an AnimationDrawable. The catch then skips this END
                                    // cell's explosion.
                                    AnimationDrawable explosion = (AnimationDrawable) timerTask.gamePlay.cells[i][j].getMainImage().getDrawable();
                                    explosion.setOneShot(true);
                                    explosion.start();
                                }
                            } catch (ClassCastException e) {}
                        }
                try {
                    timerTask.gamePlay.animationTimer2.cancel();
                    Bundle bundle = new Bundle();
                    // The logged level is currentLevel-1, while the dialog
                    // receives currentLevel unchanged.
                    bundle.putString("level_number", String.valueOf(timerTask.gamePlay.currentLevel-1));
                    timerTask.gamePlay.analytics.logEvent("fire_game_over_event", bundle);
                    GameOverDialog gameOverDialog = new GameOverDialog();
                    gameOverDialog.setLevelNum(timerTask.gamePlay.currentLevel);
                    gameOverDialog.setAdditionalData(timerTask.gamePlay.statusText);
                    gameOverDialog.show(timerTask.gamePlay.getSupportFragmentManager(), "dialog_fire_game_over");
                } catch (IllegalStateException e) {
                    timerTask.gamePlay.finish();
                }
            }
        }
    }
}
