package com.ixvatro.common.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Finds postal addresses in the phone's contacts, so they can be offered as origin or destination.
 */
public class ContactManager {
	private final Context context;

	public ContactManager(Context context) {
		this.context = context;
	}

	/**
	 * The addresses whose contact name or address contains the text, as contact Odvs (street as
	 * name, city as place, the contact's name as additional name). Empty when contacts can't be
	 * read.
	 */
	public ArrayList<Odv> getMatchingContactAddresses(String text) {
		ArrayList<Odv> result = new ArrayList<Odv>();
		String like = "%" + text + "%";
		Cursor c = null;
		try {
			c = context.getContentResolver().query(StructuredPostal.CONTENT_URI,
					new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.STREET, StructuredPostal.CITY },
					StructuredPostal.DISPLAY_NAME + " LIKE ? OR " + StructuredPostal.FORMATTED_ADDRESS + " LIKE ?",
					new String[] { like, like }, null);
			while (c != null && c.moveToNext()) {
				Odv odv = new Odv();
				odv.setType(Odv.TYPE_ODV_CONTACT);
				odv.setAdditionalName(c.getString(0));
				odv.setName(c.getString(1));
				odv.setPlaceName(c.getString(2));
				result.add(odv);
			}
		} catch (SecurityException e) {
			// No permission to read the contacts
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
}
