/*
 * Builds a pipe board from a numeric level map and helps the player by setting tiles to the
 * rotations stored in known solution paths, a chunk at a time. getNextPath and getNextStep share
 * the cursor pathCount and pathIndex, write tile rotations and set connectedCells. tracePath
 * follows flow from a cell until it reaches an END tile and fills path. markPathConstructed,
 * isPathAlreadyConstructed and isEndpointConstructed match the last cell of that path against the
 * last cell of each solution. The cursor and the per-path constructed flags are stored in shared
 * preferences.
 */
package com.dralavia.waterpipespuzzle.solver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.model.AngleTile;
import com.dralavia.waterpipespuzzle.model.Direction;
import com.dralavia.waterpipespuzzle.model.DoubleAngleTile;
import com.dralavia.waterpipespuzzle.model.DoubleTubeTile;
import com.dralavia.waterpipespuzzle.model.EmptyTile;
import com.dralavia.waterpipespuzzle.model.EndTile;
import com.dralavia.waterpipespuzzle.model.LargeEndTile;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.Tile;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TubeTile;
import com.dralavia.waterpipespuzzle.model.ValveTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

public class ConstructionSolver extends Board {
    private boolean startFound = false;
    /**
     * Each inner list is an ordered route of cells, each carrying the rotation its tile must have;
     * entry 0 is the start and the last entry is the end.
     */
    protected final ArrayList<ArrayList<CellPosition>> solutionPaths;
    /**
     * Maps each path's start cell to its end cell, both rebuilt with rotation 0.
     */
    protected Map<CellPosition,CellPosition> pathEnds = new HashMap<>();
    /**
     * Index within the current solution path of the next cell to reveal.
     */
    protected int pathIndex = 0;
    /**
     * Index of the solution path hints currently work on; it reaches solutionPaths.size() once
     * every path has been handed out.
     */
    protected int pathCount = 0;
    protected Context context;

