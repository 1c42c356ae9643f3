/*
 * Static helpers that turn Calendar and Date values into the display and XML strings the app uses,
 * and parse such strings back by choosing the pattern from the input's length. Each method builds
 * its own SimpleDateFormat in the default locale and time zone, so no formatter state is shared
 * between calls. The parsers differ in their fallback: some return null and others the current
 * date.
 */
package de.norlalin.htd.android.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

@SuppressLint("SimpleDateFormat")
public class DateUtil
{
	/**
	 * Rounds the millisecond difference to the nearest minute: 89,999 ms gives 1 and 90,000 ms
	 * gives 2. The result is negative when later lies before earlier.
	 */
	public static long minutesBetween( Calendar later, Calendar earlier )
	{
		return Math.round( (later.getTimeInMillis() - earlier.getTimeInMillis())/60000.0 );
	}

	public static String formatMonthYear( Calendar dateAsSchedule )
	{
		Format formatter = new SimpleDateFormat( "MM/yyyy" );
		return formatter.format( dateAsSchedule.getTime() );
	}
	
	public static String formatLastDayOfMonth( Date date )
	{
		Calendar scheduleEndTimePlainCal = Calendar.getInstance();
		scheduleEndTimePlainCal.setTime( date );
		
		// Moves to the last day using the actual length of that month, so 10 Feb 2024 becomes
		// 2024-02-29 and 10 Feb 2023 becomes 2023-02-28.
		scheduleEndTimePlainCal.set( Calendar.DATE, scheduleEndTimePlainCal.getActualMaximum( Calendar.DATE ) );

		Format formatter = new SimpleDateFormat( "yyyy-MM-dd" );
		return formatter.format( scheduleEndTimePlainCal.getTime() );
	}

	// only parse date string from xml files
	public static Calendar parseXmlDate( String dateString )
	{
		Calendar calendar = null;
		try
		{
			Date scheduleDateValue;
			// Nineteen characters with T at index 10 is a local date-time such as
			// 2020-01-31T10:15:00.
			if( dateString.length() == 19 && dateString.charAt( 10 ) == 'T' )
			{
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
				scheduleDateValue = formatter.parse( dateString );
			}
			// Z = Time zone RFC 822
			else if( dateString.length() == 24 )
			{
				// Twenty-four characters fits a numeric offset such as 2020-01-31T10:15:00+0100;
				// the offset is applied, so the parsed instant does not depend on the device zone.
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
				scheduleDateValue = formatter.parse( dateString );
			}
			else if( dateString.length() == "yyyy-MM-dd+hh:mm".length() || dateString.length() == "yyyy-MM-dd".length() )
			{
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				// For a sixteen-character value such as 2020-01-31+01:00, only the leading date is
				// read, because parse(String) stops after the pattern and ignores trailing text.
				// The offset is dropped, and the date is taken as local midnight.
				scheduleDateValue = formatter.parse( dateString );
			}
			else
			{
				Log.e( "DateUtil", "parseXMLDateFormats - neither format found" );
				// Unknown lengths fall back to the current time, but a failing parse or a null
				// input ends in the catch and returns null.
				scheduleDateValue = new Date();
			}
			calendar = Calendar.getInstance();
			calendar.setTime( scheduleDateValue );
		}
		catch( Exception e )
		{
			Log.e( "DateUtil", "parseXMLDateFormats(" + dateString + ") failed" );
		}
		return calendar;
	}

	public static Hashtable getMonthNames( Context context )
	{
		// Keys are Calendar.MONTH values as strings, 0 for January through 11 for December,
		// matching String.valueOf(cal.get(Calendar.MONTH)).
		Hashtable monthHash = new Hashtable();
		monthHash.put( "0", context.getString( R.string.lbl_Jan ) );
		monthHash.put( "1", context.getString( R.string.lbl_Feb ) );
		monthHash.put( "2", context.getString( R.string.lbl_Mar ) );
		monthHash.put( "3", context.getString( R.string.lbl_Apr ) );
		monthHash.put( "4", context.getString( R.string.lbl_Mai ) );
		monthHash.put( "5", context.getString( R.string.lbl_Jun ) );
		monthHash.put( "6", context.getString( R.string.lbl_Jul ) );
		monthHash.put( "7", context.getString( R.string.lbl_Aug ) );
		monthHash.put( "8", context.getString( R.string.lbl_Sep ) );
		monthHash.put( "9", context.getString( R.string.lbl_Okt ) );
		monthHash.put( "10", context.getString( R.string.lbl_Nov ) );
		monthHash.put( "11", context.getString( R.string.lbl_Dez ) );
		return monthHash;
	}

	// Get formatted date string
	public static String formatDotDate( Calendar dateAsSchedule )
	{
		Format formatter = new SimpleDateFormat( "dd.MM.yyyy" );
		return formatter.format( dateAsSchedule.getTime() );
	}

	// Get formatted date string
	// MM/yy
	public static String formatShortExpiry( Date expiryDate )
	{
		Format formatter = new SimpleDateFormat( "MM/yy" );
		// For example, 30 September 2020 gives 09/20.
		return formatter.format( expiryDate );
	}

