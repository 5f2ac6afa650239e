/*
 * Connects a DialogUnlockGame to its views. The price and message text views are stored on the
 * dialog. Unlock-button taps go to onUnlockClick and OK-button taps go to onOkClick. unbind
 * reverses all four bindings and throws if they were already cleared.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogUnlockGame_ViewBinding implements Unbinder {
  private DialogUnlockGame target;

  private View unlockBtnView;

  private View unlockOkBtnView;

  public DialogUnlockGame_ViewBinding(DialogUnlockGame target) {
    // Uses the dialog window's decor view as the root, so binding must follow setContentView; the
    // dialog's constructor keeps that order.
    this(target, target.getWindow().getDecorView());
  }

  public DialogUnlockGame_ViewBinding(final DialogUnlockGame target, View source) {
    this.target = target;

    target.unlockPrice = Utils.findRequiredViewAsType(source, R.id.unlockPrice, "field 'unlockPrice'", TextView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.unlockBtn, "method 'onUnlockClick'");
    unlockBtnView = view;
    // Debounced, so a fast double tap cannot run onUnlockClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnlockClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlockOkBtn, "method 'onOkClick'");
    unlockOkBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogUnlockGame target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unlockPrice = null;
    target.text = null;

    // Listeners are removed before the view references are dropped, so a view that outlives the
    // dialog no longer points back to it.
    unlockBtnView.setOnClickListener(null);
    unlockBtnView = null;
    unlockOkBtnView.setOnClickListener(null);
    unlockOkBtnView = null;
  }
}
