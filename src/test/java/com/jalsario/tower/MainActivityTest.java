/*
 * Opens the plain game picker and clicks each of its six buttons in turn. Each click must start
 * the matching game activity.
 */
package com.jalsario.tower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plain game picker: each of its six buttons starts its game. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonStartsItsGame() {
        MainActivity picker = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.dropDom, R.id.dropTheNumber, R.id.tRex, R.id.blockJewels, R.id.rings, R.id.make7};
        Class<?>[] games = {DropDomActivity.class, DropTheNumberActivity.class, TRexActivity.class,
                BlockJewelsActivity.class, RingsActivity.class, Make7Activity.class};
        for (int i = 0; i < buttons.length; i++) {
            picker.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // one its own click started.
            assertEquals(games[i].getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
