/*
 * Connects LeaderBoardViewHolder's fields to the row's views and later releases them. The
 * constructor finds each view by id under the given root and stores it in the holder. unbind nulls
 * the same fields and forgets the holder. unbind can succeed only once per binding.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalsario.tower.R;

public class LeaderBoardViewHolder_ViewBinding implements Unbinder {
  private LeaderBoardViewHolder target;

  public LeaderBoardViewHolder_ViewBinding(LeaderBoardViewHolder target, View source) {
    this.target = target;

    // The background field is filled from the itemHorLayout id, not from an id named background.
    // The lookup throws if that view is missing or is not a ViewGroup.
    target.background = Utils.findRequiredViewAsType(source, R.id.itemHorLayout, "field 'background'", ViewGroup.class);
    target.itemPosition = Utils.findRequiredViewAsType(source, R.id.itemPosition, "field 'itemPosition'", TextView.class);
    target.itemAvatar = Utils.findRequiredViewAsType(source, R.id.itemAvatar, "field 'itemAvatar'", ImageView.class);
    target.itemName = Utils.findRequiredViewAsType(source, R.id.itemName, "field 'itemName'", TextView.class);
    target.itemScore = Utils.findRequiredViewAsType(source, R.id.itemScore, "field 'itemScore'", TextView.class);
  }

  @Override
  public void unbind() {
    LeaderBoardViewHolder target = this.target;
    // Calling unbind again finds no target and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releases every view reference so the holder no longer keeps the row's view tree alive.
    target.background = null;
    target.itemPosition = null;
    target.itemAvatar = null;
    target.itemName = null;
    target.itemScore = null;
  }
}
