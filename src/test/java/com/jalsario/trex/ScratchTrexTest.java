package com.jalsario.trex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsario.tower.TRexActivity;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScratchTrexTest {
    @Test
    public void explore() {
        Prefs.setTutorialShown(2);
        long t0 = System.currentTimeMillis();
        ActivityController<TRexActivity> c = TestSupport.startGame(2, 0);
        TRexActivity a = c.get();
        ViewGroup container = a.findViewById(com.jalsario.tower.R.id.container);
        View game = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        System.out.println("SCRATCH game " + game.getClass() + " " + game.getWidth() + "x" + game.getHeight() + " t=" + (System.currentTimeMillis() - t0));
        TextView score = a.findViewById(com.jalsario.tower.R.id.currentScoreTextView);
        for (int i = 0; i < 10; i++) {
            long w = System.nanoTime();
            TestSupport.idle(1000);
            System.out.println("SCRATCH " + i + " score=" + score.getText() + " pause=" + a.findViewById(com.jalsario.tower.R.id.pauseBtn).isEnabled() + " clock=" + (System.currentTimeMillis() - t0) + " realms=" + (System.nanoTime() - w) / 1000000);
        }
    }
}
