/*
 * Drives the construction puzzle mode: it reveals solution paths a few cells at a time and checks
 * the routes the player builds by rotating tubes. Per-path progress lives in correctionIndexes,
 * which getNextPath advances, resetPathAt rewinds and markPathConstructed pushes past the end.
 * hasRemainingPaths tests the same condition getNextPath uses to pick a path. handleTap rotates
 * tubes or, on a valve, calls tracePath, which stores the walked cells in path and the outcome in
 * endReached. markPathConstructed must follow a successful trace, since it reads that path, and
 * removePathsThrough later drops confirmed paths crossing a cell.
 */
package com.dralavia.waterpipespuzzle.solver;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.model.Direction;
import com.dralavia.waterpipespuzzle.model.MoveResult;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.TileKind;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Construction mode solver. It reveals the solution paths part by part and traces the paths
 * the player builds from a valve, checking that they end at the matching end cell.
 **/
public class PathBuilder extends ConstructionSolver {
    private boolean endReached = false; // false when the last traced path ended at a wrong end cell

    /**
     * Paths confirmed by markPathConstructed, each the cell list produced by one tracePath call;
     * removePathsThrough takes out those crossing a given cell.
     */
    private ArrayList<ArrayList<PipeCell>> placedPaths = new ArrayList<> ();



    /**
     * One entry per solution path: the index of the next solution cell getNextPath will reveal, or
     * the traced length once the path is confirmed, which puts it past the reveal range.
     */
    protected int[] correctionIndexes;

    public PathBuilder(Context context, int[][] gameBoard,
                       ArrayList<ArrayList<CellPosition>> preSolution, int rows, int columns, ArrayList<Point> analyticHintCells) {
        super(context, gameBoard, preSolution, rows, columns, analyticHintCells);
        // All entries start at zero, so the first reveal of each path begins at its valve.
        correctionIndexes = new int[preSolution.size()];
    }


    /**
     * Finds the solution path whose valve is at the given cell and clears its constructed flag; if
     * no path starts there, path 0's reveal progress is reset but its constructed flag is left as
     * is.
     */
    @Override
    public void resetPathAt(int row, int column) {
        int i;
        for (i = 0; i < solutionPaths.size(); i++) {
            if (solutionPaths.get(i).get(0).getRow()==row && solutionPaths.get(i).get(0).getColumn()==column) {
                constructedPaths[i] = false;
                break;
            }
        }
        // no path starts here: fall back to the first path
        if (i == solutionPaths.size()) {
            i = 0;
        }
        correctionIndexes[i] = 0;
        // Counts how many leading cells of the path, after the valve, are still locked by a
        // hint, so revealing resumes after them; the END cell is excluded.
        for (int j = 1; j < solutionPaths.get(i).size()-1; ++j) {
            if (!isLocked(solutionPaths.get(i).get(j).getRow(), solutionPaths.get(i).get(j).getColumn())) {
                break;
            }
            correctionIndexes[i]++;
        }
    }

    /**
     * Collects every confirmed path that passes through the cell, each at most once thanks to the
     * break, removes them from placedPaths and returns them; an unmatched cell returns an empty
     * list.
     */
    @Override
    public ArrayList<ArrayList<PipeCell>> removePathsThrough(int row, int column) {
        ArrayList<ArrayList<PipeCell>> hits = new ArrayList<> ();
        for (int i = 0; i < placedPaths.size(); i++) {
            for (int j = 0; j < placedPaths.get(i).size(); j++) {
                if (placedPaths.get(i).get(j).row==row && placedPaths.get(i).get(j).column==column) {
                    hits.add(placedPaths.get(i));
                    break;
                }
            }
        }
        placedPaths.removeAll(hits);
        return hits;
    }


