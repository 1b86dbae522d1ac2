/*
 * Shared base of the puzzle boards. It holds the tile grid and the per-path flags, implements the
 * tap rule and builds tiles from level codes, and leaves tracing, hints and solution bookkeeping
 * to subclasses. Progress, undo and multi-path methods default to doing nothing or reporting
 * nothing, so a subclass overrides only what its mode uses. handleTap is the entry point: a tube
 * turns in place, and a valve starts the subclass's tracePath.
 */
package com.dralavia.waterpipespuzzle.solver;

import android.content.Context;
import android.graphics.Point;

import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.model.AngleTile;
import com.dralavia.waterpipespuzzle.model.Direction;
import com.dralavia.waterpipespuzzle.model.DoubleAngleTile;
import com.dralavia.waterpipespuzzle.model.DoubleTubeTile;
import com.dralavia.waterpipespuzzle.model.EmptyTile;
import com.dralavia.waterpipespuzzle.model.EndTile;
import com.dralavia.waterpipespuzzle.model.LargeEndTile;
import com.dralavia.waterpipespuzzle.model.MoveResult;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.SwitcherCell;
import com.dralavia.waterpipespuzzle.model.Tile;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeTile;
import com.dralavia.waterpipespuzzle.model.ValveTile;

import java.util.ArrayList;

/**
 * Puzzle board: a rows x columns grid of tiles, the solution paths and the flow traced from a
 * valve.
 */
public abstract class Board {

    /**
     * Pipe colours; TubeView indexes its images by ordinal in this order.
     */
    public enum PipeColor {
        BLUE, GREEN, PINK, ORANGE, RED
    }

    protected int rows;
    protected int columns;
    /**
     * Indexed [row][column] and sized rows by columns. getCell, isLocked and the setters do no
     * bounds check, unlike handleTap.
     */
    protected Tile[][] tiles;
    /**
     * Filled by subclasses. getPath hands out this list itself, so callers see later changes to
     * it.
     */
    protected ArrayList<PipeCell> path;
    /**
     * Same shape as tiles. A true cell is one that isLocked reports, and unlock clears it one cell
     * at a time.
     */
    protected boolean[][] connectedCells;
    /**
     * One flag per solution path, handed out as the array itself by getConstructedPaths.
     */
    protected boolean[] constructedPaths;
    protected ArrayList<Point> hintCells;
    protected boolean[] hintUsed;
    protected int startRow;
    protected int startColumn;
    protected boolean stepTaken;
    protected boolean hintGiven;

    public abstract ArrayList<CellPosition> getNextPath();

    public abstract ArrayList<CellPosition> getNextStep();

    public abstract boolean hasRemainingPaths();

    public abstract boolean[][] getHintCells();

    public abstract boolean isFullyConstructed();

    public abstract ArrayList<ArrayList<CellPosition>> getSolutionPaths();

    public abstract boolean isPathAlreadyConstructed();

    /**
     * Called by handleTap with the valve's own cell. A true result makes the tap PATH_FOUND.
     */
    protected abstract boolean tracePath(int row, int column, PipeColor color);

    public abstract void markHintUsed(Point p);

    public abstract void markPathConstructed(PipeCell cell);

    /**
     * The progress hooks are no-ops here, so boards without saved progress need not override them.
     */
    public void loadProgress(Context context) {
    }

    public void clearProgress(Context context) {
    }

    public void saveProgress(Context context) {
    }

    public void resetPathAt(int row, int column) {
    }

    /**
     * By default nothing is removed. The result is a fresh empty list rather than null, so callers
     * can always iterate it.
     */
    public ArrayList<ArrayList<PipeCell>> removePathsThrough(int row, int column) {
        return new ArrayList<>();
    }

    /**
     * Default for single-colour boards. The cell and kind arguments are not read here.
     */
    public PipeColor getPathColor(int row, int column, TileKind kind) {
        return PipeColor.BLUE;
    }

    public boolean isSolved() {
        return false;
    }

    public boolean supportsUndo() {
        return false;
    }

    public int countConstructedPaths() {
        return 0;
    }

