/*
 * Holds one loaded level: its grid and size, the tile lists, the time and move limits and, through
 * the longer constructor, point lists, values and paths. The short constructor sets the common
 * fields. The long one delegates to it and can shuffle the shuffled point list in place. Star
 * timings are derived from timeLimit.
 */
package com.dralavia.waterpipespuzzle;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;

public class LevelData
{
    protected GameMode mode;
    protected int[][] grid;
    protected int width, height;
    protected int timeLimit;
    protected int moveLimit;

    private ArrayList<ArrayList<CellPosition>> tiles;

    private ArrayList<Point> shuffledPoints;

    private int[] values;
    private ArrayList<Point> points;
    private ArrayList<ArrayList<Point>> pathPoints;

    /**
     * Kept apart from mode: only setCurrentMode sets it and only getCurrentMode reads it. It
     * starts at N.
     */
    private GameMode currentMode = GameMode.N;

    public LevelData(GameMode mode, int width, int height, int[][] grid, ArrayList<ArrayList<CellPosition>> tiles, int timeLimit, int moveLimit)
    {
        // Field initializers run before the constructor body, so a null mode falls back to N here.
        this.mode = mode == null ? currentMode : mode;
        this.grid = grid;
        this.height = height;
        this.width = width;
        this.tiles = tiles;
        this.timeLimit = timeLimit;

        this.moveLimit = moveLimit;
    }

    public LevelData(GameMode mode, int width, int height, int[][] grid, ArrayList<ArrayList<CellPosition>> tiles, int timeLimit, int moveLimit, ArrayList<Point> shuffledPoints, int[] values, ArrayList<Point> points, boolean isShuffled, ArrayList<ArrayList<Point>> pathPoints)
    {
        this(mode, width, height, grid, tiles, timeLimit, moveLimit);

        this.shuffledPoints = shuffledPoints;
        // The same list reference is stored, so Collections.shuffle reorders the caller's own
        // list. With isShuffled false, the given order is kept.
        if (shuffledPoints != null && isShuffled)
        {
            Collections.shuffle(shuffledPoints);
        }

        this.values = values;
        this.points = points;
        this.pathPoints = pathPoints;
    }

    public ArrayList<Point> getPoints()
    {
        return points;
    }

    public int[] getValues()
    {
        return values;
    }

    public ArrayList<Point> getShuffledPoints()
    {
        return shuffledPoints;
    }

    public ArrayList<ArrayList<Point>> getPaths()
    {
        return pathPoints;
    }

    public int getTimeLimit()
    {
        return timeLimit;
    }

    public int[][] getGrid()
    {
        return grid;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public GameMode getCurrentMode()
    {
        return currentMode;
    }

    public int getMoveLimit()
    {
        return moveLimit;
    }

    public ArrayList<ArrayList<CellPosition>> getTiles()
    {
        return tiles;
    }

    public GameMode getMode()
    {
        return mode;
    }

    public void setCurrentMode(GameMode currentMode)
    {
        this.currentMode = currentMode;
    }

    /**
     * The level file's time in seconds. timeLimit holds 1.5 times it (LevelLoader.createBoard),
     * i.e. three star periods of half the time each.
     */
    public int getTime()
    {
        return 2 * getSecondsPerStar();
    }

    /**
     * Uses integer division. timeLimit 90 gives 30 per star and getTime 60; timeLimit 100 gives 33
     * and 66, dropping the remainder.
     */
    public int getSecondsPerStar()
    {
        return timeLimit / 3;
    }
}
