/*
 * Connects a DialogPrivacyPolicy to its views. The constructor finds the text view and the accept
 * button inside the given root view, stores the text view on the dialog, and routes accept taps to
 * onAcceptClick. unbind undoes this once, clearing the dialog's field and the button's listener; a
 * second call throws.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogPrivacyPolicy_ViewBinding implements Unbinder {
  private DialogPrivacyPolicy target;

  private View acceptBtnView;

  public DialogPrivacyPolicy_ViewBinding(DialogPrivacyPolicy target) {
    // Uses the dialog window's decor view as the lookup root, so the content layout must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public DialogPrivacyPolicy_ViewBinding(final DialogPrivacyPolicy target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.privacyText, "field 'text'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.acceptBtn, "method 'onAcceptClick'");
    acceptBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptClick();
      }
    });
  }

  @Override
  public void unbind() {
    DialogPrivacyPolicy target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;

    acceptBtnView.setOnClickListener(null);
    acceptBtnView = null;
  }
}
