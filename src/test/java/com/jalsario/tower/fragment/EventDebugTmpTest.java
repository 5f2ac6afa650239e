package com.jalsario.tower.fragment;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.os.Handler;
import android.os.Looper;

import com.jalsario.tower.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalsario")
public class EventDebugTmpTest {
    @Test
    public void t() {
        System.out.println("DBG uptime0 " + SystemClock.uptimeMillis() + " scale " + ValueAnimator.getDurationScale());
        ValueAnimator b = ValueAnimator.ofFloat(0, 1);
        b.setDuration(1000);
        b.start();
        TestSupport.idle(500);
        System.out.println("DBG animB " + b.getAnimatedValue() + " running " + b.isRunning());
        b.cancel();
        EventFragmentTest.setClock(15, 12, 0, 0);
        TestSupport.idle(100);
        System.out.println("DBG uptime1 " + SystemClock.uptimeMillis() + " now " + System.currentTimeMillis());
        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(1000);
        a.start();
        TestSupport.idle(500);
        System.out.println("DBG anim " + a.getAnimatedValue() + " running " + a.isRunning());
        long[] ran = new long[1];
        new Handler(Looper.getMainLooper()).postDelayed(() -> ran[0] = SystemClock.uptimeMillis(), 800);
        TestSupport.idle(100);
        System.out.println("DBG ran " + ran[0]);
        TestSupport.idle(1000);
        System.out.println("DBG ran " + ran[0]);
    }
}
