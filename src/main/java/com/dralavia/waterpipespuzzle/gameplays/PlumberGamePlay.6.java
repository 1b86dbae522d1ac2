package com.dralavia.waterpipespuzzle.gameplays;

import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.g_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.AdHelper;
import com.dralavia.waterpipespuzzle.AnimationLoader;
import com.dralavia.waterpipespuzzle.CellPosition;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.MoveResult;
import com.dralavia.waterpipespuzzle.model.PipeCell;
import com.dralavia.waterpipespuzzle.model.SwitcherCell;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.model.TubeView;
import com.dralavia.waterpipespuzzle.solver.Board;
import com.dralavia.waterpipespuzzle.solver.ConstructionSolver;
import java.util.ArrayList;

public class PlumberGamePlay extends FragmentActivity implements View.OnClickListener, GameActionListener {

	public Board.PipeColor selectedColor;
	protected LevelData levelData;
	protected Board board;

	protected int cellSize = 0;
	protected Integer[][] rotations;
	protected TubeView[][] cells;

	protected RelativeLayout[] constructElementLayouts;

 	protected TableLayout boardLayout;
	protected ImageView bonusImage;
	protected Button bottomButton;
	protected int coinsLeft;
	protected ImageView animationView;


	int clickCount;
	private ImageView timerBackground;
	private View.OnClickListener clickListener;

	protected int rowCount = 0;
	protected int columnCount = 0;
	protected boolean soundEnabled = true;
	protected boolean boardCompleted = false;
	protected boolean isPaused = false;
	protected boolean isHintUsed = false;
	protected int boardTopOffset = 0;
	protected FirebaseAnalytics analytics;
	private boolean isBoardLocked;
	protected AdHelper adHelper;
	protected AnimationLoader animationLoader;
	private boolean adRequested = false;
	String statusText = "";
	private g_2 eventLogger;
	protected int bonusMoves = 0;
	protected boolean adPending = false;
	protected volatile boolean animationStopped = false;
	protected int currentLevel;


    public static boolean dailyOfferVisible;

	private ArrayList<ArrayList<Point>> connectedGroups;

