/*
 * Attaches DialogEventIntro's button, pager and dot indicator from the dialog window to its fields
 * and forwards debounced button taps to onOkClick. unbind clears these fields and the listener,
 * and fails if called twice.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class DialogEventIntro_ViewBinding implements Unbinder {
  private DialogEventIntro target;

  private View okBtnClick;

  @UiThread
  public DialogEventIntro_ViewBinding(DialogEventIntro target) {
    // Looks views up in the decor view, so the dialog's content must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogEventIntro_ViewBinding(final DialogEventIntro target, View source) {
    this.target = target;

    View view;
    // The button is both a field and a click target, so one lookup is cast for the field and
    // reused for the listener.
    view = Utils.findRequiredView(source, R.id.nextBtn, "field 'okBtn' and method 'onOkClick'");
    target.okBtn = Utils.castView(view, R.id.nextBtn, "field 'okBtn'", TextView.class);
    okBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.dots = Utils.findRequiredViewAsType(source, R.id.dotIndicator, "field 'dots'", DotsIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogEventIntro target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okBtn = null;
    target.viewPager = null;
    target.dots = null;

    // Removing the listener releases the anonymous handler that references the dialog.
    okBtnClick.setOnClickListener(null);
    okBtnClick = null;
  }
}
