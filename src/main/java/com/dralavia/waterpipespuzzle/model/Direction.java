package com.dralavia.waterpipespuzzle.model;

/**
 * Side of a tile, clockwise from UP (rotation 0..3), as a move direction or the side flow enters
 * by. NO_WAY blocks the flow; FINISH is returned by a large end tile that takes the flow.
 */
public enum Direction {
    /**
     * The first four must stay in clockwise order; tiles turn ordinals into sides modulo 4.
     */
    UP, RIGHT, DOWN, LEFT, NO_WAY, FINISH
}
