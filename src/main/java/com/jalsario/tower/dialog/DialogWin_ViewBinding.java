/*
 * Fills DialogWin's annotated view fields by looking up each id under a root view. It also wires
 * the map and restart buttons to onMapClick and onRestartClick. The button views are kept here so
 * unbind can clear the fields and detach both listeners.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogWin_ViewBinding implements Unbinder {
  private DialogWin target;

  private View winMapBtnView;

  private View winRestartBtnView;

  public DialogWin_ViewBinding(DialogWin target) {
    // Uses the dialog's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public DialogWin_ViewBinding(final DialogWin target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent or has the wrong type; the quoted text names the field in that
    // error.
    target.coinsEarnedText = Utils.findRequiredViewAsType(source, R.id.winCoinsEarned, "field 'coinsEarnedText'", TextView.class);
    target.scoreEarnedText = Utils.findRequiredViewAsType(source, R.id.winScoreEarned, "field 'scoreEarnedText'", TextView.class);
    target.failNextGameGroup = Utils.findRequiredViewAsType(source, R.id.failNextGameGroup, "field 'failNextGameGroup'", Group.class);
    target.failNextGameName = Utils.findRequiredViewAsType(source, R.id.failNextGameName, "field 'failNextGameName'", TextView.class);
    target.failNextGamePrice = Utils.findRequiredViewAsType(source, R.id.failNextGamePrice, "field 'failNextGamePrice'", TextView.class);
    target.winTutorialHand = Utils.findRequiredViewAsType(source, R.id.winTutorialHand, "field 'winTutorialHand'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.winMapBtn, "field 'winMapBtn' and method 'onMapClick'");
    target.winMapBtn = view;
    winMapBtnView = view;
    // The debouncing listener filters rapid repeat taps, so one tap cannot run onMapClick and its
    // dismiss twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMapClick();
      }
    });
    // The restart button has no field on the dialog, only a click handler, so its view is kept
    // only here for unbind.
    view = Utils.findRequiredView(source, R.id.winRestartBtn, "method 'onRestartClick'");
    winRestartBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestartClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogWin target = this.target;
    // Unbinding can happen only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coinsEarnedText = null;
    target.scoreEarnedText = null;
    target.failNextGameGroup = null;
    target.failNextGameName = null;
    target.failNextGamePrice = null;
    target.winTutorialHand = null;
    target.winMapBtn = null;

    // Removes the listeners so the button views no longer hold the anonymous listeners that
    // reference the cleared target.
    winMapBtnView.setOnClickListener(null);
    winMapBtnView = null;
    winRestartBtnView.setOnClickListener(null);
    winRestartBtnView = null;
  }
}
