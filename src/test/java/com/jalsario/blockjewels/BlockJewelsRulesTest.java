package com.jalsario.blockjewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalsario.tower.BlockJewelsActivity;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What scores, what clears, where a figure lands and when the game ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlockJewelsRulesTest {

    private BlockJewelsActivity activity;

    private Board start() {
        Prefs.setTutorialShown(3);
        activity = TestSupport.<BlockJewelsActivity>startGame(3, 0).get();
        return Board.of(activity);
    }

    private int score() {
        return Integer.parseInt(((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString());
    }

    @Test
    public void linesScoreAThousandEachTimesHalfMoreForEveryExtraLine() {
        Board b = start();
        b.deal("1,1,1", "11,11", "1");

        b.fill(".1111111", ".1111111", ".1111111");
        b.drop(0, 0, 0);
        assertEquals(3 + 6000, score());
        assertEquals("........", b.row(2));

        b.fill("..111111", "..111111", "11......", "11......", "11......", "11......", "11......", "11......");
        b.drop(1, 0, 0);
        assertEquals(6003 + 4 + 10000, score());
        for (int r = 0; r < 8; r++) {
            assertEquals("........", b.row(r));
        }
    }

    @Test
    public void heldFigureOnlyPreviewsAndScoresNothingUntilDropped() {
        Board b = start();
        b.fill("1111111.");
        b.deal("1", "1", "1");

        b.hold(0, 0, 7);
        assertEquals("1111111p", b.row(0));
        assertEquals(0, score());
        b.release();
        b.settle();
        assertEquals("........", b.row(0));
        assertEquals(1001, score());
    }

    @Test
    public void figureSnapsToTheNearestFreePlaceAndOffTheBoardGoesBack() {
        Board b = start();
        b.fill("........", "........", "...1....", "..1111..");
        b.deal("1", "1", "1");

        b.drop(0, 3, 3);
        assertEquals("...1....", b.row(4));
        assertEquals(1, score());

        Figure held = b.tray().get(1);
        TestSupport.drag(b.view, b.slot(1).centerX(), b.slot(1).centerY(), b.slot(2).centerX(), b.slot(2).centerY(), 4);
        b.settle();
        assertSame(held, b.tray().get(1));
        assertEquals(1, score());
    }

    @Test
    public void gameGoesOnWhileAFigureFitsAndEndsWhenNoneDoes() {
        Board b = start();
        b.fill(".1.11111", "111.1111", ".11111.1", "1.1..111", "111...11", "1111111.", "1111.111", "11.11111");
        b.deal("11,11", "1", "11");

        b.drop(0, 3, 3);
        TestSupport.idle(1000);
        assertNull(ShadowDialog.getLatestDialog());

        b.drop(1, 0, 0);
        TestSupport.idle(1000);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dealsNewTightFiguresUpToFiveByFiveFromTheFirstKinds() {
        BlockJewelsDataManager data = BlockJewelsDataManager.getInstance();
        Set<Figure> seen = new HashSet<>();
        for (int n = 0; n < 200; n++) {
            List<Figure> figures = data.getFigures(RuntimeEnvironment.getApplication(), 3, n % 2 == 0 ? 1 : 4);
            assertEquals(3, figures.size());
            figures.set(0, null);
            for (Figure figure : figures.subList(1, 3)) {
                assertTrue(seen.add(figure));
                boolean[][] schema = figure.getSchema();
                int rows = schema.length;
                int cols = schema[0].length;
                assertTrue(rows <= 5 && cols <= 5);
                if (n % 2 == 0) {
                    assertTrue(rows == 1 || cols == 1);
                }
                boolean top = false, bottom = false, left = false, right = false;
                for (int e = 0; e < cols; e++) {
                    top |= schema[0][e];
                    bottom |= schema[rows - 1][e];
                }
                for (int s = 0; s < rows; s++) {
                    left |= schema[s][0];
                    right |= schema[s][cols - 1];
                }
                assertTrue(top && bottom && left && right);
            }
        }
        List<Figure> tutorial = data.getTutorialFigures(RuntimeEnvironment.getApplication());
        tutorial.set(0, null);
        assertNotSame(tutorial, data.getTutorialFigures(RuntimeEnvironment.getApplication()));
        assertNotNull(data.getTutorialFigures(RuntimeEnvironment.getApplication()).get(0));
    }
}
