/*
 * Package-private class holding no state; its constructor does nothing.
 */
package de.norlalin.htd.android.lib.ausk;

class EmptyHolder
{
	EmptyHolder()
	{
		// EMPTY!
	}
}