    /**
     * Reveals the next chunk of the first unfinished solution path by rotating its tiles to the
     * solution, returning the changed cells, or null when every path is constructed or fully
     * revealed.
     */
    @Override
    public ArrayList<CellPosition> getNextPath() {
        ArrayList<CellPosition> rotations = new ArrayList<> ();
        System.out.println("CONSTRUCT__ lastCorr = " + Arrays.toString(correctionIndexes));
        System.out.println("CONSTRUCT__ isPathConstructed.length = " + constructedPaths.length);
        System.out.println("CONSTRUCT__ solutionPaths.get(i).size() - 1) = " + (solutionPaths.get(0).size() - 1));
        pathIndex = correctionIndexes[0];
        int i = 0;
        // Advances i to the first path that is not constructed and whose progress index is still
        // before its END cell, with pathIndex holding that path's progress.
        while (true) {
            if (i > constructedPaths.length - 1 || (!constructedPaths[i] && pathIndex < solutionPaths.get(i).size() - 1)) {
                break;
            }
            i++;
            if (i == constructedPaths.length) {
                return null;
            } else {
                pathIndex = correctionIndexes[i];
            }
        }
        // The reveal budget is half the cells after the valve, at least 1: a 7-cell path has 6
        // such cells and gets 3, and a 2-cell path gets 1.
        int correctionsNumber = (solutionPaths.get(i).size() - 1) / 2;
        if (solutionPaths.get(i).size() - 1 < 2) correctionsNumber = 1;
        boolean isChanged = true;
        int index = pathIndex;
        System.out.println("CONSTRUCT__ index before while = "+index);
        System.out.println("CONSTRUCT__ i = "+i);
        System.out.println("CONSTRUCT__ lastCorrectedIndex = "+ pathIndex);
        System.out.println("CONSTRUCT__ correctionsNumber = " + correctionsNumber);
        // Cells already matching the solution before the first mismatch cost nothing; the first
        // mismatch and every cell after it cost one each. Example with budget 3 on a 7-cell path
        // from index 0: cells 0 and 1 match, cell 2 differs (2 left), cells 3 and 4 take the rest,
        // so cells 0 to 4 are set and index ends at 5. The last cell, the END, is never reached by
        // this loop.
        while (correctionsNumber > 0 && index < solutionPaths.get(i).size() - 1) {
            System.out.println("CONSTRUCT__ index = "+index);
            int tempRow = solutionPaths.get(i).get(index).getRow();
            int tempColumn = solutionPaths.get(i).get(index).getColumn();
            if (!isChanged) {
               correctionsNumber--;
            } else if (solutionPaths.get(i).get(index).getRotation() != tiles[tempRow][tempColumn].getRotation()) {
                correctionsNumber--;
                isChanged = false;
            }
            // END tiles are never rotated or reported.
            if (tiles[tempRow][tempColumn].getKind() != TileKind.END) {
                connectedCells[tempRow][tempColumn] = true;
                tiles[tempRow][tempColumn].setRotation(solutionPaths.get(i).get(index).getRotation());
                rotations.add(new CellPosition(tempRow, tempColumn, solutionPaths.get(i).get(index).getRotation()));
            }
            index++;
        }
        pathIndex = index;
        stepTaken = true;
        correctionIndexes[i] = index;
        // Once the index reaches the END cell the path counts as fully revealed and pathIndex is
        // reset for the next path.
        if (index >= solutionPaths.get(i).size() - 1) {
            pathCount++;
            pathIndex = 0;
        }
        return rotations;
    }

