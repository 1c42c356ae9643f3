package de.norlalin.htd.android.lib.util;

import android.util.Log;
import android.widget.EditText;

import java.text.DecimalFormat;

public class NumberUtil
{
    /**
     * Pads on the left with zeros up to the given number of digits, for example (7, 3) gives
     * "007". Longer numbers are returned unchanged.
     */
    public static String padWithZeros(int number, int digits)
    {
        String numberString = number + "";
        if (numberString.length() < digits)
            numberString = "0" + padWithZeros(number, digits - 1);
        return numberString;
    }
    
    /**
     * Example: "+49 171-23" becomes "00491712…" and then "0171…", and its separators are removed.
     */
    public static String normalizePhoneNumber(String number)
    {
        /*
         * Nummer vereinfachen (+ durch 00 ersetzen), um Ländervorwahlen
         * nicht zu verkomplizieren
         */
        number = StringUtils2.clean(number);
        
        // replace swaps every '+', not just the leading one, but only when the number starts with
        // '+'.
        if(number.startsWith("+"))
        number=number.replace("+","00");

        if (number.startsWith("0049"))
            number = "0" + number.substring(4, number.length());

        // alle Sonderzeichen entfernen
        number = stripNonWordChars(number);
        
		return number;
    }
    
    public static void normalizeInput(EditText number)
    {
        // Nummer normalisieren
        final String numberStr = number.getText().toString();
        final String numberStrNew = NumberUtil.normalizePhoneNumber(numberStr);

        // logging damit man weiß was der Algo gemacht hat -> keine Silent
        // magic
        if (!numberStr.equals(numberStrNew))
            Log.i("NumberUtil","Login/number "+ numberStr+ "has been unified to: "+ numberStrNew);
        
        // und an Eingabefeld zurückgeben
        number.setText(numberStrNew);
    }

    public static String stripNonWordChars(String input)
    {
        // \W removes everything except letters, digits and underscore.
        return StringUtils2.clean(input).replaceAll("\\W", "");
    }

    /**
     * Returns the price in cents, for example "12.34" gives 1234. Unparseable input gives 0. The
     * value is rounded to the nearest cent, so "0.29" gives 29.
     */
    public static int parsePrice(String price)
    {
        int priceInCents = 0;

        try
        {
            DecimalFormat df = new DecimalFormat("0.00");
            priceInCents = (int) Math.round(df.parse(price).doubleValue() * 100);
        }
        catch (Exception e)
        {
            // Do nothing - price just remains zero
        }

        return priceInCents;
    }
}
