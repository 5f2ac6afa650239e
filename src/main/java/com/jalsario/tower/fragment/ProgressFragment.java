/*
 * Once the base class has inflated and bound the layout, fills the progress list from DataManager
 * and then sets up the host's bars.
 */
package com.jalsario.tower.fragment;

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

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_progress;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.progressRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The progress list is read when the view is created.
        recyclerView.setAdapter(new ProgressAdapter(DataManager.get().getGameProgress()));

        // The instanceof check also fails for a null activity, so a host that is not a
        // MenuClickListener, or a detached fragment, leaves the bars alone.
        if (activity instanceof MenuClickListener) {
            ((MenuClickListener) activity).hideEventBar();
            ((MenuClickListener) activity).showBars();
        }
    }
}
