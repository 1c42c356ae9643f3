/*
 * Shows the ticketing manager's shopping cart as a full-screen view and routes its buttons back to
 * the manager. Checkout purchases and closes with RESULT_OK, clear and remove edit the cart, and
 * "more tickets" just closes. The view is filled once in onCreate and refilled by
 * onShoppingCartChanged, which posts each new item list to the UI thread and closes the screen
 * once the list is empty.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;

import java.util.List;

/**
 * The shopping cart in full screen. Checkout starts the purchase of the cart and returns
 * RESULT_OK ("purchase started"); "more tickets" returns without a result. The screen closes when
 * the cart becomes empty.
 */
public class ShoppingCartActivity extends TicketingBaseActivity {

	private ShoppingCartView shoppingCartView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shoppingCartView = new ShoppingCartView(this);
		shoppingCartView.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);
		setContentView(shoppingCartView);
		LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(this);
		if (disclaimer != null) {
			shoppingCartView.setDisclaimer(disclaimer);
		}
		shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
		shoppingCartView.setCallback(new ShoppingCart.ShoppingCartViewCallback() {
			@Override
			public void onCheckoutButtonClicked() {
				ticketingManager.purchaseTickets();
				// The result is set before finish() so that it reaches the caller together with
				// the closing screen.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onClearButtonClicked() {
				ticketingManager.clearShoppingCart();
			}

			@Override
			public void onPurchaseMoreTicketsButtonClicked() {
				finish();
			}

			@Override
			public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
				// The cart's items are handed back as Tickets, so the view's item is cast. An item
				// of any other type would throw ClassCastException here.
				ticketingManager.removeTicketFromShoppingCart((Ticket) item);
			}
		});
	}

	@Override
	public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> shoppingCartItems) {
		// runOnUiThread runs the update directly when already on the UI thread and posts it
		// otherwise, so the view is only touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shoppingCartView.setItems(shoppingCartItems);
				// isFinishing() keeps finish() from being called twice, for example when an
				// empty-cart update arrives after checkout has already finished the activity.
				if (shoppingCartItems.isEmpty() && !isFinishing()) {
					finish();
				}
			}
		});
	}
}