    /**
     * Uses the same test as the search in getNextPath, so a false result means getNextPath would
     * return null.
     */
    @Override
    public boolean hasRemainingPaths() {
        for (int i = 0; i < correctionIndexes.length; i++) {
            if (correctionIndexes[i] < solutionPaths.get(i).size() -1 && !constructedPaths[i]) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Colors a valve or end cell by the ordinal of the solution path starting or ending there,
     * falling back to BLUE. For any other kind the compared cell stays at (0, 0), so only the cell
     * at the origin can match, taking path 0's color.
     */
    @Override
    public Board.PipeColor getPathColor(int row, int column, TileKind type)
    {
        int row2 = 0;
        int column2 = 0;
        for (int i = 0; i < solutionPaths.size(); i++) {
            if(type == TileKind.END){
                row2 = solutionPaths.get(i).get(solutionPaths.get(i).size() - 1).getRow();
                column2 = solutionPaths.get(i).get(solutionPaths.get(i).size() - 1).getColumn();
            } else if(type == TileKind.VALVE){
                row2 = solutionPaths.get(i).get(0).getRow();
                column2 = solutionPaths.get(i).get(0).getColumn();
            }

            if(row2 == row && column2 == column){
                    return Board.PipeColor.values()[i];
            }
        }
        return Board.PipeColor.BLUE;
    }


    /**
        Trace path from vertex [row, column], also set next point we come from (lastDirection)
        This function also reports if we are stuck or we have path to end
    **/
    @Override
    protected boolean tracePath(int row, int column, Board.PipeColor pColor) {
        // Starts true so a dead end, a locked hint or leaving the board all leave it true; only
        // reaching an END that is not this valve's pair sets it false.
        endReached = true;
        path = new ArrayList<>();
        CellPosition firstPoint = new CellPosition(row, column, 0);
        // The expected end for this valve, looked up with a key whose rotation is 0; when it is
        // null, any END reached counts as wrong.
        CellPosition lastPoint = pathEnds.get(firstPoint);
        System.out.println("MAP__ = " + Arrays.toString(pathEnds.keySet().toArray()));
        System.out.println("MAP__ = " + pathEnds.containsKey(firstPoint));
        for(CellPosition p : pathEnds.keySet()){
            String str1 = p.toString();
            String str2 = pathEnds.get(p).toString();
            System.out.println("MAP__ = " + str1 + " " + str2);
        }
        System.out.println("MAP__ = " + firstPoint.toString());


        Direction lastDirection = Direction.NO_WAY;
        Direction direction;

        Log.i("New Vertex:", row + " " + column);

        // add first cell which is valve of our path, I add default direction here
        path.add(new PipeCell(row, column, tiles[row][column].getType(),
                lastDirection, true));

        // The walk starts at the valve with NO_WAY as the entry side; each step asks the current
        // tile for its exit given the side the water came in from, then moves one cell.
        while (row >=0 && row < rows && column >=0 && column < columns) {
            // get next direction of movement
            direction = tiles[row][column].exitFor(lastDirection);

            // change current tile by direction of movement
            switch (direction) {
                case UP:
                    row--;
                    break;
                case RIGHT:
                    column++;
                    break;
                case DOWN:
                    row++;
                    break;
                case LEFT:
                    column--;
                    break;
                case NO_WAY:
                    return false;
            }

            // a hint cell that has not been used yet breaks the track

            if (hintCells != null) {
                // Hint points store the row in x and the column in y; stepping onto a hint cell
                // not yet marked used ends the trace as a failure.
                if (hintCells.contains(new Point(row, column))) {
                    for (int i = 0; i < hintCells.size(); i++) {
                        if (hintCells.get(i).x == row && hintCells.get(i).y == column) {
                            if (!hintUsed[i]) {
                                return false;
                            }
                        }
                    }
                }
            }

            // All good we will continue
            if (row >=0 && row < rows && column >=0 && column < columns) {
                // isRotated is false only for a DOUBLE_TUBE or DOUBLE_ANGLE at rotation 0 or 1
                // entered while moving in the listed directions, e.g. a DOUBLE_TUBE at rotation 0
                // entered moving LEFT or RIGHT; every other tile is recorded as rotated.
                boolean isRotated = true;
                if (tiles[row][column].getRotation() == 0) {
                    switch (tiles[row][column].getType()) {
                        case DOUBLE_TUBE:
                            switch (direction) {
                                case LEFT:
                                case RIGHT: isRotated = false;
                            }
                            break;
                        case DOUBLE_ANGLE:
                            switch (direction) {
                                case UP:
                                case RIGHT: isRotated = false;
                            }
                            break;
                    }
                } else if (tiles[row][column].getRotation() == 1) {
                    switch (tiles[row][column].getType()) {
                        case DOUBLE_TUBE:
                            switch (direction) {
                                case UP:
                                case DOWN: isRotated = false;
                            }
                            break;
                        case DOUBLE_ANGLE:
                            switch (direction) {
                                case DOWN:
                                case RIGHT: isRotated = false;
                            }
                            break;
                    }
                }
                // Each cell records the side it was entered from, the opposite of the move
                // direction.
                path.add(new PipeCell(row, column, tiles[row][column].getType(),
                        oppositeOf(direction), isRotated));
                // The trace stops at the first END cell, whether or not it is the one paired with
                // this valve.
                if (tiles[row][column].getKind() == TileKind.END) {
                    if (lastPoint != null && row == lastPoint.getRow() && column == lastPoint.getColumn()) {
                        endReached = true;
                    } else {
                        endReached = false;
                    }
                    return endReached;
                }
                lastDirection = oppositeOf(direction);
                Log.i("New Vertex:", row + " " + column + " We came from " + lastDirection);
            } else {
                break;
            }
        }
        // Reached only after the walk leaves the board.
        return false;
    }

    @Override
    public boolean isSolved() {
        return false;
    }


    @Override
    public void markHintUsed(Point point) {
        // Marks every hint entry at that point, so duplicate entries are all released.
        for (int i = 0; i < hintCells.size(); i++) {
            if (point.x == hintCells.get(i).x && point.y == hintCells.get(i).y) {
                hintUsed[i] = true;
            }
        }
    }

    /**
     * The pipeCell argument is not read; the path from the latest tracePath call is matched to a
     * solution path by its valve, confirmed, stored, and its progress index set to the traced
     * length. If no valve matches, nothing changes.
     */
    @Override
    public void markPathConstructed(PipeCell pipeCell) {
        for (int i = 0; i < solutionPaths.size(); i++) {
            // Relies on path from the last tracePath call; its first cell is the valve that
            // identifies the solution path.
            if (solutionPaths.get(i).get(0).getRow()==path.get(0).row && solutionPaths.get(i).get(0).getColumn() == path.get(0).column) {
                constructedPaths[i] = true;
                placedPaths.add(path);
                correctionIndexes[i] = path.size();
                break;
            }
        }
    }

    @Override
    public boolean supportsUndo()
    {
        return true;
    }

    /**
     * Tubes rotate in place, ends and other kinds cannot rotate, and a tap on a valve traces its
     * route: PATH_FOUND at the paired end, WRONG_PATH at another end, NO_PATH_FOUND when the trace
     * stops before any end.
     */
    @Override
    public MoveResult handleTap(int row, int column, Board.PipeColor color)
    {
        if (row < 0 || row >= rows || column < 0 || column >= columns)
            return MoveResult.CANNOT_ROTATE;

        if (tiles[row][column].getKind() == TileKind.TUBE) {
            tiles[row][column].rotate();
            return MoveResult.ROTATED;
        }

        if (tiles[row][column].getKind() == TileKind.END) {
            return MoveResult.CANNOT_ROTATE;
        }

        if (tiles[row][column].getKind() == TileKind.VALVE) {
            if (tracePath(row, column, color)) {
                return MoveResult.PATH_FOUND;
            } else {
                // endReached is still true here only when the trace stopped without arriving at
                // any END cell.
                if (endReached) {
                    return MoveResult.NO_PATH_FOUND;
                }
                return MoveResult.WRONG_PATH;
            }
        }

        return MoveResult.CANNOT_ROTATE;
    }
}
