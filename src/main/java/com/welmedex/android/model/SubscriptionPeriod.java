/*
 * Holds one subscription option as plain serializable data: database id, currency, discount,
 * duration in months and price, with -1 or null meaning unset.
 */
package com.welmedex.android.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Subscription Period options
 * 
 */
public class SubscriptionPeriod implements Serializable {
	/**
	 * default serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * underlying DB Id
	 */
	private int dbId = -1;
	
	/**
	 * price currency
	 */
	private String currency = null;
	
	/**
	 * current discount
	 */
	private BigDecimal discount = null;
	
	/**
	 * period duration in months
	 */
	private int monthDuration = -1;
	
	/**
	 * subscription price
	 */
	private BigDecimal subscriptionPrice = null;

	/**
	 * Price and discount are stored independently; nothing here applies the discount to the price
	 * or checks the currency.
	 */
	public BigDecimal getSubscriptionPrice() {
		return subscriptionPrice;
	}

	public void setSubscriptionPrice(BigDecimal subscriptionPrice) {
		this.subscriptionPrice = subscriptionPrice;
	}

	
	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public BigDecimal getDiscount() {
		return discount;
	}
	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}
	
	/**
	 * Stays -1 until setMonthDuration is called; no range check is made.
	 */
	public int getMonthDuration() {
		return monthDuration;
	}
	public void setMonthDuration(int monthDuration) {
		this.monthDuration = monthDuration;
	}
}
