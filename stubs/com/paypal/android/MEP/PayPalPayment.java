/*
 * Stand-in for PayPal's Mobile Express Checkout library (MEP), class
 * com.paypal.android.MEP.PayPalPayment, which no registry reached here serves. Only the setters
 * PlanBuyActivity calls.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One payment to one recipient.
 */
public class PayPalPayment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String currencyType = null;
	private String recipient = null;
	private BigDecimal subtotal = null;
	private int paymentType = 0;
	private String merchantName = null;
	private String description = null;
	private String ipnUrl = null;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}
}