    /**
     * Tubes turn, a valve traces the flow from itself; anything else cannot be turned.
     */
    public MoveResult handleTap(int row, int column, PipeColor color) {
        // Taps outside the grid are answered like untappable cells instead of throwing.
        if (row < 0 || row >= rows || column < 0 || column >= columns)
            return MoveResult.CANNOT_ROTATE;
        // Turning only changes the tile in place and does not trace the flow; only a valve tap
        // checks the path. Example: a TubeTile at rotation 1 goes to (1 + 1) % 2 = 0.
        if (tiles[row][column].getKind() == TileKind.TUBE) {
            tiles[row][column].rotate();
            return MoveResult.ROTATED;
        }
        if (tiles[row][column].getKind() == TileKind.VALVE) {
            return tracePath(row, column, color) ? MoveResult.PATH_FOUND : MoveResult.NO_PATH_FOUND;
        }
        return MoveResult.CANNOT_ROTATE;
    }

    public Tile getCell(int row, int column) {
        return tiles[row][column];
    }

    public ArrayList<PipeCell> getPath() {
        return path;
    }

    public boolean[] getConstructedPaths() {
        return constructedPaths;
    }

    public boolean isHintGiven() {
        return hintGiven;
    }

    public boolean isStepTaken() {
        return stepTaken;
    }

    /**
     * A cell a construct hint has set to its solution rotation.
     */
    public boolean isLocked(int row, int column) {
        return connectedCells[row][column];
    }

    public void unlock(int row, int column) {
        connectedCells[row][column] = false;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartColumn() {
        return startColumn;
    }

    /**
     * Tile type of a level code whose tens digit is the kind (1 tube .. 8 large end).
     */
    public TileType getCellByCode(int code) {
        // Example: code 23 gives 23 / 10 = 2, an ANGLE, and the units digit is not read here. A
        // tens digit without a case, such as 7, gives EMPTY_TUBE.
        switch (code / 10) {
            case 1:
                return TileType.TUBE;
            case 2:
                return TileType.ANGLE;
            case 3:
                return TileType.DOUBLE_TUBE;
            case 4:
                return TileType.DOUBLE_ANGLE;
            case 5:
                return TileType.VALVE;
            case 6:
                return TileType.END_TUBE;
            case 8:
                return TileType.LARGE_END_TUBE;
            default:
                return TileType.EMPTY_TUBE;
        }
    }

    /**
     * Puts a new tile of the given type, at rotation 0, on the cell.
     */
    public void setCellType(int row, int column, TileType type) {
        // Replaces the tile object, so the old tile's colour is lost along with its rotation.
        switch (type) {
            case TUBE:
                tiles[row][column] = new TubeTile(0);
                break;
            case ANGLE:
                tiles[row][column] = new AngleTile(0);
                break;
            case DOUBLE_TUBE:
                tiles[row][column] = new DoubleTubeTile(0);
                break;
            case DOUBLE_ANGLE:
                tiles[row][column] = new DoubleAngleTile(0);
                break;
            case VALVE:
                tiles[row][column] = new ValveTile(0);
                break;
            case END_TUBE:
                tiles[row][column] = new EndTile(0);
                break;
            case LARGE_END_TUBE:
                tiles[row][column] = new LargeEndTile(0);
                break;
            case COLOR_SWITCHER:
                // The switcher's colours stay null until setSwitcherColors puts a new tile on the
                // cell.
                tiles[row][column] = new SwitcherCell(0, null, null);
                break;
            default:
                tiles[row][column] = new EmptyTile(0);
        }
    }

    public void setSwitcherColors(int rotation, int row, int column, PipeColor first, PipeColor second) {
        tiles[row][column] = new SwitcherCell(rotation, first, second);
    }

    /**
     * NO_WAY and FINISH have no opposite side and map to NO_WAY.
     */
    protected static Direction oppositeOf(Direction direction) {
        switch (direction) {
            case UP:
                return Direction.DOWN;
            case DOWN:
                return Direction.UP;
            case LEFT:
                return Direction.RIGHT;
            case RIGHT:
                return Direction.LEFT;
            default:
                return Direction.NO_WAY;
        }
    }
}
