/*
 * Connects DialogFail to its layout. It fills the next-game group, the coin and score texts, and
 * the next-game name and price. It sends failRestartBtn clicks to onRestartClick and failMapBtn
 * clicks to onHomeClick through debouncing listeners. unbind reverses all of this and may run only
 * once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogFail_ViewBinding implements Unbinder {
  private DialogFail target;

  private View failRestartBtn;

  private View failMapBtn;

  public DialogFail_ViewBinding(DialogFail target) {
    // The dialog window's decor view is the search root, so this works only after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public DialogFail_ViewBinding(final DialogFail target, View source) {
    this.target = target;

    View view;
    // The group is looked up as a ConstraintLayout Group. If the id resolves to another class, the
    // lookup throws.
    target.failNextGameGroup = Utils.findRequiredViewAsType(source, R.id.failNextGameGroup, "field 'failNextGameGroup'", Group.class);
    // The field names differ from the ids here: coinsEarnedText comes from failCoinsEarned, and
    // scoreEarnedText comes from failScoreEarned.
    target.coinsEarnedText = Utils.findRequiredViewAsType(source, R.id.failCoinsEarned, "field 'coinsEarnedText'", TextView.class);
    target.scoreEarnedText = Utils.findRequiredViewAsType(source, R.id.failScoreEarned, "field 'scoreEarnedText'", TextView.class);
    target.failNextGameName = Utils.findRequiredViewAsType(source, R.id.failNextGameName, "field 'failNextGameName'", TextView.class);
    target.failNextGamePrice = Utils.findRequiredViewAsType(source, R.id.failNextGamePrice, "field 'failNextGamePrice'", TextView.class);
    // The restart button calls onRestartClick, which notifies the listener and then dismisses.
    view = Utils.findRequiredView(source, R.id.failRestartBtn, "method 'onRestartClick'");
    failRestartBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestartClick();
      }
    });
    // The map button calls onHomeClick. Through the shared debouncing, a click here also blocks a
    // restart click until the next main-loop pass.
    view = Utils.findRequiredView(source, R.id.failMapBtn, "method 'onHomeClick'");
    failMapBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHomeClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogFail target = this.target;
    // A cleared binding throws instead of running the cleanup twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.failNextGameGroup = null;
    target.coinsEarnedText = null;
    target.scoreEarnedText = null;
    target.failNextGameName = null;
    target.failNextGamePrice = null;

    // Listeners are removed before the button fields are nulled, while the views are still
    // reachable through those fields.
    failRestartBtn.setOnClickListener(null);
    failRestartBtn = null;
    failMapBtn.setOnClickListener(null);
    failMapBtn = null;
  }
}
