/*
 * Resolves UI strings by key through up to four ResourceBundles held in static fields, all loaded
 * by setLanguage for one Locale. Lookups try the package-specific bundle first, then the special,
 * app-type and generic bundles, so a more specific bundle overrides a broader one; has checks in
 * the same order. setApplicationPackageName must run before setLanguage, or the package-specific
 * bundle name uses the default suffix.
 */
package com.ixvatro.common.i18n;

import android.util.Log;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n {

	/**
	 * Generic bundle, last in the lookup order; null until setLanguage loads it.
	 */
	private static ResourceBundle translations;
	private static ResourceBundle appTypeTranslations = null;
	private static ResourceBundle specialTranslations = null;
	private static ResourceBundle specialAppPackageTranslations = null;
	
	/**
	 * Normalized name from setApplicationPackageName; becomes the suffix of the package-specific
	 * bundle name.
	 */
	public static String applicationPackageName = "unknown";
	public static String usedLanguage = "en";
	
	public static final double METER_TO_FEET = 3.2808399;
	public static final double FEET_PER_MILE = 5280;
	
	/**
	 * Returns the first value found for key, or key itself when no bundle has it, so a missing
	 * entry shows as its raw key rather than null.
	 */
	public static String get(String key) {
		String translation = null;
		
		

		if (translation == null)
		{
			// getString throws when the key is missing or its value is not a String; the exception
			// is swallowed so the next bundle is tried.
			try {
				if (specialAppPackageTranslations != null)
					translation = specialAppPackageTranslations.getString(key);
			} catch (Exception e) {
			}
		}			
		
		if (translation == null)
		{
			try {
				if (specialTranslations != null)
					translation = specialTranslations.getString(key);
			} catch (Exception e) {
			}
		}		
		
		if (translation == null)
		{
			try {
				if (appTypeTranslations != null)
					translation = appTypeTranslations.getString(key);
			} catch (Exception e) {
			}
		}
		
		if (translation == null)
		{
			try {
				if (translations != null)
					translation = translations.getString(key);
			} catch (Exception e) {
			}
		}
		
		if (translation != null)
			return translation;
		
		return key;
	}	

	/**
	 * Uses the same order as get, but getObject accepts values of any type; true only if some
	 * loaded bundle maps the key.
	 */
	public static boolean has(String key) {
		
		Object val = null;		

		if (val == null)
		{
			try {
				if (specialAppPackageTranslations != null)
					val = specialAppPackageTranslations.getObject(key);
			} catch (Exception e) {
			}
		}		

		if (val == null)
		{
			try {
				if (specialTranslations != null)
					val = specialTranslations.getObject(key);
			} catch (Exception e) {
			}
		}
		
		if (val == null)
		{
			try {
				if (appTypeTranslations != null)
					val = appTypeTranslations.getObject(key);
			} catch (Exception e) {
			}
		}
		
		if (val == null)
		{
			try {
				if (translations != null)
					val = translations.getObject(key);
			} catch (Exception e) {
			}
		}

		boolean has = (val != null);
		return has;
	}
	
	/**
	 * Each bundle loads on its own, so one failure does not stop the others; a failed load leaves
	 * that field as it was before, null on first use. Returns true in every case.
	 */
	public static boolean setLanguage(String language) {
		Locale loc = new Locale(language);
		usedLanguage = language;

		try {
			translations = ResourceBundle.getBundle("res.raw.translations", loc);
			Log.d("I18n", "Susccessfully loaded generic translations for '" + loc.toString() + "'.");
		} catch (Exception e) {
			Log.e("I18n", "Failed to load generic translations for '" + loc.toString() + "'.");
		}
		
		try {
			appTypeTranslations = ResourceBundle.getBundle("res.raw.app_type_translations", loc);
			Log.d("I18n", "Susccessfully loaded appTypeTranslations for '" + loc.toString() + "'.");
		} catch (Exception e) {
			Log.e("I18n", "Failed to load appTypeTranslations for '" + loc.toString() + "'.");
		}
		
		try {
			specialTranslations = ResourceBundle.getBundle("res.raw.special_translations", loc);
			Log.d("I18n", "Susccessfully loaded special translations for '" + loc.toString() + "'.");
		} catch (Exception e) {
			Log.e("I18n", "Failed to load special translations for '" + loc.toString() + "'.");
		}		
		
		try {
			specialAppPackageTranslations = ResourceBundle.getBundle("res.raw.special_translations_" + applicationPackageName, loc);
			Log.d("I18n", "Susccessfully loaded very special translations for '" + loc.toString() + "'.");
		} catch (Exception e) {
			Log.v("I18n", "No app specific translations found for language '" + loc.toString() + "'.");
		}	
		
		return true;
	}
	
	public static void setApplicationPackageName(String name) {
		// Removes dots and lowercases, e.g. "com.Example.App" becomes "comexampleapp".
		applicationPackageName = name.replace(".", "").toLowerCase();
	}
	
}
