/*
 * Holds one leaderboard row's views and fills them from a LeaderBoardItem plus a rank supplied by
 * the adapter. ButterKnife assigns the fields in the constructor. bind picks the row background
 * according to whether the entry belongs to the player, then writes the rank, avatar, name and
 * score.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsario.tower.R;
import com.jalsario.tower.model.LeaderBoardItem;

public class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.itemHorLayout)
    ViewGroup background;

    @BindView(R.id.itemPosition)
    TextView itemPosition;

    @BindView(R.id.itemAvatar)
    ImageView itemAvatar;

    @BindView(R.id.itemName)
    TextView itemName;

    @BindView(R.id.itemScore)
    TextView itemScore;

    public LeaderBoardViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(int position, LeaderBoardItem item) {
        // Both branches set a background, so a recycled row never keeps the player highlight from
        // an earlier entry.
        background.setBackgroundResource(item.isPlayer()
                ? R.drawable.leaderboard_bg_player : R.drawable.leaderboard_bg_other);
        // Rank and score go through String.valueOf because setText(int) would treat an int as a
        // string resource id.
        itemPosition.setText(String.valueOf(position));
        itemAvatar.setImageResource(item.getAvatar());
        itemName.setText(item.getName());
        itemScore.setText(String.valueOf(item.getScore()));
    }
}
