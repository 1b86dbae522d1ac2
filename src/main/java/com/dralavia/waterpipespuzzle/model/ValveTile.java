/*
 * A valve acts as a flow source: it gives an exit only when queried with no entry side, pointing
 * where its orientation says, and rotation leaves it unchanged.
 */
package com.dralavia.waterpipespuzzle.model;

public class ValveTile extends Tile {

    public ValveTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        // Any real entry side is blocked; only the NO_WAY query that starts a trace gets an
        // outlet.
        if (entry != Direction.NO_WAY)
            return Direction.NO_WAY;
        // Orientation 0 to 3 maps to up, right, down, left; for example, 1 gives RIGHT and any
        // other value gives NO_WAY.
        switch (orientation) {
            case 0:
                return Direction.UP;
            case 1:
                return Direction.RIGHT;
            case 2:
                return Direction.DOWN;
            case 3:
                return Direction.LEFT;
            default:
                return Direction.NO_WAY;
        }
    }

    @Override
    public void rotate() {

    }

    @Override
    public TileKind getKind() {
        return TileKind.VALVE;
    }

    @Override
    public String toString() {
        // The text marks the outlet side with the same mapping as exitFor.
        switch (orientation) {
            case 0:
                return "|S";
            case 1:
                return "S-";
            case 2:
                return "S|";
            case 3:
                return "-S";
            default:
                return "X";
        }
    }

    @Override
    public TileType getType() {
        return TileType.VALVE;
    }


}
