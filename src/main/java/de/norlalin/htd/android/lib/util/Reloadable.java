/*
 * A single callback for objects that can be asked to reload.
 */
package de.norlalin.htd.android.lib.util;

public interface Reloadable {
	public void reload();
}
