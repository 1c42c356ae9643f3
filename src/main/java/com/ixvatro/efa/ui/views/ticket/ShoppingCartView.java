/*
 * Renders the cart and implements ShoppingCart: setItems and addItem change the item list and call
 * refresh, which rebuilds one row per item, sums the prices into the total and enables checkout
 * only when there are items. The layout is built once in the constructor, in order: item rows,
 * total, a disclaimer slot, then the more tickets, clear and checkout buttons. Clicks never change
 * the items themselves; removal, clearing and checkout go to the callback, and the view changes
 * only when setItems or addItem is called.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart: one row per item with a remove button, the total and the checkout, clear and
 * "more tickets" buttons, all reported to the callback.
 */
public class ShoppingCartView extends LinearLayout implements ShoppingCart {

	private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();
	private ShoppingCartViewCallback callback;
	private final LinearLayout itemContainer;
	private final LinearLayout disclaimerContainer;
	private final TextView total;

	public ShoppingCartView(Context context) {
		this(context, null);
	}

	public ShoppingCartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(VERTICAL);
		addView(itemContainer);
		total = new TextView(context);
		total.setId(R.id.shopping_cart_total);
		addView(total);
		disclaimerContainer = new LinearLayout(context);
		addView(disclaimerContainer);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(createButton(R.id.shopping_cart_more_tickets, R.string.shopping_cart_more_tickets));
		buttons.addView(createButton(R.id.shopping_cart_clear, R.string.shopping_cart_clear));
		buttons.addView(createButton(R.id.shopping_cart_checkout, R.string.shopping_cart_checkout));
		addView(buttons);
		// refresh looks up the checkout button by id, so it can only run after the buttons have
		// been added.
		refresh();
	}

	private Button createButton(final int id, int textResId) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(textResId);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback == null) {
					return;
				}
				// One listener class serves all three buttons and picks the callback by id; any id
				// other than checkout and clear goes to the more tickets callback.
				if (id == R.id.shopping_cart_checkout) {
					callback.onCheckoutButtonClicked();
				} else if (id == R.id.shopping_cart_clear) {
					callback.onClearButtonClicked();
				} else {
					callback.onPurchaseMoreTicketsButtonClicked();
				}
			}
		});
		return button;
	}

	@Override
	public void setItems(List<ShoppingCartItem> newItems) {
		items.clear();
		// The elements of newItems are copied, so later changes to the caller's list do not show
		// until the next setItems.
		items.addAll(newItems);
		refresh();
	}

	@Override
	public void addItem(ShoppingCartItem item) {
		items.add(item);
		refresh();
	}

	@Override
	public void setCallback(ShoppingCartViewCallback callback) {
		this.callback = callback;
	}

	@Override
	public void setDisclaimer(LinearLayout disclaimer) {
		// Only one disclaimer is shown at a time; a new one replaces the last.
		disclaimerContainer.removeAllViews();
		disclaimerContainer.addView(disclaimer);
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}

	/** The total is formatted like a ticket fare. */
	private void refresh() {
		itemContainer.removeAllViews();
		float sum = 0;
		for (final ShoppingCartItem item : items) {
			LinearLayout row = new LinearLayout(getContext());
			TextView text = new TextView(getContext());
			text.setText(item.getTitle() + " " + item.getFormattedPrice() + "\n" + item.getDescription(getContext()));
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			row.addView(text, params);
			Button remove = new Button(getContext());
			remove.setText(R.string.shopping_cart_remove);
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onRemoveShoppingCartItem(item);
					}
				}
			});
			row.addView(remove);
			itemContainer.addView(row);
			sum += item.getPrice();
		}
		// A throwaway Ticket carries the float sum only so it can be formatted. Example: items
		// priced 2.5 and 3.2 set a fare of about 5.7 on it.
		Ticket totalFare = new Ticket();
		totalFare.setFare(sum);
		total.setText(getContext().getString(R.string.lbl_total_price) + " " + totalFare.getFormattedFare());
		// With no items only checkout is disabled; clear and more tickets stay enabled.
		findViewById(R.id.shopping_cart_checkout).setEnabled(!items.isEmpty());
	}
}
