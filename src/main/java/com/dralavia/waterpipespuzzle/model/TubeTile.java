package com.dralavia.waterpipespuzzle.model;

/**
 * Straight tube: rotation 0 joins UP and DOWN, rotation 1 LEFT and RIGHT.
 */
public class TubeTile extends Tile {

    public TubeTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        if (entry == Direction.NO_WAY || entry == Direction.FINISH)
            return Direction.NO_WAY;
        // Entry and exit lie on opposite sides, which the rotation must line up with.
        if (entry.ordinal() % 2 != orientation % 2)
            return Direction.NO_WAY;
        // Example: orientation 1 lets entry LEFT (ordinal 3, odd) through to RIGHT, and blocks
        // entry UP.
        return side(entry.ordinal() + 2);
    }

    @Override
    public int getRotationCount() {
        // Two rotations, as a half turn gives the same tube.
        return 2;
    }

    @Override
    public TileKind getKind() {
        return TileKind.TUBE;
    }

    @Override
    public TileType getType() {
        return TileType.TUBE;
    }
}
