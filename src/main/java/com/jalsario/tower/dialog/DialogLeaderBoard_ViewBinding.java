/*
 * Connects DialogLeaderBoard to its layout. It assigns the title label and the RecyclerView, and
 * sends boardOkBtn clicks to onOkClick through a debouncing listener. unbind clears these and may
 * run only once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogLeaderBoard_ViewBinding implements Unbinder {
  private DialogLeaderBoard target;

  private View boardOkBtn;

  public DialogLeaderBoard_ViewBinding(DialogLeaderBoard target) {
    // The default root is the dialog window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public DialogLeaderBoard_ViewBinding(final DialogLeaderBoard target, View source) {
    this.target = target;

    View view;
    // The label field is filled from the bardLabel id. A missing id or wrong class throws.
    target.label = Utils.findRequiredViewAsType(source, R.id.bardLabel, "field 'label'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.boardRecyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.boardOkBtn, "method 'onOkClick'");
    boardOkBtn = view;
    // OK clicks only reach onOkClick, which dismisses the dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogLeaderBoard target = this.target;
    // target is nulled first, so a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.recyclerView = null;

    // Detaching the listener drops the button's reference to the dialog held through that
    // listener.
    boardOkBtn.setOnClickListener(null);
    boardOkBtn = null;
  }
}
