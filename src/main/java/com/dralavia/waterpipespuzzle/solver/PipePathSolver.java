/*
 * Rotates pipe tiles on taps, traces water from a tapped valve through each tile's exit to a
 * LARGE_END_TUBE, and hands out hint segments copied from stored solution paths. Hint progress
 * lives in inherited arrays: constructedPaths marks finished colours and correctionIndexes holds
 * each path's resume index. resetPathAt rebuilds one path's index from its locked cells, and
 * getNextPath reads and writes those indexes so successive hints continue along the solution.
 * tracePath rebuilds the shared path list that isPathAlreadyConstructed reads, so it must run
 * first.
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
import com.dralavia.waterpipespuzzle.model.TileType;

import java.util.ArrayList;

public class PipePathSolver extends PathBuilder {

	public PipePathSolver(Context context, int[][] colourLinkList,
                          ArrayList<ArrayList<CellPosition>> coloursPaths, int rows, int cells,
                          ArrayList<Point> selectedColours) {
		super(context, colourLinkList, coloursPaths, rows, cells,
				selectedColours);
	}

	@Override
	public void resetPathAt(int row, int column) {
		// If no solution path starts at the given cell, colour stays 0, so path 0's index is
		// recomputed while no path is unmarked.
		int colour = 0;
		for (int j = 0; j < solutionPaths.size(); j++) {
			if (solutionPaths.get(j).get(0).getRow() == row
					&& solutionPaths.get(j).get(0).getColumn() == column) {
				constructedPaths[j] = false;
				colour = j;
				break;
			}
		}
		correctionIndexes[colour] = 0;
		int k = 1;
		// Counts how many interior cells of this path are still locked by a hint, so the next hint
		// resumes after them. The first and last entries are always skipped.
		while (k < solutionPaths.get(colour).size() - 1
				&& isLocked(solutionPaths.get(colour).get(k).getRow(),
						solutionPaths.get(colour).get(k).getColumn())) {
			correctionIndexes[colour]++;
			k++;
		}
	}

	@Override
	public ArrayList<CellPosition> getNextPath() {

		ArrayList<CellPosition> pathCoords = new ArrayList<CellPosition>();
		// Begins at path 0's resume index. The loop below moves to the first path that is neither
		// constructed nor advanced to its last entry, and returns null when every path is passed
		// over.
		pathIndex = correctionIndexes[0];
		int color = 0;
		// skip paths that are already constructed or fully traversed
		while (color <= constructedPaths.length - 1
				&& (constructedPaths[color] || pathIndex >= solutionPaths.get(color).size() - 1)) {
			color++;
			if (color == constructedPaths.length) return null;
			else pathIndex = correctionIndexes[color];
		}

		int countPathTiles = solutionPaths.get(color).size() - 1;
		int i = pathIndex;
		boolean modify = true;
		// countPathTiles starts at size - 1 and drops at most once per cell visited, so it cannot
		// reach zero early. In practice every cell from pathIndex up to, but not including, the
		// last entry is copied.
		while (countPathTiles > 0 && i < solutionPaths.get(color).size() - 1) {
			int row = solutionPaths.get(color).get(i).getRow();
			int col = solutionPaths.get(color).get(i).getColumn();
			if (!modify) {
				countPathTiles--;
			} else {
				if (solutionPaths.get(color).get(i).getRotation() != tiles[row][col]
						.getRotation()) {
					countPathTiles--;
					modify = false;
				}
			}
			// END tiles are neither rotated nor returned, but i still advances past them.
			if (tiles[row][col].getKind() != TileKind.END) {
				connectedCells[row][col] = true;
				tiles[row][col].setRotation(solutionPaths.get(color).get(i).getRotation());
				pathCoords.add(new CellPosition(row, col, solutionPaths.get(
						color).get(i).getRotation()));
			}
			i++;
		}
		pathIndex = i;
		stepTaken = true;
		correctionIndexes[color] = i;

		// A finished path keeps its index at size - 1, so the skip loop above passes over it on
		// later calls.
		if (i >= solutionPaths.get(color).size() - 1) {
			pathCount++;
			pathIndex = 0;
		}

		return pathCoords;
	}

	@Override
	public ArrayList<CellPosition> getNextStep() {
		return super.getNextStep();
	}

	@Override
	public int countConstructedPaths() {
		int counter = 0;
		for (boolean pathValue : constructedPaths) {
			if (pathValue)
				counter++;
		}
		return counter;
	}

	@Override
	public PipeColor getPathColor(int row, int col, TileKind kind) {

		return PipeColor.ORANGE;
	}

	@Override
	public boolean isPathAlreadyConstructed() {

		// Matches on the start cell of the path from the latest tracePath, and returns false when
		// no solution path starts there.
		for (int i = 0; i < solutionPaths.size(); i++) {
			if (solutionPaths.get(i).get(0).getRow() == path.get(0).row
					&& solutionPaths.get(i).get(0).getColumn() == path
							.get(0).column) {
				System.out.println("PATH___ already constructed pathCoords = "
						+ path.get(path.size() - 1).row + " "
						+ path.get(path.size() - 1).column);
				return constructedPaths[i];
			}
		}

		return false;
	}

	@Override
	protected boolean tracePath(int row, int column, PipeColor color) {
		path = new ArrayList<PipeCell>();
		// NO_WAY is the entry side for the starting valve, which has no neighbour feeding it.
		Direction lastShift = Direction.NO_WAY;

		path.add(new PipeCell(row, column, tiles[row][column].getType(),
				lastShift, true));
		while (true) {
			// This check only matters on the first pass; a later step off the grid leaves through
			// the break below and returns false.
			if (row < 0 || row >= rows || column < 0 || column >= columns) {
				return false;
			}

			// get the shift
			Direction shift = tiles[row][column].exitFor(lastShift);

			switch (shift) {
			case DOWN:
				row++;
				break;
			case UP:
				row--;
				break;
			case LEFT:
				column--;
				break;
			case RIGHT:
				column++;
				break;
			case NO_WAY:
				return false;
			}

			if (row < 0 || row >= rows || column < 0 || column >= columns) {
				break;
			}

			// The cell is recorded whether or not it is marked fixed.
			boolean modifiable = true;
			// Marks a reached cell as fixed when its current rotation (0 or 1) on a
			// DOUBLE_TUBE or DOUBLE_ANGLE tile is entered from the listed sides. The cell is still
			// recorded either way.
			switch (tiles[row][column].getRotation()) {
			case 0:
				switch (tiles[row][column].getType()) {
				case DOUBLE_TUBE:
					switch (shift) {
					case LEFT:
					case RIGHT:
						modifiable = false;
					}
					break;
				case DOUBLE_ANGLE:
					switch (shift) {
					case UP:
					case RIGHT:
						modifiable = false;
					}
					break;

				default:
					break;
				}

				break;
			case 1:
				switch (tiles[row][column].getType()) {
				case DOUBLE_TUBE:
					switch (shift) {
					case UP:
					case DOWN:
						modifiable = false;
					}
					break;
				case DOUBLE_ANGLE:
					switch (shift) {
					case DOWN:
					case RIGHT:
						modifiable = false;
					}
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}

			// The entry side is stored as the opposite of the move just made.
			path.add(new PipeCell(row, column, tiles[row][column]
					.getType(), oppositeOf(shift), modifiable));

			// Reaching any LARGE_END_TUBE ends the trace. It succeeds only if that tile reports
			// FINISH for the side water entered from.
			if (tiles[row][column].getType() == TileType.LARGE_END_TUBE) {
				if (tiles[row][column].exitFor(oppositeOf(shift)) == Direction.FINISH) {
					return true;
				} else {
					return false;
				}
			}

			// This becomes the entry side passed to exitFor on the next pass.
			lastShift = oppositeOf(shift);
			Log.i("New Vertex:", row + " " + column + " We came from "
					+ lastShift);
		}

		return false;
	}

	@Override
	public MoveResult handleTap(int row, int column, PipeColor colour) {
		// Taps outside the grid change nothing.
		if (row < 0 || row >= rows || column < 0 || column >= columns) {
			return MoveResult.CANNOT_ROTATE;
		}
		// Only TUBE tiles rotate. A VALVE starts a trace instead, and END tiles and any other kind
		// report CANNOT_ROTATE.
		if (tiles[row][column].getKind() == TileKind.TUBE) {
			tiles[row][column].rotate();
			return MoveResult.ROTATED;
		} else if (tiles[row][column].getKind() == TileKind.END) {
			// end tile
			return MoveResult.CANNOT_ROTATE;
		} else if (tiles[row][column].getKind() == TileKind.VALVE) {
			if (tracePath(row, column, colour)) {
				return MoveResult.PATH_FOUND;
			} else {
				return MoveResult.NO_PATH_FOUND;
			}
		} else
			return MoveResult.CANNOT_ROTATE;
	}

	@Override
	public boolean supportsUndo() {
		return true;
	}
}
