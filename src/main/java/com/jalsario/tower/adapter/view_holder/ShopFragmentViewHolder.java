/*
 * Holds one shop row's views for the fragment shop list and fills them from a ShopItem.
 * ButterKnife assigns the fields in the constructor. buyBtn is public because the adapters attach
 * click handlers to it. bind splits the item text into a label and a value and shows the price on
 * the button.
 */
package com.jalsario.tower.adapter.view_holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsario.tower.R;
import com.jalsario.tower.model.ShopItem;

public class ShopFragmentViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.shopBuyBtn)
    public TextView buyBtn;

    @BindView(R.id.shopPlate)
    ImageView shopPlate;

    @BindView(R.id.shopIcon)
    ImageView shopIcon;

    @BindView(R.id.shopText)
    TextView shopText;

    @BindView(R.id.shopTextLabel)
    TextView shopTextLabel;

    public ShopFragmentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(ShopItem item) {
        // The text is split on single spaces. The first word goes to the label and the second to
        // the main text, and any later words are not shown, so "a b c" shows label "a" and text
        // "b". The text needs at least one space, or reading splitText[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] splitText = item.getText().split(" ");
        shopIcon.setImageResource(item.getFragmentIcon());
        // TextUtils.isEmpty is true for both null and empty, and in either case the button shows
        // the fixed literal instead of a price.
        buyBtn.setText(TextUtils.isEmpty(item.getPrice()) ? "test USD" : item.getPrice());
        shopText.setText(splitText[1]);
        shopTextLabel.setText(splitText[0]);
    }
}
