package com.jalsario.tower.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventShotTmpTest {
    static void shot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/eventgen/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shot() throws Exception {
        Prefs.setPrivacyPolicyAccepted();
        Prefs.setEventStage(3);
        Prefs.setPrevEventStage(3);
        Prefs.setLastStartEventMillis(System.currentTimeMillis() - 3_600_000);
        TestSupport.mediaInfo();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        for (int i = 0; i < 600 && menu.get().findViewById(R.id.menuEventBtn) == null; i++) { Thread.sleep(10); TestSupport.idle(10); }
        TestSupport.idle(300);
        menu.get().findViewById(R.id.menuEventBtn).performClick();
        TestSupport.idle(1000);
        Dialog intro = ShadowDialog.getLatestDialog();
        if (intro != null) shot(intro.getWindow().getDecorView(), "intro");
        if (intro != null) { intro.findViewById(R.id.nextBtn).performClick(); TestSupport.idle(300); intro.findViewById(R.id.nextBtn).performClick(); TestSupport.idle(300); }
        shot(menu.get().getWindow().getDecorView(), "map");
        menu.get().findViewById(R.id.level5).performClick(); TestSupport.idle(300);
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "overview");
        ShadowDialog.getLatestDialog().findViewById(R.id.playBtn).performClick(); TestSupport.idle(300);
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "task");
    }
}
