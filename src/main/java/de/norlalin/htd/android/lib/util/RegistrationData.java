/*
 * Holds the values entered during registration as public fields and serializes them into a regData
 * XML string for the server. toXml writes the common fields in a fixed order, then the billing
 * block. Personal data and the address are added only for the BEZ_LEV and BEZ_CREDITCARD billing
 * types. Text fields pass through escapeXml, while numbers, booleans and dates are written as
 * formatted.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

public class RegistrationData {

	public String mobile = "";
	public int kvpNumber = 0;
	public int reserved = 0;
	public String kmType = "";
	public String kmNumber = "";
	public Date validUntil = null;
	public BillingType billing = new BillingType();
	public Address address = new Address();
	public String question = "";
	public String answer = "";
	public String salutation = "";
	public String lastName = "";
	public String firstName = "";
	public String email = "";
	public Date birthDate = null;
	public boolean infoConsent = false;
	public boolean sepaConsent = false;

	public int mode = 0;

	public RegistrationData() {

	}

	/**
	 * Replaces the five XML special characters with entities, so a<b&c becomes a&lt;b&amp;c. Null
	 * input returns null.
	 */
	private static String escapeXml( String s ) {
		if ( s == null )
			return null;
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			switch ( c ) {
				case '&':	sb.append("&amp;"); break;
				case '<':	sb.append("&lt;"); break;
				case '>':	sb.append("&gt;"); break;
				case '"':	sb.append("&quot;"); break;
				case '\'':	sb.append("&apos;"); break;
				default:	sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toXml( boolean extended ) {
		String xml;

		// dates constructor
		Calendar cal = Calendar.getInstance();

		// dates
		String validUntilString;
		// Billing type BEZ_MNO_BILLING gets a fixed validity string instead of a date. Any other
		// type formats validUntil, or the current time from Calendar.getInstance when validUntil
		// is null.
		if (billing.type.compareTo("BEZ_MNO_BILLING") ==0) {
			validUntilString = "3014-07-31T14:30:16";
		}
		else
		{
			if ( validUntil != null )
				cal.setTime(validUntil);
			validUntilString = DateUtil.formatXmlDateTime(cal);
		}
		// The extended and short forms differ only in the flag passed to address.toXml; both pass
		// true to billing.toXml.
		if ( extended ) {
			xml = "<regData>" +
				"<mode>"+ this.mode +"</mode>" +
				"<kvp>"+ this.kvpNumber +"</kvp>" +
				"<mob>"+ escapeXml(this.mobile) +"</mob>" +
				"<kmTyp>"+ escapeXml(this.kmType) +"</kmTyp>" +
				"<kmNr>"+ escapeXml(this.kmNumber) +"</kmNr>" +
				"<kmGueltigBis>"+ validUntilString +"</kmGueltigBis>" +
				"<frage>"+ escapeXml(this.question) +"</frage>" +
				"<antwort>"+ escapeXml(this.answer) +"</antwort>" +
				"<email>"+ escapeXml(this.email) +"</email>" +
				"<info>"+ this.infoConsent +"</info>" +
					"<acceptSepaMandat>"+this.sepaConsent+"</acceptSepaMandat>"+
				billing.toXml( true );

			// cal is reused for the birth date, so the validity string has to be built before this
			// point.
			if ( birthDate != null )
				cal.setTime(birthDate);

			// Personal data and the address are sent only for these two billing types; any other
			// type sends just the common fields and the billing block.
			if ( billing.type.compareTo("BEZ_LEV") == 0 || billing.type.compareTo("BEZ_CREDITCARD") == 0 ) {
				xml +=
					"<anrede>"+ escapeXml(this.salutation) +"</anrede>" +
					"<name>"+ escapeXml(this.lastName) +"</name>" +
					"<vorname>"+ escapeXml(this.firstName) +"</vorname>" +
					"<geburtsDatum>"+ DateUtil.formatXmlDateTime(cal) +"</geburtsDatum>" ;

					xml += address.toXml( true );
			}

			xml += "</regData>";
		} else {
			xml = "<regData>" +
				"<mode>"+ this.mode +"</mode>" +
				"<kvp>"+ this.kvpNumber +"</kvp>" +
				"<mob>"+ escapeXml(this.mobile) +"</mob>" +
				"<kmTyp>"+ escapeXml(this.kmType) +"</kmTyp>" +
				"<kmNr>"+ escapeXml(this.kmNumber) +"</kmNr>" +
				"<kmGueltigBis>"+ validUntilString +"</kmGueltigBis>" +
				"<frage>"+ escapeXml(this.question) +"</frage>" +
				"<antwort>"+ escapeXml(this.answer) +"</antwort>" +
				"<email>"+ escapeXml(this.email) +"</email>" +
				"<info>"+ this.infoConsent +"</info>" +
				"<acceptSepaMandat>"+this.sepaConsent+"</acceptSepaMandat>"+
				billing.toXml( true );

			if ( birthDate != null )
				cal.setTime(birthDate);

			if ( billing.type.compareTo("BEZ_LEV") == 0 || billing.type.compareTo("BEZ_CREDITCARD") == 0 ) {
				xml +=
					"<anrede>"+ escapeXml(this.salutation) +"</anrede>" +
					"<name>"+ escapeXml(this.lastName) +"</name>" +
					"<vorname>"+ escapeXml(this.firstName) +"</vorname>" +
					"<geburtsDatum>"+ DateUtil.formatXmlDateTime(cal) +"</geburtsDatum>" ;

					xml += address.toXml( false );
			}

			xml += "</regData>";
		}

		return xml;
	}
}
