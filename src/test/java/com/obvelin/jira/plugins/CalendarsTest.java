/*
 * Drives the system calendars as admin through the calendar servlet and a user's calendar through
 * the context servlet. The results are checked both in the JSON answers and in the calendars
 * WorkingDayHelper stores. Each servlet test binds the admin first and builds its request with
 * call, which URL-encodes only the parts given. Ids carry System.nanoTime so calendars of other
 * runs or tests in the shared add-on state do not collide, and each of these tests deletes what it
 * added. The last two tests use WorkingCalendar and WorkingDayHelper directly, on March 2024 dates
 * built by at.
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Calendar;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.workingday.WorkingDayHelper;

/**
 * An admin manages the system calendars through /servlet/calendar, a user's personal calendar is edited through
 * /servlet/context, and the working-day rules the scheduling rests on.
 */
public class CalendarsTest extends InstalledAddonTestBase {

	/** The tenant and user of the request, as the filters bind them. */
	@Before
	public void connect() {
		WebHookServletTest.bind("admin");
	}

	/** The admin's call of the calendar servlet. */
	private static JSONObject call(String operation, String id, String name, JSONObject update) throws Exception {
		// A null id, name or update leaves its parameter out of the query entirely rather than
		// sending an empty value.
		String query = "calendar?operation=" + operation + (id == null ? "" : "&calendarId=" + encode(id))
				+ (name == null ? "" : "&calendarName=" + encode(name)) + (update == null ? "" : "&updateJson=" + encode(update.toString()));
		return JSONObject.fromObject(WebHookServletTest.servlet("admin", query));
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Builds a whole calendar as UPDATE_CALENDAR expects it. The id doubles as the name, and
	 * working days, colour and use_GH are fixed, so each test sets only inheritance, weekends,
	 * schedule and non-working days.
	 */
	private static JSONObject calendarJson(String id, String parentId, String weekendInherit, String weekends, String dailyInherit,
			String schedule, String nonWorkingDays) {
		JSONObject c = new JSONObject();
		c.put("id", id);
		c.put("name", id);
		c.put("parentId", parentId);
		c.put("weekendInherit", weekendInherit);
		c.put("weekends", weekends);
		c.put("dailyInherit", dailyInherit);
		c.put("dailyScheduleString", schedule);
		c.put("workingDays", "[]");
		c.put("nonWorkingDays", nonWorkingDays);
		c.put("nonWorkingColor", "F4F4F4;100");
		c.put("use_GH", "false");
		return c;
	}

	@Test
	public void adminAddsUpdatesDefaultsAndDeletesSystemCalendars() throws Exception {
		String hq = "hq" + System.nanoTime(), team = "team" + System.nanoTime();
		assertEquals("HQ", call("ADD_CALENDAR", hq, "HQ", null).getString("name"));
		call("ADD_CALENDAR", team, "Team", null);
		// hq gets its own weekends [5,6] and a split day; team is then made hq's child with
		// weekendInherit true.
		call("UPDATE_CALENDAR", null, null, calendarJson(hq, "", "false", "[5,6]", "false", "8:00-12:00;13:00-17:00", "[86400000]"));
		JSONObject t = call("UPDATE_CALENDAR", null, null, calendarJson(team, hq, "true", "[6,0]", "false", "9:00-13:00", "[]"));
		assertEquals(hq, t.getString("parentId"));
		// Team sent [6,0] and no non-working days, but it inherits, so the answer shows hq's
		// weekends and hq's non-working days.
		assertEquals("[5,6]", t.getJSONArray("weekends").toString());
		assertEquals("[86400000]", t.getString("nonWorkingDays"));

		// a calendar cannot take itself or its children as parent
		String parents = call("EDIT_CHANGE_CALENDAR", hq, null, null).getString("parents");
		assertFalse(parents, parents.contains(hq) || parents.contains(team));

		// Makes team the current calendar of the shared configuration; the DEL_CALENDAR answer
		// below is then checked against it.
		call("SET_DEFAULT", team, null, null);
		assertEquals(team, GanttAppContext.getInstance().getConfiguration().getCurrentCalendar());
		// deleting the parent re-parents its child to none, which keeps the weekends it inherited;
		// the answer is the default calendar
		JSONObject d = call("DEL_CALENDAR", hq, null, null);
		assertEquals(team, d.getString("id"));
		assertEquals("", d.getString("parentId"));
		assertEquals("[5,6]", d.getJSONArray("weekends").toString());
		assertNull(WorkingDayHelper.getWorkingCalendarById(hq));

		// Moves the default off team before team is deleted, which also puts the shared
		// configuration back for later tests.
		call("SET_DEFAULT", "default", null, null);
		call("DEL_CALENDAR", team, null, null);
		assertNull(WorkingDayHelper.getWorkingCalendarById(team));
	}

	@Test
	public void aCalendarInheritsTheDailyScheduleOfItsParentAndTheWeekendOfItsAncestor() throws Exception {
		String a = "a" + System.nanoTime(), b = "b" + System.nanoTime(), c = "c" + System.nanoTime();
		for (String id : new String[] { a, b, c }) {
			call("ADD_CALENDAR", id, id, null);
		}
		call("UPDATE_CALENDAR", null, null, calendarJson(a, "", "false", "[5]", "false", "9:00-17:00", "[]"));
		call("UPDATE_CALENDAR", null, null, calendarJson(b, a, "true", "[0]", "false", "7:00-11:00", "[]"));
		// c inherits both from b. Its daily schedule is b's own 7:00-11:00, while b inherits its
		// weekend from a, so c ends with a's [5] and b's [0] is ignored.
		call("UPDATE_CALENDAR", null, null, calendarJson(c, b, "true", "[0]", "true", "", "[]"));
		WorkingCalendar child = WorkingDayHelper.getWorkingCalendarById(c);
		assertEquals("7:00-11:00", child.toDailyScheduleString());
		assertEquals("5", child.toWeekendString());
		// Children are deleted before their parents: c, then b, then a.
		for (String id : new String[] { c, b, a }) {
			call("DEL_CALENDAR", id, null, null);
		}
	}

	@Test
	public void aUserEditsHisPersonalCalendarThroughTheContextServlet() throws Exception {
		// The request comes from admin's profile page but names bob as the user; his calendar is
		// saved as a stored preference.
		String referer = jira.pageUrl("admin", "DEMO", "/action/userProfile");
		JSONObject cal = calendarJson("", "", "false", "[0]", "false", "9:00-12:00", "[]");
		cal.put("workingDays", "[1709337600000]");
		JSONObject saved = JSONObject.fromObject(WebHookServletTest.servletFrom(referer, "context?operation=UPDATE_CALENDAR&user=bob&calendarJson="
				+ URLEncoder.encode(cal.toString(), "UTF-8")));
		assertEquals("9:00-12:00", saved.getString("dailyScheduleString"));
		// a later request reads it back from the stored preference
		JSONObject read = JSONObject.fromObject(WebHookServletTest.servletFrom(referer, "context?operation=CHANGE_USER&user=bob"));
		assertEquals("[0]", read.getJSONArray("weekends").toString());
		assertEquals("[1709337600000]", read.getString("workingDays"));
		// 9:00-12:00 is three hours.
		assertEquals(3.0, read.getDouble("dailyScheduleSum"), 0.001);
	}

	private static Calendar at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Clearing first zeroes seconds and milliseconds, so a given day always yields the same
		// millisecond value, the form in which working and non-working days are set.
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, minute); // 1 March 2024 is a Friday
		return c;
	}

	@Test
	public void workingDaysSkipWeekendsAndHolidaysUnlessMarkedWorking() throws Exception {
		WorkingCalendar cal = new WorkingCalendar("x");
		cal.setWorkingDays(new Long[] { at(2, 0, 0).getTimeInMillis() }); // Saturday worked
		cal.setNonWorkingDays(new Long[] { at(4, 0, 0).getTimeInMillis() }); // Monday off
		// With 1 March a Friday, the 2nd is a Saturday marked working, the 3rd a Sunday (a weekend
		// day of the fresh calendar, as the assertion shows) and the 4th a Monday marked off.
		WorkingDayHelper helper = new WorkingDayHelper(null, cal);
		assertTrue(helper.isWorkingDay(at(2, 10, 0)));
		assertFalse(helper.isWorkingDay(at(3, 10, 0)));
		assertFalse(helper.isWorkingDay(at(4, 10, 0)));
		// One working day on from Sunday skips the Monday holiday and lands on Tuesday the 5th.
		assertEquals(5, helper.findWorkingDay(at(3, 10, 0), 1, false).get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void estimatesCountScheduledHoursOfWorkingDaysCutToQuarterHours() throws Exception {
		WorkingCalendar cal = new WorkingCalendar("x");
		cal.setDailyScheduleString("8:00-12:00;13:30-18:00");
		// 8:00-12:00 gives 4h and 13:30-18:00 gives 4.5h, so 8.5h a day.
		assertEquals(8.5f, cal.getDailyScheduleSum(), 0.001f);
		cal.setDailyScheduleString("8:00-12:00;14:00-18:00");
		WorkingDayHelper helper = new WorkingDayHelper(null, cal);
		// Friday 14:00 to Tuesday 10:00: 4h + Monday 8h + 2h, the weekend skipped
		assertEquals(14 * 3600, helper.calcEstimate(at(1, 14, 0), at(5, 10, 0), false));
		// 1h08m is cut down to 1h
		assertEquals(3600, helper.calcEstimate(at(1, 16, 52), at(4, 8, 0), false));
		// With the last flag true, the expected sum is Friday 16:00-18:00 plus two full 8h days.
		// Before Monday 8:00, those days can only be Saturday and Sunday.
		assertEquals(2 * 3600 + 8 * 3600 * 2, helper.calcEstimate(at(1, 16, 0), at(4, 8, 0), true));
	}
}
