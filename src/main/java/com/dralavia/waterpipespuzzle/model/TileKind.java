/*
 * Coarse tile categories; the solver tests END and VALVE.
 */
package com.dralavia.waterpipespuzzle.model;

public enum TileKind {
    TUBE, VALVE, END, EMPTY, PORTAL, COLOR_CHANGER
}
