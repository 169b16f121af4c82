package com.welmedex.android.model;

import java.io.Serializable;

import lombok.Getter;

/**
 * A dial-in gateway: a phone number of a country through which the conferences can be reached.
 */
public class Gateway implements Serializable {

	private static final long serialVersionUID = 1L;

	@Getter
	private final String country;

	@Getter
	private final String number;

	@Getter
	private final String prefix;

	@Getter
	private final Boolean isDefault;

	public Gateway(final String country, final String number,
			final String prefix, final boolean isDefault) {
		this.country = country;
		this.number = number;
		this.prefix = prefix;
		this.isDefault = isDefault;
	}

	/**
	 * The label the gateway spinners show.
	 */
	@Override
	public String toString() {
		return country + " (+" + prefix + ") " + number;
	}
}
