/*
 * Static helpers that turn Joda DateTime values into JDK date types and pull the trailing path
 * segment out of REST resource URIs.
 */
package com.obvelin.jira.ondemand.rest;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class RestUtil {
	public static Calendar convertToCalendar(DateTime dt){
		if (dt == null)
			return null;
		return dt.toCalendar(Locale.US);
	}
	public static Date convertToDate(DateTime dt){
		if (dt == null)
			return null;
		return dt.toDate();
	}
	public static Timestamp convertToTimestamp(DateTime dt){
		if (dt == null)
			return null;
		return new Timestamp(dt.toDate().getTime());
	}
	/**
	 * Takes the text after the last slash, so "/rest/api/2/version/10010" gives "10010"; a path
	 * without a slash is returned whole, and one ending in a slash gives an empty string.
	 */
	public static String getLastPath(URI uri){
		if(uri == null)
			return null;
		String path = uri.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * Parses the same last segment as a number; a non-numeric segment makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public static Long getId(URI uri){
		if(uri == null)
			return null;
		String path = uri.getPath();
		return Long.valueOf(path.substring(path.lastIndexOf('/') + 1));
	}

	/**
	 * There is no null check here or in convertToDateTime, so both expect a non-null argument.
	 */
	public static long getMilliSeconds(DateTime startDate) {
		return startDate.toDate().getTime();
	}
	public static DateTime convertToDateTime(Date releaseDate) {
		return new DateTime(releaseDate.getTime());
	}
	

}
