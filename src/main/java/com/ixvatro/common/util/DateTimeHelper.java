package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper
{
	/**
	 * Not read by any method in this class.
	 */
	public static String language = "en";
	public static final long MS_PER_HOUR = 3600000;
	public static final long MS_PER_DAY = MS_PER_HOUR * 24;
	public static final int MS_PER_MIN = 60 * 1000;
	
	// convert a timestamp to an integer of the form yyyyMMdd
	//
	public static int getDateAsInt(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		// Uses the default time zone, for example 5 March 2024 gives 20240305.
		return (cal.get(Calendar.YEAR) * 10000) + ((cal.get(Calendar.MONTH)+1) * 100) + (cal.get(Calendar.DAY_OF_MONTH));
	}
	
	// Create the date from a ISO-8601 conform string.
	//
	public static Date getDateFromISO8601String(String date) throws ParseException
	{
		Date retVal = null;
		// Shorter or null input returns null instead of throwing.
		if(date != null && date.length() >= 10)
		{
			String parseableDate = date;
			// Assumes a five-character numeric offset at the end, such as "+0100". Otherwise
			// "+0000" is appended, so "2024-03-05T10:00:00" is parsed as UTC.
			if(date.charAt(date.length() - 5) != '+' && date.charAt(date.length() - 5) != '-')
				parseableDate += "+0000";
			
			retVal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(parseableDate);
		}
		return retVal;
	}
	
	/**
	 * Gives "dd.MM.yyyy" with day and month padded to two digits, for example 5, 3 gives
	 * "05.03.2024".
	 */
	public static String getDateString(int yyyy, int mm, int dd)
	{
		String year = "" + yyyy;
		String month = "" + mm;
		if(month.length() < 2)
			month = "0" + month;
		String day = "" + dd;
		if(day.length() < 2)
			day = "0" + day;
		return day + "." + month + "." + year;
	}
	
	public static String getDateString(long time, String specialFormat)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if(specialFormat != null)
		{
			SimpleDateFormat form = new SimpleDateFormat(specialFormat);
			String formedString = form.format(cal.getTime());
			return formedString;
		}
		else
		{
			DateFormat form = DateFormat.getDateInstance(DateFormat.MEDIUM);
			
			String formedString = form.format(cal.getTime());
			return formedString;
		}
	}
	public static String getDateString(long time, String specialFormat, boolean englishFormat) {
		// englishFormat is ignored. With no usable format the default medium date style is used,
		// as in the two-argument overload.
		if (specialFormat != null && specialFormat.length() != 0) {
			return getDateString(time, specialFormat);
		}

		return DateFormat.getDateInstance().format(new Date(time));
	}
	
	public static String getDepartureArrivalDateTime(Date date, boolean isArrival)
	{
		String retVal = "";
		
		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(date.getTime());
		Calendar calNow = Calendar.getInstance();
		// "Today" is judged in the default time zone by comparing year and day of year.
		boolean isToday = (calDate.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR));
		
		if(isArrival)
			retVal += I18n.get("ArrivalTitle") + ":";
		else
			retVal += I18n.get("DepartureTitle") + ":";
		if(isToday)
		{
			retVal += " " + I18n.get("Today");
			retVal += ", " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		}
		else
			retVal += " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
		
		return retVal;
	}
	
	public static String getDurationString(long from, long to, boolean addLeadingZeroes)
	{
		return getDurationString(to - from, addLeadingZeroes);
	}
	
	public static String getDurationString(long durationInMs, boolean addLeadingZeroes)
	{
		return getDurationString(durationInMs, I18n.get("Duration.Format"), addLeadingZeroes);
	}
	
	/**
	 * The format holds <hh>, <mm> and <ss> placeholders. Placeholders that are not filled are
	 * removed, then double spaces are collapsed. For example 3,723,000 ms gives 1 h, 2 min, 3 s.
	 * Hours are shown only when greater than 0, when the AlwaysShowHours config is set, or when
	 * addLeadingZeroes is true.
	 */
	public static String getDurationString(long durationInMs, String format, boolean addLeadingZeroes)
	{
		String time = format;
		
		long minutes = (durationInMs / (1000 * 60));
		long hours = (minutes / 60);
		minutes = minutes - (hours * 60);
		long seconds = (durationInMs - ((hours * 60) + minutes) * 60 * 1000) / 1000;
		
		String mm = "" + minutes;
		if(mm.length() < 2 && AppConfig.getInstance().DateTime_AddLeadingZeroesToMinute && (hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours) )
			mm = "0" + mm;
		String hh = hours + I18n.get("Duration.Hours");
		mm = mm + I18n.get("Duration.Minutes");
		String ss = seconds + I18n.get("Duration.Seconds");
		if(addLeadingZeroes)
		{
			// The seconds unit text is appended first, so with a non-empty unit this padding has
			// no effect.
			while(ss.length() < 2)
				ss = "0" + ss;
		}
		
		time = time.replaceAll("<ss>", ss);
		time = time.replaceAll("<mm>", mm);
		
		if(addLeadingZeroes)
		{
			while(hh.length() < 2)
				hh = "0" + hh;
			time = time.replaceAll("<hh>", hh);
		}
		if(hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours)
			time = time.replaceAll("<hh>", hh);
		
		// Placeholders are used as regular expressions here; these contain no metacharacters.
		return time.replaceAll("<hh>", "").replaceAll("<mm>", "").replaceAll("<ss>", "").replaceAll("  ", " ").trim();
	}
	
	public static String getDurationStringJustNumbers(long from, long to)
	{
		long durationInMs = to - from;
		return getDurationStringJustNumbers(durationInMs);
	}
	
	/**
	 * Hours are not wrapped at 24: 90,000,000 ms gives "25:00".
	 */
	public static String getDurationStringJustNumbers(long durationInMs)
	{
		String retVal = "";
		long minutes = (durationInMs / (1000 * 60));
		long hours = (minutes / 60);
		retVal += String.format("%02d", hours) + ":";
		minutes = minutes % 60;
		retVal += String.format("%02d", minutes);
		return retVal;
	}
	
	public static String getDurationStringLong(long from, long to, boolean withText)
	{
		String retVal = "";
		if(withText)
			retVal = "in" ;

		long minutes = ((to - from) / (1000 * 60));
		long hours = (minutes / 60);
		if(hours > 0)
		{
			retVal += " " + hours + " h";
			if(withText)
				retVal += " " + I18n.get("and");
			minutes = minutes % 60;
		}
		
		retVal += " " + minutes + " min";
		
		// Any duration under one full minute returns "Now" instead of the text.
		if(minutes <= 0 && hours <= 0)
			retVal = I18n.get("Now");
		
		return retVal;
	}
	
	public static String getLocalizedDateTime(Date date, String locale, boolean addDate)
	{
		String dateFormat;
		if(addDate)
			if("DE".equalsIgnoreCase(locale))
				dateFormat = "%d. %M. %y um %H:%m Uhr";
			else
				dateFormat = "%d %M. %y at %H:%m";
		else
			if("DE".equalsIgnoreCase(locale))
				dateFormat = "%H:%m Uhr";
			else
				dateFormat = "%H:%m";

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String m = String.valueOf(cal.get(Calendar.MINUTE));
		if(m.length() < 2)
			m = "0" + m;
		
		dateFormat = dateFormat.replaceAll("%d", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		// The month abbreviation comes from the default locale, not from the locale parameter.
		dateFormat = dateFormat.replaceAll("%M", new DateFormatSymbols().getShortMonths()[cal.get(Calendar.MONTH)]);
		dateFormat = dateFormat.replaceAll("%y", String.valueOf(cal.get(Calendar.YEAR)));
		dateFormat = dateFormat.replaceAll("%H", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
		// Runs after %M is replaced. A month abbreviation that contains "%m" would otherwise be
		// changed too.
		dateFormat = dateFormat.replaceAll("%m", m);
		
		return dateFormat;
	}
	
	// convert a timestamp in ms to min
	//
	public static long ms2min(long timestamp)
	{
		return timestamp / (60 * 1000);
	}
       
    // get a combined date/time value (long integer, milliseconds since January 1, 1970)
    // from  date (yyyymmdd) and time (hhmm) integers
    //
	public static long getStamp(int date, int time)
	{
		// -1 is returned when the conversion throws.
		long dateTime = -1L;
		try {
			int yyyy = date / 10000;
			int mm = (date % 10000) / 100;
			int dd = date % 100;
			int HH = time / 100;
			int MM = time % 100;
			dateTime = getStamp(yyyy, mm, dd, HH, MM);
		}
        catch (Exception ex) {
            System.out.println("Error calculating dateTime: date=" + date + ", time=" + time);
            ex.printStackTrace();
        }
        return dateTime;
	}
	
	public static long getStamp(int yyyy, int mm, int dd, int hh, int min)
	{
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, yyyy);
        // Calendar months start at 0. The Calendar is lenient by default, so out-of-range parts
        // roll over rather than throw.
        cal.set(Calendar.MONTH, (mm-1));           
        cal.set(Calendar.DAY_OF_MONTH, dd);
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, min);
        // Seconds and milliseconds are cleared explicitly, because getInstance() starts from the
        // current time.
        cal.set(Calendar.SECOND, 0);        
        cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

    // get a combined date/time value (long)
    // from separate date and time strings in format yyyyMMdd and HHmm
    //
    public static long getStamp(String dateStr, String timeStr) {
        long dateTime = -1L;
    	try {       		         
    		// For example "20240305" and "0930" give 5 March 2024 at 09:30 local time; unparsable
    		// input returns -1.
    		int date = Integer.parseInt(dateStr);
        	int time = Integer.parseInt(timeStr);
        	dateTime = getStamp(date, time);
        }
        catch(Exception ex) {
        	System.out.println("Error parsing dateTime: date='" + dateStr + "', time='" + timeStr + "'");
        }
        return dateTime;
    }

    // get the time string for the given timestamp, preceded by the
    // date if the timestamp is not on the current day
    //
	public static String getTimeAndOptionalDateString(long timestamp)
	{
		boolean isToday = false;
		
		Calendar calSelected = Calendar.getInstance();
		calSelected.setTimeInMillis(timestamp);
		Calendar calNow = Calendar.getInstance();
		isToday = (calSelected.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) && calSelected.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR));
		
		if(isToday)
			return getTimeString(timestamp, null);
		else
			return getDateString(timestamp, null, false) + " " + getTimeString(timestamp, null);
	}
	
	public static int getTimeAsInt(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
	}
	
	/**
	 * Returns the given time as a string.
	 * 
	 * @param time The time to convert to a string.
	 * @param force24h If set to true then a leading zero is added if the resulting string is shorter than five characters.
	 * @param spec24Format An optional time format. If this is null or empty then the default time format is used.
	 * 
	 * @return The resulting string.
	 */
	public static String getTimeString(long time, boolean force24h, String spec24Format)
	{
		String res = getTimeString(time, spec24Format);
		// Pads only a single leading zero, for example "9:05" becomes "09:05".
		if(force24h && res.length() < 5)
			res = "0" + res;
		return res;
	}
	
	public static String getTimeString(long time, String spec24Format)
	{
		String retVal = "";
		if(spec24Format != null && spec24Format.length() > 0)
		{
			SimpleDateFormat form = new SimpleDateFormat(spec24Format);
			retVal = form.format(new Date(time));
		}
		else if(Locale.getDefault().equals(Locale.GERMANY))
		{
			SimpleDateFormat form = new SimpleDateFormat("HH:mm");
			retVal = form.format(new Date(time));
		}
		else
		{
			java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(GlobalDataManager.getInstance().getContext());
			if(tf != null)
				retVal = tf.format(new Date(time));
			else
				retVal = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(time));
		}
		return retVal;
	}
			
	public static String getTimeStringHHMMSS(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		String m = String.valueOf(cal.get(Calendar.MINUTE));
		if(m.length() < 2)
			m = "0" + m;
		String s = String.valueOf(cal.get(Calendar.SECOND));
		if(s.length() < 2)
			s = "0" + s;
				
		return cal.get(Calendar.HOUR_OF_DAY) + ":" + m + ":" + s;
	}
	
	public static String getTimeStringLong(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		String m = String.valueOf(cal.get(Calendar.MINUTE));
		if(m.length() < 2)
			m = "0" + m;
		String s = String.valueOf(cal.get(Calendar.SECOND));
		if(s.length() < 2)
			s = "0" + s;
		// Milliseconds are not padded, so 5 ms shows as ".5".
		String ms = String.valueOf(cal.get(Calendar.MILLISECOND));
		
		return cal.get(Calendar.HOUR_OF_DAY) + ":" + m + ":" + s + "." + ms;
	}
	
	// get the current system time, corrected by the stored server time difference,
	// and return as long integer (milliseconds since January 1, 1970)
	//
	public static long now()
	{
		long diff = 0;
		try
		{
			// The stored difference is subtracted from the device clock. If no difference is
			// stored, or its value is not a Long, diff stays 0.
			diff = (Long)GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
		}
		catch(Exception ex)
		{
			
		}
		long currentTime = System.currentTimeMillis() - diff;
		
		return currentTime;
	}
	
	public static long parseDate(String dateStr)
	{
		return parseDate(dateStr, "yyyyMMdd-HHmm");
	}
	
	public static long parseDate(String dateStr, String usedFormat)
	{
		long dateTime = -1L;
		SimpleDateFormat form = new SimpleDateFormat(usedFormat);
		try
		{
			Date dat = form.parse(dateStr);
			dateTime = dat.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// -1 is returned on a parse failure. A null format or null input throws instead.
		return dateTime;
	}
	
	public static boolean isSameDay(long dat1, long dat2)
	{
		// Compares the medium-style date strings in the default time zone.
		String s1 = getDateString(dat1, null);
		String s2 = getDateString(dat2, null);
		return s1.equals(s2);
	}
	
	/**
	 * Returns the timestamp as a JSON date with the format "/Date(<timestamp>)/".
	 * 
	 * @param timestamp The timestamp as unix time in seconds!
	 * @param convertToMS If set to true then the timestamp will be converted to Milliseconds.
	 * If set to false then the timestamp has already been converted to milliseconds.
	 */
	public static String jsonDate(long timestamp, boolean convertToMS)
	{
		if(convertToMS)
			return "/Date(" + timestamp + "000)/";
		return "/Date(" + timestamp + ")/";
	}
	
	/**
	 * Parses the given JSON Date of the format /Date(<timestamp>)/ and returns the timestamp. If the
	 * given JSON Date string is not in the right format a number format exception is thrown!
	 * 
	 * @param str The string to parse.
	 * 
	 * @return The parsed timestamp.
	 */
	public static long parseJSONDate(String str)
	{
		int start = str.indexOf("(")+1;
		int end = str.indexOf(")");
		
		long result;
		
		String timeStampString = str.substring(start, end);
		// Any '-' counts as an offset marker, so a negative timestamp without an offset is parsed
		// wrongly.
		if(timeStampString.indexOf("+") > -1 || timeStampString.indexOf("-") > -1)
		{
			//We have a timestamp with timezone offset
			
			String timeZoneString = timeStampString.substring(timeStampString.length()-4, timeStampString.length());
			String timeString = timeStampString.substring(0, timeStampString.length()-5);
			
			long tzOffset = Integer.parseInt(timeZoneString);
			tzOffset = (tzOffset / 100) * MS_PER_HOUR;
			result = Long.parseLong(timeString);
			
			if(timeStampString.indexOf("+") > -1)
			{
				//Add one hour for each 100
				result += tzOffset;
			}
			else
			{
				//Subtract one hour for each 100
				result -= tzOffset;
			}
		}
		else
		{
			//We have a timestamp with no timezone offset
			result = Long.parseLong(timeStampString);
		}
			
		return result;
	}
	
	/**
	 * @return The departure date time stored in the global data, or -1 if none is stored.
	 */
	public static long getDateTimeInMilisForDeparture()
	{
		long dateTime = -1;
		
		Long dateTimeGDM = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if(dateTimeGDM != null)
			dateTime = (long)dateTimeGDM;
				
		return dateTime;
	}
}
