/*
 * Connects ShopFragmentViewHolder's fields to the views of its row and releases them later. The
 * constructor resolves each id under the root view and stores the typed view in the holder. unbind
 * nulls those fields, including the public buyBtn, and drops the holder reference. It may be
 * called once.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class ShopFragmentViewHolder_ViewBinding implements Unbinder {
  private ShopFragmentViewHolder target;

  public ShopFragmentViewHolder_ViewBinding(ShopFragmentViewHolder target, View source) {
    this.target = target;

    // Throws if shopBuyBtn is missing under source or is not a TextView. Each following lookup
    // applies the same check to its own id and type.
    target.buyBtn = Utils.findRequiredViewAsType(source, R.id.shopBuyBtn, "field 'buyBtn'", TextView.class);
    target.shopPlate = Utils.findRequiredViewAsType(source, R.id.shopPlate, "field 'shopPlate'", ImageView.class);
    target.shopIcon = Utils.findRequiredViewAsType(source, R.id.shopIcon, "field 'shopIcon'", ImageView.class);
    target.shopText = Utils.findRequiredViewAsType(source, R.id.shopText, "field 'shopText'", TextView.class);
    target.shopTextLabel = Utils.findRequiredViewAsType(source, R.id.shopTextLabel, "field 'shopTextLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    ShopFragmentViewHolder target = this.target;
    // A second unbind throws IllegalStateException because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buyBtn = null;
    target.shopPlate = null;
    target.shopIcon = null;
    target.shopText = null;
    target.shopTextLabel = null;
  }
}
