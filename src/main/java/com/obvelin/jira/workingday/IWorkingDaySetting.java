/*
 * Contract for working-time rules: estimating working seconds between two moments, locating or
 * moving to working days, testing a single day, and describing the calendar.
 */
package com.obvelin.jira.workingday;

import java.sql.Timestamp;
import java.util.Calendar;

public interface IWorkingDaySetting {

	long calcEstimate(Timestamp start, Timestamp due, boolean isFreeTime);

	long calcEstimate(Calendar startCalendar, Calendar endCalendar,
			boolean isFreeTime);

	Calendar findWorkingDay(Calendar cal, int direction, boolean isFreeTime);

	void toWorkingDay(Calendar cal, int direction);

	boolean isWorkingDay(Calendar cal);

	String getWorkingCalendar(boolean compact);
	
	/**
	 * The end of the working day, in seconds from midnight.
	 */
	long getDailyEndTime();

	boolean isEmpty();
}
