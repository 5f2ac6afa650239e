/*
 * Holds one progress row's views and fills them from a ProgressItem. The fields are assigned by
 * ButterKnife in the constructor. bind sets the icon and name, styles the bar with the item's own
 * drawable, then shows the progress twice: as a bar filled out of 100 and as a percentage text.
 */
package com.jalsario.tower.adapter.view_holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.ProgressItem;

import java.util.Locale;

public class ProgressViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.icon)
    ImageView icon;

    @BindView(R.id.gameName)
    TextView gameName;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.progressText)
    TextView progressText;

    public ProgressViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(ProgressItem item) {
        icon.setImageResource(item.getIcon());
        gameName.setText(item.getName());
        progressBar.setMax(100);
        // The drawable is loaded through the context returned by App.get() rather than the row's
        // own context.
        progressBar.setProgressDrawable(ContextCompat.getDrawable(App.get(),
                item.getProgressDrawable()));
        // The bar accepts only ints, so fractions are truncated: a progress of 42.7 fills 42 of
        // 100 while the text still reads 42.7%.
        progressBar.setProgress((int) item.getProgress());
        // Only exactly 0 prints "0%". Any other value prints one decimal in the default locale, so
        // 42.7 reads "42.7%", or "42,7%" where a comma is the decimal separator.
        if (item.getProgress() == 0) {
            progressText.setText("0%");
        } else {
            progressText.setText(String.format(Locale.getDefault(), "%.1f%s",
                    item.getProgress(), "%"));
        }
    }
}
