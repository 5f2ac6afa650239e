/*
 * Connects DialogEventNoLives to its layout. It looks up timerText and mapBtn under a root view,
 * and sends mapBtn clicks to onMapClick through a debouncing listener. unbind clears both links
 * again.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogEventNoLives_ViewBinding implements Unbinder {
  private DialogEventNoLives target;

  private View mapBtn;

  public DialogEventNoLives_ViewBinding(DialogEventNoLives target) {
    // When no root is given, the views are searched for under the dialog window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public DialogEventNoLives_ViewBinding(final DialogEventNoLives target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing under the root or the view is not a
    // TextView.
    target.timerText = Utils.findRequiredViewAsType(source, R.id.timerText, "field 'timerText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mapBtn, "method 'onMapClick'");
    mapBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMapClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogEventNoLives target = this.target;
    // unbind may run only once, and a second call throws. Clearing target first marks the bindings
    // as cleared before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timerText = null;

    mapBtn.setOnClickListener(null);
    mapBtn = null;
  }
}
