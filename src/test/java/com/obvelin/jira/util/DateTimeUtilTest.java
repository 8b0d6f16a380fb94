/*
 * Checks day-boundary moves, null-tolerant min and max, and parsing of durations and dates, with
 * results in seconds or minutes.
 */
package com.obvelin.jira.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Rescheduling a task moves its dates across day boundaries and converts durations. */
public class DateTimeUtilTest {

	@Test
	public void oneSecondCrossesTheDayBoundaryBothWays() {
		Calendar end = new GregorianCalendar(2024, Calendar.MAY, 10, 14, 30, 12);
		// Moves the time to the last second of the same day, keeping 10 May.
		DateTimeUtil.toLoadingEndTime(end);
		assertTrue(DateTimeUtil.isEndOfDayTime(end));
		assertEquals(10, end.get(Calendar.DAY_OF_MONTH));

		// One second later is the start of 11 May; stepping back returns to the end of 10 May.
		end.add(Calendar.SECOND, 1);
		assertTrue(DateTimeUtil.isBeginningOfDayTime(end));
		assertEquals(11, end.get(Calendar.DAY_OF_MONTH));

		end.add(Calendar.SECOND, -1);
		assertTrue(DateTimeUtil.isEndOfDayTime(end));
		assertFalse(DateTimeUtil.isSameDay(end, new GregorianCalendar(2024, Calendar.MAY, 11)));
		assertTrue(DateTimeUtil.isSameDay(end, new GregorianCalendar(2024, Calendar.MAY, 10)));
	}

	@Test
	public void minAndMaxToleratesNull() {
		Calendar a = new GregorianCalendar(2024, Calendar.MAY, 10);
		Calendar b = new GregorianCalendar(2024, Calendar.MAY, 12);
		// The argument itself is returned, not a copy; a null argument is skipped, and two nulls
		// give null.
		assertSame(a, DateTimeUtil.minDate(b, a));
		assertSame(b, DateTimeUtil.maxDate(a, b));
		assertSame(a, DateTimeUtil.minDate(null, a));
		assertNull(DateTimeUtil.maxDate(null, null));
	}

	@Test
	public void durationsFromTextAndSchedule() {
		// 8 h/day, 5 d/week
		assertEquals(((5 + 2) * 8 + 4) * 3600 + 30 * 60, DateTimeUtil.getLongDuration("1w 2d 4h 30m", 8, 5));
		// The unit letter is read in either case; a 7.5-hour day is 27000 seconds, so 2D gives
		// 54000.
		assertEquals(2 * 27000, DateTimeUtil.getLongDuration("2D", 7.5, 5));
		assertEquals(0, DateTimeUtil.getLongDuration("", 8, 5));
		// The end time comes first: 8:30 to 12:00 is 210 minutes.
		assertEquals(210, DateTimeUtil.getDurationInMinutes("12:00", "8:30"));
		// Text that does not match the pattern gives null rather than throwing.
		assertNull(DateTimeUtil.parseCalendar("10/05/2024", "yyyy-MM-dd'T'HH:mm:ss"));
	}

	@Test(expected = NumberFormatException.class)
	public void unreadableDurationIsRefused() {
		// Spelled-out units are not read, so parsing throws.
		DateTimeUtil.getLongDuration("2 days", 8, 5);
	}
}