	@Override
	public void onClick(View view) {
		System.out.println("replaceCells onClick");
			 // Taps are ignored while an ad is requested or pending or once animation is stopped,
			 // so the board state cannot change underneath an overlay.
			 if (adRequested || animationStopped || adPending) return;

			 // After the board is completed, any tap advances to the next-level ad instead of
			 // rotating a tile.
			 if (boardCompleted) { dismissAdOverlay(); showNextLevelAd(); return; }

			 // While paused, a tap with an animation running only sets the frame duration to zero;
			 // otherwise it closes the panel and redraws the current path cells.
			 if (isPaused) { reloadWaterSound();
						if (board.isAnimating()) { if (animationLoader != null) animationLoader.setFrameDuration(0); }
						else { dismissAdOverlay();
							  if (analytics != null && !isBoardLocked) analytics.a("skip_board_clicked", null);
							  hidePanel(); setTubeImages(board.getPathCells(), true); }
						return; }

			 // i and j stay 0 when the tapped view is not a tile image, so the code after the
			 // search still works on cell (0, 0).
			 int i = 0, j = 0;
			 boolean found = false;
			 search:
			 for (int row = 0; row < rowCount; row++)
						for (int col = 0; col < columnCount; col++)
							if (view.equals(this.cells[row][col].getSecondImage())) { i = row; j = col; found = true; break search; }

			 if (found) {
			 // Locked tiles cannot be turned, but valves stay clickable because tapping a valve
			 // selects its colour.
			 if (board.isLocked(i, j) && board.getCell(i, j).getType() != TileType.VALVE) return;

			 Log.i("ij", i + " " + board.getCell(i, j));

			 // Cycle rotation for non-valve cells; cells in the same group rotate too
		if (board.getCell(i, j).getType() != TileType.VALVE) {
			// Rotation index wraps modulo the cell's rotation count, so a four-state tile goes 3
			// -> 0 and a two-state straight goes 1 -> 0; getRotationCount() must be non-zero or
			// this divides by zero.
			rotations[i][j] = (rotations[i][j] + 1) % board.getCell(i,j).getRotationCount();

			if (connectedGroups != null) {
	            for (ArrayList<Point> group : connectedGroups) {
	                if (group.contains(new Point(i, j))) {
	                    for (Point tile : group) {
	                        // Locked members of a group keep their rotation; only the unlocked
	                        // ones turn with the tapped tile.
	                        if (board.isLocked(tile.x, tile.y)) continue;
	                        if (tile.x != i || tile.y != j) {
	                            rotations[tile.x][tile.y] = (rotations[tile.x][tile.y] + 1) % board.getCell(tile.x, tile.y).getRotationCount();
	                            System.out.println("COMBINED__ i, j = " + tile);
	                            System.out.println("COMBINED__ i, j = " + rotations[tile.x][tile.y]);
	                        }
	                    }
	                }
	            }
	        }
		}
			 }

			 // A tapped valve sets the colour passed to board.rotate for this move and later ones.
			 if (board.getCell(i, j).getType() == TileType.VALVE)
				 selectedColor = board.getCell(i, j).getColor();

			 MoveResult checkStatus = board.rotate(i, j, selectedColor);

			 if (checkStatus == MoveResult.ROTATED) {
						// Moves are only counted when no hint was used and the move limit is on;
						// the counter stops at zero instead of going negative here.
						if (!isHintUsed && AppSettings.movesLimited) { if (coinsLeft != 0) coinsLeft--; updateMovesText(); }
						ArrayList<ArrayList<CellPosition>> groups = board.getPathGroups();
						System.out.println("MOVES__ movesCount = " + coinsLeft);
						// On the last move every path group is checked from its first cell: a
						// group without a found path fails the puzzle, and in construction mode a
						// found path with the endpoint already built also fails it. Note that
						// selectedColor is overwritten by each group's colour.
						if (coinsLeft == 0) {
                  for (int ii = 0; ii < groups.size(); ii++) {
                        CellPosition startPipe = groups.get(ii).get(0);
                        selectedColor = board.getCell(startPipe.getRow(), startPipe.getColumn()).getColor();
                        MoveResult groupStatus = board.rotate(startPipe.getRow(), startPipe.getColumn(), selectedColor);
                        System.out.println("MOVES__ checkGameStatus = " + groupStatus);
                        if (groupStatus == MoveResult.PATH_FOUND) {
                              if (levelData.getMode() == GameMode.CONSTRUCTION) {
                                    if (((ConstructionSolver) board).isEndpointConstructed()) onPuzzleFailed();
                                    else break;
                              }
                        } else { onPuzzleFailed(); break; }
                  }
                  // This extra decrement takes the counter below zero, so the next rotation goes
                  // to the coinsLeft < 0 branch and fails at once.
                  coinsLeft--;
			} else if (coinsLeft < 0) onPuzzleFailed();

						if (soundEnabled) this.adHelper.playWaterSound();

						if (levelData.getType() == GameMode.PUZZLE || levelData.getType() == GameMode.BONUS)
						   processCellChange(i, j);

				animateTileRotation(board.getCell(i,j).getType(), cells[i][j], rotations[i][j], 0, 400);

				if (connectedGroups != null) {
	     	        	for (ArrayList<Point> group : connectedGroups) {
						        if (group.contains(new Point(i, j))) {
				 			             for (Point tile : group) {
                          if (board.isLocked(tile.x, tile.y)) continue;
                          if (tile.x != i || tile.y != j) {
                                animateTileRotation(board.getCell(tile.x,tile.y).getType(), cells[tile.x][tile.y], rotations[tile.x][tile.y], 0, 400);
                                // Group members are finished on the board after their animation
                                // starts, matching the rotation indices advanced above.
                                board.finishCell(tile.x, tile.y);
                          }
                    }
						            }
				      		}
				        }
			 }

			 if (checkStatus == MoveResult.PATH_FOUND) {
						Log.i("You win is ", "true");

						// On a win in a level with solution cells, the construction backgrounds
						// are removed and the solution tiles get their normal images and click
						// handling back.
						if (levelData.getSolutionCells() != null) {
							  System.out.println("Construct_bgs__ ");
							  for (RelativeLayout bgLayout : this.constructElementLayouts) {
								     if (bgLayout != null && bgLayout.getParent() != null) {
								     		   bgLayout.removeAllViews();
								     		   ((ViewGroup) bgLayout.getParent()).removeView(bgLayout);
								     }
						   }
						  this.boardLayout.bringToFront();
                         for (Point tile : levelData.getSolutionCells()) {
                                if (!cells[tile.x][tile.y].isFrozen())
                                    cells[tile.x][tile.y].setUnfreezedStates();
                                cells[tile.x][tile.y].getSecondImage().setOnClickListener(this);

                                 if (cells[tile.x][tile.y].getTileType() == TileType.PORTAL)
                                       startPortalAnimation(cells[tile.x][tile.y]);

							   if (board.getCell(tile.x, tile.y).getType() == TileType.COLOR_SWITCHER) {
							   	Board.PipeColor cellColor = ((SwitcherCell) board.getCell(tile.x, tile.y)).getFirstColor();
							   	Board.PipeColor cellColor2 = ((SwitcherCell) board.getCell(tile.x, tile.y)).getSecondColor();
							   	cells[tile.x][tile.y].setColors(cellColor,cellColor2);
							   }
						 }
					}

						ArrayList<PipeCell> winPath = board.getPathCells();
                        for (PipeCell pipeCell : winPath)
                              Log.i("PATH : ", pipeCell.type + " " + pipeCell.direction + "  rotation: " + board.getCell(pipeCell.row, pipeCell.column).getRotation() + " " + rotations[pipeCell.row][pipeCell.column]);
				        // The endpoint is set from the last cell of the winning path; when the
				        // board is not yet solved this only happens once per win, and
				        // boardCompleted is read again afterwards for either case.
				        if (!board.isSolved()) {
						        board.setEndpoint(winPath.get(winPath.size() - 1));
						        boardCompleted = board.isDone();
						        this.bottomButton.setVisibility(View.VISIBLE);
						        this.bottomButton.bringToFront();
						        this.animateFinish(winPath);
						     }
				        System.out.println("BUGBUBGUBGUBG_ model = " + board.getClass());
      				 boardCompleted = board.isDone();
				}

			 System.out.println("CharacterAnimation status = " + checkStatus);
			 if (checkStatus == MoveResult.NO_PATH_FOUND) {
                  // The wrong-path figure is about 1.41 cells wide with a width-to-height ratio of
                  // 0.85; with cellSize 100 that gives 141 by 165 pixels.
                  int animViewWidth = (int) (cellSize * 1.41f);
                  int animViewHeight = (int) (animViewWidth / 0.85f);

                               // The animation view is created only once and then resized on each
                               // failed move, since cellSize can change between boards.
                               if (animationView == null) {
                                     animationView = new ImageView(this);
                                     RelativeLayout rootLayout = findViewById(R.id.rootLayout);
                                     rootLayout.addView(animationView, animViewWidth, animViewHeight);
                                     rootLayout.invalidate();
                               }

                  animationView.getLayoutParams().width = animViewWidth;
                  animationView.getLayoutParams().height = animViewHeight;

			if (animationView != null) {
						if (animationLoader != null) {
				        animationView.setBackground(animationLoader.buildWrongPathAnimation());
				        ((AnimationDrawable) animationView.getBackground()).start();
				        }
			}

            PipeCell pathCell = board.getPathCells().get(0);

                 animationView.setRotation(0);
                 // The board is centred horizontally, so its left edge is (screen width - cellSize
                 // * board size) / 2; the figure is centred over the column and raised 0.64 of a
                 // cell. For a 1080 px screen, cellSize 100 and a 9-cell board, column 2 gives 90
                 // + 200 - 20.5 = 269.5.
                 animationView.setX((ScreenUtils.getScreenWidth() -  cellSize * levelData.getBoardSize()) / 2f + pathCell.column * cellSize - (animViewWidth - cellSize) / 2f);
                 animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.64f);

            // With the first path cell unrotated, the figure is turned sideways: -90 degrees away
            // from column 0, and +90 degrees at column 0.
            if (rotations[pathCell.row][pathCell.column] == 0) {

                 if (pathCell.column != 0) {
                       animationView.setRotation(-90);
                       animationView.setX((ScreenUtils.getScreenWidth() -  cellSize * levelData.getBoardSize()) / 2f + pathCell.column * cellSize - cellSize * 0.52f);
                       animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.32f);
                 } else {
                       // This test sits inside the column-0 branch, so it only holds when the
                       // board size is 0.
                       if (pathCell.column == levelData.getBoardSize()) {
                             animationView.setRotation(0);
                             animationView.setX((ScreenUtils.getScreenWidth() -  cellSize * levelData.getBoardSize()) / 2f + pathCell.column * cellSize - (animViewWidth - cellSize) / 2f);
                             animationView.setY( boardTopOffset + pathCell.row * cellSize - cellSize * 0.64f);
                       } else {
                             animationView.setRotation(90);
                             animationView.setX((ScreenUtils.getScreenWidth() -  cellSize * levelData.getBoardSize()) / 2f + pathCell.column * cellSize + cellSize * 0.1f);
                             animationView.setY(boardTopOffset + pathCell.row * cellSize - cellSize * 0.32f);
                       }
                 }
            }

                 System.out.println("CharacterAnimation = " + pathCell.row + " "  + pathCell.column);

			   }

		      updateHintButtons(); }
}
