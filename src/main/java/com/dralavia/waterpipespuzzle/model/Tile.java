package com.dralavia.waterpipespuzzle.model;

import com.dralavia.waterpipespuzzle.solver.Board;

/**
 * One board cell. The orientation is the number of clockwise quarter turns.
 */
public abstract class Tile {
    protected int orientation;
    protected Board.PipeColor color;

    public Tile(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Side the flow leaves by when it enters from the given side (NO_WAY for the valve start).
     */
    public abstract Direction exitFor(Direction entry);

    /**
     * Turns the tile one step clockwise.
     */
    public void rotate() {
        // Wraps at the subclass's count: a straight tube goes 0, 1, 0; a corner 0 to 3. With the
        // default count of 1 it always becomes 0.
        orientation = (orientation + 1) % getRotationCount();
    }

    public abstract TileKind getKind();

    public abstract TileType getType();

    public int getRotation() {
        return orientation;
    }

    public void setRotation(int rotation) {
        // Not reduced by the rotation count; the caller passes a value in range.
        this.orientation = rotation;
    }

    /**
     * Number of distinct rotations; 1 for tiles that never turn.
     */
    public int getRotationCount() {
        return 1;
    }

    public Board.PipeColor getColor() {
        return color;
    }

    public void setColor(Board.PipeColor color) {
        this.color = color;
    }

    /**
     * Side number 0..3 (UP, RIGHT, DOWN, LEFT) turned to a direction.
     */
    protected static Direction side(int index) {
        // The double modulo also wraps negative indexes: side(-1) is LEFT, side(5) is RIGHT.
        return Direction.values()[(index % 4 + 4) % 4];
    }
}
