/*
 * Reads a level description from a text file in the app assets, one value per line, and keeps the
 * parsed parts in fields. The caller picks loadTurnBasedLevel or loadLevel; then createBoard packs
 * the fields into a LevelData, and getBonusPoints and getBonusValues expose the bonus data. Both
 * loaders follow the same header, grid and piece-group layout, then differ in the trailer: the
 * turn-based one reads a move count and optional construct, blocked-cell, piece-value and combined
 * sections, while the plain one reads bonus cells. Each returns false when the asset can't be
 * opened or reading fails.
 */
package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LevelLoader {

    protected Context context;
    private int rows, columns;
    /**
     * Cell values indexed [row][column], filled row by row from the file.
     */
    protected int[][] grid;
    protected String path;
    private int timeLimit;
    protected GameMode levelType;
    private ArrayList<Point> blockedPoints;
    private int[] pieceValues;
    private ArrayList<Point> startPoints;
    /**
     * One list of pieces per group; created once in the constructor, so loading twice with the
     * same instance appends the second file's groups after the first.
     */
    private ArrayList<ArrayList<CellPosition>> pieceGroups;

    //turn based
    private int movesCount = 10;

    //combined
    private ArrayList<ArrayList<Point>> combinedPoints;

    //bonus
    private ArrayList<Point> bonusPoints;
    private ArrayList<Integer> bonusValues;


    public LevelLoader(Context context, String path){
        this.path = path;
        this.context = context;
        pieceGroups = new ArrayList<>();
    }

    /**
     * Matches without regard to case; any name not listed falls back to GameMode.N, so it never
     * returns null.
     */
    private GameMode parseLevelType(String type){
        switch (type.toLowerCase()){
            case "normal" : return GameMode.N;
            case "construct" : return GameMode.C;
            case "multivalve" : return GameMode.M;
            case "fire" : return GameMode.F;
            case "pressure" : return GameMode.P;
        }
        return GameMode.N;
    }

    /**
     * Reads a set count, then for each set a point count followed by that many "x y" lines; for
     * example "2", "1", "0 3", "2", "1 1", "4 2" gives two sets holding one and two points.
     */
    private void readCombinedLevels(BufferedReader reader) throws IOException {
        System.out.println("COMBINED__ reader");
        int num = Integer.parseInt(reader.readLine());
        combinedPoints = new ArrayList<>();
        for(int i=0;i<num;i++) {
            combinedPoints.add(new ArrayList<Point>());
            int size = Integer.parseInt(reader.readLine());
            for (int j = 0; j < size; j++) {
                String nums = reader.readLine();
                String[] split = nums.split(" ");
                combinedPoints.get(i).add(new Point(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
            }
        }
    }

    /**
     * The time limit is scaled by 1.5 and truncated, so a file value of 45 gives 67.
     */
    public LevelData createBoard(Activity activity){
            return new LevelData(levelType, rows, columns, grid, pieceGroups, (int) (timeLimit * 1.5f), movesCount, startPoints, pieceValues, blockedPoints, false, combinedPoints);
    }

    public ArrayList<Point> getBonusPoints(){
        return bonusPoints;
    }

    public ArrayList<Integer> getBonusValues(){
        return bonusValues;
    }

    /**
     * Layout: optional mode name, time limit, move count, rows, columns, then rows*columns cell
     * values one per line, a group count for F, M and P modes, and for each group a piece count
     * followed by "a b c" lines. Optional sections come after that.
     */
    public boolean loadTurnBasedLevel(){
        BufferedReader reader;
        InputStreamReader inputReader;
        try{
            inputReader = new InputStreamReader(context.getAssets().open(path));
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
        reader = new BufferedReader(inputReader);
        try{
            String line = reader.readLine();
            // A numeric first line means the file has no mode name and that line is already the
            // time limit; otherwise the name is parsed and the next line is read as the time
            // limit.
            try{
                Integer.parseInt(line);
                levelType = GameMode.N;
            }catch (NumberFormatException e){
                levelType = parseLevelType(line);
                line = reader.readLine();
            }
            if(levelType == null)
                levelType = GameMode.N;
            timeLimit = Integer.parseInt(line);
            line = reader.readLine();
            System.out.println("IS_TURN_BASED__ path = " + path);
            System.out.println("IS_TURN_BASED__ TURN_BASED_LEVELS_PATH = " + AppSettings.turnBasedLevelsFolder);
            // Present only in turn-based files; loadLevel has no such line and leaves the default
            // of 10.
            movesCount = Integer.parseInt(line);
            System.out.println("IS_TURN_BASED__ movesCount = " + movesCount);
            rows = Integer.parseInt(reader.readLine());
            columns = Integer.parseInt(reader.readLine());
            grid = new int[rows][columns];
            for(int i=0;i<rows;i++)
                for(int j=0;j<columns;j++){
                    line = reader.readLine();
                    grid[i][j] = Integer.parseInt(line);
                }
            int groups = 1;
            // Other modes always have one group, and its count line is not preceded by a group
            // count.
            if(levelType == GameMode.F || levelType == GameMode.M || levelType == GameMode.P) {
                line = reader.readLine();
                groups = Integer.parseInt(line);
            }
            for (int i=0;i<groups;i++){
                ArrayList<CellPosition> currentGroup = new ArrayList<>();
                line = reader.readLine();
                int pieces = Integer.parseInt(line);
                for(int j=0;j<pieces;j++){
                    line = reader.readLine();
                    String[] split = line.split(" ");
                    currentGroup.add(new CellPosition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                }
                pieceGroups.add(currentGroup);
            }
            boolean freeConstruct = levelType == GameMode.C;
            // For a mode other than C, the next line may switch on the construct section or name a
            // blockboard or combined section; an unknown word or end of file adds nothing.
            if(!freeConstruct) {
                line = reader.readLine();
                if (line != null && line.toLowerCase().equals("construct")) {
                    freeConstruct = true;
                } else if (line != null && line.toLowerCase().equals("blockboard")) {
                    // blockboard needs no further data here
                } else if (line != null && line.toLowerCase().equals("combined")) {
                    readCombinedLevels(reader);
                }
            }
            if(freeConstruct){
                startPoints = new ArrayList<>();
                line = reader.readLine();
                int startPointsCount = Integer.parseInt(line);
                for(int i=0;i<startPointsCount;i++){
                    line = reader.readLine();
                    String[] split = line.split(" ");
                    startPoints.add(new Point(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
                }
                line = reader.readLine();
                try {
                    if (line != null) {
                        // A negative count introduces blocked cells, for example "-2" then two "x
                        // y" lines; zero or a positive count gives that many piece values, one per
                        // line.
                        int len = Integer.parseInt(line);
                        if (len < 0) {
                            int blockedCount = len * -1; //parse minus number
                            blockedPoints = new ArrayList<>();
                            for (int i = 0; i < blockedCount; i++) {
                                line = reader.readLine();
                                String[] split = line.split(" ");
                                blockedPoints.add(new Point(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
                            }
                            // Start points that are also blocked are dropped, matched by
                            // coordinate equality.
                            startPoints.removeAll(blockedPoints);
                        } else {
                            pieceValues = new int[len];
                            for (int i = 0; i < len; i++) {
                                pieceValues[i] = Integer.parseInt(reader.readLine());
                            }
                        }
                    }
                }catch (NumberFormatException e){

                }
            }
            // The final line may start a combined section, whether or not the construct section
            // was read.
            line = reader.readLine();
            if(line != null && line.toLowerCase().equals("combined")){
                readCombinedLevels(reader);
            }
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }finally {
            // Closing in finally releases the asset stream on success and on IOException alike.
            try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return true;
    }

    /**
     * Same header, grid and group layout as the turn-based loader, but without the move-count
     * line; start points are read only in mode C, and bonus cells always follow.
     */
    public boolean loadLevel() {
        BufferedReader reader;
        InputStreamReader inputReader;
        try{
            inputReader = new InputStreamReader(context.getAssets().open(path));
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
        reader = new BufferedReader(inputReader);
        try {
            String line = reader.readLine();
            try{
                Integer.parseInt(line);
                levelType = GameMode.N;
            }catch (NumberFormatException e){
                levelType = parseLevelType(line);
                line = reader.readLine();
            }
            if(levelType == null)
                levelType = GameMode.N;

            timeLimit = Integer.parseInt(line);
            rows = Integer.parseInt(reader.readLine());
            columns = Integer.parseInt(reader.readLine());
            grid = new int[rows][columns];
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < columns; j++) {
                    line = reader.readLine();
                    grid[i][j] = Integer.parseInt(line);
                }
            int groups = 1;
            if (levelType == GameMode.F || levelType == GameMode.M || levelType == GameMode.P) {
                line = reader.readLine();
                groups = Integer.parseInt(line);
            }
            for (int i = 0; i < groups; i++) {
                ArrayList<CellPosition> currentGroup = new ArrayList<>();
                line = reader.readLine();
                int pieces = Integer.parseInt(line);
                for (int j = 0; j < pieces; j++) {
                    line = reader.readLine();
                    String[] split = line.split(" ");
                    currentGroup.add(new CellPosition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                }
                pieceGroups.add(currentGroup);
            }
            boolean freeConstruct = levelType == GameMode.C;
            if (freeConstruct) {
                startPoints = new ArrayList<>();
                line = reader.readLine();
                int startPointsCount = Integer.parseInt(line);
                for (int i = 0; i < startPointsCount; i++) {
                    line = reader.readLine();
                    String[] split = line.split(" ");
                    startPoints.add(new Point(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
                }
            }
            // Bonus lines have the form "x y value"; a count of 0 leaves both lists empty but not
            // null.
            int bonusCount = Integer.parseInt(reader.readLine());
            bonusPoints = new ArrayList<>();
            bonusValues = new ArrayList<>();
            for(int i=0;i<bonusCount;i++){
                line = reader.readLine();
                String[] split = line.split(" ");
                bonusPoints.add(new Point(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
                bonusValues.add(Integer.parseInt(split[2]));
            }

        }catch (IOException | ArrayIndexOutOfBoundsException e){
            // A line with too few fields lands here and gives false; a non-numeric or missing line
            // raises NumberFormatException, which this catch does not cover.
            e.printStackTrace();
            return false;
        }finally {
            try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return true;
    }
}
