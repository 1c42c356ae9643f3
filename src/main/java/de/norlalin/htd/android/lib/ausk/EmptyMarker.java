/*
 * Stateless package-private class whose only member is an empty constructor.
 */
package de.norlalin.htd.android.lib.ausk;

class EmptyMarker
{
	EmptyMarker()
	{
		// EMPTY!
	}
}
