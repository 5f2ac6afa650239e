/*
 * Connects a DialogRateUs to its views. It stores the background image and a list of the five star
 * images on the dialog. Taps on any star go to onStarClick with the tapped view, and close-button
 * taps go to onCloseClick. The star views are looked up twice: once to attach listeners and once
 * to build the stars list. unbind clears the dialog's fields and every listener set here, and
 * throws if called a second time.
 */
package com.jalsario.tower.dialog;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class DialogRateUs_ViewBinding implements Unbinder {
  private DialogRateUs target;

  private View star1View;

  private View star2View;

  private View star3View;

  private View star4View;

  private View star5View;

  private View rateCloseView;

  public DialogRateUs_ViewBinding(DialogRateUs target) {
    // The dialog window's decor view is the lookup root, so the layout must be set before this
    // runs; a missing required id throws.
    this(target, target.getWindow().getDecorView());
  }

  public DialogRateUs_ViewBinding(final DialogRateUs target, View source) {
    this.target = target;

    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.star1, "method 'onStarClick'");
    star1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passes the tapped view along so onStarClick can read its tag; all five star listeners do
        // the same.
        target.onStarClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.star2, "method 'onStarClick'");
    star2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStarClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.star3, "method 'onStarClick'");
    star3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStarClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.star4, "method 'onStarClick'");
    star4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStarClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.star5, "method 'onStarClick'");
    star5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStarClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rateCloseBtn, "method 'onCloseClick'");
    rateCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    // The list keeps the order star1 to star5, which DialogRateUs relies on when it tags each star
    // with its position.
    target.stars = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.star1, "field 'stars'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.star2, "field 'stars'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.star3, "field 'stars'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.star4, "field 'stars'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.star5, "field 'stars'", ImageView.class));
  }

  @Override
  public void unbind() {
    DialogRateUs target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.stars = null;

    star1View.setOnClickListener(null);
    star1View = null;
    star2View.setOnClickListener(null);
    star2View = null;
    star3View.setOnClickListener(null);
    star3View = null;
    star4View.setOnClickListener(null);
    star4View = null;
    star5View.setOnClickListener(null);
    star5View = null;
    rateCloseView.setOnClickListener(null);
    rateCloseView = null;
  }
}
