/*
 * Dimmed full-screen dialog that lists achievements from the data manager, with the player's total
 * score and coin balance shown above them. Claiming an achievement grants 100 coins, marks it
 * completed in preferences and refreshes both counters. The close button dismisses the dialog.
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
import com.jalsario.tower.adapter.AchievementsAdapter;
import com.jalsario.tower.model.Achievement;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

import java.util.List;

public class DialogAchievements extends AppCompatDialog {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.topScoreText)
    TextView topScoreText;

    @BindView(R.id.mapCoinsText)
    TextView coinsText;

    private AchievementsAdapter adapter;

    public DialogAchievements(Context context) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_achievements);
        // A transparent window background plus FLAG_DIM_BEHIND at 0.6 lets the layout's own shape
        // float over a darkened screen.
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Binding must follow setContentView, since the views are looked up from the window's
        // decor view.
        ButterKnife.bind(this);

        List<Achievement> achievements = DataManager.get().getAchievements();
        adapter = new AchievementsAdapter(achievements, new AchievementsAdapter.AchievementClickListener() {
            @Override
            public void onGetClick(Achievement achievement) {
                // Coins are added before the completion flag is stored. updateUi then rereads both
                // values from their sources rather than adjusting the shown text.
                DataManager.get().addCoins(100);
                Prefs.setAchievementCompleted(achievement.getId(), true);
                updateUi();
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        updateUi();
    }

    private void updateUi() {
        topScoreText.setText(String.valueOf(Prefs.getTotalScore()));
        coinsText.setText(String.valueOf(DataManager.get().getCoins()));
    }

    @OnClick(R.id.closeBtn)
    void onCloseClick() {
        dismiss();
    }
}