    public ConstructionSolver(Context context,int levelMap[][], ArrayList<ArrayList<CellPosition>> solutionPaths, int rows, int columns, ArrayList<Point> hints){
        this.context = context;
        this.rows = rows;
        this.columns = columns;
        this.tiles = new Tile[rows][columns];
        this.path = new ArrayList<>();
        this.solutionPaths = solutionPaths;
        this.connectedCells = new boolean[this.rows][this.columns];
        // One flag per solution path, set by markPathConstructed.
        this.constructedPaths = new boolean[solutionPaths.size()];
        // When hints is null, hintCells and hintUsed are left unset.
        if(hints != null) {
            this.hintCells = hints;
            this.hintUsed = new boolean[hints.size()];
        }

        for (int i = 0;i<solutionPaths.size();i++){
            CellPosition cp0 = solutionPaths.get(i).get(solutionPaths.get(i).size()-1);
            CellPosition startPos = new CellPosition(solutionPaths.get(i).get(0).getRow(),solutionPaths.get(i).get(0).getColumn(),0);
            CellPosition endPos = new CellPosition(cp0.getRow(),cp0.getColumn(),0);
            pathEnds.put(startPos,endPos);
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // tens digit selects the tile type, units digit its rotation
                int tileData = levelMap[i][j];
                int tileTypeKey = tileData / 10;
                int tileRotation = tileData % 10;
                // For example, 23 gives key 2, an AngleTile with rotation 3; a key outside 1 to 8
                // leaves the cell null.
                switch (tileTypeKey) {
                    case 1:
                        tiles[i][j] = new TubeTile(tileRotation);
                        break;
                    case 2:
                        tiles[i][j] = new AngleTile(tileRotation);
                        break;
                    case 3:
                        tiles[i][j] = new DoubleTubeTile(tileRotation);
                        break;
                    case 4:
                        tiles[i][j] = new DoubleAngleTile(tileRotation);
                        break;
                    case 5:
                        tiles[i][j] = new ValveTile(tileRotation);
                        break;
                    case 6:
                        tiles[i][j] = new EndTile(tileRotation);
                        break;
                    case 7:
                        tiles[i][j] = new EmptyTile(tileRotation);
                        break;
                    case 8:
                        // Only the first type-8 tile in row-major order becomes the start; later
                        // ones are still placed as LargeEndTile.
                        if (!this.startFound) {
                            this.startFound = true;
                            this.startRow = i;
                            this.startColumn = j;
                        }
                        tiles[i][j] = new LargeEndTile(tileRotation);
                        break;
                }
            }

        }
    }

    @Override
    public ArrayList<CellPosition> getNextPath() {
        System.out.println("getCountOfConstructedPaths = "+ pathCount);
        ArrayList<CellPosition> otherCellsInSolutionPath = new ArrayList<>();
        // The path before the cursor must be marked constructed before any more help is given;
        // until then the player is prompted to open the valve.
        if (pathCount != 0 && !constructedPaths[pathCount -1]){
            if(hasRemainingPaths()) {
                Toast.makeText(context, context.getString(R.string.open_valve_to_use_construct_hint), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        int i;
        if (pathCount < constructedPaths.length) {
            // Skips paths already marked constructed, restarting pathIndex for each one; if all
            // remaining paths are built, it returns null.
            for (i = pathCount;constructedPaths[i];) {
                i++;
                pathCount++;
                pathIndex = 0;
                if (i >= constructedPaths.length){
                    return null;
                }
            }
        }else {
            return null;
        }

        boolean retProgramming = true;
        // Reaching the last index means this path is fully revealed, so the cursor moves to the
        // next path and this call hands out nothing.
        if (pathIndex >= solutionPaths.get(i).size() - 1) {
            pathCount++;
            pathIndex = 0;
            if(hasRemainingPaths()) {
                Toast.makeText(context, context.getString(R.string.open_valve_to_use_construct_hint), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        int rotatedCellCount = 0;
        // Each chunk covers at most half the path length, rounded down.
        int maxRotatedCellCount = solutionPaths.get(i).size()/2;
        int j;
        for (j = pathIndex; (rotatedCellCount<maxRotatedCellCount) && j < solutionPaths.get(i).size(); ++j) {
            int currentRow = (solutionPaths.get(i).get(j)).getRow();
            int currentColumn = (solutionPaths.get(i).get(j)).getColumn();


                // Leading cells that already have the right rotation are passed over without
                // counting; counting starts at the first wrong one. For example, with 6 cells (max
                // 3) where cells 0 and 1 are right, cells 0 to 4 are set and pathIndex becomes 5,
                // so the next call moves on to the next path.
                if (!retProgramming){
                    rotatedCellCount++;
                }else if (solutionPaths.get(i).get(j).getRotation() != tiles[currentRow][currentColumn].getRotation()){
                    retProgramming = false;
                    rotatedCellCount++;
                }


            // END tiles are never rotated or reported; every other tile on the route is set to its
            // solution rotation.
            if (tiles[currentRow][currentColumn].getKind() != TileKind.END) {
                connectedCells[currentRow][currentColumn] = true;
                tiles[currentRow][currentColumn].setRotation((solutionPaths.get(i).get(j)).getRotation());
                otherCellsInSolutionPath.add(new CellPosition(currentRow, currentColumn, solutionPaths.get(i).get(j).getRotation()));
            }
        }
        pathIndex = j;
        // stepTaken records that help changed the board.
        stepTaken = true;
        return otherCellsInSolutionPath;
    }

    @Override
    public boolean[][] getHintCells()
    {
        boolean pathsAreNotHint[][] = new boolean[rows][columns];
        for(int i=0; i<rows; i++)
            for(int j=0; j<columns; j++)
                pathsAreNotHint[i][j] = true;

        // Marks every cell that appears on any solution path, so overlapping paths are handled the
        // same way.
        for(int k=0; k<solutionPaths.size(); k++)
            for(int l=0; l<solutionPaths.get(k).size(); l++)
            {
                int i = solutionPaths.get(k).get(l).getRow();
                int j = solutionPaths.get(k).get(l).getColumn();
                pathsAreNotHint[i][j] = false;
            }
        int counter = 0;
        for(int i=0; i<rows; i++)
            for(int j=0; j<columns; j++)
                if(pathsAreNotHint[i][j] && tiles[i][j].getKind() != TileKind.END && tiles[i][j].getKind() != TileKind.VALVE) {
                    tiles[i][j] = new EmptyTile(0);
                    counter++;
                }

        Log.i("Hint",counter+"");
        // hintGiven records that this help was used.
        hintGiven = true;
        return pathsAreNotHint;
    }

    /**
     * Looks up the solution path ending where the last trace ended and returns its constructed
     * flag; it is false when no path ends there. path must hold at least one cell, and tracePath
     * always leaves one.
     */
    public boolean isEndpointConstructed(){

        for (int i = 0; i < solutionPaths.size(); i++){
            System.out.println("PATH__ " + "solutionCoords x = " +solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getRow()  + " y = "+solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getColumn());
            if (solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getRow() == path.get(path.size()-1).row &&
                    solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getColumn() == path.get(path.size()-1).column){
                System.out.println("PATH___ " +"set already constructed");
                return constructedPaths[i];
            }
        }
        return false;
    }

    @Override
    public boolean hasRemainingPaths(){
        // true while the cursor has not passed the last path.
        return pathCount < solutionPaths.size();
    }

    @Override
    public ArrayList<CellPosition> getNextStep(){
        boolean retProgramming = true;
        // If the previous path is still unconstructed, the cursor steps back to it so that path is
        // replayed instead.
        if (pathCount != 0 && !constructedPaths[pathCount-1]){
             pathCount--;
        }
        ArrayList<CellPosition> cellsExcludingValveAndEnd = new ArrayList<>();
        int i = pathCount;
        int j;
        for (j = 0; j < pathIndex && pathIndex <= solutionPaths.get(i).size(); ++j) {
            int currentRow = (solutionPaths.get(i).get(j)).getRow();
            int currentColumn = (solutionPaths.get(i).get(j)).getColumn();

            if (retProgramming && solutionPaths.get(i).get(j).getRotation() != tiles[currentRow][currentColumn].getRotation()){
                retProgramming = false;
            }
            // Unlike getNextPath, valves are also left untouched and unreported here.
            if (tiles[currentRow][currentColumn].getKind() != TileKind.VALVE && tiles[currentRow][currentColumn].getKind() != TileKind.END) {
                connectedCells[currentRow][currentColumn] = true;
                tiles[currentRow][currentColumn].setRotation((solutionPaths.get(i).get(j)).getRotation());
                cellsExcludingValveAndEnd.add(new CellPosition(currentRow, currentColumn, solutionPaths.get(i).get(j).getRotation()));
            }
        }
        pathIndex = j;
        if (j >= solutionPaths.get(i).size() - 1) {
            pathCount++;
            pathIndex = 0;
        }
        stepTaken = true;
        return cellsExcludingValveAndEnd;
    }

    @Override
    public boolean isFullyConstructed() {
        // true only when every path is marked; with no paths, the result is true.
        for (boolean constructedPath : this.constructedPaths) {
            if (!constructedPath) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ArrayList<ArrayList<CellPosition>> getSolutionPaths()
    {
        return solutionPaths;
    }

    @Override
    public boolean isPathAlreadyConstructed() {
        for (int i = 0; i < solutionPaths.size(); i++){
            if (solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getRow() == path.get(path.size()-1).row &&
                    solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getColumn() == path.get(path.size()-1).column){
                System.out.println("PATH___ " +"already constructed pathCoords = " + path.get(path.size()-1).row  + " " + path.get(path.size()-1).column);
                return  constructedPaths[i];
            }
        }
        return false;
    }

    @Override
    protected boolean tracePath(int r, int c, PipeColor c2) {
        path.clear();
        Log.i("New Vertex:", r+" "+c);
        Direction from = Direction.NO_WAY;
        // The start is queried with entry NO_WAY, which only a source such as a valve answers with
        // an outlet.
        path.add(new PipeCell(r,c,tiles[r][c].getType(),from,true));

        while (r >=0 && r < rows && c >=0 && c<columns)
        {
            // Each tile turns the side flow entered from into an exit side, and the walk moves one
            // cell that way.
            Direction to = tiles[r][c].exitFor(from);
            switch(to)
            {
                case UP:
                    --r;
                    break;
                case DOWN:
                    ++r;
                    break;
                case LEFT:
                    --c;
                    break;
                case RIGHT:
                    ++c;
                    break;
                // A tile that does not accept the entry side ends the trace as a failure.
                case NO_WAY:
                    return false;
            }

            // A hint cell blocks flow until markHintUsed has unlocked it; Point x holds the row
            // and y the column.
            if(hintCells != null && hintCells.contains(new Point(r,c)))
            {
                for(int i=0; i<hintCells.size(); i++)
                    if(hintCells.get(i).x == r && hintCells.get(i).y == c) {
                        if (!hintUsed[i])
                            return false;
                    }
            }

            // A cell already on the route is added again with connected set to false, so the route
            // shows where it loops back.
            boolean isNew = true;
            for(PipeCell cell : path)
                if(cell.row == r && cell.column == c)
                {
                    isNew = false;
                    break;
                }

            // Stepping off the grid fails the trace before an out-of-range tile is read.
            if(r < 0 || r >= rows || c <0 || c >= columns) {
                return false;
            }

            // The stored direction is the side flow entered this cell from, the opposite of the
            // move just made.
            path.add(new PipeCell(r,c,tiles[r][c].getType(),oppositeOf(to),isNew));
            if(tiles[r][c].getKind() == TileKind.END) {
                return true;

            }
            // The next tile is queried with the side flow came in through.
            from = oppositeOf(to);
            Log.i ("New Vertex:",r + " " + c + " We came from " + from);

        }
        return false;
    }

    @Override
    public void markHintUsed(Point p) {
        // Unlocks every hint entry at p, including duplicates; hintCells must have been supplied.
        for(int i=0; i<hintCells.size(); i++)
        {
            if(p.x == hintCells.get(i).x && p.y == hintCells.get(i).y)
                hintUsed[i] = true;
        }
    }


    @Override
    public void loadProgress(Context context) {
        super.loadProgress(context);
        Gson converter = new Gson();
        SharedPreferences preferences = context.getSharedPreferences(
                "com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        String json_string = preferences.getString(
                "com.dralavia.waterpipespuzzle.models.CONSTRUCTED_PATHS", "");
        // clearProgress stores an empty string, and Gson turns that into null, so the fallback
        // below restores a fresh array of all-false flags.
        constructedPaths = converter.fromJson(json_string, boolean[].class);
        if(constructedPaths == null) {
            constructedPaths = new boolean[solutionPaths.size()];
        }
        // Both cursor values default to 0, which is the state of a newly built board.
        pathIndex = preferences.getInt("com.dralavia.waterpipespuzzle.LAST_INDEX",0);
        pathCount = preferences.getInt("com.dralavia.waterpipespuzzle.models.COUNT_OF_CONSTRUCTED_PATHS",0);
    }

    @Override
    public void saveProgress(Context context) {
        super.saveProgress(context);
        Gson converter = new Gson();
        // apply() commits the three keys in one edit and writes asynchronously; these keys must
        // match the ones loadProgress reads.
        context.getSharedPreferences(
                "com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).edit()
                    .putInt("com.dralavia.waterpipespuzzle.LAST_INDEX", pathIndex)
                    .putInt("com.dralavia.waterpipespuzzle.models.COUNT_OF_CONSTRUCTED_PATHS", pathCount)
                    .putString("com.dralavia.waterpipespuzzle.models.CONSTRUCTED_PATHS", converter.toJson(constructedPaths))
                    .apply();
    }

    @Override
    public void clearProgress(Context context) {
        super.clearProgress(context);
        Gson converter = new Gson();
        // Writes the defaults that loadProgress maps back to a fresh start; the in-memory fields
        // here are not changed.
        context.getSharedPreferences(
                "com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).edit()
                    .putInt("com.dralavia.waterpipespuzzle.LAST_INDEX",0)
                    .putInt("com.dralavia.waterpipespuzzle.models.COUNT_OF_CONSTRUCTED_PATHS",0)
                    .putString("com.dralavia.waterpipespuzzle.models.CONSTRUCTED_PATHS", "")
                    .apply();
    }

    @Override
    public void markPathConstructed(PipeCell cell) {
        for (int i = 0; i < solutionPaths.size(); i++){
            System.out.println("PATH__ " + "solutionCoords x = " +solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getRow()  + " y = "+solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getColumn() );
            if (solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getRow() == path.get(path.size()-1).row &&
                    solutionPaths.get(i).get(solutionPaths.get(i).size()-1).getColumn() == path.get(path.size()-1).column){
                System.out.println("PATH___ " +"set already constructed");
                constructedPaths[i] = true;
                return ;
            }
        }
    }
}
