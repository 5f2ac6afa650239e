/*
 * Shows a non-cancelable privacy policy dialog whose only exit is the accept button. The
 * constructor inflates the layout, binds the text and makes links in it clickable. Accepting
 * notifies the listener and then dismisses.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;

public class DialogPrivacyPolicy extends AppCompatDialog {
    @BindView(R.id.privacyText)
    TextView text;

    /**
     * Must be non-null, since onAcceptClick calls it without a check.
     */
    private final PrivacyPolicyAcceptListener listener;

    public DialogPrivacyPolicy(Context context, PrivacyPolicyAcceptListener listener) {
        super(context, R.style.AppTheme);
        this.listener = listener;
        setCancelable(false);
        setContentView(R.layout.dialog_privacy_policy);

        ButterKnife.bind(this);

        getWindow().getAttributes().dimAmount = 0.8f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // LinkMovementMethod lets links inside the policy text receive taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.acceptBtn)
    void onAcceptClick() {
        // The listener runs before dismissal, while the dialog is still showing.
        listener.onAcceptClick();
        dismiss();
    }

    public interface PrivacyPolicyAcceptListener {
        void onAcceptClick();
    }
}
