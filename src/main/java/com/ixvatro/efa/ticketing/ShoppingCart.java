package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A shopping cart view: shows the tickets waiting for purchase and reports the user's actions to
 * its callback.
 */
public interface ShoppingCart {

	public interface ShoppingCartItem {
		public String getTitle();

		public String getDescription(Context context);

		public float getPrice();

		public String getFormattedPrice();
	}

	public interface ShoppingCartViewCallback {
		public void onCheckoutButtonClicked();

		public void onClearButtonClicked();

		public void onPurchaseMoreTicketsButtonClicked();

		public void onRemoveShoppingCartItem(ShoppingCartItem item);
	}

	public void setItems(List<ShoppingCartItem> items);

	public void addItem(ShoppingCartItem item);

	public void setCallback(ShoppingCartViewCallback callback);

	public void setDisclaimer(LinearLayout disclaimer);

	public void show();

	public void hide();
}
