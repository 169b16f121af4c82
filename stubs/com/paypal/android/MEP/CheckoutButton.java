/*
 * Stand-in for PayPal's Mobile Express Checkout library (MEP), class
 * com.paypal.android.MEP.CheckoutButton, which no registry reached here serves: a plain Button
 * that PayPal.getCheckoutButton hands out.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/**
 * The "Pay with PayPal" button.
 */
public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("Pay with PayPal");
	}
}
