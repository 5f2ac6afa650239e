package com.jalsario.tower.view;

import static com.jalsario.tower.TestSupport.idle;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.activity.MenuActivity;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapShotScratchTest {
    static void save(View v, String name) throws Exception {
        TestSupport.layout(v, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shot() throws Exception {
        Prefs.setPrivacyPolicyAccepted();
        Prefs.setMaxScore(0, 1234);
        Prefs.setLastStartEventMillis(System.currentTimeMillis() - 3600_000L);
        Prefs.addEarnedCoins(2000);
        TestSupport.mediaInfo();
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        for (int i = 0; i < 500 && a.findViewById(R.id.menuPlayBtn) == null; i++) { Thread.sleep(10); idle(0); }
        a.findViewById(R.id.menuPlayBtn).performClick();
        idle(2500);
        save(a.getWindow().getDecorView(), "map_screen");
        MapView m = a.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        float[] ys = {200, 400, 600, 800};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 16 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 360, ys[i], 0);
            m.dispatchTouchEvent(e);
        }
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 48, MotionEvent.ACTION_UP, 360, 800, 0));
        idle(3000);
        save(a.getWindow().getDecorView(), "map_top");
        MapView tall = new MapView(a);
        tall.setBackgroundColor(0xFF81D4FA);
        TestSupport.layout(tall, 720, 4000);
        Bitmap b = Bitmap.createBitmap(720, 4000, Bitmap.Config.ARGB_8888);
        tall.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/map_tall.png")) { Bitmap.createScaledBitmap(b, 270, 1500, true).compress(Bitmap.CompressFormat.PNG, 100, o); }
        a.findViewById(R.id.mapAchievementsBtn).performClick();
        idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        save(d.getWindow().getDecorView(), "map_achievements");
        ((androidx.recyclerview.widget.RecyclerView) d.findViewById(R.id.recyclerView)).scrollToPosition(9);
        idle(100);
        save(d.getWindow().getDecorView(), "map_achievements_end");
        d.dismiss();
        idle(100);
        com.jalsario.tower.utils.DataManager dm = com.jalsario.tower.utils.DataManager.get();
        Dialog u = new com.jalsario.tower.dialog.DialogUnlockGame(a, dm.getGameById(1), dm.getGameById(2), v -> { });
        u.show();
        idle(100);
        save(u.getWindow().getDecorView(), "map_unlock");
    }
}
