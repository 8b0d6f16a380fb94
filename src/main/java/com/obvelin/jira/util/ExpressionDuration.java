package com.obvelin.jira.util;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;

/**
 * Holds a duration as weeks, days, hours and minutes. How many hours make a day and days make a
 * week is a setting, not a fixed rule.
 */
public class ExpressionDuration {
	private static final double DEFAULT_HOURS_PER_DAY = 8.0;
	private static final double DEFAULT_DAYS_PER_WEEK = 5.0;

	private int hours = 0;
	private int minutes = 0;

	private int days = 0;
	private int weeks = 0;

	private double hoursPerDay = DEFAULT_HOURS_PER_DAY;
	private double daysPerWeek = DEFAULT_DAYS_PER_WEEK;

	public ExpressionDuration(){}
	
	/**
	 * Construct an expression duration from total seconds unit
	 * 
	 * @param durationInSecond
	 */
	public ExpressionDuration(long durationInSecond) {
		this(durationInSecond, DEFAULT_HOURS_PER_DAY, DEFAULT_DAYS_PER_WEEK);
	}

	/**
	 * Construct an expression duration from total seconds unit with setting for
	 * hours per day, day per week
	 * 
	 * @param durationInSecond
	 * @param hoursPerDay
	 * @param daysPerWeek
	 */
	public ExpressionDuration(long durationInSecond, double hoursPerDay,
			double daysPerWeek) {

		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;

		// Breaks the seconds down from the largest unit to the smallest. With 8 h/day and 5
		// d/week, 180000 s is 1w (144000), then 1d (28800), then 2h (7200), then 0m.
		long value = durationInSecond;
		int secondsPerHour = 3600;
		// Fractional day lengths are cut to whole seconds, so 7.5 h/day gives 27000 s.
		int secondsPerDay = (int) (secondsPerHour * hoursPerDay);
		int secondsPerWeek = (int) (daysPerWeek * secondsPerDay);
		if (value >= secondsPerWeek) {
			weeks = (int) (value / secondsPerWeek);
			value = value % secondsPerWeek;
		}
		if (value >= secondsPerDay) {
			days = (int) (value / secondsPerDay);
			value = value % secondsPerDay;
		}
		if (value >= secondsPerHour) {
			hours = (int) (value / secondsPerHour);
			value = value % secondsPerHour;
		}
		// Any seconds left below a full minute are dropped.
		value = value / 60;
		minutes = (int) value;
	}

	/**
	 * Construct an expression duration from a string value.<br>
	 * Example: <br>
	 * 2d 8h<br>
	 * 8h 20m<br>
	 * 2w<br>
	 * 4d
	 * 
	 * @param expression
	 */
	public ExpressionDuration(String expression) {
		this(expression, DEFAULT_HOURS_PER_DAY, DEFAULT_DAYS_PER_WEEK);
	}

	/**
	 * Construct an expression duration from a string value. Use setting for
	 * hours per day and day per week
	 * 
	 * @param expression
	 * @param hoursPerDay
	 * @param daysPerWeek
	 */
	public ExpressionDuration(String expression, double hoursPerDay,
			double daysPerWeek) {
		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;
		this.hours = 0;
		this.minutes = 0;
		this.days = 0;
		this.weeks = 0;

		// Units must appear in the order w, d, h, m. Each number is the text before its letter. A
		// letter out of order, or text that is not a number, makes Integer.parseInt throw
		// NumberFormatException. For example, "2d 8h" gives days 2, then " 8h" gives hours 8.
		expression = expression.toLowerCase();
		int index = expression.indexOf("w");
		if (index > -1) {
			weeks = Integer.parseInt(expression.substring(0, index).trim());
			if (expression.length() > index + 1)
				expression = expression.substring(index + 1);
			else
				expression = "";
		}
		index = expression.indexOf("d");
		if (index > -1) {
			days = Integer.parseInt(expression.substring(0, index).trim());
			if (expression.length() > index + 1)
				expression = expression.substring(index + 1);
			else
				expression = "";
		}
		index = expression.indexOf("h");
		if (index > -1) {
			hours = Integer.parseInt(expression.substring(0, index).trim());
			if (expression.length() > index + 1)
				expression = expression.substring(index + 1);
			else
				expression = "";
		}
		index = expression.indexOf("m");
		if (index > -1) {
			// Any text after the "m" is ignored.
			minutes = Integer.parseInt(expression.substring(0, index).trim());
		}
	}

