/*
 * Connects a DialogSettings to its views. The three switches are stored in the dialog's fields,
 * and close-button taps go to onCloseClick. unbind nulls those fields and removes the close
 * listener; a repeat call throws.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogSettings_ViewBinding implements Unbinder {
  private DialogSettings target;

  private View settingsCloseView;

  public DialogSettings_ViewBinding(DialogSettings target) {
    // Looks views up in the dialog window's decor view, so the content layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public DialogSettings_ViewBinding(final DialogSettings target, View source) {
    this.target = target;

    target.musicSwitch = Utils.findRequiredViewAsType(source, R.id.musicSwitch, "field 'musicSwitch'", Switch.class);
    target.soundSwitch = Utils.findRequiredViewAsType(source, R.id.soundSwitch, "field 'soundSwitch'", Switch.class);
    target.notificationsSwitch = Utils.findRequiredViewAsType(source, R.id.notificationSwitch, "field 'notificationsSwitch'", Switch.class);
    View view;
    view = Utils.findRequiredView(source, R.id.settingsClose, "method 'onCloseClick'");
    settingsCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogSettings target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.musicSwitch = null;
    target.soundSwitch = null;
    target.notificationsSwitch = null;

    // Only the close button's listener is removed here; the switch listeners that the dialog set
    // itself are left in place.
    settingsCloseView.setOnClickListener(null);
    settingsCloseView = null;
  }
}
