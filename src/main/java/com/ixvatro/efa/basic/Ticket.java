/*
 * Models one fare product that can be listed, compared and put in a shopping cart. It is a flat
 * bean of price, validity, route and backend fields, read and written mostly through plain
 * accessors. The no-arg constructor seeds currency and unit name from AppConfig. The copy
 * constructor shares most references with its source but rebuilds the option list so that each
 * option points at the new ticket. Options are kept sorted and linked back to their ticket,
 * equality and hashing use one fixed subset of fields, and the static helpers map a ticket key to
 * a localized name through I18n.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {
	private String category = null;
	private String currencyCode = "EUR";
	/**
	 * Stays -1 until setFare is called; grossFare below starts at the same value.
	 */
	private float fare = -1;
	private String key = null;
	private String name = null;
	private String orgId = null;
	private String ownerType = null;
	private String person = null;
	private boolean purchasable;
	/**
	 * Package-private, like the other fields without a modifier, so classes in this package can
	 * read and write it directly as well as through the accessors.
	 */
	Date purchasedAt;
	private String tariffArea = null;
	private Date cancellableTo;
	TicketExtension ticketExtension = null;
	String via;
	String selectedTicketingBackend = null;
	Date validFrom;
	private float grossFare = -1;
	private String uid;
	private String unitName = null;
	private String units = null;
	private String details = null;
	private String comment = null;	
	
	private String secondaryTrafficNetworkId = null;
	private String tariffInfo;
	private String touchedZones = null;	
	int[] ticketingBackendIconResIds = null;
	String[] ticketingBackends = null;
	/**
	 * Sorted by TicketOption.getOrder only when filled through addTicketOption; setTicketOptions
	 * stores a list as it is.
	 */
	List<TicketOption> ticketOptions = null;
	private String trafficNetworkId = null;
	Date validTo;
	int viewHierarchyLevel = 0;

	private Odv destination;
	private Odv origin;

	// Custom Attributes
    Map<String, String> attributes = null;

    /**
     * Only a non-null configured currency replaces the EUR default, while the configured unit name
     * is stored even when it is null.
     */
    public Ticket() {
	super();
        String c = AppConfig.getInstance().Ticket_CurrencyCode;
        if (c != null) {
            setCurrencyCode(c);
        }
        setUnitName(AppConfig.getInstance().Ticket_UnitName);
    }
    
	/**
	 * Copies field by field without running the no-arg constructor, so currency and unit name come
	 * from the source, not from AppConfig. Dates, arrays, the Odv endpoints and the attributes map
	 * are assigned by reference, so a change made through either ticket shows in both. An example
	 * is addAttribute on a ticket whose map already exists. Any field not assigned here keeps its
	 * declared initial value.
	 */
	public Ticket(final Ticket ticket) {
		uid = ticket.uid;
		cancellableTo = ticket.cancellableTo;
		origin = ticket.origin;
		destination = ticket.destination;
		via = ticket.via;
		category = ticket.category;
		currencyCode = ticket.currencyCode;
		details = ticket.details;
		fare = ticket.fare;
		key = ticket.key;
		name = ticket.name;
		person = ticket.person;
		viewHierarchyLevel = ticket.viewHierarchyLevel;
		purchasable = ticket.purchasable;
		purchasedAt = ticket.purchasedAt;
		selectedTicketingBackend = ticket.selectedTicketingBackend;
		tariffArea = ticket.tariffArea;
		ticketExtension = ticket.ticketExtension;
		ticketingBackendIconResIds = ticket.ticketingBackendIconResIds;
		ownerType = ticket.ownerType;
		orgId = ticket.orgId;
		validFrom = ticket.validFrom;
		trafficNetworkId = ticket.trafficNetworkId;
		touchedZones = ticket.touchedZones;
		unitName = ticket.unitName;
		units = ticket.units;
	    attributes = ticket.attributes;
	    
	    // Each option is rebuilt through the TicketOption copy constructor with this ticket passed
	    // in, so the options are not shared with the source; a null source list leaves this list
	    // null.
	    if (ticket.ticketOptions != null) {
    		ticketOptions = new ArrayList<TicketOption>();
    		for (final TicketOption to : ticket.ticketOptions) {
    			ticketOptions.add(new TicketOption(to, this));
    		}
	    }		
	}

	/**
	 * Creates the attributes map on first use; null keys or values are dropped silently, and an
	 * existing key is overwritten.
	 */
	public void addAttribute(final String key, final String value) {
        if ((key == null) || (value == null)) return;
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
        
    }

	/**
	 * Points the option back at this ticket, then re-sorts the whole list by getOrder after every
	 * insert, so it is ascending each time this returns. Collections.sort is stable, so options
	 * with equal order keep their insertion order.
	 */
	public void addTicketOption(final TicketOption ticketOption) {
		ticketOption.ticket = this;
		if (ticketOptions == null) {
			ticketOptions = new ArrayList<TicketOption>();
		} 
		ticketOptions.add(ticketOption);
		Collections.sort(ticketOptions, new Comparator<TicketOption>() {
			@Override
			public int compare(TicketOption lhs, TicketOption rhs) {
				return lhs.getOrder().compareTo(rhs.getOrder());
			}});
	}
	
	/**
	 * Empties the list in place; a list that existed stays non-null, so getTicketOptions then
	 * returns an empty list.
	 */
	public void clearTicketOptions() {
		if (ticketOptions != null) {
			ticketOptions.clear();
		}
	}

	
	/**
	 * Compares fare, key, name, purchasable, purchasedAt, tariff area, uid, unitName, units,
	 * validFrom and validTo; origin, destination, currency and options take no part. Using
	 * getClass means a subclass instance never equals a plain Ticket. hashCode uses the same
	 * fields.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Ticket other = (Ticket) obj;
		// floatToIntBits makes two NaN fares equal, and makes 0.0 and -0.0 differ.
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare)) return false;
		if (key == null) {
			if (other.key != null) return false;
		} else if (!key.equals(other.key)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (purchasable != other.purchasable) return false;
		if (purchasedAt == null) {
			if (other.purchasedAt != null) return false;
		} else if (!purchasedAt.equals(other.purchasedAt)) return false;
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null) return false;
		} else if (!getTariffArea().equals(other.getTariffArea())) return false;
		if (uid == null) {
			if (other.uid != null) return false;
		} else if (!uid.equals(other.uid)) return false;
		if (unitName == null) {
			if (other.unitName != null) return false;
		} else if (!unitName.equals(other.unitName)) return false;
		if (units == null) {
			if (other.units != null) return false;
		} else if (!units.equals(other.units)) return false;
		if (validFrom == null) {
			if (other.validFrom != null) return false;
		} else if (!validFrom.equals(other.validFrom)) return false;
		if (validTo == null) {
			if (other.validTo != null) return false;
		} else if (!validTo.equals(other.validTo)) return false;
		return true;
	}

	/**
	 * Returns an empty string when no map exists yet, but null when the map exists and lacks the
	 * key.
	 */
	public String getAttribute(final String key) {
		if (attributes == null) return "";
		return attributes.get(key);
	}

	/**
	 * Returns the first option whose type equals the argument, or null when none matches or the
	 * list is null.
	 */
	public TicketOption findTicketOptionByType(final String type) {
		TicketOption retVal = null;
		if (ticketOptions != null) {
			for (TicketOption to : ticketOptions) {
				if (to.type.equals(type)) {
					retVal = to;
					break;
				}
			}
		}
		return retVal;
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public float getGrossFare() {
		return grossFare;
	}
	
	public void setGrossFare(final float grossFare) {
		this.grossFare = grossFare;
	}

	public Date getCancellableTo() {
		return cancellableTo;
	}

	public String getCategory() {
		return category;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	@Override
	public String getDescription(Context context) {
		// Joins the tariff area, origin, via, destination and owner type, skipping each null part.
		// With area A, origin X, no via, destination Z and owner type Adult, it gives the zone
		// label followed by "A, X → Z, Adult". A null context drops only the label and leaves a
		// leading space.
		String areaTitle = (context == null)? "" : context.getString(R.string.zone);
		String retVal = (tariffArea != null)? areaTitle+" "+tariffArea+", " : "";
		retVal+= (origin != null)? origin.getFullName() : "";
		retVal+= (via != null)? " → "+via : "";
		retVal+= (destination != null)? " → "+destination.getFullName() : "";
		retVal+= (ownerType != null)? ", "+ownerType : "";
		// Tidies the joins that empty parts leave: a comma, arrow, comma run shrinks to one comma,
		// and then a doubled comma is merged.
		retVal = retVal.replaceAll(", +→ +,", ",");
		retVal = retVal.replace(",,", ",");
		return retVal;
	}

	public Odv getDestination() {
		return destination;
	}

	public String getDetails() {
		return details;
	}
	
	public final float getFare() {
		return fare;
	}
	
	public String getFormattedFare() {
		// Uses the default locale and takes the currency from AppConfig, falling back to EUR; this
		// ticket's currencyCode field is not read. Currency.getInstance throws
		// IllegalArgumentException for an unknown code.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currencyCode == null) { currencyCode = "EUR"; }
		Currency cur = Currency.getInstance(currencyCode);
		formatter.setCurrency(cur);
		String ticketStr = formatter.format(getFare());
		return ticketStr;
	}

	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}

	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}
	
	public String getOrgId() {
		return orgId;
	}
	
	public Odv getOrigin() {
		return origin;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public String getPerson() {
		return person;
	}

	/**
	 * The cart price is the fare, not grossFare.
	 */
	@Override
	public float getPrice() {
		return fare;
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public String getSecondaryTrafficNetworkId() {
		return secondaryTrafficNetworkId;
	}

	/**
	 * With no backend chosen and exactly one available, that one is returned; with zero or
	 * several, the result stays null.
	 */
	public String getSelectedTicketingBackend() {
		String retVal = selectedTicketingBackend;
		if ((retVal == null) && (ticketingBackends != null) && (ticketingBackends.length == 1)) {
			retVal = ticketingBackends[0];
		}
		return retVal;
	}

	public String getTariffArea() {
		return tariffArea;
	}

	public String getTariffInfo() {
		return tariffInfo;
	}

	public TicketExtension getTicketExtension() {
		return ticketExtension;
	}

	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResIds;
	}

	public String[] getTicketingBackends() {
		return ticketingBackends;
	}

	public List<TicketOption> getTicketOptions() {
		return ticketOptions;
	}

	/**
	 * The cart title is the stored name, not the result of getTranslatedName.
	 */
	@Override
	public String getTitle() {
		return name;
	}

	public String getTouchedZones() {
		return touchedZones;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public String getUid() {
		return uid;
	}

	public String getUnitName() {
		return unitName;
	}

	public final String getUnits() {
		return units;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getVia() {
		return via;
	}

	public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	}

	/**
	 * Combines with a multiplier of 31 exactly the fields that equals compares, and 1231 and 1237
	 * are the values Boolean.hashCode uses. A field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result + ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result + ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setAttributes(final Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setCancellableTo(final Date cancellableTo) {
		this.cancellableTo = cancellableTo;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setCurrencyCode(final String currency) {
		this.currencyCode = currency;
	}

	public void setDestination(final Odv destination) {
		this.destination = destination;
	}
	
	public void setDetails(final String details) {
		this.details = details;
	}

	public final void setFare(final float fareAdult) {
		this.fare = fareAdult;
	}

	public void setKey(final String key) {
		this.key = key;
	}
	
	public final void setName(final String name) {
		this.name = name;
	}
	
	public void setOrgId(final String orgId) {
		this.orgId = orgId;
	}

	public void setOrigin(final Odv origin) {
		this.origin = origin;
	}
	
	public void setOwnerType(final String ownerType) {
		this.ownerType = ownerType;
	}
	
	public void setPerson(final String person) {
		this.person = person;
	}

	public void setPurchasable(final boolean purchasable) {
		this.purchasable = purchasable;
	}

	public void setPurchasedAt(final Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}

	public void setSecondaryTrafficNetworkId(final String secondaryTrafficNetworkId) {
		this.secondaryTrafficNetworkId = secondaryTrafficNetworkId;
	}
	
	public void setSelectedTicketingBackend(final String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}
	
	public void setTariffArea(final String tariffArea) {
		this.tariffArea = tariffArea;
	}
	
	public void setTariffInfo(final String tariffInfo) {
		this.tariffInfo = tariffInfo;
	}

	public void setTicketExtension(final TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}

	public void setTicketingBackendIconResId(final int[] ticketingBackendIconResIds) {
		this.ticketingBackendIconResIds = ticketingBackendIconResIds;
	}
	
	public void setTicketingBackends(final String[] ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}
	
	/**
	 * Stores the caller's list itself, without sorting it or setting each option's ticket as
	 * addTicketOption does.
	 */
	public void setTicketOptions(final List<TicketOption> ticketOptions) {
		this.ticketOptions = ticketOptions;
	}

	public void setTouchedZones(final String touchedZones) {
		this.touchedZones = touchedZones;
	}

	public void setTrafficNetworkId(final String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public void setUid(final String uid) {
		this.uid = uid;
	}

	public void setUnitName(final String unitName) {
		this.unitName = unitName;
	}

	public final void setUnits(final String unitsAdult) {
		this.units = unitsAdult;
	}

	public void setValidFrom(final Date validFrom) {
		this.validFrom = validFrom;
	}
	
	public void setValidTo(final Date validTo) {
		this.validTo = validTo;
	}
	
	public void setVia(final String via) {
		this.via = via;
	}
	
	public void setViewHierarchyLevel(final int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	@Override
	public String toString() {
		return "Ticket [uid=" + uid + ", currencyCode=" + currencyCode+ ", fare=" + fare 
				+ ", name=" + name + ", tariffArea=" +tariffArea+ ",  purchdhasedAt=" + purchasedAt 
				+ " validFrom=" + validFrom 
				+ ", origin=" + origin + ", destination=" + destination
				+ ", via=" + via 
				+ ", ticketOptions=" + ticketOptions + "]";
	}

	/**
	 * Looks up "Ticket." plus the key with spaces turned into underscores, so "Day Pass" becomes
	 * "Ticket.Day_Pass". A result equal to that lookup key counts as untranslated, and then the
	 * raw key is returned. A null key throws from replaceAll.
	 */
	static public String getTranslatedName(final String key) {
		String name = "Ticket." + key.replaceAll(" ", "_");
		final String translatedName = I18n.get(name);
		if (translatedName.equals(name)) {
			name = key;
		} else {
			name = translatedName;
		}
		return name;
	}

	/**
	 * Adds ".Child" to the lookup key, as in "Ticket.Day_Pass.Child"; without a translation it
	 * falls back to the raw key, not to the adult translation.
	 */
	static public String getTranslatedNameChild(final String key) {
		String name = "Ticket." + key.replaceAll(" ", "_")+".Child";
		final String translatedName = I18n.get(name);
		if (translatedName.equals(name)) {
			name = key;
		} else {
			name = translatedName;
		}
		return name;
	}

	
}
