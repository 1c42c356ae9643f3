package de.norlalin.htd.android.lib.util;

/**
 * The tariff's info link (addConfig.infoEintrag): shown as a menu entry when insert is set.
 */
public class InfoEntry {

	private final boolean enabled;
	private final String title;
	private final String url;

	public InfoEntry(boolean enabled, String title, String url) {
		this.enabled = enabled;
		this.title = title;
		this.url = url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
