/*
 * Holds the contact field keys as four public arrays of three strings each, every one ordered
 * primary, secondary, tertiary, so one index picks matching keys across the arrays.
 */
package com.welnebex;

public final class ContactKeys
{
	public static final String[] phoneKeys = new String[]{
			"phone",
			"secondary_phone",
			"tertiary_phone",
	};

	public static final String[] phoneTypeKeys;

	public static final String[] emailKeys;

	public static final String[] emailTypeKeys;

	static
	{
		phoneTypeKeys = new String[]{
				"phone_type",
				"secondary_phone_type",
				"tertiary_phone_type"
		};

		emailKeys = new String[]{
				"email",
				"secondary_email",
				"tertiary_email"
		};

		emailTypeKeys = new String[]{
				"email_type",
				"secondary_email_type",
				"tertiary_email_type"
		};
	}
}
