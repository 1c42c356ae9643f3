package de.norlalin.htd.android.lib.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address (local part, @, domain with a dot).
 */
public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
