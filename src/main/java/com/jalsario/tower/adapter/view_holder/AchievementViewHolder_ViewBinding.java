/*
 * Connects an AchievementViewHolder's package-visible fields to the views in its row layout and
 * later releases them. The constructor looks up each view by id under the given root and stores it
 * in the holder. unbind sets those same fields back to null and drops its own reference to the
 * holder. A binding can be unbound only once.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class AchievementViewHolder_ViewBinding implements Unbinder {
  private AchievementViewHolder target;

  public AchievementViewHolder_ViewBinding(AchievementViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing under source or the view is not of the
    // given class. The quoted field name is used in that error message.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.progressPercents = Utils.findRequiredViewAsType(source, R.id.progressPercents, "field 'progressPercents'", TextView.class);
    target.getBtn = Utils.findRequiredViewAsType(source, R.id.getBtn, "field 'getBtn'", TextView.class);
    target.doneText = Utils.findRequiredViewAsType(source, R.id.doneText, "field 'doneText'", TextView.class);
    target.progressRoot = Utils.findRequiredViewAsType(source, R.id.progressRoot, "field 'progressRoot'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    AchievementViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields lets the row views be collected even if the holder itself stays
    // reachable.
    target.icon = null;
    target.title = null;
    target.description = null;
    target.progressBar = null;
    target.progressPercents = null;
    target.getBtn = null;
    target.doneText = null;
    target.progressRoot = null;
  }
}
