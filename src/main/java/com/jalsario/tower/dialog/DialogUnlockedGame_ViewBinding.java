/*
 * Connects a DialogUnlockedGame to its views. The map image view is stored in the dialog's image
 * field, and OK-button taps go to onOkClick. unbind clears both once and throws on a second call.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogUnlockedGame_ViewBinding implements Unbinder {
  private DialogUnlockedGame target;

  private View okBtnView;

  public DialogUnlockedGame_ViewBinding(DialogUnlockedGame target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialogUnlockedGame_ViewBinding(final DialogUnlockedGame target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.unlockedImage, "field 'image'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.okBtn, "method 'onOkClick'");
    okBtnView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a double tap does not dismiss twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogUnlockedGame target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;

    okBtnView.setOnClickListener(null);
    okBtnView = null;
  }
}
