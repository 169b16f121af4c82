/*
 * Serializable bean that holds discount, period, billing and total amount values as strings, with
 * Lombok generating a getter and setter for each field.
 */
package com.welmedex.android.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class BillingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String discountCode;

	@Getter
	@Setter
	private String periodId;

	@Getter
	@Setter
	private String billingId;

	@Getter
	@Setter
	private String discountCodeAmmount;

	@Getter
	@Setter
	private String totalAmmount;
}
