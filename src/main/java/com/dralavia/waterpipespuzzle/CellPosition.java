package com.dralavia.waterpipespuzzle;

/**
 * A cell of a solution path: row and column on the board and the rotation the tile must have there.
 * Equal when all three values are equal.
 */
public class CellPosition {
    private final int row;
    private final int column;
    private final int rotation;

    public CellPosition(int row, int column, int rotation) {
        this.row = row;
        this.column = column;
        this.rotation = rotation;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof CellPosition)) {
            return false;
        }
        CellPosition other = (CellPosition) obj;
        return other.row == row && other.column == column && other.rotation == rotation;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields, as equals compares all three, so cells that differ only in
        // rotation hash apart. Example: (1, 2, 3) gives (31 + 2) * 31 + 3 = 1026.
        return (row * 31 + column) * 31 + rotation;
    }

    @Override
    public String toString() {
        return "(" + row + ", " + column + ", " + rotation + ")";
    }
}
