/*
 * Starts the app through the activity the manifest marks as MAIN/LAUNCHER, resolved by the package
 * manager, instead of naming a class. The activity is built with Robolectric and then settled:
 * settle polls the main looper until the background-inflated layout has reached the content view.
 * settle must come after setup, because the inflated view is only delivered through looper
 * messages.
 */
package com.jalsario.tower;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of an app start: the launcher activity from the manifest's MAIN/LAUNCHER intent, started as Android starts it. */
public final class Launcher {

    private Launcher() {
    }

    /** Starts the launcher activity and waits until its background-inflated layout is in place and the main looper settled. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start() {
        // Media info goes in before the activity is created, so any MediaPlayer made during setup
        // can be prepared.
        TestSupport.mediaInfo();
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's own package keeps other launcher activities from being
        // resolved.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        // The resolved component is set explicitly, with the new-task flag a launcher uses when it
        // starts an app.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<Activity> cls;
        try {
            cls = (Class<Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** An AsyncLayoutInflater inflates on a background thread and hands the view to the main looper. */
    public static void settle(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Up to 2000 passes of idle and a 5 ms sleep, about ten seconds. Each pass runs whatever
        // the inflater's thread has posted, and the loop ends as soon as the content view has a
        // child.
        for (int i = 0; i < 2000 && content.getChildCount() == 0; i++) {
            TestSupport.idle(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (content.getChildCount() == 0) {
            throw new AssertionError("the launcher's layout was never delivered");
        }
        // One more second of looper time lets the handlers and animations started by the new
        // layout run.
        TestSupport.idle(1000);
    }
}
