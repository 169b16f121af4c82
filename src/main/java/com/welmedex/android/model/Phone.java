package com.welmedex.android.model;

import java.io.Serializable;

/**
 * Class that contains common Phone data and representations.
 */
public class Phone implements Serializable {
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 6634025354188064109L;

	/** PBX phone extensions max length. */
	private static final int PBX_PHONE_MAX_LENGTH = 5;

	/**
	 * Phone number
	 */
	private String phone = null;

	/**
	 * Phone type
	 */
	private String type = null;

	/**
	 * 
	 * Instantiates a new phone.
	 * 
	 * @param phone
	 *            the phone
	 * @param type
	 *            the type
	 */
	public Phone(final String phone, final String type) {
		this.phone = phone;
		this.type = type;
	}

	/**
	 * getter type.
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * getter phone.
	 * 
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	@Override
	public String toString() {
		return phone;
	}

	@Override
	public boolean equals(final Object o) {
		// Equal when numbers match and the types are both null or equal; the phone field must be
		// non-null on both sides.
		return (o instanceof Phone)
				&& ((Phone) o).phone.equals(phone)
				&& (((Phone) o).type == null && type == null || (((Phone) o).type != null && ((Phone) o).type
						.equals(type)));
	}

	@Override
	public int hashCode() {
		// Equal phones have equal numbers, so the number alone gives equal hashes.
		return phone.hashCode();
	}

	/**
	 * Compare two phones to check if they are the same. The phones are the
	 * same if they are equal. Otherwise, in case {@code localPhone} is longer
	 * than {@value #PBX_PHONE_MAX_LENGTH}, its non digit symbols are stripped
	 * and it is checked whether {@code remotePhone} ends with the stripped
	 * number, or, if the stripped number starts with {@code 0}, with the
	 * stripped number without its leading {@code 0}.
	 * 
	 * @param remotePhone
	 *            to compare.
	 * @param localPhone
	 *            number from contact.
	 * @return true if the phones are considered the same, false otherwise.
	 */
	public static boolean areSame(final String remotePhone, String localPhone) {
		// Assume they are not.
		boolean areSame = false;
		// First check if phones are the same as the are.
		areSame = remotePhone.equals(localPhone);
		// Locals of five characters or fewer count as PBX extensions and match only exactly. Both
		// arguments must be non-null, or this throws NullPointerException.
		if (!areSame && localPhone.length() > PBX_PHONE_MAX_LENGTH) {
			// Strip non digit symbols.
			StringBuffer buffer = new StringBuffer();
			for (int symbolId = 0; symbolId < localPhone.length(); symbolId++) {
				if (Character.isDigit(localPhone.charAt(symbolId))) {
					buffer.append(localPhone.charAt(symbolId));
				}
			}
			String localPhoneStripped = buffer.toString();
			// Check if number is longer than extension size and remote phone
			// ends with it.
			if (localPhoneStripped.length() > PBX_PHONE_MAX_LENGTH && remotePhone.endsWith(localPhoneStripped)) {
				areSame = true;
			} else if (localPhoneStripped.startsWith("0")) {
				areSame = remotePhone.endsWith(localPhoneStripped.substring(1));
			}
		}
		return areSame;
	}

}
