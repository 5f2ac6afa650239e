/*
 * Connects DialogEventLevelFailed to its inflated views. Each annotated field, including the
 * progress bar and cup, is looked up by id and type-checked, and the restart button gets a
 * debounced handler that calls onRestartClick. unbind clears every field and the handler, and a
 * second call throws.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEventLevelFailed_ViewBinding implements Unbinder {
  private DialogEventLevelFailed target;

  private View failRestartBtn;

  /**
   * Resolves views under the dialog window's decor view, which only holds them once the content
   * view has been set.
   */
  public DialogEventLevelFailed_ViewBinding(DialogEventLevelFailed target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialogEventLevelFailed_ViewBinding(final DialogEventLevelFailed target, View source) {
    this.target = target;

    View view;
    // The ids eventGoal1 and eventGoal2 fill goal1Done and goal2Done; a missing id or a view of
    // the wrong type throws, naming the field in the message.
    target.goal1Done = Utils.findRequiredViewAsType(source, R.id.eventGoal1, "field 'goal1Done'", ImageView.class);
    target.goal2Done = Utils.findRequiredViewAsType(source, R.id.eventGoal2, "field 'goal2Done'", ImageView.class);
    target.goal1Icon = Utils.findRequiredViewAsType(source, R.id.goal1Icon, "field 'goal1Icon'", ImageView.class);
    target.goal2Icon = Utils.findRequiredViewAsType(source, R.id.goal2Icon, "field 'goal2Icon'", ImageView.class);
    target.goal1Text = Utils.findRequiredViewAsType(source, R.id.goal1Text, "field 'goal1Text'", TextView.class);
    target.goal2Text = Utils.findRequiredViewAsType(source, R.id.goal2Text, "field 'goal2Text'", TextView.class);
    target.goal1Bg = Utils.findRequiredViewAsType(source, R.id.goal1Bg, "field 'goal1Bg'", ImageView.class);
    target.goal2Bg = Utils.findRequiredViewAsType(source, R.id.goal2Bg, "field 'goal2Bg'", ImageView.class);
    target.currentLevelNumber = Utils.findRequiredViewAsType(source, R.id.currentLevelNumber, "field 'currentLevelNumber'", TextView.class);
    target.nextLevelNumber = Utils.findRequiredViewAsType(source, R.id.nextLevelNumber, "field 'nextLevelNumber'", TextView.class);
    target.cup = Utils.findRequiredViewAsType(source, R.id.cup, "field 'cup'", ImageView.class);
    // The view must be a ProgressBar in the layout, since the dialog calls setMax and setProgress
    // on it.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progressText, "field 'progressText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.failRestartBtn, "method 'onRestartClick'");
    failRestartBtn = view;
    // The debounced handler drops further taps until its posted reset runs, so a quick double tap
    // restarts only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestartClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEventLevelFailed target = this.target;
    // Nulling target first makes any later unbind throw instead of clearing fields on an already
    // unbound dialog.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.goal1Done = null;
    target.goal2Done = null;
    target.goal1Icon = null;
    target.goal2Icon = null;
    target.goal1Text = null;
    target.goal2Text = null;
    target.goal1Bg = null;
    target.goal2Bg = null;
    target.currentLevelNumber = null;
    target.nextLevelNumber = null;
    target.cup = null;
    target.progressBar = null;
    target.progressText = null;

    // Detaching the click handler removes the button's path back to the dialog through the
    // anonymous listener.
    failRestartBtn.setOnClickListener(null);
    failRestartBtn = null;
  }
}
