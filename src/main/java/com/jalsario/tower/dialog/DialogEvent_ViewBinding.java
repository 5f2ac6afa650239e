/*
 * Connects DialogEvent to its layout. It fills eleven view fields: the title, five level texts,
 * the coin text, two booster icons and two booster counts. It also sends closeBtn clicks to
 * onCloseClick and playBtn clicks to onPlayClick through debouncing listeners. The constructor
 * sets everything up, and unbind undoes it exactly once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEvent_ViewBinding implements Unbinder {
  private DialogEvent target;

  private View closeBtn;

  private View playBtn;

  public DialogEvent_ViewBinding(DialogEvent target) {
    // Uses the dialog window's decor view as the search root, so DialogEvent must have its content
    // set before binding.
    this(target, target.getWindow().getDecorView());
  }

  public DialogEvent_ViewBinding(final DialogEvent target, View source) {
    this.target = target;

    View view;
    // Field names match the ids except booster1 and booster2, which come from eventBooster1 and
    // eventBooster2. Any missing id or wrong view class throws here.
    target.eventTitle = Utils.findRequiredViewAsType(source, R.id.eventTitle, "field 'eventTitle'", TextView.class);
    target.level1 = Utils.findRequiredViewAsType(source, R.id.level1, "field 'level1'", TextView.class);
    target.level2 = Utils.findRequiredViewAsType(source, R.id.level2, "field 'level2'", TextView.class);
    target.level3 = Utils.findRequiredViewAsType(source, R.id.level3, "field 'level3'", TextView.class);
    target.level4 = Utils.findRequiredViewAsType(source, R.id.level4, "field 'level4'", TextView.class);
    target.level5 = Utils.findRequiredViewAsType(source, R.id.level5, "field 'level5'", TextView.class);
    target.coinsCount = Utils.findRequiredViewAsType(source, R.id.coinsCount, "field 'coinsCount'", TextView.class);
    target.booster1 = Utils.findRequiredViewAsType(source, R.id.eventBooster1, "field 'booster1'", ImageView.class);
    target.booster2 = Utils.findRequiredViewAsType(source, R.id.eventBooster2, "field 'booster2'", ImageView.class);
    target.eventBoosterCounter1 = Utils.findRequiredViewAsType(source, R.id.eventBoosterCounter1, "field 'eventBoosterCounter1'", TextView.class);
    target.eventBoosterCounter2 = Utils.findRequiredViewAsType(source, R.id.eventBoosterCounter2, "field 'eventBoosterCounter2'", TextView.class);
    // The local view variable is reused for both buttons. Each button is also kept in its own
    // field so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.closeBtn, "method 'onCloseClick'");
    closeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    // This button's listener is set separately. Both buttons use the same debouncing wrapper, so a
    // click on one blocks the other until the next main-loop pass.
    view = Utils.findRequiredView(source, R.id.playBtn, "method 'onPlayClick'");
    playBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEvent target = this.target;
    // target is cleared first, so a second unbind fails fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All eleven view fields assigned in the constructor are reset here.
    target.eventTitle = null;
    target.level1 = null;
    target.level2 = null;
    target.level3 = null;
    target.level4 = null;
    target.level5 = null;
    target.coinsCount = null;
    target.booster1 = null;
    target.booster2 = null;
    target.eventBoosterCounter1 = null;
    target.eventBoosterCounter2 = null;

    // Both listeners are removed so the buttons no longer hold the dialog through them.
    closeBtn.setOnClickListener(null);
    closeBtn = null;
    playBtn.setOnClickListener(null);
    playBtn = null;
  }
}
