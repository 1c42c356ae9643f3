package com.ixvatro.MdvCompanion.ui;

import android.graphics.Bitmap;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A sidebar entry that opens a page: its label (an I18n key), its icon and the page's fragment,
 * which may be null for entries the activity handles itself (Settings).
 */
public class SidebarMenuItem extends SidebarItem {

	public enum ContentType {
		FRAGMENT, HTML
	}

	private final String labelKey;
	private final Bitmap icon;
	private MdvFragment fragment;
	private ContentType type = ContentType.FRAGMENT;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public SidebarMenuItem(String labelKey, Bitmap icon, MdvFragment fragment) {
		this.labelKey = labelKey;
		this.icon = icon;
		this.fragment = fragment;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public MdvFragment getFragment() {
		return fragment;
	}

	public void setFragment(MdvFragment fragment) {
		this.fragment = fragment;
	}

	public ContentType getType() {
		return type;
	}

	public void setType(ContentType type) {
		this.type = type;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
