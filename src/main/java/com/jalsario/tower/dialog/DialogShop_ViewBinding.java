/*
 * Connects a DialogShop to its views. The RecyclerView goes into the dialog's field, and
 * close-button taps go to onCloseClick. unbind nulls the field and removes the listener once;
 * calling it again throws IllegalStateException.
 */
package com.jalsario.tower.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogShop_ViewBinding implements Unbinder {
  private DialogShop target;

  private View shopCloseView;

  public DialogShop_ViewBinding(DialogShop target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialogShop_ViewBinding(final DialogShop target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.shopRecyclerView, "field 'recyclerView'", RecyclerView.class);
    View view;
    // findRequiredView throws if the layout has no shopCloseBtn, so a renamed id fails at bind
    // time rather than on tap.
    view = Utils.findRequiredView(source, R.id.shopCloseBtn, "method 'onCloseClick'");
    shopCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogShop target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    shopCloseView.setOnClickListener(null);
    shopCloseView = null;
  }
}
