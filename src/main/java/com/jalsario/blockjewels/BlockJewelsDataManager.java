/*
 * Builds tray figures from comma-separated schema strings. getFigures picks a random kind and then
 * a random schema within it, getTutorialFigures takes a fixed list, and both turn each string into
 * a boolean grid through createFigure. It also hands out the tutorial's starting board and a
 * matrix of the cells its first move should cover, and one lazily created instance holds the
 * shared Random.
 */
package com.jalsario.blockjewels;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The figures of the game, grouped by kind, and the tutorial board. A schema is written as rows
 * separated by commas, '1' for a block.
 */
public class BlockJewelsDataManager {

    /**
     * The outer index is the kind; getFigures reaches only the first shapes groups, so the order
     * of these groups decides which figures a low shapes value allows.
     */
    private static final String[][] SHAPES = {
            // lines
            {"1", "11", "1,1", "111", "1,1,1", "1111", "1,1,1,1", "11111", "1,1,1,1,1"},
            // squares
            {"11,11", "111,111,111"},
            // corners
            {"11,10", "11,01", "10,11", "01,11", "111,100,100", "111,001,001", "100,100,111", "001,001,111"},
            // tees and zigzags
            {"111,010", "010,111", "10,11,10", "01,11,01", "110,011", "011,110", "10,11,01", "01,11,10"}
    };

    private static final String[] TUTORIAL_FIGURES = {"111", "11,11", "1"};

    // The first move puts the three-block line into the gap of the bottom row and clears it.
    private static final int[][] TUTORIAL_FIELD = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 2, 2},
            {2, 2, 2, 2, 0, 2, 2, 2},
            {0, 0, 0, 2, 2, 2, 2, 2}
    };

    /**
     * Marks with 1 the cells the first tutorial figure "111" should cover: columns 0 to 2 of the
     * last row, which are the empty cells there.
     */
    private static final int[][] TUTORIAL_STEPS = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {1, 1, 1, 0, 0, 0, 0, 0}
    };

    private static BlockJewelsDataManager instance;

    private final Random random = new Random();

    public static BlockJewelsDataManager getInstance() {
        if (instance == null) {
            instance = new BlockJewelsDataManager();
        }
        return instance;
    }

    public int[][] getTutorialField() {
        // Returns the static array itself, so a caller that writes into it changes the board for
        // every later call.
        return TUTORIAL_FIELD;
    }

    public int[][] getTutorialSteps() {
        return TUTORIAL_STEPS;
    }

    /**
     * Deals count new figures, each of a random kind among the first shapes kinds.
     */
    public List<Figure> getFigures(Context context, int count, int shapes) {
        List<Figure> figures = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The group index is clamped to the four groups: shapes 2 picks lines or squares, and
            // 9 picks any group. A shapes value of 0 or less makes nextInt throw
            // IllegalArgumentException.
            String[] kind = SHAPES[random.nextInt(Math.min(shapes, SHAPES.length))];
            figures.add(createFigure(kind[random.nextInt(kind.length)]));
        }
        return figures;
    }

    public List<Figure> getTutorialFigures(Context context) {
        List<Figure> figures = new ArrayList<>();
        for (String schema : TUTORIAL_FIGURES) {
            figures.add(createFigure(schema));
        }
        return figures;
    }

    private Figure createFigure(String schema) {
        String[] rows = schema.split(",");
        // The grid's width comes from the first row, so a shorter later row leaves its tail false
        // and a longer one throws ArrayIndexOutOfBoundsException; "11,01" gives
        // {{true,true},{false,true}}.
        boolean[][] cells = new boolean[rows.length][rows[0].length()];
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                cells[row][column] = rows[row].charAt(column) == '1';
            }
        }
        return new Figure(cells);
    }
}
