package com.jalsario.trex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.jalsario.trex")
public class ShotScratchTrexTest {
    private void shot(android.app.Activity a, View game, String name, int ms) throws Exception {
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, game.getWidth()), Math.max(1, game.getHeight()), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) { TestSupport.idle(16); game.draw(c); }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/trexwork/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Prefs.setTutorialShown(2);
        Prefs.setEventStage(2);
        android.app.Activity a = TestSupport.startGame(2, 1).get();
        TestSupport.idle(16);
        View game = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        shot(a, game, "trex1", 4500);
        TestSupport.touch(game, 0, 10, 10);
        shot(a, game, "trex2", 200);
        android.app.Activity s = TestSupport.startGame(6, 0).get();
        TestSupport.idle(16);
        View sv = ((ViewGroup) ((ViewGroup) s.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        shot(s, sv, "slices1", 800);
        android.graphics.RectF r = org.robolectric.util.ReflectionHelpers.getField(((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(sv, "rings")).get(0), "rect");
        TestSupport.tap(sv, r.centerX(), r.centerY());
        shot(s, sv, "slices2", 800);
    }
}
