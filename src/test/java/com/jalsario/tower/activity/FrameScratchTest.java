package com.jalsario.tower.activity;

import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = {"com.jalsario.tower.activity", "com.jalsario.tower.dialog"})
public class FrameScratchTest {
    @Test
    public void t() {
        StringBuilder sb = new StringBuilder();
        for (int id = 0; id < 7; id++) {
            for (int mode = 0; mode < 2; mode++) {
                for (int stage = 1; stage <= 5; stage += 5) {
                    Prefs.setEventStage(stage);
                    Prefs.setMaxScore(id, 1000);
                    try {
                        BaseGameActivity g = TestSupport.<BaseGameActivity>startGame(id, mode).get();
                        
                        g.changeScore(900);
                        g.finishGame();
                        TestSupport.idle(700);
                        System.out.println("SCRATCH ok " + id + "/" + mode + "/" + stage + " " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
                    } catch (Throwable t) {
                        sb.append("SCRATCH FAIL " + id + "/" + mode + "/" + stage + " " + t + " @ " + t.getStackTrace()[0] + "\n");
                    }
                }
            }
        }
        System.out.println(sb);
    }
}
