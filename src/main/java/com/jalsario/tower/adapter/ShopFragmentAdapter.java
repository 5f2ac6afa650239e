/*
 * Lists shop items in a RecyclerView with the shop fragment row layout and forwards buy-button
 * taps as SKU strings to a listener. The button handler is set once per holder in
 * onCreateViewHolder. It finds its item through the holder's adapter position at click time rather
 * than at bind time, so holders that RecyclerView reuses for other rows stay correct.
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

public class ShopFragmentAdapter extends RecyclerView.Adapter<ShopFragmentViewHolder> {

    private List<ShopItem> items;
    private ShopClickListener listener;

    public ShopFragmentAdapter(List<ShopItem> items, ShopClickListener listener) {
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
            // A position of -1 means the holder is detached or pending. Such clicks, and positions
            // beyond the current list size, are dropped.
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
     * Receives the SKU of the tapped item. It is declared separately from
     * ShopAdapter.ShopClickListener, so implementations of the two types cannot be swapped.
     */
    public interface ShopClickListener {
        void onItemClick(String sku);
    }
}
