package com.dralavia.waterpipespuzzle.model;

/**
 * Result of a tap on the board.
 */
public enum MoveResult {
    /**
     * The base Board.handleTap never returns WRONG_PATH.
     */
    ROTATED, CANNOT_ROTATE, PATH_FOUND, NO_PATH_FOUND, WRONG_PATH
}
