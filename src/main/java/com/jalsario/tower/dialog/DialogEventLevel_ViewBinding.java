/*
 * Connects DialogEventLevel to its inflated views. The title, goal and booster fields are looked
 * up by id and type-checked, and the Close and Play buttons each get a debounced handler that
 * calls onCloseClick or onPlayClick. unbind clears the fields and both handlers, and may run only
 * once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEventLevel_ViewBinding implements Unbinder {
  private DialogEventLevel target;

  private View closeBtn;
  private View playBtn;

  /**
   * Resolves views under the dialog window's decor view, so the dialog's setContentView call must
   * come first.
   */
  public DialogEventLevel_ViewBinding(DialogEventLevel target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialogEventLevel_ViewBinding(final DialogEventLevel target, View source) {
    this.target = target;

    View view;
    // The view id eventTitle fills the field named title; an absent id or a wrong view type throws
    // with the field named in the message.
    target.title = Utils.findRequiredViewAsType(source, R.id.eventTitle, "field 'title'", TextView.class);
    target.goal1Bg = Utils.findRequiredViewAsType(source, R.id.goal1Bg, "field 'goal1Bg'", ImageView.class);
    target.goal2Bg = Utils.findRequiredViewAsType(source, R.id.goal2Bg, "field 'goal2Bg'", ImageView.class);
    target.goal1Icon = Utils.findRequiredViewAsType(source, R.id.goal1Icon, "field 'goal1Icon'", ImageView.class);
    target.goal2Icon = Utils.findRequiredViewAsType(source, R.id.goal2Icon, "field 'goal2Icon'", ImageView.class);
    target.goal1Text = Utils.findRequiredViewAsType(source, R.id.goal1Text, "field 'goal1Text'", TextView.class);
    target.goal2Text = Utils.findRequiredViewAsType(source, R.id.goal2Text, "field 'goal2Text'", TextView.class);
    target.gameBoost1 = Utils.findRequiredViewAsType(source, R.id.gameBoost1, "field 'gameBoost1'", ImageView.class);
    target.gameBoost2 = Utils.findRequiredViewAsType(source, R.id.gameBoost2, "field 'gameBoost2'", ImageView.class);
    // The local view is reused for each button; the field copies keep each button so unbind can
    // detach its handler.
    view = Utils.findRequiredView(source, R.id.closeBtn, "method 'onCloseClick'");
    closeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.playBtn, "method 'onPlayClick'");
    playBtn = view;
    // Close and Play share the debounce reset, so a tap on one right after the other is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEventLevel target = this.target;
    // A second unbind finds target null and throws, because the first call cleared it before
    // anything else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.goal1Bg = null;
    target.goal2Bg = null;
    target.goal1Icon = null;
    target.goal2Icon = null;
    target.goal1Text = null;
    target.goal2Text = null;
    target.gameBoost1 = null;
    target.gameBoost2 = null;

    closeBtn.setOnClickListener(null);
    closeBtn = null;
    playBtn.setOnClickListener(null);
    playBtn = null;
  }
}
