/*
 * Shows a list of achievements in a RecyclerView and lets the user claim finished ones.
 * onCreateViewHolder attaches a handler to each row's get button. On a click the handler passes
 * the achievement to the listener, sets its completed flag and asks RecyclerView to rebind that
 * row, so bind switches the row to its done state. The list and listener are held by reference, so
 * the caller's own Achievement objects are the ones marked completed.
 */
package com.jalsario.tower.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.view_holder.AchievementViewHolder;
import com.jalsario.tower.model.Achievement;

import java.util.List;

public class AchievementsAdapter extends RecyclerView.Adapter<AchievementViewHolder> {

    private List<Achievement> items;

    private AchievementClickListener listener;

    public AchievementsAdapter(List<Achievement> items, AchievementClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AchievementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_achievement, parent, false);
        AchievementViewHolder viewHolder = new AchievementViewHolder(view);
        viewHolder.getBtn.setOnClickListener(v -> {
            // getAdapterPosition returns -1 while the holder has no bound position, for example
            // during a removal animation; the range check drops such clicks instead of indexing
            // out of bounds.
            int position = viewHolder.getAdapterPosition();
            if (position >= 0 && position < items.size()) {
                // The listener is called before setCompleted, so it still sees the achievement as
                // not completed.
                listener.onGetClick(items.get(position));
                items.get(position).setCompleted(true);
                notifyItemChanged(position);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull AchievementViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface AchievementClickListener {
        void onGetClick(Achievement achievement);
    }
}