	// parse a dd.MM.yyyy date string, null upon parsing errors
	public static Date parseDotDate( String dateString )
	{
		Date date = null;
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy" );
			// Parsing is lenient by default, so 31.02.2020 rolls over to 2 March 2020 instead of
			// failing; a null input throws inside the try and also yields null.
			Date scheduleDateValue = formatter.parse( dateString );

			Calendar scheduleDateValueCal = Calendar.getInstance();
			scheduleDateValueCal.setTime( scheduleDateValue );

			date = scheduleDateValueCal.getTime();
		}
		catch( Exception e )
		{
			Log.e( "DateUtil", "parseDateFormats(" + dateString + ") failed" );
		}
		return date;
	}

	// Get formatted time string
	public static String formatTime( Calendar dateAsSchedule )
	{
		Format formatter = new SimpleDateFormat( "HH:mm" );
		return formatter.format( dateAsSchedule.getTime() );
	}

	// only parse date string coming from alter personal data
	// switch based on length, returning the current date for unknown lengths or parsing errors
	public static Date parseExpiryDate( String expiryDate )
	{
		SimpleDateFormat scheduleFormatter;
		Date scheduleDateValue = new Date();
		if( expiryDate == null )
		{
			scheduleDateValue = null;
		}
		else
		{
			if( expiryDate.length() == "yyyy-MM-dd".length() )
			{
				scheduleFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
			}
			else if( expiryDate.length() == "MM/yyyy".length() )
			{
				scheduleFormatter = new SimpleDateFormat( "MM/yyyy" );
			}
			else if( expiryDate.length() == "MM/yy".length() )
			{
				// PROBLEM: need to pick the last day of the month? no luck since none specified!
				scheduleFormatter = new SimpleDateFormat( "MM/yy" );
			}
			else if( expiryDate.length() == "yyyy-MM-ddThh:mm".length() )
			{
				// Sixteen characters are read as a date, a literal plus sign and a time with a
				// 12-hour hh field.
				scheduleFormatter = new SimpleDateFormat( "yyyy-MM-dd'+'hh:mm" );
			}
			else
			{
				// Returns the current date without logging.
				return scheduleDateValue;
			}

			try
			{
				// On failure, the current date set at initialisation stays in place.
				scheduleDateValue = (Date)scheduleFormatter.parse( expiryDate );
			}
			catch( ParseException pe )
			{
				Log.e( "DateUtil", "transformExpireDateFromStringToDate(" + expiryDate + ") failed", pe );
			}
		}
		return scheduleDateValue;
	}

	// Get formatted date string
	public static String formatDateTime( Calendar dateAsSchedule )
	{
		Format formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
		return formatter.format( dateAsSchedule.getTime() );
	}

	// only parse expire date coming from alter personal data
	// User provides either 09/20 or 09/2020
	// returns last day of the month always
	public static Date parseExpiryToSendDate( String expiryDate )
	{
		String formatString = null;
		// Any other length leaves formatString null, and the current date is then used.
		if( expiryDate.length() == "MM/yy".length() )
		{
			formatString = "MM/yy";
		}
		else if( expiryDate.length() == "MM/yyyy".length() )
		{
			formatString = "MM/yyyy";
		}
		SimpleDateFormat scheduleFormatter = formatString == null ? null : new SimpleDateFormat( formatString );

		Date scheduleDateValue = new Date();
		try
		{
			if( scheduleFormatter != null )
			{
				scheduleDateValue = (Date)scheduleFormatter.parse( expiryDate );
			}
		}
		catch( ParseException pe )
		{
			Log.e( "DateUtil", "transformExpireDateFromShowToSendDate(" + expiryDate + ") failed", pe );
		}

		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime( scheduleDateValue );
		// 09/20 parses to 1 September 2020 at midnight and is moved to 30 September 2020; with the
		// current-date fallback, it becomes the last day of the current month.
		tempCal.set( Calendar.DATE, tempCal.getActualMaximum( Calendar.DATE ) );

		return tempCal.getTime();
	}

	public static String formatDotDateTimeSeconds( Calendar dateAsSchedule )
	{
		Format formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
		return formatter.format( dateAsSchedule.getTime() );
	}

	public static String formatXmlDateTime( Calendar cal )
	{
		// Same shape as the nineteen-character form parseXmlDate reads, so the output parses back.
		Format formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
		String ret = formatter.format( cal.getTime() );
		return ret;
	}
	
	public static String formatGermanDate( Calendar cal )
	{
		// Builds day.month.year from Calendar fields, adding 1 because Calendar months start at 0.
		String ret = GlobalUtil.formatPadded( cal.get( Calendar.DATE ), 2 ) + "." + GlobalUtil.formatPadded( cal.get( Calendar.MONTH ) + 1, 2 ) + "." + GlobalUtil.formatPadded( cal.get( Calendar.YEAR ), 4 );
		return ret;
	}
	
	public static String formatTimeHm( Calendar cal )
	{
		String ret = ""; 
		ret = GlobalUtil.formatPadded( cal.get( Calendar.HOUR_OF_DAY ), 2 ) + ":" + GlobalUtil.formatPadded( cal.get( Calendar.MINUTE ), 2 );
		return ret;
	}
	
	public static String formatIsoDate( Calendar cal )
	{
		// ChangePersonalData.toXml writes birth dates with this; 7 May 1980 gives 1980-05-07.
		return GlobalUtil.formatPadded( cal.get( Calendar.YEAR ), 4 ) + "-" +GlobalUtil.formatPadded( cal.get( Calendar.MONTH ) + 1, 2 ) + "-" + GlobalUtil.formatPadded( cal.get( Calendar.DATE ), 2 );
	}
	
	public DateUtil()
	{
		super();
	}
}
