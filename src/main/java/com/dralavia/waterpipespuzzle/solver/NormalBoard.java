package com.dralavia.waterpipespuzzle.solver;

import android.graphics.Point;

import com.dralavia.waterpipespuzzle.CellPosition;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Board with a single valve-to-end path (normal and construct levels). The construct start points
 * block the flow until a piece is placed on them.
 */
public class NormalBoard extends ConstructionSolver {

    /**
     * The single path is wrapped in a mutable list of one, as the parent takes a list of paths.
     */
    public NormalBoard(int[][] levelMap, ArrayList<CellPosition> solutionPath, int rows, int columns, ArrayList<Point> hints) {
        // With one path the construction hint never needs the context for its toast.
        super(null, levelMap, new ArrayList<>(Collections.singletonList(solutionPath)), rows, columns, hints);
    }
}
