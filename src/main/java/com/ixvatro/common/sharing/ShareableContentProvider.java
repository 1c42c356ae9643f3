package com.ixvatro.common.sharing;

/**
 * Something content can be shared with (calendar, social network ...). The label is an I18n key
 * and also identifies the provider.
 */
public interface ShareableContentProvider {
	public String getLabel();
}
