/*
 * Connects DialogEventLevelCompleted to its inflated views. Each annotated field is looked up by
 * id and checked against its type, and the Play button gets a debounced click handler that calls
 * the dialog's onPlayClick. unbind reverses all of this and may run only once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEventLevelCompleted_ViewBinding implements Unbinder {
  private DialogEventLevelCompleted target;

  private View playBtn;

  /**
   * Uses the dialog window's decor view as the root, so the dialog's content view has to be set
   * before this runs.
   */
  public DialogEventLevelCompleted_ViewBinding(DialogEventLevelCompleted target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialogEventLevelCompleted_ViewBinding(final DialogEventLevelCompleted target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.level1 = Utils.findRequiredViewAsType(source, R.id.level1, "field 'level1'", TextView.class);
    target.level2 = Utils.findRequiredViewAsType(source, R.id.level2, "field 'level2'", TextView.class);
    target.level3 = Utils.findRequiredViewAsType(source, R.id.level3, "field 'level3'", TextView.class);
    target.level4 = Utils.findRequiredViewAsType(source, R.id.level4, "field 'level4'", TextView.class);
    target.level5 = Utils.findRequiredViewAsType(source, R.id.level5, "field 'level5'", TextView.class);
    target.goal1Bg = Utils.findRequiredViewAsType(source, R.id.goal1Bg, "field 'goal1Bg'", ImageView.class);
    target.goal2Bg = Utils.findRequiredViewAsType(source, R.id.goal2Bg, "field 'goal2Bg'", ImageView.class);
    target.goal1Icon = Utils.findRequiredViewAsType(source, R.id.goal1Icon, "field 'goal1Icon'", ImageView.class);
    target.goal2Icon = Utils.findRequiredViewAsType(source, R.id.goal2Icon, "field 'goal2Icon'", ImageView.class);
    target.goal1Text = Utils.findRequiredViewAsType(source, R.id.goal1Text, "field 'goal1Text'", TextView.class);
    target.goal2Text = Utils.findRequiredViewAsType(source, R.id.goal2Text, "field 'goal2Text'", TextView.class);
    // The view ids eventGoal1 and eventGoal2 fill fields named goal1Done and goal2Done.
    target.goal1Done = Utils.findRequiredViewAsType(source, R.id.eventGoal1, "field 'goal1Done'", ImageView.class);
    target.goal2Done = Utils.findRequiredViewAsType(source, R.id.eventGoal2, "field 'goal2Done'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.playBtn, "method 'onPlayClick'");
    playBtn = view;
    // DebouncingOnClickListener ignores clicks on any debounced view until its posted reset runs,
    // so a quick double tap calls onPlayClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEventLevelCompleted target = this.target;
    // target is nulled before the fields are cleared, so a second unbind call throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.level1 = null;
    target.level2 = null;
    target.level3 = null;
    target.level4 = null;
    target.level5 = null;
    target.goal1Bg = null;
    target.goal2Bg = null;
    target.goal1Icon = null;
    target.goal2Icon = null;
    target.goal1Text = null;
    target.goal2Text = null;
    target.goal1Done = null;
    target.goal2Done = null;

    // Removing the click handler drops the reference to the dialog that the button holds through
    // the anonymous listener.
    playBtn.setOnClickListener(null);
    playBtn = null;
  }
}