	/**
	 * Normalize using this duration's hours per day, day per week
	 */
	public void normalize() {
		normalize(hoursPerDay, daysPerWeek);
	}

	/**
	 * Normalize minutes unit to 15 minutes
	 */
	public void normalize(double hPerDay, double dPerWeek) {
		int secondsPerHour = 3600;
		int secondsPerDay = ((int) (secondsPerHour * hPerDay));
		int secondsPerWeek = ((int) (secondsPerDay * dPerWeek));

		// The day and week lengths are rebuilt from whole seconds and cut to one decimal. 7.5
		// h/day stays 7.5.
		double hoursPerDay = (double) secondsPerDay / secondsPerHour;
		double daysPerWeek = (double) secondsPerWeek / secondsPerDay;

		hoursPerDay = Math.floor(hoursPerDay * 10) / 10;
		daysPerWeek = Math.floor(daysPerWeek * 10) / 10;

		// When days or weeks are present, minutes are rounded to a whole hour, with 30 or more
		// rounding up. Otherwise they are rounded to the nearest 15. 22m becomes 15m, and 53m
		// becomes 60m, which carries into an hour.
		if (days > 0 || weeks > 0) {
			if (minutes >= 30) {
				hours += 1;
				minutes = 0;
			} else {
				minutes = 0;
			}
		} else {
			// normalize to 15m multiplies
			minutes = (Math.round(minutes / 15F) * 15);
			if (minutes >= 60) {
				hours += 1;
				minutes = 0;
			}
		}

		// Hours carry into days before days carry into weeks, so both carries can happen in one
		// call. With 8 h/day, 10h becomes 1d 2h.
		days = (int) (days + hours / hoursPerDay);
		hours = (int) (hours % hoursPerDay);

		weeks = (int) (weeks + days / daysPerWeek);
		days = (int) (days % daysPerWeek);
	}

	/**
	 * Check this duration is empty
	 */
	public boolean isEmpty() {
		if (hours == 0 && minutes == 0 && days == 0 && weeks == 0)
			return true;
		return false;
	}

	/**
	 * To string format.<br>
	 * Example: <br>
	 * 2d 8h<br>
	 * 8h 20m<br>
	 * 2w<br>
	 * 4d
	 */
	@Override
	public String toString() {
		String retVal = "";
		if (weeks > 0) {
			retVal += weeks + "w";
		}
		if (days > 0) {
			if(retVal.length() > 0) {
				retVal += " ";
			}
			retVal += days + "d";
		}
		if (hours > 0) {
			if(retVal.length() > 0) {
				retVal += " ";
			}
			retVal += hours + "h";
		}
		if(minutes > 0 ) {
			if(retVal.length() > 0) {
				retVal += " ";
			}
			retVal += minutes + "m";
		}
		// An empty duration is written as "0h", never as an empty string.
		if(retVal.length() == 0) {
			return "0h";
		}
		return retVal;
	}

	public static String getStringDuration(long duration, boolean usingSchedule, boolean freeUser) {
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		// Without the schedule, every calendar day counts, so a week is 7 days.
		float daysPerWeek = usingSchedule ? configuration.getDaysPerWeek(freeUser) : 7;
		ExpressionDuration expressionDuration = new ExpressionDuration(duration, configuration.getHoursPerDay(freeUser), daysPerWeek);
		expressionDuration.normalize();
		return expressionDuration.toString();
	}
}
