package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a connection between an origin and destination.
 */
public class Connection
{
	/**
	 * A List of via points.
	 */
	private List<ViaPoint> vias = new ArrayList<ViaPoint>();
		
	/**
	 * The origin.
	 */
	private ViaPoint origin;
	
	/**
	 * The destination.
	 */
	private ViaPoint destination;

	/**
	 * Default constructor.
	 */
	public Connection()
	{
	}
	
	/**
	 * Initializes a new instance of the 'Connection' class and sets the origin and destination points.
	 * @param origin the origin.
	 * @param destination the destination.
	 */
	public Connection(final Odv origin, final Odv destination)
	{
		this.setOrigin(origin);
		this.setDestination(destination);
	}
	
	/**
	 * Initializes a new instance of the 'Connection' class and sets the origin and destination points.<br/>
	 * @param origin the origin.
	 * @param destination the destination.
	 * @param vias a list of via points. 
	 */
	public Connection(final Odv origin, final Odv destination, final List<ViaPoint> vias)
	{
		this.setOrigin(origin);
		this.setDestination(destination);
		this.setVias(vias);
	}
	
	/**
	 * Initializes a new instance of the 'Connection' class.
	 * @param origin the origin.
	 * @param destination the destination.
	 */
	public Connection(final ViaPoint origin, final ViaPoint destination)
	{
		this.setOrigin(origin);
		this.setDestination(destination);
	}
	
	/**
	 * Initializes a new instance of the 'Connection' class.
	 * @param origin the origin.
	 * @param destination the destination.
	 * @param vias a list of via points.
	 */
	public Connection(final ViaPoint origin, final ViaPoint destination, final List<ViaPoint> vias)
	{
		this.setOrigin(origin);
		this.setDestination(destination);
		this.setVias(vias);
	}

	/**
	 * Compares the current object with another object using the EFA comparison of the points.<br/>
	 * Two connections are equal when origin, destination and all via points are equal.
	 * @param obj the object to compare.
	 * @return true if the objects are equal, otherwise false.
	 */
	public boolean equalsForEFA(final Object obj)
	{
		boolean result = false;
		if (obj instanceof Connection)
		{
			Connection otherConnection = (Connection)obj;
			// Origin and destination are checked first; via lists of different length are never
			// equal.
			if (	otherConnection.getOrigin().equalsForEFA(this.getOrigin()) &&
					otherConnection.getDestination().equalsForEFA(this.getDestination()))
			{
				if (otherConnection.getVias().size() == this.getVias().size())
				{
					boolean equals = true;
					for (int i = 0; i < otherConnection.getVias().size(); i++)
					{
						ViaPoint otherVia = otherConnection.getVias().get(i);
						ViaPoint thisVia = this.getVias().get(i);
					
						if (!otherVia.getPoint().equalsForEFA(thisVia.getPoint()))
						{
							equals = false;
							break;
						}						
					}
					result = equals;
				}
			}
		}
		
		return result;
	}

	/**
	 * Gets the destination.
	 * @return the destination.
	 */
	public Odv getDestination()
	{
		// Throws when no destination has been set, since the default constructor leaves it null.
		return this.destination.getPoint();
	}
	
	/**
	 * Gets the destination.
	 * @return the destination.
	 */
	public ViaPoint getDestinationAsViaPoint()
	{
		return this.destination;
	}

	/**
	 * Gets a string in the form '[Origin Name] -> [Destination Name]'
	 * @return the origin and destination names joined by an arrow.
	 */
	public String getFromToString()
	{
		// Character 8594 is a right arrow, so a trip from Alpha to Beta reads "Alpha → Beta".
		return this.origin.getPoint().getName() + " " +(char)8594+" " + this.destination.getPoint().getName();
	}
	
	/**
	 * Gets the origin.
	 * @return the origin.
	 */
	public Odv getOrigin()
	{
		// Throws when no origin has been set, since the default constructor leaves it null.
		return this.origin.getPoint();
	}
	
	/**
	 * Gets the origin.
	 * @return the origin.
	 */
	public ViaPoint getOriginAsViaPoint()
	{
		return this.origin;
	}

	/**
	 * Gets the list of vias.
	 * @return the list of vias.
	 */
	public List<ViaPoint> getVias()
	{
		// Returns the list itself, so a caller's changes alter this connection.
		return vias;
	}

	/**
	 * Sets the destination, wrapped in a new via point.
	 * @param destination the destination to set.
	 */
	public void setDestination(final Odv destination)
	{
		this.destination = new ViaPoint(destination);
	}

	/**
	 * Sets the destination.
	 * @param destination the destination to set.
	 */
	public void setDestination(final ViaPoint destination)
	{
		this.destination = destination;
	}

	/**
	 * Sets the Origin.
	 * @param origin the origin to set.
	 */
	public void setOrigin(final ViaPoint origin)
	{
		this.origin = origin;
	}
	
	/**
	 * Sets the origin, wrapped in a new via point.
	 * @param origin the origin to set.
	 */
	public void setOrigin(final Odv origin)
	{
		this.origin = new ViaPoint(origin);
	}

	/**
	 * Sets the list of vias.
	 * @param vias the vias to set.
	 */
	public void setVias(final List<ViaPoint> vias)
	{
		// Keeps the caller's list rather than a copy; a null list makes getVias and equalsForEFA
		// throw.
		this.vias = vias;
	}
}
