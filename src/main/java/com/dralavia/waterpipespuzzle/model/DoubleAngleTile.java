package com.dralavia.waterpipespuzzle.model;

/**
 * Two corner tubes: rotation r joins sides r and r + 1, and sides r + 2 and r + 3.
 */
public class DoubleAngleTile extends Tile {

    public DoubleAngleTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        if (entry == Direction.NO_WAY || entry == Direction.FINISH)
            return Direction.NO_WAY;
        int offset = (entry.ordinal() - orientation + 4) % 4;
        // An even offset enters a pair by its first side and leaves clockwise, an odd one leaves
        // anticlockwise. Example: orientation 1, entry DOWN gives offset 1, exit RIGHT.
        return side(entry.ordinal() + (offset % 2 == 0 ? 1 : -1));
    }

    @Override
    public int getRotationCount() {
        return 2;
    }

    @Override
    public TileKind getKind() {
        return TileKind.TUBE;
    }

    @Override
    public TileType getType() {
        return TileType.DOUBLE_ANGLE;
    }
}
