package com.dralavia.waterpipespuzzle;

/**
 * Callbacks for the start of a game and for its end, won or lost.
 */
public interface GameActionListener
{
    public void onGameStart();

    public void onGameLost();

    public void onGameWon();
}
