package com.dralavia.waterpipespuzzle.model;

import com.dralavia.waterpipespuzzle.solver.Board;

/**
 * Colour switcher: a corner the player places in construct mode. Flow entering by UP or RIGHT
 * takes the first colour, by DOWN or LEFT the second.
 */
public class SwitcherCell extends AngleTile {
    private final Board.PipeColor firstColor;
    private final Board.PipeColor secondColor;

    /**
     * Rotation and joined sides come from AngleTile. Both colours are null when Board.setCellType
     * creates it, until setSwitcherColors replaces the tile.
     */
    public SwitcherCell(int orientation, Board.PipeColor firstColor, Board.PipeColor secondColor) {
        super(orientation);
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    public Board.PipeColor getFirstColor() {
        return firstColor;
    }

    public Board.PipeColor getSecondColor() {
        return secondColor;
    }

    @Override
    public TileKind getKind() {
        // Not TUBE, so Board.handleTap never turns it.
        return TileKind.COLOR_CHANGER;
    }

    @Override
    public TileType getType() {
        return TileType.COLOR_SWITCHER;
    }
}
