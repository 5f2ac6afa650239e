/*
 * Shows a ranked list of scores, with the player's own entry inserted and scrolled into view. The
 * constructor binds the views, sets the title and adds a "You" item with either the total score or
 * one game's best score. It sorts the list by descending score and hands it to a
 * LeaderBoardAdapter. The dialog does not call setCancelable, so it can also be closed with back.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.LeaderBoardAdapter;
import com.jalsario.tower.model.LeaderBoardItem;
import com.jalsario.tower.utils.Prefs;

import java.util.Collections;
import java.util.List;

public class DialogLeaderBoard extends AppCompatDialog {
    @BindView(R.id.boardRecyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.bardLabel)
    TextView label;

    public DialogLeaderBoard(Context context, int titleResId, List<LeaderBoardItem> items, int gameId) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_leader_board);

        ButterKnife.bind(this);

        // Dims the background more strongly (0.8) than the 0.6 used by the event and fail dialogs.
        getWindow().getAttributes().dimAmount = 0.8f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        label.setText(titleResId);
        // A gameId of -1 selects the total score. Any other value selects the best score stored
        // for that game.
        LeaderBoardItem me = new LeaderBoardItem(true, R.drawable.avatar_1, "You",
                gameId == -1 ? Prefs.getTotalScore() : Prefs.getMaxScore(gameId));
        // The item is appended to the caller's own list, so the list must be mutable and gains one
        // entry per dialog built from it.
        items.add(me);
        // Sorts by descending score. For example, 50, 120, 80 becomes 120, 80, 50.
        // Collections.sort is stable, so items with equal scores keep their order.
        Collections.sort(items, (t1, t2) -> t2.getScore() - t1.getScore());
        LeaderBoardAdapter adapter = new LeaderBoardAdapter(items);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Scrolls to the player's row as found in the sorted list.
        recyclerView.scrollToPosition(items.indexOf(me));
    }


    @OnClick(R.id.boardOkBtn)
    void onOkClick() {
        dismiss();
    }
}
