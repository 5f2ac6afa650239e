/*
 * Holds the views of one achievement row and fills them from an Achievement. The constructor's
 * ButterKnife.bind call assigns the annotated fields. bind then sets the icon, texts and progress,
 * and chooses one of three display states from the progress value and the completed flag. getBtn
 * is public so the adapter can attach its click handler.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsario.tower.R;
import com.jalsario.tower.model.Achievement;

import java.util.Locale;

public class AchievementViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.icon)
    ImageView icon;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.description)
    TextView description;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.progressPercents)
    TextView progressPercents;

    @BindView(R.id.getBtn)
    public TextView getBtn;

    @BindView(R.id.doneText)
    TextView doneText;

    @BindView(R.id.progressRoot)
    ViewGroup progressRoot;

    public AchievementViewHolder(View itemView) {
        super(itemView);
        // ButterKnife.bind locates this holder's binding class and runs its constructor. That
        // constructor assigns every @BindView field from itemView, so the fields are usable only
        // after this call.
        ButterKnife.bind(this, itemView);
    }

    public void setDone() {

    }

    public void bind(Achievement achievement) {
        icon.setImageResource(achievement.getIconRes());
        title.setText(achievement.getTitleRes());
        description.setText(achievement.getDescriptionRes());
        progressBar.setProgress(achievement.getProgress());
        // Shows progress as a whole percent. A value of 75 becomes "75%", because %% emits a
        // literal percent sign.
        progressPercents.setText(String.format(Locale.getDefault(), "%d%%", achievement.getProgress()));
        // A row is done when progress is at least 100 and completed is set, and then it shows only
        // the done text. With progress at least 100 but completed not set, it shows only the get
        // button. Below 100 it shows only the progress bar, even if completed is set. Every branch
        // sets all three views, because a recycled holder keeps the visibility left over from its
        // previous item.
        if (achievement.getProgress() >= 100 && achievement.isCompleted()) {
            getBtn.setVisibility(View.GONE);
            progressRoot.setVisibility(View.GONE);
            doneText.setVisibility(View.VISIBLE);
        } else if (achievement.getProgress() >= 100 && !achievement.isCompleted()) {
            getBtn.setVisibility(View.VISIBLE);
            progressRoot.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);
        }else {
            getBtn.setVisibility(View.GONE);
            progressRoot.setVisibility(View.VISIBLE);
            doneText.setVisibility(View.GONE);
        }
    }
}
