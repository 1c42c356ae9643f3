/*
 * Holds the postal fields of the personal data and writes them as an adress element, with each
 * field XML-escaped and wrapped in its own tag.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Postal address of the personal data.
 */
public class Address {
	/**
	 * All fields default to empty strings rather than null.
	 */
	public String street = "";
	public String houseNr = "";
	public String postalCode = "";
	public String city = "";
	public String country = "";
	public String addInfo = "";

	/** &lt;adress&gt; block; extended adds the extra line and the country. */
	public String toXml(boolean extended) {
		// The tags are written as city, postal code, street, house number. extended appends
		// addInfo and then country before the closing tag.
		String xml = "<adress>" + TextUtil.createXmlTag("city", StringUtils2.escapeXml(city))
				+ TextUtil.createXmlTag("postalCode", StringUtils2.escapeXml(postalCode))
				+ TextUtil.createXmlTag("street", StringUtils2.escapeXml(street))
				+ TextUtil.createXmlTag("houseNr", StringUtils2.escapeXml(houseNr));
		if (extended)
			xml += TextUtil.createXmlTag("addInfo", StringUtils2.escapeXml(addInfo))
					+ TextUtil.createXmlTag("country", StringUtils2.escapeXml(country));
		return xml + "</adress>";
	}
}
