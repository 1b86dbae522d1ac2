package com.dralavia.waterpipespuzzle.model;

/**
 * Cell without a pipe; a non-zero digit after the 7 in the level grid draws it as a wall.
 */
public class EmptyTile extends Tile {

    public EmptyTile(int orientation) {
        super(orientation);
    }

    public boolean isWall() {
        // Any non-zero orientation is a wall; only 0 is a plain empty cell.
        return orientation != 0;
    }

    @Override
    public Direction exitFor(Direction entry) {
        // No flow passes, from any side.
        return Direction.NO_WAY;
    }

    @Override
    public TileKind getKind() {
        return TileKind.EMPTY;
    }

    @Override
    public TileType getType() {
        return TileType.EMPTY_TUBE;
    }
}
