/*
 * Checks the board classes against bundled level assets. `load` reads a level through
 * `LevelLoader` and picks the `Board` class by the level's `GameMode`. `solve` taps each solution
 * cell until its rotation matches, and `openValve` taps a group's first solution cell to run the
 * flow. The `data` field is set by each `load` and read afterwards by `solve` and the tests, so
 * `load` must come first on every board. The tests check that boards do not start fully solved,
 * that solved boards report `PATH_FOUND` per group, and that a misturned tube, unmarked shuffled
 * points or a flow into another group's end change the result.
 */
package com.dralavia.waterpipespuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import com.dralavia.waterpipespuzzle.model.MoveResult;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.solver.Board;
import com.dralavia.waterpipespuzzle.solver.ConstructionSolver;
import com.dralavia.waterpipespuzzle.solver.NormalBoard;
import com.dralavia.waterpipespuzzle.solver.PathBuilder;
import com.dralavia.waterpipespuzzle.solver.PipePathSolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Loads a level of each mode from the assets, builds the board the game builds for it, turns the
 * tiles to the solution with taps and opens the valves.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleCoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Level data of the most recent `load` call. `solve` and the tests read its mode and shuffled
     * points, so it always describes the last board loaded.
     */
    private LevelData data;

    private Board load(String path) {
        LevelLoader loader = new LevelLoader(context, path);
        // A false result from `loadTurnBasedLevel` fails the test here, before `createBoard` runs.
        assertTrue(loader.loadTurnBasedLevel());
        data = loader.createBoard(null);
        switch (data.getMode()) {
            // Only the mode letters `F`, `M` and `P` get their own `Board` class. Each of those
            // three is given the whole tile list.
            case F:
                return new ConstructionSolver(context, data.getGrid(), data.getTiles(), data.getWidth(), data.getHeight(), data.getShuffledPoints());
            case M:
                return new PathBuilder(context, data.getGrid(), data.getTiles(), data.getWidth(), data.getHeight(), data.getShuffledPoints());
            case P:
                return new PipePathSolver(context, data.getGrid(), data.getTiles(), data.getWidth(), data.getHeight(), data.getShuffledPoints());
            default:
                // Any other mode gets a `NormalBoard`, which is handed only the first entry of the
                // tile list.
                return new NormalBoard(data.getGrid(), data.getTiles().get(0), data.getWidth(), data.getHeight(), data.getShuffledPoints());
        }
    }

    private MoveResult openValve(Board board, int group) {
        // The group's first solution cell is the one tapped. The `MoveResult` returned is that
        // tap's outcome, for example `PATH_FOUND` or `NO_PATH_FOUND`.
        CellPosition valve = board.getSolutionPaths().get(group).get(0);
        return board.handleTap(valve.getRow(), valve.getColumn(), null);
    }

    private void solve(Board board, boolean placePieces) {
        // Each cell is tapped until its rotation equals the one stored in the solution, and every
        // tap must answer `ROTATED`. The cap of four taps ends the loop if the rotation never
        // matches, and the rotation check below then fails nothing by itself.
        for (ArrayList<CellPosition> group : board.getSolutionPaths())
            for (CellPosition cell : group)
                for (int taps = 0; taps < 4 && board.getCell(cell.getRow(), cell.getColumn()).getRotation() != cell.getRotation(); taps++)
                    assertEquals(MoveResult.ROTATED, board.handleTap(cell.getRow(), cell.getColumn(), null));
        // `getShuffledPoints` may be null, and the check keeps levels without shuffled points from
        // failing here. With `placePieces` false the points stay unmarked on purpose.
        if (placePieces && data.getShuffledPoints() != null)
            for (Point p : data.getShuffledPoints())
                board.markHintUsed(p);
    }

    /** Solves the board, then turns one straight tube out of place: no path is found. */
    private void checkWrongTile(String path) {
        Board board = load(path);
        solve(board, true);
        for (int g = 0; g < board.getSolutionPaths().size(); g++)
            for (CellPosition cell : board.getSolutionPaths().get(g))
                if (board.getCell(cell.getRow(), cell.getColumn()).getType() == TileType.TUBE) {
                    // One more tap moves this tube off its solved rotation. Only the first `TUBE`
                    // found is turned, and the method returns after checking that group's valve.
                    board.handleTap(cell.getRow(), cell.getColumn(), null);
                    assertEquals(path, MoveResult.NO_PATH_FOUND, openValve(board, g));
                    return;
                }
        // Reached only when no solution cell of any group is a `TUBE`, so the level cannot serve
        // this check.
        throw new AssertionError("no straight tube in " + path);
    }

    @Test
    public void solvedLevelsFindTheirPaths() {
        String[] paths = {"kdjfv/n/levels/1.txt", "kdjfv/n_additional/2.txt", "kdjfv/c/1.txt", "kdjfv/p/2.txt", "kdjfv/f/2.txt", "kdjfv/m/1.txt"};
        // Each path runs the same sequence: load, try the valves unsolved, solve, then run and
        // mark each group in order.
        for (String path : paths) {
            Board board = load(path);
            // `solvedAtStart` is ANDed with each group's result. The assertion fails only if every
            // valve already finds its path before any tap; one failing group is enough to pass.
            boolean solvedAtStart = true;
            for (int g = 0; g < board.getSolutionPaths().size(); g++)
                solvedAtStart &= openValve(board, g) == MoveResult.PATH_FOUND;
            assertFalse(path, solvedAtStart);
            solve(board, true);
            for (int g = 0; g < board.getSolutionPaths().size(); g++) {
                assertEquals(path, MoveResult.PATH_FOUND, openValve(board, g));
                ArrayList<CellPosition> group = board.getSolutionPaths().get(g);
                CellPosition end = group.get(group.size() - 1);
                // The last cell of the path just run by `openValve` is passed to
                // `markPathConstructed`, so the groups are marked one by one in index order.
                board.markPathConstructed(board.getPath().get(board.getPath().size() - 1));
                // In mode `P` the count is checked instead of the end cell. After group g it must
                // be g + 1, for example 2 after the second group (g = 1).
                if (data.getMode() == GameMode.P) {
                    // the pressure gauge moves one step per path
                    assertEquals(g + 1, board.countConstructedPaths());
                } else {
                    // the flow stops at this path's own end (a house in fire mode)
                    assertEquals(end.getRow(), board.getPath().get(board.getPath().size() - 1).row);
                    assertEquals(end.getColumn(), board.getPath().get(board.getPath().size() - 1).column);
                    assertEquals(TileKind.END, board.getCell(end.getRow(), end.getColumn()).getKind());
                }
            }
            // Checked only after every group has been run and marked in the loop above.
            assertTrue(path, board.isFullyConstructed());
        }
    }

    @Test
    public void wrongTilesGiveNoPath() {
        for (String path : new String[]{"kdjfv/n/levels/1.txt", "kdjfv/c/1.txt", "kdjfv/p/2.txt", "kdjfv/f/2.txt", "kdjfv/m/1.txt"})
            checkWrongTile(path);

        // construct: until a piece is placed on a target cell the flow stops there
        Board board = load("kdjfv/c/1.txt");
        // `placePieces` false leaves the shuffled points unmarked. Valve 0 must then fail, and
        // pass once the loop below marks every point.
        solve(board, false);
        assertEquals(MoveResult.NO_PATH_FOUND, openValve(board, 0));
        for (Point p : data.getShuffledPoints())
            board.markHintUsed(p);
        assertEquals(MoveResult.PATH_FOUND, openValve(board, 0));
    }

    @Test
    public void multivalveFlowIntoAnotherValvesEndIsWrongPath() {
        Board board = load("kdjfv/m/1.txt");
        solve(board, true);
        // the corner at (1, 1) turned LEFT-UP leads valve 0 into valve 1's end at (0, 1)
        while (board.getCell(1, 1).getRotation() != 3)
            board.handleTap(1, 1, null);
        // The tap loop above has no cap, unlike `solve`, so it ends only when the cell reports
        // rotation 3. Valve 0 then gets `WRONG_PATH` while valve 1 must still find its own path.
        assertEquals(MoveResult.WRONG_PATH, openValve(board, 0));
        assertEquals(MoveResult.PATH_FOUND, openValve(board, 1));
    }
}
