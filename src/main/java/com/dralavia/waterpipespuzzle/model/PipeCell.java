/*
 * Records one step of a traced pipe route: its grid cell, tile type, the side flow entered from,
 * and whether the cell was new to the route when added. Two cells are equal when row and column
 * match, whatever their other fields.
 */
package com.dralavia.waterpipespuzzle.model;

public class PipeCell {
    public int row;
    public int column;
    public TileType type;
    public Direction direction;
    public boolean connected;

    public PipeCell(int row, int column,TileType type, Direction direction, boolean isNew){
        this.row = row;
        this.column = column;
        this.type = type;
        this.direction = direction;
        this.connected = isNew;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(obj==this){
            return true;
        }
        if(obj instanceof PipeCell){
            PipeCell other = (PipeCell)obj;
            // A revisited cell therefore equals its first visit even if type, direction or flag
            // differ.
            return other.row == row && other.column ==column;
        }
        return false;
    }

    @Override
    public String toString() {
        return "["+row+" "+column+" "+connected+"]";
    }
}
