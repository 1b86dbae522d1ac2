/*
 * Corner tube whose exits follow from its orientation. It reports itself as a turnable tube with
 * four rotations, so taps walk it through all four corners.
 */
package com.dralavia.waterpipespuzzle.model;

/**
 * Corner tube: rotation r joins side r and side r + 1 (0 = UP-RIGHT, 1 = RIGHT-DOWN, ...).
 */
public class AngleTile extends Tile {

    public AngleTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        if (entry == Direction.NO_WAY || entry == Direction.FINISH)
            return Direction.NO_WAY;
        // Example: at orientation 1, entry DOWN (2) gives offset 1 and exit RIGHT, while entry
        // RIGHT gives offset 0 and exit DOWN.
        int offset = (entry.ordinal() - orientation + 4) % 4;
        if (offset == 0)
            return side(orientation + 1);
        if (offset == 1)
            return side(orientation);
        return Direction.NO_WAY;
    }

    @Override
    public int getRotationCount() {
        return 4;
    }

    @Override
    public TileKind getKind() {
        return TileKind.TUBE;
    }

    @Override
    public TileType getType() {
        return TileType.ANGLE;
    }
}
