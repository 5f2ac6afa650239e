/*
 * Connects DialogEventReward to its layout. It assigns the coin text, the two booster icons and
 * the two booster count texts, and sends collectBtn clicks to onCollectClick through a debouncing
 * listener. unbind nulls those fields, removes the listener, and can run only once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEventReward_ViewBinding implements Unbinder {
  private DialogEventReward target;

  private View collectBtn;

  public DialogEventReward_ViewBinding(DialogEventReward target) {
    // The default root is the dialog window's decor view, so the layout must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public DialogEventReward_ViewBinding(final DialogEventReward target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if its id is absent or the view has the wrong class. The booster fields
    // are filled from the eventBooster ids.
    target.coinsCount = Utils.findRequiredViewAsType(source, R.id.coinsCount, "field 'coinsCount'", TextView.class);
    target.booster1 = Utils.findRequiredViewAsType(source, R.id.eventBooster1, "field 'booster1'", ImageView.class);
    target.booster2 = Utils.findRequiredViewAsType(source, R.id.eventBooster2, "field 'booster2'", ImageView.class);
    target.eventBoosterCounter1 = Utils.findRequiredViewAsType(source, R.id.eventBoosterCounter1, "field 'eventBoosterCounter1'", TextView.class);
    target.eventBoosterCounter2 = Utils.findRequiredViewAsType(source, R.id.eventBoosterCounter2, "field 'eventBoosterCounter2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.collectBtn, "method 'onCollectClick'");
    collectBtn = view;
    // The debouncing wrapper lets only one click through until the next main-loop pass, so a rapid
    // double tap does not call onCollectClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCollectClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEventReward target = this.target;
    // A second unbind throws instead of silently repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coinsCount = null;
    target.booster1 = null;
    target.booster2 = null;
    target.eventBoosterCounter1 = null;
    target.eventBoosterCounter2 = null;

    // Removing the listener drops the button's reference to the anonymous listener, which holds
    // the dialog.
    collectBtn.setOnClickListener(null);
    collectBtn = null;
  }
}
