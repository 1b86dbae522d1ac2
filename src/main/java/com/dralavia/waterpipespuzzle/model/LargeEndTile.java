package com.dralavia.waterpipespuzzle.model;

/**
 * One cell of the 2x2 pressure gauge; it takes flow from any side.
 */
public class LargeEndTile extends Tile {

    public LargeEndTile(int orientation) {
        super(orientation);
    }

    @Override
    public Direction exitFor(Direction entry) {
        // Only NO_WAY is refused; every side, and FINISH too, ends the flow here.
        if (entry == Direction.NO_WAY)
            return Direction.NO_WAY;
        return Direction.FINISH;
    }

    @Override
    public TileKind getKind() {
        return TileKind.END;
    }

    @Override
    public TileType getType() {
        return TileType.LARGE_END_TUBE;
    }
}
