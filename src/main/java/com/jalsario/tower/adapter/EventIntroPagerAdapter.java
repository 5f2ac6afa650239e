/*
 * Supplies the two pages of an intro ViewPager. Position 0 inflates the first page layout and any
 * other position inflates the second. Each page's view also serves as its key: instantiateItem
 * adds the view and returns it, and destroyItem removes it.
 */
package com.jalsario.tower.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.jalsario.tower.R;

public class EventIntroPagerAdapter extends PagerAdapter {

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view;
        if (position == 0) {
            view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.dialog_event_intro_page_1, container, false);
        } else {
            view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.dialog_event_intro_page_2, container, false);
        }
        // PagerAdapter does not attach the view itself, so it is added here. Returning the view
        // makes it the page key, which isViewFromObject matches by identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
