package de.norlalin.htd.android.lib.util;

import java.util.Date;

/**
 * The payment block of the registration and personal data: direct debit (BEZ_LEV), credit card
 * (BEZ_CREDITCARD, BEZ_CREDITCARDDIREKT), prepaid or mobile billing (BEZ_MNO_BILLING).
 */
public class BillingType {
	public String type = "";
	public String iban = "";
	public String bic = "";
	public String accountOwner = "";
	public String noEmail = "";
	public String noMail = "";
	public String sepaMandat = "";
	public String ccOwner = "";
	public String ccNumber = "";
	public String ccIssuer = "";
	public String cvc = "";
	public Date expireDate = null;

	/**
	 * &lt;bez&gt; with the block of the type; extended adds the mandate and mail flags of direct
	 * debit.
	 */
	public String toXml(boolean extended) {
		String xml = "<bez>";
		if (type.equals("BEZ_LEV")) {
			xml += "<lev>" + TextUtil.createXmlTag("IBAN", StringUtils2.escapeXml(iban))
					+ TextUtil.createXmlTag("BIC", StringUtils2.escapeXml(bic))
					+ TextUtil.createXmlTag("accountOwner", StringUtils2.escapeXml(accountOwner));
			if (extended)
				xml += TextUtil.createXmlTag("noEmail", noEmail) + TextUtil.createXmlTag("sepaMandat", sepaMandat);
			xml += "</lev>";
		} else if (type.startsWith("BEZ_CREDITCARD")) {
			xml += "<cc>" + TextUtil.createXmlTag("ccOwner", StringUtils2.escapeXml(ccOwner))
					+ TextUtil.createXmlTag("ccNumber", StringUtils2.escapeXml(ccNumber))
					+ TextUtil.createXmlTag("ccIssuer", StringUtils2.escapeXml(ccIssuer))
					+ TextUtil.createXmlTag("cvc", StringUtils2.escapeXml(cvc))
					+ TextUtil.createXmlTag("expireDate", expireDate == null ? "" : DateUtil.formatLastDayOfMonth(expireDate))
					+ "</cc>";
		} else if (type.length() > 0) {
			xml += "<" + (type.equals("BEZ_PREPAID") ? "prepaid" : "mno") + "/>";
		}
		return xml + "</bez>";
	}
}
