/*
 * Specific tile shapes, stored on each traced PipeCell.
 */
package com.dralavia.waterpipespuzzle.model;

public enum TileType {
    TUBE, ANGLE, DOUBLE_TUBE, DOUBLE_ANGLE, VALVE, END_TUBE, LARGE_END_TUBE, EMPTY_TUBE, PORTAL, COLOR_SWITCHER
}
