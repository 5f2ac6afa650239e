/*
 * A test run as a command: it launches the app through Launcher and then composes one screenshot
 * from the window manager's window list, bottom window first. Each visible window is dimmed under
 * if its flags ask, laid out at full screen size, drawn onto one bitmap and saved as
 * target/start.png.
 */
package com.jalsario.tower;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn -B test -Dtest=StartApp): starts the app from its launcher as Android does and
 * writes target/start.png of the screen, every open window drawn in order with its dim.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * 360 by 640 dp at xhdpi's factor of 2, matching the configured qualifiers.
     */
    private static final int W = 720;
    private static final int H = 1280;

    @Test
    public void start() throws Exception {
        Launcher.start();

        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The views and their layout params are parallel lists: index i in one belongs to index i
        // in the other.
        List<View> views = windowList("mViews");
        List<WindowManager.LayoutParams> params = windowList("mParams");
        for (int i = 0; i < views.size(); i++) {
            View root = views.get(i);
            WindowManager.LayoutParams lp = params.get(i);
            if (root.getVisibility() != View.VISIBLE) {
                continue;
            }
            // A dimming window darkens everything drawn below it first. dimAmount runs from 0 to 1
            // and is scaled to an alpha of 0 to 255; 0.5 gives 127.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
            }
            // Every window is measured and laid out at the full bitmap size, whatever size it had
            // before.
            root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, W, H);
            root.draw(canvas);
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The window manager's own lists of the windows on screen, bottom first. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> windowList(String name) throws Exception {
        // WindowManagerGlobal is a hidden platform class, so its singleton and private list fields
        // are reached by reflection.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field field = global.getDeclaredField(name);
        field.setAccessible(true);
        // Copies the list, so later window changes do not alter the list being drawn.
        return new ArrayList<>((List<T>) field.get(instance));
    }
}
