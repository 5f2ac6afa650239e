package com.jalsario.tower.activity;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameScratchTest {
    @Test
    public void t() {
        Prefs.setTutorialShown(0);
        BaseGameActivity g = TestSupport.<BaseGameActivity>startGame(0, 0).get();
        TestSupport.idle(3000);
        g.findViewById(R.id.coinsRoot).performClick();
        TestSupport.idle(0);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.shopRecyclerView);
        TestSupport.layout(list, 600, 2000);
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) System.out.println("SCRATCH1 " + i.tag + " " + i.msg);
        ShadowLog.clear();
        list.getChildAt(0).findViewById(R.id.shopBuyBtn).performClick();
        TestSupport.idle(1000);
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) System.out.println("SCRATCH2 " + i.tag + " " + i.msg + " " + i.throwable);
        System.out.println("SCRATCH3 " + org.robolectric.Shadows.shadowOf(g).getNextStartedActivity() + " " + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }
}
