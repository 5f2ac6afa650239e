/*
 * Shows a dimmed settings dialog with a transparent background and three switches, for music,
 * sound effects and notifications. Each switch starts from the stored value and writes every
 * change straight back through SoundUtils or Prefs, so there is no save step. The close button
 * only dismisses the dialog.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class DialogSettings extends AppCompatDialog {

    @BindView(R.id.musicSwitch)
    Switch musicSwitch;

    @BindView(R.id.soundSwitch)
    Switch soundSwitch;

    @BindView(R.id.notificationSwitch)
    Switch notificationsSwitch;

    public DialogSettings(Context context) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_settings);
        // dimAmount only takes effect together with FLAG_DIM_BEHIND below; the transparent window
        // background lets the layout's own shape show.
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ButterKnife.bind(this);

        // The starting states are set before the listeners are attached, so restoring them does
        // not trigger a write back.
        musicSwitch.setChecked(SoundUtils.isMusicEnabled());
        soundSwitch.setChecked(SoundUtils.isSoundEnabled());
        notificationsSwitch.setChecked(Prefs.isNotificationsEnabled());

        musicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SoundUtils.setMusicEnabled(isChecked));
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SoundUtils.setSoundEnabled(isChecked));
        notificationsSwitch.setOnCheckedChangeListener((buttonView, isEnabled) -> Prefs.setNotificationsEnabled(isEnabled));
    }

    @OnClick(R.id.settingsClose)
    void onCloseClick() {
        dismiss();
    }

}
