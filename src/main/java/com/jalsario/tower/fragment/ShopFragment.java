/*
 * Builds the shop list from PurchaseActivity's static pack list and routes a click on a pack to
 * the host's purchase with that pack's sku, then sets up the host's bars.
 */
package com.jalsario.tower.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.R;
import com.jalsario.tower.activity.MenuClickListener;
import com.jalsario.tower.activity.PurchaseActivity;
import com.jalsario.tower.adapter.ShopFragmentAdapter;

/**
 * Shop tab: the coin packs; a pack's button starts its purchase in the hosting activity.
 */
public class ShopFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_shop;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.shopFragmentRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The lambda reads activity at click time, so at that moment the host must be attached and
        // be a PurchaseActivity, or the cast or the call throws.
        recyclerView.setAdapter(new ShopFragmentAdapter(PurchaseActivity.getShopItems(),
                sku -> ((PurchaseActivity) activity).purchase(sku)));

        // The same bar setup as the progress tab; a host that is not a MenuClickListener keeps its
        // bars as they are.
        if (activity instanceof MenuClickListener) {
            ((MenuClickListener) activity).hideEventBar();
            ((MenuClickListener) activity).showBars();
        }
    }
}
