/*
 * Wires DialogContinue to its layout. It fetches the timer text, loading overlay and skip button
 * into the dialog's fields and attaches debounced click listeners that forward to the dialog's
 * four handlers, including those for the watch and close buttons, which are not kept as fields.
 * Each clickable view is remembered so unbind can detach its listener, and unbind may run only
 * once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogContinue_ViewBinding implements Unbinder {
  private DialogContinue target;

  private View loadingRootClick;

  private View continueSkipAdsClick;

  private View continueWatchAdClick;

  private View continueCloseClick;

  @UiThread
  public DialogContinue_ViewBinding(DialogContinue target) {
    // Uses the dialog's decor view as the lookup root, so this must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogContinue_ViewBinding(final DialogContinue target, View source) {
    this.target = target;

    View view;
    target.timerText = Utils.findRequiredViewAsType(source, R.id.continueTimerText, "field 'timerText'", TextView.class);
    // A view that is both a field and a click target needs only one lookup: castView checks its
    // type, and the same view then receives the listener.
    view = Utils.findRequiredView(source, R.id.loadingRoot, "field 'loadingRoot' and method 'onLoadingClick'");
    target.loadingRoot = Utils.castView(view, R.id.loadingRoot, "field 'loadingRoot'", ViewGroup.class);
    loadingRootClick = view;
    // Debouncing ignores rapid repeat taps, so, for example, the close handler cannot report twice
    // from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoadingClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.continueSkipAds, "field 'continueSkipAds' and method 'onContinueDebugClick'");
    target.continueSkipAds = Utils.castView(view, R.id.continueSkipAds, "field 'continueSkipAds'", Button.class);
    continueSkipAdsClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueDebugClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.continueWatchAdBtn, "method 'onWatchAdsClick'");
    continueWatchAdClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWatchAdsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.continueCloseBtn, "method 'onCloseClick'");
    continueCloseClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogContinue target = this.target;
    // Throws on a second call because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timerText = null;
    target.loadingRoot = null;
    target.continueSkipAds = null;

    // Detaching the listeners stops the views from holding references back to the dialog through
    // the anonymous handlers.
    loadingRootClick.setOnClickListener(null);
    loadingRootClick = null;
    continueSkipAdsClick.setOnClickListener(null);
    continueSkipAdsClick = null;
    continueWatchAdClick.setOnClickListener(null);
    continueWatchAdClick = null;
    continueCloseClick.setOnClickListener(null);
    continueCloseClick = null;
  }
}
