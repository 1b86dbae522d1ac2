package com.dralavia.waterpipespuzzle.model;

/**
 * Crossing of two straight tubes; the flow always goes straight on. The rotation only decides
 * which channel is drawn first.
 */
public class DoubleTubeTile extends Tile {

    public DoubleTubeTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        if (entry == Direction.NO_WAY || entry == Direction.FINISH)
            return Direction.NO_WAY;
        // Every side has a channel, so any rotation lets the flow through. Example: entry LEFT,
        // ordinal 3 + 2 = 5, exits RIGHT.
        return side(entry.ordinal() + 2);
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
        return TileType.DOUBLE_TUBE;
    }
}
