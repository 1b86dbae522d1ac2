package com.dralavia.waterpipespuzzle.model;

/**
 * End of a path (a house in fire mode). Flow stops here.
 */
public class EndTile extends Tile {

    public EndTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        // Flow stops from every side; the orientation plays no part in it.
        return Direction.NO_WAY;
    }

    @Override
    public TileKind getKind() {
        return TileKind.END;
    }

    @Override
    public TileType getType() {
        return TileType.END_TUBE;
    }
}
