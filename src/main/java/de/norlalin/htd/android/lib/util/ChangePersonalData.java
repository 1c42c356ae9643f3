/*
 * Holds one customer's personal and payment details, filled from a DOM node and written back out
 * as a string of XML elements. fromXml walks the top-level elements and hands <bez> to
 * parsePaymentType and <adress> to parseAddress. toXml emits the same element names in a fixed
 * order, so data read by one can be written by the other. All address and payment values live in
 * the Address and BillingType objects this instance owns, and the getters and setters read and
 * write their fields. The payment type string, chosen while parsing or through setPaymentType,
 * decides which payment fields toXml writes.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChangePersonalData
{
	/**
	 * Created with the instance and never replaced, so parseAddress and the address accessors can
	 * write into it without a null check; parsing fills it in place.
	 */
	private Address				address = new Address();
	/**
	 * Owned billing details; its type field holds BEZ_LEV, BEZ_CREDITCARD or BEZ_PREPAID once a
	 * matching <bez> child is parsed, and selects which fields toXml writes.
	 */
	private BillingType			payment	= new BillingType();
	private String				name					= "";
	private String				firstName				= "";
	/**
	 * Null means no birth date is known, and toXml then leaves out the birthDate element entirely;
	 * the string fields start empty instead.
	 */
	private Date				birthDate				= null;
	private String				email					= "";
	private String				cmType					= "";
	private String				cmNumber				= "";
	private String				salutation				= "";
	private String				paymentWithoutSignature	= "";

	public ChangePersonalData()
	{

	}

	/**
	 * Parses at once, so the new object holds whatever fromXml found under the node and defaults
	 * for anything missing.
	 */
	public ChangePersonalData( Node xmlNode )
	{
		fromXml( xmlNode );
	}

	/**
	 * Reads the element children of a <bez> node: lev, cc or prepaid each set payment.type and
	 * fill the matching fields. If several such children appear, the last one decides the type,
	 * while fields filled by earlier ones stay set. Fields absent from the XML keep their previous
	 * values, since nothing is reset first.
	 */
	private void parsePaymentType( Node node )
	{
		for( int i = 0; i < node.getChildNodes().getLength(); i++ )
		{
			Node paymentNode = node.getChildNodes().item( i );
			// Only element nodes count; whitespace text and comments between tags are skipped here
			// and in the nested loops below.
			if( paymentNode.getNodeType() == Node.ELEMENT_NODE )
			{
				// Bezahlart LastschriftEinziehungsverfahren SEPA
				if( paymentNode.getNodeName().equals( "lev" ) )
				{
					payment.type = "BEZ_LEV";
					NodeList list = paymentNode.getChildNodes();
					for( int j = 0; j < list.getLength(); j++ )
					{
						Node levNode = list.item( j );
						if( levNode.getNodeType() == Node.ELEMENT_NODE )
						{
							if( levNode.getNodeName().equals( "IBAN" ) )
							{
								payment.iban = (TextUtil.getNodeText( levNode ));
							}
							else if( levNode.getNodeName().equals( "BIC" ) )
							{
								payment.bic = (TextUtil.getNodeText( levNode ));
							}
							else if( levNode.getNodeName().equals( "accountOwner" ) )
							{
								payment.accountOwner = (TextUtil.getNodeText( levNode ));
							}
							else if( levNode.getNodeName().equals( "noEmail" ) )
							{
								payment.noEmail = (TextUtil.getNodeText( levNode ));
							}
							else if( levNode.getNodeName().equals( "sepaMandat" ) )
							{
								payment.sepaMandat = (TextUtil.getNodeText( levNode ));
							}
							else
							{
								Log.e( "ChangePersonalDataObject", "Unexpected element in <lev>." );
							}
						}
					}
				}
				// Bezahlart CreditCard
				else if( paymentNode.getNodeName().equals( "cc" ) )
				{
					payment.type = "BEZ_CREDITCARD";
					NodeList list = paymentNode.getChildNodes();
					for( int j = 0; j < list.getLength(); j++ )
					{
						Node ccNode = list.item( j );
						if( ccNode.getNodeType() == Node.ELEMENT_NODE )
						{
							if( ccNode.getNodeName().equals( "ccOwner" ) )
							{
								payment.ccOwner = (TextUtil.getNodeText( ccNode ));
							}
							else if( ccNode.getNodeName().equals( "ccNumber" ) )
							{
								payment.ccNumber = (TextUtil.getNodeText( ccNode ));
							}
							else if( ccNode.getNodeName().equals( "ccIssuer" ) )
							{
								payment.ccIssuer = (TextUtil.getNodeText( ccNode ));
							}
							else if( ccNode.getNodeName().equals( "cvc" ) )
							{
								payment.cvc = (TextUtil.getNodeText( ccNode ));
							}
							else if( ccNode.getNodeName().equals( "expireDate" ) )
							{
								// Parsed by the length of the text: a ten-character value such as
								// 2025-09-30, the form toXml writes, becomes that day. An
								// unrecognised length yields the current date, and a null text
								// yields null.
								payment.expireDate = DateUtil.parseExpiryDate( TextUtil.getNodeText( ccNode ) );
							}
							else
							{
								Log.e( "ChangePersonalDataObject", "Unexpected element in <cc>." );
							}
						}
					}
				}
				// Bezahlart Prepaid
				else if( paymentNode.getNodeName().equals( "prepaid" ) )
				{
					// Prepaid carries no further data; the element's children are not read.
					payment.type = "BEZ_PREPAID";
				}
				else
				{
					Log.e( "ChangePersonalDataObject", "Unexpected type of payment type (element in <bez>)." );
				}
			}
		}

		// Logs the resulting type; if <bez> had no recognised child, this is whatever type was set
		// before.
		Log.i( "ChangePersonalDataObject", payment.type );
	}

	/**
	 * Copies each known element of an <adress> node into the owned Address; a repeated element
	 * overwrites the earlier one, and a missing one keeps its current value.
	 */
	private void parseAddress( Node node )
	{
		NodeList list = node.getChildNodes();
		for( int i = 0; i < list.getLength(); i++ )
		{
			Node addressNode = list.item( i );
			if( addressNode.getNodeType() == Node.ELEMENT_NODE )
			{
				if( addressNode.getNodeName().equals( "city" ) )
				{
					address.city = (TextUtil.getNodeText( addressNode ));
				}
				else if( addressNode.getNodeName().equals( "postalCode" ) )
				{
					address.postalCode = (TextUtil.getNodeText( addressNode ));
				}
				else if( addressNode.getNodeName().equals( "street" ) )
				{
					address.street = (TextUtil.getNodeText( addressNode ));
				}
				else if( addressNode.getNodeName().equals( "houseNr" ) )
				{
					address.houseNr = (TextUtil.getNodeText( addressNode ));
				}
				else if( addressNode.getNodeName().equals( "addInfo" ) )
				{
					address.addInfo = (TextUtil.getNodeText( addressNode ));
				}
				else if( addressNode.getNodeName().equals( "country" ) )
				{
					address.country = (TextUtil.getNodeText( addressNode ));
				}
				else
				{
					Log.e( "ChangePersonalDataObject", "Unexpected element in <adress>." );
				}
			}
		}
	}
	
	public String getStreet()
	{
		return address.street;
	}

	/**
	 * Builds the payment block first, using ret as a scratch buffer, then the address, email and
	 * control media block, and finally puts salutation, surname, first name and the optional birth
	 * date in front. The result is a run of sibling elements with no enclosing root element.
	 */
	public String toXml( boolean startDocument )
	{
		String ret = "";
		String paymentType = "";
		// Only the three known type strings produce payment details; anything else logs an error
		// and leaves paymentType empty before the bez wrapping below.
		if( payment.type.equals( "BEZ_LEV" ) )
		{
			ret += TextUtil.createXmlTag( "IBAN", payment.iban );
			ret += TextUtil.createXmlTag( "BIC", payment.bic );
			ret += TextUtil.createXmlTag( "accountOwner", payment.accountOwner );
			ret += TextUtil.createXmlTag( "noEmail", payment.noEmail );
			ret += TextUtil.createXmlTag( "sepaMandat", payment.sepaMandat );
			paymentType += TextUtil.createXmlTag( "lev", ret );
		}
		else if( payment.type.equals( "BEZ_CREDITCARD" ) )
		{
			ret += TextUtil.createXmlTag( "ccOwner", payment.ccOwner );
			ret += TextUtil.createXmlTag( "ccNumber", payment.ccNumber );
			ret += TextUtil.createXmlTag( "ccIssuer", payment.ccIssuer );
			ret += TextUtil.createXmlTag( "cvc", payment.cvc );
			// The expiry is written as the last day of its month, so any date in February 2024 is
			// sent as 2024-02-29.
			ret += TextUtil.createXmlTag( "expireDate", DateUtil.formatLastDayOfMonth( payment.expireDate ) );
			paymentType += TextUtil.createXmlTag( "cc", ret );
		}
		else if( payment.type.equals( "BEZ_PREPAID" ) )
		{
			// prepaid
			paymentType += TextUtil.createXmlTag( "prepaid", "" );
		}
		else
		{
			Log.e( "ChangePersonalDataObject", "- getAsXML - Unexpected payment type." );
		}
		// Wrapping happens after the branch, so a bez element is written for every payment type.
		paymentType = TextUtil.createXmlTag( "bez", paymentType );

		String personal = "";
		personal += TextUtil.createXmlTag( "city", address.city );
		personal += TextUtil.createXmlTag( "postalCode", address.postalCode );
		personal += TextUtil.createXmlTag( "street", address.street );
		personal += TextUtil.createXmlTag( "houseNr", address.houseNr );
		personal += TextUtil.createXmlTag( "addInfo", address.addInfo );
		personal += TextUtil.createXmlTag( "country", address.country );
		// The element name adress matches what fromXml looks for, so both sides must keep this
		// spelling to agree.
		personal = TextUtil.createXmlTag( "adress", personal );

		// email and controlMedia are appended after the closed adress element, which makes them
		// its siblings rather than its children.
		personal += TextUtil.createXmlTag( "email", email );

		// control media data
		String control = "";
		control += TextUtil.createXmlTag( "cmNumber", cmNumber );
		control += TextUtil.createXmlTag( "cmType", cmType );
		personal += TextUtil.createXmlTag( "controlMedia", control );

		// ret is reassigned here, dropping the payment scratch content, which by now lives inside
		// paymentType.
		ret = TextUtil.createXmlTag( "anrede", salutation) + TextUtil.createXmlTag( "name", name ) + TextUtil.createXmlTag( "vorname", firstName );
		if( birthDate != null )
		{
			// formatIsoDate takes a Calendar, so the Date is wrapped first; for example, 7 May
			// 1980 becomes 1980-05-07.
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime( birthDate );
			ret += TextUtil.createXmlTag( "birthDate", DateUtil.formatIsoDate( dateCal) );
		}
		// Final order: anrede, name, vorname, optional birthDate, bez, adress, email,
		// controlMedia.
		ret += paymentType + personal;
		return ret;
	}

	public void setStreet( String street )
	{
		address.street = street;
	}

	/**
	 * Stored as given; toXml later writes it as the last day of its month.
	 */
	public void setExpireDate( Date date )
	{
		payment.expireDate = date;
	}

	/**
	 * If a direct child named userData exists, its children are parsed instead of the node's own,
	 * and only the first such child is used. Values not present in the XML keep their current
	 * state, so calling this on a filled object merges rather than replaces.
	 */
	public void fromXml( Node node )
	{
		NodeList list = node.getChildNodes();

		for( int iIdx = 0; iIdx < list.getLength(); iIdx++ )
		{
			Node subNode = list.item( iIdx );
			if( subNode.getNodeName().equals("userData"))
			{
				list = subNode.getChildNodes();
				// Breaking right after replacing list is required, since the loop condition would
				// otherwise go on reading the new list's length.
				break;
			}
		}

		for( int nodeCounter = 0; nodeCounter < list.getLength(); nodeCounter++ )
		{
			Node subNode = list.item( nodeCounter );
			
			if( subNode.getNodeType() == Node.ELEMENT_NODE )
			{
				if( subNode.getNodeName().equals( "anrede" ) )
				{
					salutation = TextUtil.getNodeText( subNode );
				}
				else if( subNode.getNodeName().equals( "name" ) )
				{
					name = TextUtil.getNodeText( subNode );
				}
				else if( subNode.getNodeName().equals( "vorname" ) )
				{
					firstName = TextUtil.getNodeText( subNode );
				}
				else if( subNode.getNodeName().equals( "birthDate" ) )
				{
					String birthDateAsString = TextUtil.getNodeText( subNode );
					
					// Only text that passes StringUtils2.isNotEmpty is parsed; otherwise the
					// current birthDate stays unchanged instead of being cleared.
					if( StringUtils2.isNotEmpty( birthDateAsString ) )
					{
						// parseXmlDate picks date-only, local date-time or offset form by length;
						// for example, 1980-05-07 gives local midnight of that day.
						birthDate = DateUtil.parseXmlDate( birthDateAsString ).getTime();
					}
				}
				else if( subNode.getNodeName().equals( "bez" ) )
				{
					parsePaymentType( subNode );
				}
				else if( subNode.getNodeName().equals( "adress" ) )
				{
					parseAddress( subNode );
				}
				else if( subNode.getNodeName().equals( "email" ) )
				{
					email = TextUtil.getNodeText( subNode );
				}
				else if( subNode.getNodeName().equals( "controlMedia" ) )
				{
					// Control media has no holder object, so its two child values go straight into
					// cmNumber and cmType.
					NodeList nodeA = subNode.getChildNodes();
					for( int j = 0; j < nodeA.getLength(); j++ )
					{
						Node addressNode = nodeA.item( j );
						if( addressNode.getNodeType() == Node.ELEMENT_NODE )
						{
							if( addressNode.getNodeName().equals( "cmNumber" ) )
							{
								cmNumber = TextUtil.getNodeText( addressNode );
							}
							else if( addressNode.getNodeName().equals( "cmType" ) )
							{
								cmType = TextUtil.getNodeText( addressNode );
							}
							else
							{
								Log.e( "ChangePersonalDataObject", "Unexpected element in <adress>." );
							}
						}
					}
					
				}
				else
				{
					Log.e( "ChangePersonalDataObject", "Unexpected element in <userDataType>." );
				}
			}
		}
	}

	public String getHouseNr()
	{
		return address.houseNr;
	}

	public void setHouseNr( String houseNr )
	{
		address.houseNr = houseNr;
	}

	/**
	 * Passing null makes toXml omit the birthDate element.
	 */
	public void setBirthDate( Date birthDate )
	{
		this.birthDate = birthDate;
	}

	public String getPostalCode()
	{
		return address.postalCode;
	}

	public void setPostalCode( String postCode )
	{
		address.postalCode = postCode;
	}

	public String getCity()
	{
		return address.city;
	}
	
	public void setCity( String city )
	{
		address.city = city;
	}

	public String getCountry()
	{
		return address.country;
	}

	public void setCountry( String country )
	{
		address.country = country;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public String getPaymentType()
	{
		return payment.type;
	}

	/**
	 * Only BEZ_LEV, BEZ_CREDITCARD and BEZ_PREPAID make toXml write payment details; any other
	 * value makes it log an error and write none.
	 */
	public void setPaymentType( String paymentType )
	{
		payment.type = paymentType;
	}

	public String getCcOwner()
	{
		return payment.ccOwner;
	}

	public void setCcOwner( String ccOwner )
	{
		payment.ccOwner = ccOwner;
	}

	public String getCcNumber()
	{
		return payment.ccNumber;
	}

	public void setCcNumber( String ccNumber )
	{
		payment.ccNumber = ccNumber;
	}

	public Date getExpireDate()
	{
		return payment.expireDate;
	}

	/**
	 * Unlike setExpireDate, converts text through DateUtil.parseExpiryDate. MM/yy and MM/yyyy give
	 * the first day of that month, a null text gives null, and an unrecognised length gives the
	 * current date.
	 */
	public void setExpireDateText( String expireDate )
	{
		payment.expireDate = DateUtil.parseExpiryDate( expireDate );
	}

	public String getCvc()
	{
		return payment.cvc;
	}

	public void setCvc( String cvc )
	{
		payment.cvc = cvc;
	}

	public String getAccountOwner()
	{
		return payment.accountOwner;
	}

	public void setAccountOwner( String accountOwner )
	{
		payment.accountOwner = accountOwner;
	}

	public String getIban()
	{
		return payment.iban;
	}

	public void setIban( String iban )
	{
		payment.iban = iban;
	}

	public String getBic()
	{
		return payment.bic;
	}

	public void setBic( String bic )
	{
		payment.bic = bic;
	}

	public String getCmType()
	{
		return cmType;
	}

	public void setCmTypeValue( String cmType )
	{
		this.cmType = cmType;
	}

	public String getCmNumber()
	{
		return cmNumber;
	}

	public void setCmNumberValue( String cmNumber )
	{
		this.cmNumber = cmNumber;
	}

	public String getCcIssuer()
	{
		return payment.ccIssuer;
	}

	public void setCcIssuer( String ccIssuer )
	{
		payment.ccIssuer = ccIssuer;
	}

	public String getSepaMandat()
	{
		return payment.sepaMandat;
	}

	public void setSepaMandat( String sepaMandat )
	{
		payment.sepaMandat = sepaMandat;
	}

	public void setPaymentWithoutSignature( String paymentWithoutSignature )
	{
		this.paymentWithoutSignature = paymentWithoutSignature;
	}

	public String getNoEmail()
	{
		return payment.noEmail;
	}

	public void setNoEmailField( String noMail )
	{
		payment.noMail = noMail;
	}

	public String getName()
	{
		return name;
	}

	public void setNoEmail( String noEmail )
	{
		payment.noEmail = noEmail;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Date getBirthDate()
	{
		return birthDate;
	}

	public void setFirstName( String firstName )
	{
		this.firstName = firstName;
	}

	public String getSalutation()
	{
		return salutation;
	}

	public void setSalutation( String salutation )
	{
		this.salutation = salutation;
	}

}
