package com.jalsario.tower.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.activity.MenuClickListener;
import com.jalsario.tower.adapter.ProgressAdapter;
import com.jalsario.tower.utils.DataManager;

/**
 * Progress tab: each game's progress toward the top of its bundled leaderboard.
 */
public class ProgressFragment extends BaseFragment {

    private MenuClickListener listener;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_progress;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuClickListener) {
            this.listener = (MenuClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.progressRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ProgressAdapter(DataManager.get().getGameProgress()));

        if (listener != null) {
            listener.hideEventBar();
            listener.showBars();
        }
    }
}
