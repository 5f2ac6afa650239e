/*
 * Shows progress entries in a RecyclerView, one row per list element, each filled by
 * ProgressViewHolder.bind. The list is held by reference and its size is read on every
 * getItemCount call. Later changes to the list appear only after the caller notifies the adapter.
 */
package com.jalsario.tower.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.view_holder.ProgressViewHolder;
import com.jalsario.tower.model.ProgressItem;

import java.util.List;

public class ProgressAdapter extends RecyclerView.Adapter<ProgressViewHolder> {

    private List<ProgressItem> items;

    public ProgressAdapter(List<ProgressItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ProgressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_progress, parent, false);
        return new ProgressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgressViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
