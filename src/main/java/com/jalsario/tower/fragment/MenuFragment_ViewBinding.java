/*
 * Wires MenuFragment to its layout. The constructor finds each view by id in source, fills the
 * fragment's three view fields and gives six buttons click listeners that call the fragment's
 * handlers, keeping each button so unbind can detach it. unbind clears both sides and may run only
 * once per binding.
 */
package com.jalsario.tower.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

/**
 * Binds MenuFragment's views and its six buttons. The event button is both a field and a click
 * target.
 */
public class MenuFragment_ViewBinding implements Unbinder {
    private MenuFragment target;

    private View menuEventBtnView;
    private View menuPlayBtnView;
    private View menuShopBtnView;
    private View menuRateUsBtnView;
    private View menuSettingsBtnView;
    private View menuScoreBtnView;

    /**
     * Every lookup is required: a missing id, or a view of the wrong class, fails here with an
     * exception that names the field or method in the quoted text, so the layout and the fragment
     * must match.
     */
    public MenuFragment_ViewBinding(final MenuFragment target, View source) {
        this.target = target;

        // Reused for each button in turn; the separate fields keep each button for unbind.
        View view;
        target.menuScoreText = Utils.findRequiredViewAsType(source, R.id.menuScoreText, "field 'menuScoreText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.menuEventBtn, "field 'eventBtn' and method 'onEventClick'");
        target.eventBtn = Utils.castView(view, R.id.menuEventBtn, "field 'eventBtn'", ImageView.class);
        menuEventBtnView = view;
        // DebouncingOnClickListener drops any click that follows an accepted one before its posted
        // re-enable runs, so a fast double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEventClick();
            }
        });
        target.eventTimer = Utils.findRequiredViewAsType(source, R.id.menuEventTimer, "field 'eventTimer'", TextView.class);
        view = Utils.findRequiredView(source, R.id.menuPlayBtn, "method 'onPlayClick'");
        menuPlayBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPlayClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.menuShopBtn, "method 'onShopClick'");
        menuShopBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShopClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.menuRateUsBtn, "method 'onRateClick'");
        menuRateUsBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRateClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.menuSettingsBtn, "method 'onSettingsClick'");
        menuSettingsBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingsClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.menuScoreBtn, "method 'onScoreClick'");
        menuScoreBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onScoreClick();
            }
        });
    }

    @Override
    public void unbind() {
        MenuFragment target = this.target;
        // Taking the target and clearing this.target first makes a second unbind throw rather than
        // clear again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fragment's fields stops it from holding on to views of a destroyed layout.
        target.menuScoreText = null;
        target.eventBtn = null;
        target.eventTimer = null;

        // Removing the listeners stops the views from calling into the fragment after unbind, and
        // nulling the fields lets the views be collected.
        menuEventBtnView.setOnClickListener(null);
        menuEventBtnView = null;
        menuPlayBtnView.setOnClickListener(null);
        menuPlayBtnView = null;
        menuShopBtnView.setOnClickListener(null);
        menuShopBtnView = null;
        menuRateUsBtnView.setOnClickListener(null);
        menuRateUsBtnView = null;
        menuSettingsBtnView.setOnClickListener(null);
        menuSettingsBtnView = null;
        menuScoreBtnView.setOnClickListener(null);
        menuScoreBtnView = null;
    }
}
