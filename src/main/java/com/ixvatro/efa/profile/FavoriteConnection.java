/*
 * Adds a label and a pin flag to a Connection; the copying constructor rebuilds the route from the
 * connection's origin and destination as via points and its via list.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.List;

/**
 * A favourite connection with its own label that can be pinned.
 */
public class FavoriteConnection extends Connection {

	/**
	 * False after both constructors; only setPinned changes it.
	 */
	private boolean isPinned = false;

	private String label = null;

	public FavoriteConnection(Odv origin, Odv destination, List<ViaPoint> vias, String label) {
		super(origin, destination, vias);
		this.label = label;
	}

	public FavoriteConnection(Connection connection, String label) {
		super(connection.getOriginAsViaPoint(), connection.getDestinationAsViaPoint(), connection.getVias());
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isPinned() {
		return isPinned;
	}

	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}
}
