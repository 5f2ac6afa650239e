/*
 * Feeds DataManager.getScoresByGameId(-1) a chosen leaderboard text and checks both the parsed
 * rows and the errors raised for malformed lines. The shadow TotalBoard answers openRawResource
 * for R.raw.leaderboard_total with the bytes of its static content field, which each test sets
 * just before the call. Every other raw resource id is passed to the real Resources method.
 */
package com.jalsario.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.jalsario.tower.R;
import com.jalsario.tower.model.LeaderBoardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** How DataManager reads a bundled leaderboard: name,score lines; anything else is a broken file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeaderBoardFileTest.TotalBoard.class)
public class LeaderBoardFileTest {

    /** Serves the total board from {@link #content}; every other raw resource as bundled. */
    @Implements(Resources.class)
    public static class TotalBoard extends ShadowResources {
        /**
         * Static, because the tests set it without holding the shadow instance. It must be set
         * before the board is read, since getBytes on null throws.
         */
        static String content;
        @RealObject Resources real;

        @Implementation
        protected InputStream openRawResource(int id) {
            if (id == R.raw.leaderboard_total) {
                return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            }
            // The @Direct reflector calls the real Resources implementation and skips this shadow.
            // A plain real.openRawResource(id) would come back into this method again.
            return reflector(ResourcesReflector.class, real).openRawResource(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            InputStream openRawResource(int id);
        }
    }

    @Test
    public void readsRowsInFileOrderSkippingBlankLines() {
        // The blank line must be skipped, and the space in " 900" must not stop the score from
        // being read as 900.
        TotalBoard.content = "Anna, 900\n\nBen,800\n";
        List<LeaderBoardItem> rows = DataManager.getScoresByGameId(-1);
        assertEquals(2, rows.size());
        assertEquals("Anna", rows.get(0).getName());
        assertEquals(900, rows.get(0).getScore());
        // The avatar follows the row's position: the second row gets avatars[1].
        assertEquals(DataManager.avatars[1], rows.get(1).getAvatar());
    }

    @Test
    public void aMalformedLineIsAnError() {
        // The four inputs cover a line without a comma, a third field, an empty name and a score
        // that is not a number.
        for (String bad : new String[]{"Anna,900\nBen 800\n", "Anna,900,1\n", ",900\n", "Anna,lots\n"}) {
            TotalBoard.content = bad;
            RuntimeException e = assertThrows(RuntimeException.class, () -> DataManager.getScoresByGameId(-1));
            // The failure is accepted either as a NumberFormatException or as an exception whose
            // message mentions the line.
            assertTrue(e instanceof NumberFormatException || e.getMessage().contains("line"));
        }
    }
}
