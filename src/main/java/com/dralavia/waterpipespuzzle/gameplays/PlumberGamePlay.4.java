package com.dralavia.waterpipespuzzle.gameplays;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.i_2;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.LevelData;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.model.TileKind;
import com.dralavia.waterpipespuzzle.model.TileType;
import com.dralavia.waterpipespuzzle.solver.Board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlumberGamePlay extends FragmentActivity implements
		View.OnClickListener, GameActionListener {

	protected LevelData levelData;
	protected ImageView animationView, bonusImage;
	public com.dralavia.waterpipespuzzle.solver.Board.PipeColor selectedColor;

	protected int cellSize = 0;
	protected int rowCount = 0, columnCount = 0;
	private ArrayList<ArrayList<Point>> connectedGroups;
	protected com.dralavia.waterpipespuzzle.model.TubeView[][] cells;
	protected TableLayout boardLayout;
	private RelativeLayout adContainer;

	protected int boardTopOffset = 0;
	protected int availableHeight = 0;
	protected int hintsLayoutHeight;

	int clickCount;
	
	protected Map<Point, Pair<com.dralavia.waterpipespuzzle.solver.Board.PipeColor, com.dralavia.waterpipespuzzle.solver.Board.PipeColor>> cellColors;
    protected Map<Point, TileType> cellTypes;
	
	protected Button removeHintButton;
	
	private ImageView timerWater; 
	protected ImageView pressureImage, pressureArrow;
	ImageView timerBackground;
	private ImageView timerBorder;
    protected Integer[][] rotations;
    protected int currentRow = 0;
    protected int currentColumn = 0;

	protected Button menuButton, hintButton;
	protected Board board;
	protected i_2 bannerAd;
	private int lastColumn;
	private int lastRow;
	protected RelativeLayout[] constructElementLayouts;
	protected float[] constructOriginalX;
	protected float[] constructOriginalY;

	String statusText = "";
	private boolean isBoardLocked;
	private final SparseIntArray pendingTileCounts = new SparseIntArray();
	protected int currentLevel2;
	/**
	 * Rebuilds the whole board view from board and levelData. Order matters: group highlights are
	 * added to rootLayout before the table is brought to the front, so they show behind the cells.
	 * Construct elements are created only while constructElementLayouts is null, so a second call
	 * keeps the existing draggable elements and their original positions.
	 */
	@SuppressLint("ClickableViewAccessibility")
	protected void drawTable() {
		final Trace trace = FirebasePerformance.startTrace("drawTableTrace");
		findViewById(R.id.rootLayout).requestLayout();
		cells = new com.dralavia.waterpipespuzzle.model.TubeView[rowCount][columnCount];
		boardLayout.removeAllViews();
		ArrayList<Point> targetCells = levelData.getTargetCells();
		cellTypes = new HashMap<Point, TileType>();
		cellColors = new HashMap<Point, Pair<com.dralavia.waterpipespuzzle.solver.Board.PipeColor, com.dralavia.waterpipespuzzle.solver.Board.PipeColor>>();
        System.out.println("SIZE__ size = " + cellSize);
		// highlight cells of connected groups
		
		if (connectedGroups != null) {
			for (ArrayList<Point> group : connectedGroups) {
				for (Point p : group) {
					ImageView temp = new ImageView(this);
					temp.setBackgroundColor(Color.parseColor("#8052D1DA"));
					((RelativeLayout) findViewById(R.id.rootLayout)).addView(
							temp, cellSize, cellSize);
					temp.setX((float) ((ScreenUtils.screenWidth() - levelData.getColumns() * cellSize) / 2) + (p.y) * cellSize);
					temp.setY(boardTopOffset + p.x * cellSize);
				}
			}
		}
	
		boardLayout.bringToFront();

		for (int i = 0; i < rowCount; i++) {

			TableRow row = new TableRow(this);
			for (int j = 0; j < columnCount; j++) {

				// create cell
				cells[i][j] = new com.dralavia.waterpipespuzzle.model.TubeView(this, board
						.getCell(i, j).getType());

				// set wall on cell
				if (board.getCell(i, j).getType() == TileType.EMPTY_TUBE) {
					if (((com.dralavia.waterpipespuzzle.model.WallCell) board.getCell(i, j)).isWall()) {
						cells[i][j].getMainImage().setImageResource(
								R.drawable.wall);
					}
				}
				//portal animation
				if (levelData.getTargetCells() == null && board.getCell(i, j).getType() == TileType.PORTAL) {

					startPortalAnimation(cells[i][j]);
				
				}

				if (board.getCell(i, j).getType() == TileType.COLOR_SWITCHER) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color1 = ((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(i, j)).getFirstColor();
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color2 = ((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(i, j)).getSecondColor();
					cells[i][j].setColors(color1,color2);
				}
				// The last VALVE found in row-major order is the one stored in currentRow and
				// currentColumn.
				if(board.getCell(i,j).getType() == TileType.VALVE) {
					currentRow = i;
					currentColumn = j;
					if(board.getCell(i,j).getColor() != null){
						cells[i][j].setColorToValve(board.getCell(i, j).getColor());
					}

				}
				if(board.getCell(i,j).getType() == TileType.END_TUBE){
					if(board.getCell(i,j).getColor() != null) {
						cells[i][j].setSingleColor(board.getCell(i, j).getColor());
					}
				}
				// set fire image
				if (levelData.getGameMode() == GameMode.F
						&& board.getCell(i, j).getKind() == TileKind.END) {
					cells[i][j].getMainImage().setBackgroundResource(0);

					AnimationDrawable animation = new AnimationDrawable();
					animation.setOneShot(true);

					Drawable fDrawable1, fDrawable2, fDrawable3;
					fDrawable1 = MainMenu.loadFrame(getApplicationContext(),
							"fire_1.png");
					fDrawable2 = MainMenu.loadFrame(getApplicationContext(),
							"fire_2.png");
					fDrawable3 = MainMenu.loadFrame(getApplicationContext(),
							"fire_3.png");

					animation.addFrame(fDrawable1, 150);

					animation.addFrame(fDrawable2, 150);

					animation.addFrame(fDrawable3, 150);

					cells[i][j].getMainImage().setImageDrawable(animation);
				}
				

				// handle taps on the cell
				cells[i][j].getSecondImage().setOnClickListener(this);
				
				// clear target and fixed cells (construct mode)
				if (levelData.getTargetCells() != null) {

					for (int k = 0; k < levelData.getTargetCells().size(); k++) {
						if (targetCells.get(k).x == i && targetCells.get(k).y == j) {
							// store types and colors of removed tubes
							cellTypes.put(targetCells.get(k), cells[i][j].getTileType());
                            cellColors.put(targetCells.get(k), new Pair<>(cells[i][j].getFirstColor(), cells[i][j].getSecondColor()));
                            System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getTileType());
                            System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getFirstColor() + " " + cells[i][j].getSecondColor());

                            
                            // stop switcher animation
							if(cells[i][j].getTileType() == TileType.COLOR_SWITCHER) {

								((AnimationDrawable) cells[i][j].getSecondImage().getBackground()).stop();

								cells[i][j].getSecondImage().setBackground(null);
							}

							cells[i][j].getMainImage().setBackgroundResource(
									R.drawable.selected_area);
							cells[i][j].getMainImage().setImageResource(0);
							cells[i][j].getMainImage().setImageDrawable(null);
							cells[i][j].getSecondImage().setBackground(null);
							cells[i][j].getSecondImage().setOnClickListener(null);
							cells[i][j].getSecondImage().setImageDrawable(null);
							cells[i][j].getMainImage().clearAnimation();
							cells[i][j].getSecondImage().clearAnimation();
							cells[i][j].setFirstColor(null);
							cells[i][j].setSecondColor(null);


						}
					}
					if (levelData.getFixedCells() != null) {
						ArrayList<Point> fixedCells = levelData.getFixedCells();
						for (int k = 0; k < fixedCells.size(); k++) {
							if (fixedCells.get(k).x == i && fixedCells.get(k).y == j) {

								cellTypes.put(fixedCells.get(k), cells[i][j].getTileType());
                                cellColors.put(fixedCells.get(k), new Pair<>(cells[i][j].getFirstColor(), cells[i][j].getSecondColor()));
                                System.out.println("IND__ put = " + i + " " + j+ " " + cells[i][j].getTileType());

                                cells[i][j].getMainImage().setBackgroundResource(
										R.drawable.selected_area);
								cells[i][j].getMainImage().setImageResource(0);
								cells[i][j].getMainImage().setImageDrawable(null);
								cells[i][j].getSecondImage().setBackground(null);
								cells[i][j].getSecondImage().setOnClickListener(null);
								cells[i][j].getSecondImage().setImageDrawable(null);
								cells[i][j].getMainImage().clearAnimation();
								cells[i][j].getSecondImage().clearAnimation();
								cells[i][j].setFirstColor(null);
								cells[i][j].setSecondColor(null);

							}


						}
					}

				}

				// create content for cell
				RelativeLayout container = new RelativeLayout(this);
				container.addView(cells[i][j].getMainImage(), cellSize,
						cellSize);
				container
						.addView(cells[i][j].getSecondImage(), cellSize, cellSize);
				row.addView(container, cellSize, cellSize);

				// set valve and end tube colors in M and P modes
				if (levelData.getGameMode() == GameMode.M && board.getCell(i,j).getType() == TileType.VALVE) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = board.pickColor(i, j, TileKind.VALVE);
					cells[i][j].setColorToValve(color);
				}
				if (levelData.getGameMode() == GameMode.P && board.getCell(i,j).getType() == TileType.VALVE) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = Board.PipeColor.RED;
					cells[i][j].setColorToValve(color);
				}
				if (board.getCell(i,j).getType() == TileType.END_TUBE && levelData.getGameMode() == GameMode.M) {
				com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = board.pickColor(i, j,TileKind.END);
				cells[i][j].setSingleColor(color);		
				}
				if (board.getCell(i,j).getType() == TileType.END_TUBE && levelData.getGameMode() == GameMode.P) {
					com.dralavia.waterpipespuzzle.solver.Board.PipeColor color = Board.PipeColor.RED;
					cells[i][j].setSingleColor(color);		
					}
			}

			boardLayout.addView(row);
		}

		// Old gauge views are removed before the P-mode block creates new ones, so repeated draws
		// do not stack gauges.
		if (pressureImage != null && pressureImage.getParent() != null) {
			((ViewGroup) pressureImage.getParent()).removeView(pressureImage);
			((ViewGroup) pressureArrow.getParent()).removeView(pressureArrow);

		}

		// create construct mode elements from target cells and construct codes
		if (levelData.getTargetCells() != null && constructElementLayouts == null) {
            // Slots 0..divCount-1 hold the pieces taken from target cells. Slots after that come
            // from construct codes, read in order through counter.
            int counter = 0, divCount = 0;
			divCount = levelData.getTargetCells().size();
			
			int width = levelData.getConstructCodes() == null ? 0 : levelData
					.getConstructCodes().length;

			// Horizontal gap so that all elements fit in one row with equal spacing at both edges.
			// Example: screen 1080, cellSize 120, 2 targets and 3 codes (5 items) give (1080 -
			// 600) / 6 = 80. If the elements are wider than the screen the gap becomes negative.
			int width2 = ((ScreenUtils.screenWidth() - cellSize
					* (width + divCount)) / (width + divCount + 1));

			constructElementLayouts = new RelativeLayout[(divCount + width)];
			constructOriginalX = new float[(divCount + width)];
			constructOriginalY = new float[(divCount + width)];
			Point coord = null;
			int statusBarHeight = MainMenu.getDisplayHelper(this)
					.getStatusBarHeight(this);
			
			if (bannerAd != null && bannerAd.getHeight() != 0) {
				statusBarHeight = MainMenu.getDisplayHelper(this)
						.getStatusBarHeight(this);
			}
			
			for (int k = 0; k < divCount + width; k++) {
				com.dralavia.waterpipespuzzle.model.TubeView tile;
				int rotation = 0;

				if (k < divCount) {
					coord = levelData.getTargetCells().get(k);
					tile = new com.dralavia.waterpipespuzzle.model.TubeView(getApplicationContext(),
							board.getCell(coord.x, coord.y).getType());
				} else {
					// The full code selects the piece type through getCellByCode. Only its last
					// decimal digit is kept as the starting rotation, so 23 gives rotation 3.
					rotation = levelData.getConstructCodes()[counter++];
					int checkForSwitcher = rotation;
					rotation %= 10;
					tile = new com.dralavia.waterpipespuzzle.model.TubeView(getApplicationContext(),
							board.getCellByCode(checkForSwitcher));
					coord = null;
				}
		
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				tile.getMainImage().setLayoutParams(params);
				tile.getSecondImage().setLayoutParams(params);

				tile.getMainImage().setPivotX(cellSize / 2f);
				tile.getMainImage().setPivotY(cellSize / 2f);
				tile.getSecondImage().setPivotX(cellSize / 2f);
				tile.getSecondImage().setPivotY(cellSize / 2f);

				if (tile.getTileType() == TileType.PORTAL) {

					startPortalAnimation(tile);

				}

				if(coord != null && board.getCell(coord.x,coord.y).getType() == TileType.COLOR_SWITCHER){
					tile.setColors(((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(coord.x,coord.y)).getFirstColor()
							,((com.dralavia.waterpipespuzzle.model.SwitcherCell) board.getCell(coord.x,coord.y)).getSecondColor());

				}
				if(tile.getTileType() == TileType.VALVE && coord != null && board.getCell(coord.x,coord.y).getColor() != null) {
					tile.setColorToValve(board.getCell(coord.x,coord.y).getColor());
				}
				if(tile.getTileType() == TileType.END_TUBE && coord != null && board.getCell(coord.x,coord.y).getColor() != null)
					tile.setSingleColor(board.getCell(coord.x,coord.y).getColor());
				// init construct mode element layout
				RelativeLayout container = new RelativeLayout(this);
				container.setBackgroundResource(R.drawable.construct_element_bg);
				container.addView(tile.getMainImage(), cellSize, cellSize);
				container.addView(tile.getSecondImage(), cellSize, cellSize);
				container.setPivotX(cellSize / 2f);
				container.setPivotY(cellSize / 2f);

				container.setX(cellSize * k + (k + 1) * width2);

				int topBoundsOffset = 0;
				// Half of the space left below the board after one cell height centres the element
				// row. The offset is clamped at 0 when less than a cell remains.
				if (availableHeight - cellSize > 0)
					topBoundsOffset = availableHeight - cellSize;

				RelativeLayout mConstructHintPanel = (RelativeLayout) findViewById(R.id.panelForConstructMode);
				if(AppSettings.showStatusBar) {
					container.setY(ScreenUtils.screenHeight() - (
							hintsLayoutHeight + statusBarHeight + topBoundsOffset / 2 + cellSize));

					mConstructHintPanel.setY(ScreenUtils.screenHeight() - (hintsLayoutHeight + statusBarHeight + topBoundsOffset + cellSize));

				}
				else {
					container.setY(ScreenUtils.screenHeight() -
							(hintsLayoutHeight +  topBoundsOffset / 2 + cellSize));
					mConstructHintPanel.setY(ScreenUtils.screenHeight() - (hintsLayoutHeight + topBoundsOffset + cellSize));
				}


			
				// When footerLayout2 is gone, the element row uses the position without the status
				// bar, overriding the showStatusBar placement above.
				if(findViewById(R.id.footerLayout2).getVisibility() == View.GONE) {
					container.setY(ScreenUtils.screenHeight() - (
							hintsLayoutHeight + topBoundsOffset / 2 + cellSize));

					mConstructHintPanel.setY(ScreenUtils.screenHeight() - (hintsLayoutHeight + topBoundsOffset + cellSize));
				}
				((RelativeLayout) findViewById(R.id.rootLayout)).addView(
						container, cellSize, cellSize);
				if (k < divCount) {

                    if (coord != null) {

                        // direction setting on construct elements
                        System.out.println("Construct__ rotate type = " + board.getCell(coord.x, coord.y).getType());
                        System.out.println("Construct__ rotate rotation = " + board.getCell(coord.x, coord.y).getRotation());
                        System.out.println("PIVOT___ = " + tile.getMainImage().getPivotX() + " " + tile.getMainImage().getPivotY());
                        // Rotation 0 for ANGLE and COLOR_SWITCHER is set as 360 instead of 0.
                        // Codes outside 0..3 fall back to 0 degrees.
                        if (board.getCell(coord.x, coord.y).getRotation() == 0) {
                            if (board.getCell(coord.x, coord.y).getType() == TileType.ANGLE || board.getCell(coord.x, coord.y).getType() == TileType.COLOR_SWITCHER) {
                                tile.getMainImage().setRotation(360);
                            } else {
                                tile.getMainImage().setRotation(0);
                            }
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 1) {
                            tile.getMainImage().setRotation(90);
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 2) {
                            tile.getMainImage().setRotation(180);
                        } else if (board.getCell(coord.x, coord.y).getRotation() == 3) {
                            tile.getMainImage().setRotation(270);
                        } else {
                            tile.getMainImage().setRotation(0);
                        }
                        // The second image of a DOUBLE_ANGLE is turned half a turn from the main
                        // image, giving the opposite corner.
                        if (board.getCell(coord.x, coord.y).getType() == TileType.DOUBLE_ANGLE) {
                            tile.getSecondImage().setRotation(tile.getMainImage().getRotation() + 180);
                        }
                        if (board.getCell(coord.x, coord.y).getType() == TileType.VALVE ||
                                board.getCell(coord.x, coord.y).getType() == TileType.COLOR_SWITCHER ||
                                board.getCell(coord.x, coord.y).getType() == TileType.PORTAL) {

                            tile.getSecondImage().setRotation(tile.getMainImage().getRotation());
                        }
                    }
                } else {
                    animateTileRotation(tile.getTileType(), tile, rotation, 0, 400);
                }


				constructElementLayouts[k] = container;
				// The slot position is saved here. Every rejected drop returns the element to this
				// point.
				constructOriginalX[k] = constructElementLayouts[k].getX();
				constructOriginalY[k] = constructElementLayouts[k].getY();

				lastColumn = 0;
				lastRow = 0;
				// Captured once when the listener is created, so every later drop of this element
				// applies the same rotation.
				int angle = coord == null ? rotation : board.getCell(coord.x,coord.y).getRotation();
                com.dralavia.waterpipespuzzle.model.TubeView finalTile = tile;
                final int finalIndex = k;
				container.setOnTouchListener(new View.OnTouchListener() {

					// move construct mode elements on board
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// element position under the finger
						float x = container.getX() + event.getX() - cellSize / 2f;
						float y = container.getY() + event.getY() - cellSize / 2f;
						
						switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:

							container.bringToFront();
							// stop the running animation
							if(animationView != null && animationView.getBackground() != null ) {

								((AnimationDrawable) animationView.getBackground()).stop();

								animationView.setBackground(null);
							}
							// Converts the finger position to a board column by removing the
							// centred board's left margin. Example: screen 1080, cellSize 120,
							// columnCount 7 gives margin (1080 - 840) / 2 = 120, so x + 60 = 400
							// yields (400 - 120) / 120 = 2. The int cast truncates toward zero, so
							// a point just left of the board still maps to column 0.
							lastColumn = (int) ((x + cellSize / 2 - ((ScreenUtils.screenWidth()) - cellSize * columnCount) / 2) / cellSize);
							lastRow = (int) ((y + cellSize / 2 - boardTopOffset) / cellSize);
							
							// free the cell the element is taken from
							if (lastColumn >= 0 && lastColumn < levelData.getRows() &&
								lastRow >= 0 && lastRow < levelData.getColumns()) {
								// Lifting an element clears the cell under the finger in both
								// board and cells, even if no element was placed there. Rotation
								// is reset first so the emptied cell does not keep the old angle.
								board.getCell(lastRow, lastColumn).setRotation(0);
								board.setCellType(lastRow, lastColumn,TileType.EMPTY_TUBE);
								cells[lastRow][lastColumn].changeType(TileType.EMPTY_TUBE);
								cells[lastRow][lastColumn].setFirstColor(null);
								cells[lastRow][lastColumn].setSecondColor(null);
							}
							
							container
									.setBackgroundResource(R.drawable.construct_elements_bg_pressed);
							System.out.println("TOUCH " + Arrays.toString(constructOriginalX));

							break;

						case MotionEvent.ACTION_MOVE:

							// set x and y to move element
							System.out.println("ConstructModeTouch__ action move.");
							container.setX(x);
							container.setY(y);
							break;

						case MotionEvent.ACTION_UP:
							container
									.setBackgroundResource(R.drawable.construct_element_bg);

							// The panel band runs from screenHeight - 2 * hintsLayoutHeight down
							// to screenHeight - hintsLayoutHeight, shifted up by the status bar
							// height when it is shown. Example: screen 1920, hints 200 gives a
							// band from 1520 to 1720. A drop inside this band returns the element
							// to its slot.
							int maxContainerY = ScreenUtils.screenHeight() -  (hintsLayoutHeight *2);
							int minContainerY = ScreenUtils.screenHeight() - hintsLayoutHeight;
							if(AppSettings.showStatusBar) {
								maxContainerY -= MainMenu.getDisplayHelper(PlumberGamePlay.this).getStatusBarHeight(PlumberGamePlay.this);
								minContainerY -= MainMenu.getDisplayHelper(PlumberGamePlay.this).getStatusBarHeight(PlumberGamePlay.this);
							}
							// dropped back on the elements panel
							if (container.getY() + event.getY() - cellSize >= maxContainerY &&
									container.getY() + event.getY() <= minContainerY) {
								System.out.println("ConstructModeTouch__ Out of bounds.");

								container.setX(constructOriginalX[finalIndex]);
								container.setY(constructOriginalY[finalIndex]);

							} else {

								// Uses the same centring formula as ACTION_DOWN. Here i is the
								// column and j is the row, which is why cells and board are
								// indexed [j][i] and points are built as Point(j, i) with x as the
								// row.
								if (y + cellSize / 2 >= boardTopOffset && y + cellSize / 2 <= boardTopOffset + cellSize * rowCount) {
									System.out.println("ConstructModeTouch__ is on board.");
                                    int i = (int) ((x + cellSize / 2 - (ScreenUtils.screenWidth() - cellSize * columnCount) / 2) / cellSize);
                                    int j = (int) ((y + cellSize / 2 - boardTopOffset) / cellSize);
									System.out.println("INDEXES___ i = " + i + "  j = " + j);
									// An element may be dropped only on a target or fixed cell.
									// Any other board cell sends it back to its original slot.
									if (levelData.getTargetCells() != null && levelData.getTargetCells().contains(new Point(j, i))
                                            || levelData.getFixedCells() != null && levelData.getFixedCells().contains(new Point(j, i))) {
										if (cells[j][i].isFrozen()) {
											System.out.println("ConstructModeTouch__ doesn't find cell.");

											constructElementLayouts[finalIndex].setX(constructOriginalX[finalIndex]);
											constructElementLayouts[finalIndex].setY(constructOriginalY[finalIndex]);
										} else {
											System.out.println("ConstructModeTouch__ find cell.");
											// return an element already placed on this cell to the panel
											if (board.getCell(j, i).getType() != TileType.EMPTY_TUBE) {
												for (int k = 0; k < constructElementLayouts.length; k++) {
													System.out.println("INDEXES___ constructRemovedElementsLayouts[i].getX() = " + constructElementLayouts[k].getX());
													System.out.println("INDEXES___ constructRemovedElementsLayouts[i].getY() = " + constructElementLayouts[k].getY());
													System.out.println("INDEXES___ (screenW() - size * gameWidth) / 2f + (indI) * size = " + ((ScreenUtils.screenWidth() - cellSize * columnCount) / 2 + (i) * cellSize));
													System.out.println("INDEXES___ mTopPanelHeight + indJ * size = " + (boardTopOffset + j * cellSize));
													if ((int) constructElementLayouts[k].getX() == ((ScreenUtils.screenWidth() - cellSize * columnCount) / 2 + (i) * cellSize) && (int) constructElementLayouts[k].getY() == boardTopOffset + j * cellSize) {

														System.out.println("INDEXES___ find cell. [i] = " + k);
														System.out.println("INDEXES_________________________________");
														constructElementLayouts[k].setX(constructOriginalX[k]);

														constructElementLayouts[k].setY(constructOriginalY[k]);

													}

												}
											}

											System.out.println("INDEXES_________________________________");
											// The pick-up cell is stored in ACTION_DOWN. Dropping
											// a valve back on the cell it came from triggers a
											// click on that cell.
											boolean sameCell = i == lastColumn && j == lastRow;

											float x1 = ((ScreenUtils.screenWidth()) - cellSize * columnCount) / 2f + (i) * cellSize;
											float y1 = boardTopOffset + j * cellSize;

											container.setX(x1);
											container.setY(y1);

                                            animateTileRotation(board.getCell(j, i).getType(),
                                                    cells[j][i], 360, rotations[j][i] * 90, 400);

											// Clears the old group before the cell type is
											// replaced, so no group built on the previous piece
											// remains.
											board.clearGroup(new Point(j, i));
											board.setCellType(j,i,finalTile.getTileType());
											System.out.println("Construct_switch__ element.getTubesType() = " + finalTile.getTileType());
											System.out.println("Construct_switch__ element.getFirstColor() = " + finalTile.getFirstColor());


                                            // set colors
                                            if (finalTile.getTileType() == TileType.VALVE && finalTile.getFirstColor() != null) {
												cells[j][i].setColorToValve(finalTile.getFirstColor());
                                                board.setCellColor(j, i, finalTile.getFirstColor());
											}
                                            if (finalTile.getTileType() == TileType.END_TUBE && finalTile.getFirstColor() != null) {
                                                cells[j][i].setSingleColor(finalTile.getFirstColor());
                                                board.setCellColor(j, i, finalTile.getFirstColor());
                                            }
                            				cells[j][i].changeType(finalTile.getTileType());

                                            // For non-switcher pieces, angle is the board rotation
                                            // of the source cell for target-cell elements, or the
                                            // construct code modulo 10 for extra elements.
                                            rotations[j][i] = angle;
                                            if(finalTile.getTileType() == TileType.COLOR_SWITCHER) {
                                                Board.PipeColor color1 = finalTile.getFirstColor();
                                                Board.PipeColor color2 = finalTile.getSecondColor();
												board.setSwitcherColors(angle, j,i,color1,color2);
											}
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i).getState());
                                            if(finalTile.getTileType() == TileType.COLOR_SWITCHER) {
                                                applyTubeType(finalTile.getTileType(), cells[j][i], angle, 0);
                                                board.getCell(j,i).setRotation(angle);
                                            } else {
                                                applyTubeType(finalTile.getTileType(), cells[j][i], rotations[j][i], 0);
                                                board.getCell(j,i).setRotation(rotations[j][i]);
                                            }
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i));
                                            System.out.println("ROTATIONS__ = " + board.getCell(j,i).getState());

                                            if(sameCell && board.getCell(j,i).getType() == TileType.VALVE) {
                                                System.out.println("ROTATIONS__ onCLick");
                                                onClick(cells[j][i].getSecondImage());
                                            }
											System.out.println("ROTATIONS___________");
										}
									} else {
										System.out.println("ConstructModeTouch__ doesn't find cell.");

										constructElementLayouts[finalIndex].setX(constructOriginalX[finalIndex]);
										constructElementLayouts[finalIndex].setY(constructOriginalY[finalIndex]);

									}
								} else {
									System.out.println("ConstructModeTouch__ doesn't on board.");
									container.setX(constructOriginalX[finalIndex]);
									container.setY(constructOriginalY[finalIndex]);

								}
							}

							finalTile.getMainImage().requestLayout();
							finalTile.getSecondImage().requestLayout();
							break;
						}
						findViewById(R.id.rootLayout).invalidate();
						return true;
					}
				});

			}
		}

			
		// place pressure gauge and arrow
		if (levelData.getGameMode() == GameMode.P) {

			int x = board.getPressureRow();
			int y = board.getPressureColumn();
			System.out.println("PRESSURE_COORDINATES x = " + x + " y = " + y);
			pressureImage = new ImageView(this);
			pressureArrow = new ImageView(this);

			pressureImage.setImageResource(R.drawable.pressure0);
			pressureArrow.setImageResource(R.drawable.pressure_arrow);

			// Pressure row and column map to screen y and x. The gauge and arrow span 2×2 cells
			// from that corner.
			pressureImage.setY(boardTopOffset  + x * cellSize);
			pressureImage.setX(((ScreenUtils.screenWidth ()) - cellSize
					* cells[0].length) / 2f
					+ y * cellSize);
			((RelativeLayout) findViewById(R.id.rootLayout)).addView(
					pressureImage, cellSize * 2, cellSize * 2);
			((RelativeLayout) findViewById(R.id.rootLayout)).addView(
					pressureArrow, cellSize * 2, cellSize * 2);
			// The arrow is placed through layout margins rather than setX/setY, while the gauge
			// image uses setX/setY.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pressureArrow
					.getLayoutParams();
			params.topMargin = boardTopOffset + x * cellSize;
			params.leftMargin = ((ScreenUtils.screenWidth()) - cellSize
					* cells[0].length)
					/ 2
					+ y * cellSize;
		}
			
		findViewById(R.id.rootLayout).invalidate();
		findViewById(R.id.rootLayout).requestLayout();
		
		// Rotations are reset only after every cell view exists.
		resetRotations();
		trace.stop();

	}
	



}
