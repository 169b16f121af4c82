/*
 * Stand-in for PayPal's Mobile Express Checkout library (MEP), class com.paypal.android.MEP.PayPal,
 * which no registry reached here serves. Only what PlanBuyActivity calls. A billing stand-in: no
 * PayPal server is reached, and checkout's Intent opens PayPalActivity, which answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * The library's entry point: initialised once per process with an application id.
 */
public class PayPal {
	private static PayPal instance = null;

	private final String appID;
	private final int server;
	private String language = null;
	private int feesPayer = 0;
	private boolean shippingEnabled = true;
	private boolean dynamicAmountCalculationEnabled = false;

	private PayPal(String appID, int server) {
		this.appID = appID;
		this.server = server;
	}

	/**
	 * Initialises the library.
	 * 
	 * @param context the calling context.
	 * @param appID the application id.
	 * @param server the server environment.
	 * @return the library instance.
	 */
	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal(appID, server);
		return instance;
	}

	/**
	 * @return the library instance, or null before initWithAppID.
	 */
	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return instance == this;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		this.dynamicAmountCalculationEnabled = enabled;
	}

	/**
	 * @param context the context of the button.
	 * @param style button style.
	 * @param textType button text type.
	 * @return a new checkout button.
	 */
	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/**
	 * @param payment the payment to make.
	 * @param context the calling context.
	 * @return the Intent of the payment activity, to start for a result.
	 */
	public Intent checkout(PayPalPayment payment, Context context) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(PayPalActivity.EXTRA_PAYMENT, payment);
		return intent;
	}
}
