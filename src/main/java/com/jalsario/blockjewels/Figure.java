/*
 * Wraps a block grid; the array is kept as given and returned itself, so writes through getSchema
 * change the figure.
 */
package com.jalsario.blockjewels;

/**
 * A tray figure: schema[row][column] is true where the figure has a block.
 */
public class Figure {

    private final boolean[][] schema;

    public Figure(boolean[][] schema) {
        this.schema = schema;
    }

    public boolean[][] getSchema() {
        return schema;
    }
}
