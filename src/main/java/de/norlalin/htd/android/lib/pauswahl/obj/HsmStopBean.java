package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * The parameters of a price-level search, read from the SelectionOptions the screens fill: start
 * and destination (with stops unless combined), organisation, need flag and preset price level.
 * Earlier/later times and first/last trip are not set by any screen and stay empty.
 */
public class HsmStopBean {

	private final SelectionOptions options;

	public HsmStopBean(SelectionOptions options) {
		this.options = options;
	}

	public String getFrom() {
		return options.getTitle();
	}

	public String getFromStop() {
		return options.getSubtitle();
	}

	public String getTo() {
		return options.getPrice();
	}

	public String getToStop() {
		return options.getCurrency();
	}

	/** Start and destination as one text each (no separate stop names). */
	public boolean isCombined() {
		return options.getSubtitle() == null || options.getSubtitle().length() == 0;
	}

	public int getNeedFromTo() {
		return options.getMode();
	}

	public int getOrgPv() {
		return options.getMinValue();
	}

	public int getOrgId() {
		return options.getLimit();
	}

	public int getPriceLevel() {
		return options.getPosition();
	}

	public String getEarlierDateTime() {
		return "";
	}

	public String getLaterDateTime() {
		return "";
	}

	public boolean isFirstTrip() {
		return false;
	}

	public boolean isLastTrip() {
		return false;
	}
}
