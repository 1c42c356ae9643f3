/*
 * Mutable holder for options set during a product purchase: title, subtitle, price and currency
 * strings, quantity settings (count, step, minimum, maximum, limit), a mode, a position and
 * display flags. It does no validation, so setters store values as given; a minimum above the
 * maximum or a negative step is kept unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * Beschreibt die Optionen die beim Produktkauf zusatzlich definiert werden.
 */
public class SelectionOptions {
	private int mode = 0;
	private boolean cancelable = false;
	
	private boolean enabled = false;
	/**
	 * Unlike the other strings, header and footer start as null instead of empty.
	 */
	private String header = null;
	private String footer = null;
	private String title = "";
	private String subtitle = "";
	private String price = "";
	private String currency = "";
	
	//Parameter fuer Mengenauswahl
	private int count = 0;
	private int step = 0;
	private int maxValue = 0;
	private int minValue = 0;
	private int limit = 0;
	
	private int position = 0;
	
	//Anzuzeigender Text
	private String description = "";
	
	private boolean visible = false;
	
	/**
	 * The only numeric field that does not start at 0.
	 */
	private int defaultIndex = -1;
	
	private String iconUrl = "";
	private String helpText = "";
	private boolean required = false;

	//Standard Parameter
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getSubtitle() {
		return this.subtitle;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	public String getPrice() {
		return this.price;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getCurrency() {
		return this.currency;
	}

	//Parameter fuer die Mengenauswahl
	public void setStep(int step) {
		this.step = step;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
	
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	
	/**
	 * Of the quantity settings only minValue and limit can be read back; count, step and maxValue
	 * have setters but no getters in this class.
	 */
	public int getMinValue() {
		return this.minValue;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public void setPosition(int pos) {
		this.position = pos;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * iconUrl, helpText, required, cancelable and visible have no setter in this class, so these
	 * getters return their initial values: empty strings and false.
	 */
	public String getIconUrl() {
		return this.iconUrl;
	}
	
	public String getHelpText() {
		return this.helpText;
	}
	
	public boolean isRequired() {
		return this.required;
	}
	
	public boolean isCancelable() {
		return this.cancelable;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
}
