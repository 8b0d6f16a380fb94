package com.obvelin.jira.util;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calendar helpers for task dates. A day starts at 00:00:00.000 and ends at 23:59:59.000, so one
 * second added to the end of a day is the beginning of the next day, and one second taken from
 * the beginning of a day is the end of the previous day. Milliseconds are ignored when a time is
 * tested, so 23:59:59.999 is an end of day too.
 */
public class DateTimeUtil {

	/**
	 * One "number unit" part of a duration such as "2d 4h 30m".
	 */
	private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([wdhm])");

	public static Calendar newCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Null when the text is null or does not match the pattern, e.g. ("2024-05-10T09:00:00",
	 * "yyyy-MM-dd'T'HH:mm:ss").
	 */
	public static Calendar parseCalendar(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return newCalendar(new SimpleDateFormat(pattern).parse(text));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Moves the calendar in place to 00:00:00.000 of its day.
	 */
	public static void setBeginningDayTime(Calendar calendar) {
		setTime(calendar, 0, 0, 0);
	}

	/**
	 * Moves the calendar in place to 23:59:59.000 of its day.
	 */
	public static void setEndDayTime(Calendar calendar) {
		setTime(calendar, 23, 59, 59);
	}

	/**
	 * An end date (a due date is the start of its day) covers its whole day: moved in place to
	 * the end of the same day.
	 */
	public static void toLoadingEndTime(Calendar calendar) {
		setEndDayTime(calendar);
	}

	public static boolean isBeginningOfDayTime(Calendar calendar) {
		return hasTime(calendar, 0, 0, 0);
	}

	public static boolean isEndOfDayTime(Calendar calendar) {
		return hasTime(calendar, 23, 59, 59);
	}

	/**
	 * Moves the calendar back in place to the first day of its week (Calendar.getFirstDayOfWeek,
	 * i.e. the locale's); the time of day is kept.
	 */
	public static void toWeekFirstDay(Calendar calendar) {
		while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	public static boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The earlier of the two; when one is null the other is returned (null when both are).
	 */
	public static Calendar minDate(Calendar c1, Calendar c2) {
		if (c1 == null) {
			return c2;
		}
		if (c2 == null) {
			return c1;
		}
		return c2.before(c1) ? c2 : c1;
	}

	/**
	 * The later of the two; when one is null the other is returned (null when both are).
	 */
	public static Calendar maxDate(Calendar c1, Calendar c2) {
		if (c1 == null) {
			return c2;
		}
		if (c2 == null) {
			return c1;
		}
		return c2.after(c1) ? c2 : c1;
	}

	/**
	 * Minutes from start to end, both "HH:mm" (end first): ("12:00", "08:30") gives 210.
	 */
	public static int getDurationInMinutes(String end, String start) {
		return toMinutes(end) - toMinutes(start);
	}

	/**
	 * Seconds of a duration text such as "1w 2d 4h 30m", the inverse of
	 * ExpressionDuration.getStringDuration with the same flags: a day is the configured hours
	 * per day, a week the configured days per week when usingSchedule, else 7 days.
	 */
	public static long getLongDuration(String duration, boolean usingSchedule, boolean freeUser) {
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		float daysPerWeek = usingSchedule ? configuration.getDaysPerWeek(freeUser) : 7;
		return getLongDuration(duration, configuration.getHoursPerDay(freeUser), daysPerWeek);
	}

	/**
	 * Day and week lengths are cut to whole seconds as in ExpressionDuration, so 7.5 h/day is
	 * 27000 s. Units are w, d, h, m in any case; blank text is 0, any other text throws
	 * NumberFormatException.
	 */
	static long getLongDuration(String duration, double hoursPerDay, double daysPerWeek) {
		int secondsPerDay = (int) (3600 * hoursPerDay);
		int secondsPerWeek = (int) (daysPerWeek * secondsPerDay);
		String text = duration.toLowerCase();
		Matcher matcher = DURATION_PART.matcher(text);
		long seconds = 0;
		int end = 0;
		while (matcher.find()) {
			if (text.substring(end, matcher.start()).trim().length() > 0) {
				break;
			}
			long value = Long.parseLong(matcher.group(1));
			switch (matcher.group(2).charAt(0)) {
			case 'w':
				seconds += value * secondsPerWeek;
				break;
			case 'd':
				seconds += value * secondsPerDay;
				break;
			case 'h':
				seconds += value * 3600;
				break;
			default:
				seconds += value * 60;
			}
			end = matcher.end();
		}
		if (text.substring(end).trim().length() > 0) {
			throw new NumberFormatException("Wrong duration: " + duration);
		}
		return seconds;
	}

	private static int toMinutes(String time) {
		String[] t = time.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	private static void setTime(Calendar calendar, int hour, int minute, int second) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static boolean hasTime(Calendar calendar, int hour, int minute, int second) {
		return calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) == minute
				&& calendar.get(Calendar.SECOND) == second;
	}
}
