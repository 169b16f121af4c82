/*
 * Stand-in for PayPal's Mobile Express Checkout library (MEP), class
 * com.paypal.android.MEP.PayPalActivity, which no registry reached here serves. A billing
 * stand-in: no payment can be made here, so it answers unpaid (RESULT_CANCELED) and finishes.
 * Only a test's own call, answerPaidForTest, makes the next payment answer paid.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The payment screen that PayPal.checkout's Intent opens.
 */
public class PayPalActivity extends Activity {
	/** Extra of the result Intent with the pay key of a completed payment. */
	public static final String EXTRA_PAY_KEY = "com.paypal.android.PAY_KEY";
	/** Extra of the checkout Intent with the PayPalPayment. */
	static final String EXTRA_PAYMENT = "com.paypal.android.MEP.PAYMENT";

	/** Pay key the next payment answers paid with; set only by answerPaidForTest. */
	private static String paidKeyForTest = null;

	/**
	 * For tests only: the next payment screen answers RESULT_OK with this pay key, once.
	 * 
	 * @param payKey the pay key to answer with.
	 */
	public static void answerPaidForTest(String payKey) {
		paidKeyForTest = payKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String payKey = paidKeyForTest;
		paidKeyForTest = null;
		if (payKey != null && getIntent().getSerializableExtra(EXTRA_PAYMENT) != null) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAY_KEY, payKey));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
