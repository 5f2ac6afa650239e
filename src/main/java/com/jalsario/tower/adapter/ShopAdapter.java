/*
 * Lists shop items in a RecyclerView using the shop fragment row layout and reports taps on the
 * buy button. Each holder's button is wired once, when the holder is created. At click time the
 * handler looks up the item through the holder's current adapter position, so a recycled holder
 * reports the item it now shows. Only the item's SKU string is passed to the listener.
 */
package com.jalsario.tower.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.view_holder.ShopFragmentViewHolder;
import com.jalsario.tower.model.ShopItem;

import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopFragmentViewHolder> {

    private List<ShopItem> items;
    private ShopClickListener listener;

    public ShopAdapter(List<ShopItem> items, ShopClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ShopFragmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fragment_shop, parent, false);
        ShopFragmentViewHolder shopViewHolder = new ShopFragmentViewHolder(view);
        shopViewHolder.buyBtn.setOnClickListener(v -> {
            int position = shopViewHolder.getAdapterPosition();
            // Ignores the click when the holder has no position (-1) or when the list has shrunk
            // below that position.
            if (position >= 0 && position < items.size()) {
                listener.onItemClick(items.get(position).getSku());
            }
        });
        return shopViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ShopFragmentViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the SKU of the item whose buy button was tapped. This type is separate from
     * ShopFragmentAdapter's interface of the same name, so an implementation of one cannot be
     * passed to the other.
     */
    public interface ShopClickListener {
        void onItemClick(String sku);
    }
}
