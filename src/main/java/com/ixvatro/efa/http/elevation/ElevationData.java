/*
 * Holds the elevation profile of one path: pixel size, length, height extremes, incline and
 * decline figures, two image references, a URL and two bitmaps. The numeric and text values travel
 * as a flat string map: toAttributes writes them under fixed keys, and fillFromAttributes reads
 * such a map back, parsing numbers and skipping keys that are absent or empty. The URL and both
 * bitmaps are outside that map and are set only through their setters. Because the class is
 * Serializable, the bitmaps are kept in holder objects that are created on first use.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

public class ElevationData implements Serializable
{
	private static final long serialVersionUID = 4847363403097189462L;
	
	int pixelWidth;
	int pixelHeight;
	double length;
	/**
	 * Both totals stay at -1 until they are set, which keeps them apart from any parsed zero; the
	 * constructor may replace the upward default.
	 */
	double totalUpwardMeters=-1d;
	double totalDownwardMeters=-1d;
	double maxHeightMeters;
	double minHeightMeters;
	double maxInclinePercent;
	double maxDeclinePercent;	
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	String ddYAxisImage;
	String smallElevationUrl;
	String elevationUrl=null;
		
	public ElevationData()
	{
		super();
		// When this AppConfig flag is on, a new instance starts with totalUpwardMeters at
		// Double.MAX_VALUE instead of -1; any later setter call or TotalUpwardMeters attribute
		// overwrites it.
		if(AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation)
			totalUpwardMeters = Double.MAX_VALUE;
	}

	// the bitmaps are wrapped in serializable holders so they are stored together with this data
	private SerializableBitmap elevationImage=null;
	private SerializableBitmap elevationAxis=null;
	
	/**
	 * Builds a new map on each call and turns every value into text by string concatenation; for
	 * example a length of 1250.5 becomes "1250.5" and a width of 345 becomes "345". Every key
	 * written here is one that fillFromAttributes reads, so it can read the returned map back.
	 */
	public HashMap<String, String> toAttributes()
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		
		retVal.put("pixelWidth",""+getPixelWidth());
		retVal.put("pixelHeight",""+getPixelHeight());				
		retVal.put("Length",""+getLength());	
		retVal.put("TotalUpwardMeters",""+getTotalUpwardMeters());	
		retVal.put("TotalDownwardMeters",""+getTotalDownwardMeters());	
		retVal.put("MaxHeightMeters",""+getMaxHeightMeters());	
		retVal.put("MinHeightMeters",""+getMinHeightMeters());	
		retVal.put("MaxInclinePercent",""+getMaxInclinePercent());	
		retVal.put("MaxDeclinePercent",""+getMaxDeclinePercent());	
		retVal.put("OrigHeightMeter",""+getOrigHeightMeter());	
		retVal.put("DestHeightMeter",""+getDestHeightMeter());	
		retVal.put("TotalInclineMeter",""+getTotalInclineMeter());	
		retVal.put("TotalDeclineMeters",""+getTotalDeclineMeters());	
		// The two string fields are concatenated too, so a null field is stored as the four
		// letters null rather than being left out.
		retVal.put("AddYAxisImage",""+ getDdYAxisImage());	
		retVal.put("SmallElevationFile", ""+getSmallElevationUrl());		
		return retVal;
	}
	
	/**
	 * Copies values from the map into this object, one setter per key. A null map, a missing key
	 * or an empty value leaves the field as it was. Numbers go through Integer.parseInt and
	 * Double.parseDouble, so a non-numeric value throws NumberFormatException, and the fields
	 * after it in this order are not set.
	 */
	public void fillFromAttributes(HashMap<String, String> attributes)
	{
		if(attributes!=null)
		{
			if(attributes.containsKey("pixelWidth") && attributes.get("pixelWidth").length()>0)
				setPixelWidth(Integer.parseInt(attributes.get("pixelWidth")));
			if(attributes.containsKey("pixelHeight") && attributes.get("pixelHeight").length()>0)
				setPixelHeight(Integer.parseInt(attributes.get("pixelHeight")));
			
			// a later length attribute overrides an earlier one, so "Length" wins over TripDistance / TotalDistance
			if(attributes.containsKey("TripDistance") && attributes.get("TripDistance").length()>0)
				setLength(Double.parseDouble(attributes.get("TripDistance")));	
			if(attributes.containsKey("TotalDistance") && attributes.get("TotalDistance").length()>0)
				setLength(Double.parseDouble(attributes.get("TotalDistance")));		
			if(attributes.containsKey("Length") && attributes.get("Length").length()>0)
				setLength(Double.parseDouble(attributes.get("Length")));		
			
			// An attribute of "0" here replaces the Double.MAX_VALUE default that the constructor
			// may have set.
			if(attributes.containsKey("TotalUpwardMeters") && attributes.get("TotalUpwardMeters").length()>0)
				setTotalUpwardMeters(Double.parseDouble(attributes.get("TotalUpwardMeters")));	
			if(attributes.containsKey("TotalDownwardMeters") && attributes.get("TotalDownwardMeters").length()>0)
				setTotalDownwardMeters(Double.parseDouble(attributes.get("TotalDownwardMeters")));	
			if(attributes.containsKey("MaxHeightMeters") && attributes.get("MaxHeightMeters").length()>0)
				setMaxHeightMeters(Double.parseDouble(attributes.get("MaxHeightMeters")));	
			if(attributes.containsKey("MinHeightMeters") && attributes.get("MinHeightMeters").length()>0)
				setMinHeightMeters(Double.parseDouble(attributes.get("MinHeightMeters")));	
			if(attributes.containsKey("MaxInclinePercent") && attributes.get("MaxInclinePercent").length()>0)
				setMaxInclinePercent(Double.parseDouble(attributes.get("MaxInclinePercent")));	
			if(attributes.containsKey("MaxDeclinePercent") && attributes.get("MaxDeclinePercent").length()>0)
				setMaxDeclinePercent(Double.parseDouble(attributes.get("MaxDeclinePercent")));	
			if(attributes.containsKey("OrigHeightMeter") && attributes.get("OrigHeightMeter").length()>0)
				setOrigHeightMeter(Double.parseDouble(attributes.get("OrigHeightMeter")));	
			if(attributes.containsKey("DestHeightMeter") && attributes.get("DestHeightMeter").length()>0)
				setDestHeightMeter(Double.parseDouble(attributes.get("DestHeightMeter")));	
			if(attributes.containsKey("TotalInclineMeter") && attributes.get("TotalInclineMeter").length()>0)
				setTotalInclineMeter(Double.parseDouble(attributes.get("TotalInclineMeter")));	
			if(attributes.containsKey("TotalDeclineMeters") && attributes.get("TotalDeclineMeters").length()>0)
				setTotalDeclineMeters(Double.parseDouble(attributes.get("TotalDeclineMeters")));	
			// The two text values are stored as given, with no parsing or trimming.
			if(attributes.containsKey("AddYAxisImage") && attributes.get("AddYAxisImage").length()>0)
				setDdYAxisImage(attributes.get("AddYAxisImage"));	
			if(attributes.containsKey("SmallElevationFile") && attributes.get("SmallElevationFile").length()>0)
				setSmallElevationUrl(attributes.get("SmallElevationFile"));	
		}
	}
	
	public String getDdYAxisImage() 
	{
		return ddYAxisImage;
	}
	
	public double getDestHeightMeter() 
	{
		return destHeightMeter;
	}
	
	/**
	 * Returns null until setElevationAxis has been called at least once; after that it reads the
	 * bitmap through the holder.
	 */
	public Bitmap getElevationAxis() 
	{
		return elevationAxis==null ? null : elevationAxis.getBitmap();
	}

	public Bitmap getElevationImage() 
	{
		return elevationImage==null ? null : elevationImage.getBitmap();
	}

	/**
	 * Filled by the response handler from the ur element; it is not part of toAttributes or
	 * fillFromAttributes.
	 */
	public String getElevationUrl()
	{
		return elevationUrl;
	}
	
	public double getLength() 
	{
		return length;
	}
	
	public double getMaxDeclinePercent() 
	{
		return maxDeclinePercent;
	}
	
	public double getMaxHeightMeters() 
	{
		return maxHeightMeters;
	}
	
	public double getMaxInclinePercent() 
	{
		return maxInclinePercent;
	}
	
	public double getMinHeightMeters() 
	{
		return minHeightMeters;
	}
	
	public double getOrigHeightMeter() 
	{
		return origHeightMeter;
	}
	
	public int getPixelHeight() 
	{
		return pixelHeight;
	}
	
	public int getPixelWidth() 
	{
		return pixelWidth;
	}
	
	public String getSmallElevationUrl() 
	{
		return smallElevationUrl;
	}

	public double getTotalDeclineMeters() 
	{
		return totalDeclineMeters;
	}
	
	public double getTotalDownwardMeters() 
	{
		return totalDownwardMeters;
	}	
	
	public double getTotalInclineMeter() 
	{
		return totalInclineMeter;
	}

	public double getTotalUpwardMeters()
	{
		return totalUpwardMeters;
	}
	
	public void setDdYAxisImage(String ddYAxisImage) 
	{
		this.ddYAxisImage = ddYAxisImage;
	}
	
	public void setDestHeightMeter(double destHeightMeter) 
	{
		this.destHeightMeter = destHeightMeter;
	}

	/**
	 * Creates the holder on the first call and reuses it after that, so even a null argument
	 * leaves a non-null holder behind.
	 */
	public void setElevationAxis(Bitmap _elevationAxis) 
	{
		if(this.elevationAxis==null)
			this.elevationAxis=new SerializableBitmap();
		this.elevationAxis.setBitmap(_elevationAxis);
	}

	/**
	 * Uses the same lazy holder creation as setElevationAxis, here for the profile image.
	 */
	public void setElevationImage(Bitmap _elevationImage) 
	{
		if(this.elevationImage==null)
			this.elevationImage=new SerializableBitmap();
		this.elevationImage.setBitmap(_elevationImage);
	}

	public void setElevationUrl(String elevationUrl)
	{
		this.elevationUrl = elevationUrl;
	}

	public void setLength(double length) 
	{
		this.length = length;
	}

	public void setMaxDeclinePercent(double maxDeclinePercent) 
	{
		this.maxDeclinePercent = maxDeclinePercent;
	}
	
	public void setMaxHeightMeters(double maxHeightMeters) 
	{
		this.maxHeightMeters = maxHeightMeters;
	}
	
	public void setMaxInclinePercent(double maxInclinePercent) 
	{
		this.maxInclinePercent = maxInclinePercent;
	}
	
	public void setMinHeightMeters(double minHeightMeters) {
		this.minHeightMeters = minHeightMeters;
	}
	
	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}

	public void setPixelHeight(int mPixelHeight) {
		this.pixelHeight = mPixelHeight;
	}
	
	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}	
	
	public void setSmallElevationUrl(String smallElevationUrl) {
		this.smallElevationUrl = smallElevationUrl;
	}
	
	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}

	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}
	
	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}

	public void setTotalUpwardMeters(double totalUpwardMeters)
	{
		this.totalUpwardMeters = totalUpwardMeters;
	}
}
