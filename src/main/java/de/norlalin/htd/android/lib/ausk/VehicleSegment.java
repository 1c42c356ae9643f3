/*
 * Reads one leg of a route from an XML element into fields inherited from RouteSegment: index
 * holds the vehicle type code, label the type text, city the line, street the direction, and
 * duration the sequence. parseXml gives walking legs code -1 and "unbekannt" legs code -2, while
 * other elements take their code from a fahrzeugtypCode child. The getters, getDisplayText and
 * both icon lookups then act on that code, and some icons also depend on Counters.kvpId.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.client.dao.RouteSegment;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.TextUtil;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VehicleSegment extends RouteSegment
{
	/**
	 * Outer key that getDisplayText uses for every leg except walking legs.
	 */
	private static String	vehicleKey	= "fahrzeug";

	/**
	 * Fields keep their defaults until parseXml or setSequence fills them.
	 */
	public VehicleSegment()
	{
	}

	public VehicleSegment( final Node xmlNode )
	{
		parseXml(xmlNode);
	}

	/**
	 * Codes 1, 2 and 4 give "Linie ", code 3 gives "S-Bahn ", and every other code, including -1
	 * and -2, gives an empty string; each non-empty prefix ends in a space so a line name can
	 * follow.
	 */
	public static String getPrefix( final int vehicleTypeCode )
	{
		String prefix = "";
		switch (vehicleTypeCode)
		{
			case 1:
			case 2:
			case 4:
				prefix = "Linie ";
				break;
			case 3:
				prefix = "S-Bahn ";
				break;
			default:
				break;
		}
		return prefix;
	}

	public String getVehicleType()
	{
		// Returns the type text: the resource string for walking or unknown legs, otherwise the
		// fahrzeugtypTxt content.
		return this.label;
	}

	public String getDisplayText( final boolean isFromAndToFieldEqual )
	{
		String text = "";

		String key;

		// Walking legs (-1) get the fussweg key with empty text; every other code, including -2,
		// gets the vehicle key wrapping four nested pairs.
		if( index == -1 )
		{
			key = "fussweg";
		}
		else
		{
			key = vehicleKey;

			text += TextUtil.formatKeyValue("fahrzeugtypText", this.label);
			text += TextUtil.formatKeyValue("linieText", this.city);
			text += TextUtil.formatKeyValue("richtungText", this.street);
			text += TextUtil.formatKeyValue("fahrzeugtypCode", "" + this.index);
		}

		return TextUtil.formatKeyValue(key, text);
	}

	public void setSequence( final int seq )
	{
		// The sequence number is stored in the duration field.
		this.duration = seq;
	}

	public void parseXml( final Node xmlNode )
	{
		final NodeList subNodeList = xmlNode.getChildNodes();
		// Element names are compared exactly and with case, so "Fussweg" falls through to the
		// vehicle branch.
		if( xmlNode.getNodeName().compareTo("fussweg") == 0 )
		{
			this.index = -1;
			this.label = AppController.getContext().getString(R.string.ausk_Fussweg);
			this.city = "";
			this.street = "";
		}
		else if( xmlNode.getNodeName().compareTo("unbekannt") == 0 )
		{
			// Unknown legs set only the label and code -2, so line and direction keep whatever
			// values they had.
			this.label = AppController.getContext().getString(R.string.msg_nicht_umsteigen);
			this.index = -2;
		}
		else
		{
			// Children are matched by exact name, and other children are skipped; a child that is
			// missing leaves its field as it was.
			for( int i = 0; i < subNodeList.getLength(); i++ )
			{
				if( subNodeList.item(i).getNodeName().compareTo("fahrzeugtypTxt") == 0 )
				{
					// A child element with no content gives an empty string, not null.
					this.label = subNodeList.item(i).getChildNodes().item(0) == null ? ""
							: subNodeList.item(i).getChildNodes().item(0).getNodeValue();
				}
				else if( subNodeList.item(i).getNodeName().compareTo("fahrzeugtypCode") == 0 )
				{
					try
					{
						// An empty element parses "", which throws, so the catch sets code 0; text
						// such as "abc" also ends as 0.
						this.index = Integer.parseInt(subNodeList.item(i).getChildNodes().item(0) == null ? ""
								: subNodeList.item(i).getChildNodes().item(0).getNodeValue());
					}
					catch( final NumberFormatException e )
					{
						this.index = 0;
					}
				}
				else if( subNodeList.item(i).getNodeName().compareTo("linieText") == 0 )
				{
					this.city = subNodeList.item(i).getChildNodes().item(0) == null ? ""
							: subNodeList.item(i).getChildNodes().item(0).getNodeValue();
				}
				else if( subNodeList.item(i).getNodeName().compareTo("richtungText") == 0 )
				{
					this.street = subNodeList.item(i).getChildNodes().item(0) == null ? ""
							: subNodeList.item(i).getChildNodes().item(0).getNodeValue();
				}
			}
		}
	}

	public int getVehicleTypeCode()
	{
		// The value is -1 for walking, -2 for unknown, 0 after a code that would not parse, and
		// otherwise the parsed code.
		return this.index;
	}

	public String getDirection()
	{
		return this.street;
	}

	public String getLine()
	{
		return this.city;
	}

	public int getIcon()
	{
		final int icon;
		// Code 19 picks a variant when Counters.kvpId is 6108. Unlisted codes use the type-10 icon
		// when kvpId is 6013 or 6097, and the 00 icon otherwise; for example, code 7 with kvpId
		// 6097 gives fz_typ_10.
		switch( this.index )
		{
			case -1:
				icon = R.drawable.fz_typ_fussweg;
				break;
			case -2:
				icon = R.drawable.fz_typ_sitzenbleiben;
				break;
			case 1:
				icon = R.drawable.fz_typ_01;
				break;
			case 2:
				icon = R.drawable.fz_typ_02;
				break;
			case 3:
				icon = R.drawable.fz_typ_03;
				break;
			case 4:
				icon = R.drawable.fz_typ_04;
				break;
			case 10:
				icon = R.drawable.fz_typ_10;
				break;
			case 11:
				icon = R.drawable.fz_typ_11;
				break;
			case 19:
				// eigenes Symbol für Zähler 6108
				if( Counters.kvpId == 6108 )
				{
					icon = R.drawable.fz_typ_19_vbb;
				}
				else
				{
					icon = R.drawable.fz_typ_19;
				}
				break;
			case 50:
				icon = R.drawable.fz_typ_50;
				break;
			case 51:
				icon = R.drawable.fz_typ_51;
				break;
			default:
				if( Counters.kvpId == 6013 || Counters.kvpId == 6097 )
				{
					icon = R.drawable.fz_typ_10;
				}
				else
				{
					icon = R.drawable.fz_typ_00;
				}
				break;
		}
		return icon;
	}

	public int getSmallIcon()
	{
		final int icon;
		// Follows the same case mapping as getIcon but returns the small sfz_ drawables, so a
		// change to one switch needs the same change in the other.
		switch( this.index )
		{
			case -1:
				icon = R.drawable.sfz_typ_fussweg;
				break;
			case -2:
				icon = R.drawable.sfz_typ_sitzenbleiben;
				break;
			case 1:
				icon = R.drawable.sfz_typ_01;
				break;
			case 2:
				icon = R.drawable.sfz_typ_02;
				break;
			case 3:
				icon = R.drawable.sfz_typ_03;
				break;
			case 4:
				icon = R.drawable.sfz_typ_04;
				break;
			case 10:
				icon = R.drawable.sfz_typ_10;
				break;
			case 11:
				icon = R.drawable.sfz_typ_11;
				break;
			case 19:
				// eigenes Symbol für Zähler 6108
				if( Counters.kvpId == 6108 )
				{
					icon = R.drawable.sfz_typ_19_vbb;
				}
				else
				{
					icon = R.drawable.sfz_typ_19;
				}
				break;
			case 50:
				icon = R.drawable.sfz_typ_50;
				break;
			case 51:
				icon = R.drawable.sfz_typ_51;
				break;
			default:
				if( Counters.kvpId == 6013 || Counters.kvpId == 6097 )
				{
					icon = R.drawable.sfz_typ_10;
				}
				else
				{
					icon = R.drawable.sfz_typ_00;
				}
				break;
		}
		return icon;
	}
}
