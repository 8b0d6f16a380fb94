/*
 * Computes working time between two moments and finds working days from a calendar setup. The
 * setup is a weekend string, sets of special working and non-working month-days, a daily schedule
 * of "HH:mm-HH:mm" periods and a nominal hours-per-day value. The inner helper turns the schedule
 * into second-of-day periods and measures overlap within one day. calcEstimate adds the partial
 * first and last days to the full days between them, each counted at the nominal length. Both
 * constructors fill the same state, and subclasses supply the calendar JSON and emptiness.
 */
package com.obvelin.jira.workingday;

import com.obvelin.jira.plugins.WorkingCalendar;
import com.obvelin.jira.util.DateTimeUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractWorkingDaySetting implements IWorkingDaySetting {

	/**
	 * A working period of a day, in seconds from midnight
	 * 
	 */
	static class WorkingPeriod implements Comparable<WorkingPeriod> {
		private long start;
		private long end;

		public WorkingPeriod(String start, String end) {
			this.start = toSeconds(start);
			this.end = toSeconds(end);
		}

		/**
		 * Turns "09:30" into 9*3600 + 30*60 = 34200; seconds in the string are not read.
		 */
		long toSeconds(String time) {
			String[] t = time.split(":");
			return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60;
		}

		/**
		 * Returns how much of [start, end] falls in this period: for a 09:00-12:00 period and a
		 * 10:00-18:00 span that is 43200 - 36000 = 7200 seconds.
		 */
		public long duration(long start, long end) {
			if (start >= end || end <= this.start || start >= this.end) {
				return 0;
			}
			long res = Math.min(end, this.end) - Math.max(start, this.start);
			return res > 0 ? res : 0;
		}

		@Override
		public int compareTo(WorkingPeriod o) {
			return (int) (start - o.start);
		}
	}

	protected String weekends;
	protected float hoursPerDay;
	/**
	 * Both sets hold "MM-dd" keys without a year, so a listed date matches that month and day in
	 * every year.
	 */
	protected Set<String> nonworkDays;
	protected Set<String> workDays;

	private DailyWorkingHelper dailyHelper;

	protected AbstractWorkingDaySetting(String weekends,
			String[] dailySchedule, float hoursPerDay, Date[] workDays,
			Date[] nonworkDays) {
		this.nonworkDays = newSet(nonworkDays);
		this.workDays = newSet(workDays);
		this.weekends = weekends;
		this.hoursPerDay = hoursPerDay;
		dailyHelper = new DailyWorkingHelper(dailySchedule);
	}

	protected AbstractWorkingDaySetting(WorkingCalendar calendar) {
		String weekends = calendar.toWeekendString();
		String[] dailySchedule = calendar.getDailySchedule();
		float hoursPerDay = calendar.getDailyScheduleSum();
		Date[] workDays = calendar.getWorkingDates();
		Date[] nonworkDays = calendar.getNonWorkingDates();
		this.nonworkDays = newSet(nonworkDays);
		this.workDays = newSet(workDays);
		this.weekends = weekends;
		this.hoursPerDay = hoursPerDay;
		dailyHelper = new DailyWorkingHelper(dailySchedule);
	}

	class DailyWorkingHelper {
		private WorkingPeriod[] dailyPeriods;
		private long startWorkingTime;
		private long endWorkingTime;

		/**
		 * Records the earliest start and latest end over all periods; with an empty schedule they
		 * stay Long.MAX_VALUE and -1. Parsing stops at the first entry that lacks '-', and the
		 * trace is printed.
		 */
		DailyWorkingHelper(String[] dailySchedule) {
			dailyPeriods = new WorkingPeriod[dailySchedule.length];
			try {
				startWorkingTime = Long.MAX_VALUE;
				endWorkingTime = -1;
				for (int i = 0; i < dailySchedule.length; i++) {
					String period = dailySchedule[i];
					int index = period.indexOf('-');
					if (index == -1) {
						throw new ParseException("Wrong period format: "
								+ period, i);
					}
					String[] p = period.split("-");
					dailyPeriods[i] = new WorkingPeriod(p[0], p[1]);
					if (startWorkingTime > dailyPeriods[i].start) {
						startWorkingTime = dailyPeriods[i].start;
					}
					if (endWorkingTime < dailyPeriods[i].end) {
						endWorkingTime = dailyPeriods[i].end;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		long toSeconds(Calendar calendar) {
			return calendar.get(Calendar.HOUR_OF_DAY) * 3600
					+ calendar.get(Calendar.MINUTE) * 60
					+ calendar.get(Calendar.SECOND);
		}

		/**
		 * Calculate durations according to the dailyPeriods in the same day.
		 */
		public long duration(Calendar start, Calendar end) {
			return duration(toSeconds(start), toSeconds(end));
		}

		public long duration(long start, long end) {
			long durations = 0;
			for (WorkingPeriod period : dailyPeriods) {
				durations += period.duration(start, end);
			}
			return durations;
		}

		/**
		 * The working duration from the given time to the end of the working
		 * day.
		 */
		public long durationFrom(Calendar start) {
			return duration(toSeconds(start), endWorkingTime);
		}

		/**
		 * The working duration from the start of the working day to the given
		 * time.
		 */
		public long durationTo(Calendar end) {
			return duration(startWorkingTime, toSeconds(end));
		}
	}

	protected Set<String> newSet(Date[] days) {
		Set<String> result = new HashSet<String>();
		if (days != null) {
			for (Date d : days) {
				result.add(formatter.get().format(d));
			}
			return result;
		}
		return result;
	}

	@Override
	public long calcEstimate(Timestamp start, Timestamp due, boolean isFreeTime) {
		if (start.compareTo(due) == 0) {
			return 0;
		}
		Calendar startCalendar = GregorianCalendar.getInstance();
		Calendar endCalendar = GregorianCalendar.getInstance();

		// Reversed arguments are swapped, so the result does not depend on their order.
		if (start.compareTo(due) > 0) {
			startCalendar.setTime(due);
			endCalendar.setTime(start);
		} else {
			startCalendar.setTime(start);
			endCalendar.setTime(due);
		}
		return calcEstimate(startCalendar, endCalendar, isFreeTime);
	}

	@Override
	public long calcEstimate(Calendar startCalendar, Calendar endCalendar,
			boolean isFreeTime) {

		// Full days in between count this nominal length, e.g. 8 hours gives 28800 seconds, not
		// the sum of the schedule periods.
		final long daySeconds = Math.round(hoursPerDay * 3600);

		if (DateTimeUtil.isSameDay(startCalendar, endCalendar)) {
			return dailyHelper.duration(startCalendar, endCalendar);
		}

		long durationInSecond = 0;
		if (isFreeTime || isWorkingDay(startCalendar)) {
			durationInSecond += dailyHelper.durationFrom(startCalendar);
		}
		// Moves to the next day at hour zero; startCalendar is changed in place, so the caller
		// sees it moved.
		startCalendar.add(Calendar.DATE, 1);
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		if (startCalendar.compareTo(endCalendar) < 0) {
			while (!DateTimeUtil.isSameDay(startCalendar, endCalendar)) {
				if (isFreeTime || isWorkingDay(startCalendar)) {
					durationInSecond += daySeconds;
				}
				startCalendar.add(Calendar.DATE, 1);
			}
		}
		if (isFreeTime || isWorkingDay(endCalendar)) {
			durationInSecond += dailyHelper.durationTo(endCalendar);
		}

		// Keeps whole hours and cuts the leftover minutes down to a multiple of 15 by integer
		// division: 5340 seconds is 1 h 29 min, kept as 1 h 15 min and returned as 4500.
		long minutes = durationInSecond / 60;
		long hours = minutes / 60;
		minutes = minutes % 60;
		minutes = Math.round(minutes / 15) * 15;

		return (hours * 60L + minutes) * 60L;
	}

	/**
	 * 
	 * @param cal
	 * @param direction
	 *            1 or -1
	 */
	@Override
	public Calendar findWorkingDay(Calendar cal, int direction,
			boolean isFreeTime) {
		// When isFreeTime is true the calendar comes back unmoved. Otherwise it is stepped by
		// direction days until a working day, changing the caller's object.
		while (true) {
			if (isWorkingDay(cal) || isFreeTime)
				break;
			cal.add(Calendar.DAY_OF_MONTH, direction);
		}
		return cal;
	}

	/**
	 * Convert the nonworking day to working day
	 * 
	 * @param cal
	 * @param direction
	 *            1 or -1
	 */
	@Override
	public void toWorkingDay(Calendar cal, int direction) {
		while (true) {
			if (isWorkingDay(cal))
				break;
			cal.add(Calendar.DAY_OF_MONTH, direction);
		}
	}

	/**
	 * Each thread gets its own formatter, as SimpleDateFormat is not thread-safe; keys are
	 * formatted in the default time zone.
	 */
	private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd"));

	@Override
	public boolean isWorkingDay(Calendar cal) {
		// Special working days are checked first, so they override both weekends and listed
		// holidays.
		String key = formatter.get().format(cal.getTime());

		//special work day
		if (this.workDays.contains(key)) {
			return true;
		}
		
		//weekends
		if (isWeekends(this.weekends, cal)) {
			return false;
		}
		
		//special public holiday
		if (this.nonworkDays.contains(key)) {
			return false;
		}

		return true;
	}

	protected boolean isWeekends(String weekends, Calendar cal) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (weekends == null || weekends.length() == 0) {
			if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
				return true;
			}
		} else {
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so day - 1 gives 0 for Sunday and 6
			// for Saturday. Each is matched as a digit anywhere in a string like "[6,0]".
			if (weekends.indexOf(String.valueOf(day - 1)) > -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getDailyEndTime(){
		// Is -1 when the schedule was empty.
		return dailyHelper.endWorkingTime;
	}
}
