/*
 * Loads named Helmert parameter sets from a property resource bundle once, when the class is first
 * used, and serves them by key. Each property value is cut apart by hand into a type code and
 * seven numbers, and the resulting objects are cached in a static map shared by every caller.
 * Lookups return the cached instance itself, so changing it through its setters affects every
 * later lookup of that key.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HelmertTransformationParameterHelper {
	
	/**
	 * Keyed by the bundle's property keys; filled only by init.
	 */
	private static HashMap<String, HelmertTransformationParameter> helmertTransformationParameterMap = new HashMap<String, HelmertTransformationParameter>();
	private static PropertyResourceBundle bundle;

	static {
		init();
	}

	/**
	 * Returns null for any key that was not loaded, which includes every key if loading failed
	 * before reaching it.
	 */
	public static HelmertTransformationParameter getHelmertTransformationParameter(final String key) {
		HelmertTransformationParameter ellipsoidParameter = null;

		if (helmertTransformationParameterMap.containsKey(key)) {
			ellipsoidParameter = helmertTransformationParameterMap.get(key);
		}
		return ellipsoidParameter;
	}

	private static void init() {
		try {
			bundle = (PropertyResourceBundle) ResourceBundle
					.getBundle("res.raw.helmert_transformation_parameters");

			// Emptying the map first ensures it holds only entries from this bundle.
			if (!helmertTransformationParameterMap.isEmpty()) {
				helmertTransformationParameterMap.clear();
			}

			Enumeration<String> e = bundle.getKeys();

			while (e.hasMoreElements()) {
				String key = e.nextElement();
				String values = bundle.getString(key);

				// Values must look like "{1, a, b, c, d, e, f, g}": the type follows the brace
				// directly, and each later field is read from two characters past the previous
				// comma, so one separator such as a space is skipped. In "{1, 2.5, ..." the type
				// is "1" and dX is read from index 4, past the space at index 3; without that
				// space, the first digit of each field would be lost.
				int subStringStart = values.indexOf('{');
				int subStringEnd = values.indexOf(',', subStringStart + 1);
				int type = Integer.parseInt(values.substring(subStringStart
						+ 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dX = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dY = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dZ = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotX = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotY = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotZ = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				// The last field, the scale, ends at the closing brace rather than at a comma.
				subStringEnd = values.indexOf('}', subStringStart + 1);
				double scale = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				
				HelmertTransformationParameter helmertTransformationParameter = new HelmertTransformationParameter(type, dX, dY, dZ, rotX, rotY, rotZ, scale);
				helmertTransformationParameterMap.put(key, helmertTransformationParameter);
			}
		} catch (IllegalArgumentException e) {
			// A malformed number throws NumberFormatException, which is an
			// IllegalArgumentException and lands here; entries parsed before it stay in the map
			// and later ones are never read.
			Log.e("CoordTrans","Importing ellipsoid parameters failed.");
			
		} catch (Exception e) {
			// Any other failure, such as a missing bundle, a substring index out of range or a
			// bundle that is not property-based, is only logged, leaving the map as far as it got.
			Log.e("CoordTrans","Could not load ellpisoid parameters!");
		}
	}	

}
