/*
 * Non-cancelable, dimmed intro dialog that pages through event explanations with a dot indicator.
 * A single button reads Next on the first page and OK elsewhere. Tapping it on the first page
 * moves to the second, and on any other page it dismisses, so the dialog can only be closed from
 * beyond the first page.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;
import com.jalsario.tower.adapter.EventIntroPagerAdapter;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class DialogEventIntro extends AppCompatDialog {

    @BindView(R.id.nextBtn)
    TextView okBtn;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.dotIndicator)
    DotsIndicator dots;

    public DialogEventIntro(Context context) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_event_intro);
        // Back presses and outside taps cannot close it; the button is the only way to dismiss.
        setCancelable(false);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ButterKnife.bind(this);

        EventIntroPagerAdapter adapter = new EventIntroPagerAdapter();
        viewPager.setAdapter(adapter);

        // Swipes also change the page, so the label follows the selected page rather than button
        // taps.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    okBtn.setText(R.string.next);
                } else {
                    okBtn.setText(R.string.ok);
                }
            }
        });

        dots.setViewPager(viewPager);
    }

    @OnClick(R.id.nextBtn)
    void onOkClick() {
        if (viewPager.getCurrentItem() == 0) {
            // Moving to page 1 triggers onPageSelected, which switches the label to OK.
            viewPager.setCurrentItem(1);
        } else {
            dismiss();
        }
    }
}
