/*
 * Connects ShopViewHolder's fields to its row views and releases them later. The constructor finds
 * each id under the given root and stores the typed view in the holder. unbind clears the same
 * fields and forgets the holder, and it works only once.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class ShopViewHolder_ViewBinding implements Unbinder {
  private ShopViewHolder target;

  public ShopViewHolder_ViewBinding(ShopViewHolder target, View source) {
    this.target = target;

    // Throws if a view with this id is absent under source or has the wrong class.
    target.buyBtn = Utils.findRequiredViewAsType(source, R.id.shopBuyBtn, "field 'buyBtn'", TextView.class);
    target.shopPlate = Utils.findRequiredViewAsType(source, R.id.shopPlate, "field 'shopPlate'", ImageView.class);
    target.shopIcon = Utils.findRequiredViewAsType(source, R.id.shopIcon, "field 'shopIcon'", ImageView.class);
    target.shopText = Utils.findRequiredViewAsType(source, R.id.shopText, "field 'shopText'", TextView.class);
  }

  @Override
  public void unbind() {
    ShopViewHolder target = this.target;
    // Repeated unbind calls throw rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buyBtn = null;
    target.shopPlate = null;
    target.shopIcon = null;
    target.shopText = null;
  }
}
