/*
 * Connects DialogAchievements to its layout. It looks up the list and two text views in the dialog
 * window, stores them in the dialog's fields and routes taps on the close button to onCloseClick.
 * unbind reverses this, exactly once.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogAchievements_ViewBinding implements Unbinder {
  private DialogAchievements target;

  private View closeBtnClick;

  @UiThread
  public DialogAchievements_ViewBinding(DialogAchievements target) {
    // Without an explicit source, views are searched in the dialog's decor view, so the content
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogAchievements_ViewBinding(final DialogAchievements target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.topScoreText = Utils.findRequiredViewAsType(source, R.id.topScoreText, "field 'topScoreText'", TextView.class);
    target.coinsText = Utils.findRequiredViewAsType(source, R.id.mapCoinsText, "field 'coinsText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.closeBtn, "method 'onCloseClick'");
    closeBtnClick = view;
    // The debouncing listener drops taps that arrive in rapid succession, so a double tap cannot
    // dismiss twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogAchievements target = this.target;
    // A second unbind fails fast because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.topScoreText = null;
    target.coinsText = null;

    closeBtnClick.setOnClickListener(null);
    closeBtnClick = null;
  }
}
