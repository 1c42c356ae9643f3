package de.norlalin.htd.android.lib.fragment.util;

/**
 * Checks a card number: 12 to 19 digits (spaces allowed) with a valid Luhn check digit.
 */
public class CreditCardValidator {

	public static boolean isValidNumber(String number) {
		if (number == null)
			return false;
		String digits = number.replace(" ", "");
		if (digits.length() < 12 || digits.length() > 19 || !digits.matches("\\d+"))
			return false;
		int sum = 0;
		boolean twice = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (twice) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			twice = !twice;
		}
		return sum % 10 == 0;
	}
}
