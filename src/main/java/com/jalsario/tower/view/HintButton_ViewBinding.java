/*
 * Assigns HintButton's icon and progressBar fields from the inflated view tree by id, throwing if
 * either view is missing or has the wrong type, and unbind nulls them again.
 */
package com.jalsario.tower.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class HintButton_ViewBinding implements Unbinder {
  private HintButton target;

  public HintButton_ViewBinding(HintButton target) {
    this(target, target);
  }

  public HintButton_ViewBinding(HintButton target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    HintButton target = this.target;
    // target is nulled on the first unbind, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.progressBar = null;
  }
}
