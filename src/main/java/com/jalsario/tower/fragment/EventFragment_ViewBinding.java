/*
 * Binds the event screen's views to fields of an EventFragment and routes clicks to its handler
 * methods, then undoes both in unbind. The constructor looks up each view in the given root and
 * casts it where a typed field needs it. For each clickable view it keeps its own reference, so
 * unbind can later detach that view's listener. Five level images plus the back and cup areas get
 * click listeners; the tree, mushroom, pulse and tutorial-hand views are only assigned. unbind
 * must run at most once, after the constructor, and leaves the fragment's bound fields null.
 */
package com.jalsario.tower.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class EventFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value here marks the bindings as already cleared.
     */
    private EventFragment target;

    /**
     * Each of these seven fields keeps one clicked view so unbind can remove its listener; they
     * are set in the constructor and only nulled in unbind.
     */
    private View view7f0901dc;
    private View view7f0901de;
    private View view7f0901e0;
    private View view7f0901e2;
    private View view7f0901e4;
    private View view7f0900f0;
    private View view7f0900a2;

    /**
     * Any required id missing from source makes findRequiredView throw, and a view of the wrong
     * class makes castView throw, so a layout mismatch fails here rather than on first use. The
     * quoted strings only name the field or method in those error messages.
     */
    public EventFragment_ViewBinding(final EventFragment target, View source) {
        this.target = target;

        View view;
        // level1 needs both a typed field and a listener, so the view is found once, cast for the
        // field, and kept for unbind.
        view = Utils.findRequiredView(source, R.id.level1, "field 'level1' and method 'onLevel1Click'");
        target.level1 = Utils.castView(view, R.id.level1, "field 'level1'", ImageView.class);
        view7f0901dc = view;
        // The debouncing listener filters out rapid repeat clicks; the anonymous class captures
        // target, which is why unbind removes it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLevel1Click();
            }
        });
        // level2 to level5 repeat the level1 pattern with their own ids and handler methods.
        view = Utils.findRequiredView(source, R.id.level2, "field 'level2' and method 'onLevel2Click'");
        target.level2 = Utils.castView(view, R.id.level2, "field 'level2'", ImageView.class);
        view7f0901de = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLevel2Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.level3, "field 'level3' and method 'onLevel3Click'");
        target.level3 = Utils.castView(view, R.id.level3, "field 'level3'", ImageView.class);
        view7f0901e0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLevel3Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.level4, "field 'level4' and method 'onLevel4Click'");
        target.level4 = Utils.castView(view, R.id.level4, "field 'level4'", ImageView.class);
        view7f0901e2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLevel4Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.level5, "field 'level5' and method 'onLevel5Click'");
        target.level5 = Utils.castView(view, R.id.level5, "field 'level5'", ImageView.class);
        view7f0901e4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLevel5Click();
            }
        });
        // findRequiredViewAsType combines the lookup and the cast for views that have a field but
        // no click handler.
        target.level1BigTree = Utils.findRequiredViewAsType(source, R.id.level1BigTree, "field 'level1BigTree'", ImageView.class);
        target.level1MediumTree = Utils.findRequiredViewAsType(source, R.id.level1MediumTree, "field 'level1MediumTree'", ImageView.class);
        target.level1SmallTree = Utils.findRequiredViewAsType(source, R.id.level1SmallTree, "field 'level1SmallTree'", ImageView.class);
        target.level1Mushroom = Utils.findRequiredViewAsType(source, R.id.level1Mushroom, "field 'level1Mushroom'", ImageView.class);
        target.level2BigTree = Utils.findRequiredViewAsType(source, R.id.level2BigTree, "field 'level2BigTree'", ImageView.class);
        target.level2MediumTree = Utils.findRequiredViewAsType(source, R.id.level2MediumTree, "field 'level2MediumTree'", ImageView.class);
        target.level2SmallTree = Utils.findRequiredViewAsType(source, R.id.level2SmallTree, "field 'level2SmallTree'", ImageView.class);
        target.level2Mushroom = Utils.findRequiredViewAsType(source, R.id.level2Mushroom, "field 'level2Mushroom'", ImageView.class);
        target.level3BigTree = Utils.findRequiredViewAsType(source, R.id.level3BigTree, "field 'level3BigTree'", ImageView.class);
        target.level3MediumTree = Utils.findRequiredViewAsType(source, R.id.level3MediumTree, "field 'level3MediumTree'", ImageView.class);
        target.level3SmallTree = Utils.findRequiredViewAsType(source, R.id.level3SmallTree, "field 'level3SmallTree'", ImageView.class);
        target.level4BigTree = Utils.findRequiredViewAsType(source, R.id.level4BigTree, "field 'level4BigTree'", ImageView.class);
        target.level4MediumTree = Utils.findRequiredViewAsType(source, R.id.level4MediumTree, "field 'level4MediumTree'", ImageView.class);
        target.level4SmallTree = Utils.findRequiredViewAsType(source, R.id.level4SmallTree, "field 'level4SmallTree'", ImageView.class);
        target.level4Mushroom = Utils.findRequiredViewAsType(source, R.id.level4Mushroom, "field 'level4Mushroom'", ImageView.class);
        target.level5BigTree = Utils.findRequiredViewAsType(source, R.id.level5BigTree, "field 'level5BigTree'", ImageView.class);
        target.level5MediumTree = Utils.findRequiredViewAsType(source, R.id.level5MediumTree, "field 'level5MediumTree'", ImageView.class);
        target.level5SmallTree = Utils.findRequiredViewAsType(source, R.id.level5SmallTree, "field 'level5SmallTree'", ImageView.class);
        target.level5Mushroom = Utils.findRequiredViewAsType(source, R.id.level5Mushroom, "field 'level5Mushroom'", ImageView.class);
        // The pulse fields take a plain View, so no cast is made for them.
        target.pulse1 = Utils.findRequiredView(source, R.id.levelOnePulseView, "field 'pulse1'");
        target.pulse2 = Utils.findRequiredView(source, R.id.levelTwoPulseView, "field 'pulse2'");
        target.pulse3 = Utils.findRequiredView(source, R.id.levelThreePulseView, "field 'pulse3'");
        target.pulse4 = Utils.findRequiredView(source, R.id.levelFourPulseView, "field 'pulse4'");
        target.pulse5 = Utils.findRequiredView(source, R.id.levelFivePulseView, "field 'pulse5'");
        target.tutorialHand = Utils.findRequiredViewAsType(source, R.id.tutorialHand, "field 'tutorialHand'", ImageView.class);
        // The back button has no field; only the listener is attached and the view kept for
        // unbind.
        view = Utils.findRequiredView(source, R.id.eventBackBtn, "method 'onBackClick'");
        view7f0900f0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackClick();
            }
        });
        // The cup click area, like the back button, is bound only for its click handler.
        view = Utils.findRequiredView(source, R.id.cupSpaceClickView, "method 'onCupClick'");
        view7f0900a2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCupClick();
            }
        });
    }

    /**
     * Reading target into a local before clearing it lets the method null the field first and
     * still reach the fragment; a second call finds null and throws.
     */
    @Override
    public void unbind() {
        EventFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fragment's fields stops it from holding the old view tree after its views go
        // away.
        target.level1 = null;
        target.level2 = null;
        target.level3 = null;
        target.level4 = null;
        target.level5 = null;
        target.level1BigTree = null;
        target.level1MediumTree = null;
        target.level1SmallTree = null;
        target.level1Mushroom = null;
        target.level2BigTree = null;
        target.level2MediumTree = null;
        target.level2SmallTree = null;
        target.level2Mushroom = null;
        target.level3BigTree = null;
        target.level3MediumTree = null;
        target.level3SmallTree = null;
        target.level4BigTree = null;
        target.level4MediumTree = null;
        target.level4SmallTree = null;
        target.level4Mushroom = null;
        target.level5BigTree = null;
        target.level5MediumTree = null;
        target.level5SmallTree = null;
        target.level5Mushroom = null;
        target.pulse1 = null;
        target.pulse2 = null;
        target.pulse3 = null;
        target.pulse4 = null;
        target.pulse5 = null;
        target.tutorialHand = null;

        // Removing each listener drops the views' references to the anonymous listeners, which
        // hold the fragment.
        view7f0901dc.setOnClickListener(null);
        view7f0901dc = null;
        view7f0901de.setOnClickListener(null);
        view7f0901de = null;
        view7f0901e0.setOnClickListener(null);
        view7f0901e0 = null;
        view7f0901e2.setOnClickListener(null);
        view7f0901e2 = null;
        view7f0901e4.setOnClickListener(null);
        view7f0901e4 = null;
        view7f0900f0.setOnClickListener(null);
        view7f0900f0 = null;
        view7f0900a2.setOnClickListener(null);
        view7f0900a2 = null;
    }
}
