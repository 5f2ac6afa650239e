/*
 * Holds one shop row's views and fills them from a ShopItem: plate image, icon, price and the full
 * item text. ButterKnife assigns the fields in the constructor. buyBtn is public so an adapter can
 * attach its click handler.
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

public class ShopViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.shopBuyBtn)
    public TextView buyBtn;

    @BindView(R.id.shopPlate)
    ImageView shopPlate;

    @BindView(R.id.shopIcon)
    ImageView shopIcon;

    @BindView(R.id.shopText)
    TextView shopText;

    public ShopViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(ShopItem item) {
        shopPlate.setImageResource(item.getPlate());
        shopIcon.setImageResource(item.getIcon());
        // A null or empty price shows the fixed literal instead. Unlike ShopFragmentViewHolder,
        // the text is shown whole, not split.
        buyBtn.setText(TextUtils.isEmpty(item.getPrice()) ? "test USD" : item.getPrice());
        shopText.setText(item.getText());
    }
}
