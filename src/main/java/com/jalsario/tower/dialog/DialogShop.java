/*
 * Shows a dimmed RecyclerView of shop items taken from PurchaseActivity.getShopItems. A tap on an
 * item becomes a purchase call, with the item id, on the activity that opened the dialog. The
 * close button only dismisses, and the dialog itself does not track purchase results.
 */
package com.jalsario.tower.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;
import com.jalsario.tower.activity.PurchaseActivity;
import com.jalsario.tower.adapter.ShopAdapter;

public class DialogShop extends AppCompatDialog {

  private final ShopAdapter adapter;

  @BindView(R.id.shopRecyclerView)
  RecyclerView recyclerView;

  public DialogShop(PurchaseActivity activity) {
    super(activity, R.style.AppTheme);
    setContentView(R.layout.dialog_shop);
    getWindow().getAttributes().dimAmount = 0.6f;
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    ButterKnife.bind(this);

    adapter = new ShopAdapter(PurchaseActivity.getShopItems(), new ShopAdapter.ShopClickListener() {
      @Override
      public void onItemClick(String itemId) {
        activity.purchase(itemId);
      }
    });
    // setHasFixedSize tells RecyclerView that changes to the items never change its own size,
    // which lets it skip relayouts of the whole view.
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    recyclerView.setAdapter(adapter);
  }

  @OnClick(R.id.shopCloseBtn)
  void onCloseClick() {
    dismiss();
  }

}
