/*
 * Shows leaderboard entries in a RecyclerView, one row per list element in list order, with no
 * click handling. The list is held by reference, so its order is the order of the ranks shown, and
 * getItemCount reads its current size.
 */
package com.jalsario.tower.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.view_holder.LeaderBoardViewHolder;
import com.jalsario.tower.model.LeaderBoardItem;

import java.util.List;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardViewHolder> {

    private List<LeaderBoardItem> items;

    public LeaderBoardAdapter(List<LeaderBoardItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public LeaderBoardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leader_board, parent, false);
        return new LeaderBoardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderBoardViewHolder holder, int position) {
        // Ranks are 1-based, so the element at index 0 is shown as 1 and the one at index 4 as 5.
        holder.bind(position + 1, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
