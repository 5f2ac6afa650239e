/*
 * Binds MapFragment's map view, achievement counter, event timer and two clickable buttons, and
 * routes the buttons' clicks to onAchievementsClick and onEventClick. The constructor throws if
 * any required id is missing or has the wrong view class. unbind clears the fragment's fields and
 * both listeners, and throws on a second call since target is then null.
 */
package com.jalsario.tower.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;
import com.jalsario.tower.view.MapView;

public class MapFragment_ViewBinding implements Unbinder {
    private MapFragment target;

    /**
     * Kept only so unbind can remove the achievements and event button listeners.
     */
    private View view7f0900e0;
    private View view7f0900e1;

    public MapFragment_ViewBinding(final MapFragment target, View source) {
        this.target = target;

        View view;
        target.mapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mapView'", MapView.class);
        // Each button view is found once and serves both its typed field and its click listener.
        view = Utils.findRequiredView(source, R.id.mapAchievementsBtn, "field 'achievementsBtn' and method 'onAchievementsClick'");
        target.achievementsBtn = Utils.castView(view, R.id.mapAchievementsBtn, "field 'achievementsBtn'", ImageView.class);
        view7f0900e0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAchievementsClick();
            }
        });
        target.mapAchievementsCounter = Utils.findRequiredViewAsType(source, R.id.mapAchievementsCounter, "field 'mapAchievementsCounter'", TextView.class);
        view = Utils.findRequiredView(source, R.id.mapEventBtn, "field 'eventBtn' and method 'onEventClick'");
        target.eventBtn = Utils.castView(view, R.id.mapEventBtn, "field 'eventBtn'", ImageView.class);
        view7f0900e1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEventClick();
            }
        });
        target.eventTimer = Utils.findRequiredViewAsType(source, R.id.mapEventTimer, "field 'eventTimer'", TextView.class);
    }

    @Override
    public void unbind() {
        MapFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mapView = null;
        target.achievementsBtn = null;
        target.mapAchievementsCounter = null;
        target.eventBtn = null;
        target.eventTimer = null;

        // Removing the listeners drops the anonymous classes that captured the fragment.
        view7f0900e0.setOnClickListener(null);
        view7f0900e0 = null;
        view7f0900e1.setOnClickListener(null);
        view7f0900e1 = null;
    }
}
