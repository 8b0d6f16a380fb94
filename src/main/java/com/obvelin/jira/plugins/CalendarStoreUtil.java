/*
 * Keeps the working calendars as one JSON array string in GanttConfiguration. Each read parses
 * that string, and each change rewrites the whole array through setCalendars. If the stored value
 * is not a readable array, it is replaced by a single default calendar. Updates resolve inherited
 * weekends and daily schedules by following parent ids up the calendar chain. Helpers also turn a
 * WorkingCalendar into its JSON form and test whether a day falls on a weekend.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CalendarStoreUtil {
	/**
	 * Key names used in each calendar's JSON object, both when stored and when posted.
	 */
	public static final String ID = "id";

	public static final String NAME = "name";

	public static final String PARENT_ID = "parentId";

	public static final String WORKING_DAYS = "workingDays";

	public static final String NON_WORKING_DAYS = "nonWorkingDays";

	public static final String NON_WORKING_COLOR = "nonWorkingColor";

	public static final String WEEK_ENDS = "weekends";

	public static final String WEEKEND_INHERIT = "weekendInherit";

	public static final String DAILY_SCHEDULE_STRING = "dailyScheduleString";

	public static final String DAILY_INHERIT = "dailyInherit";

	public static final String USE_GH = "use_GH";

	/**
	 * Copies every calendar except those whose id equals the given one. The array is written back
	 * only if at least one calendar was removed, and the method returns whether any was. All
	 * entries sharing the id are removed. id must not be null.
	 */
	public static boolean deleteCalendar(GanttConfiguration config, String id) {
		JSONArray calendars = getCalendarsArray(config);
		JSONArray remaining = new JSONArray();
		boolean deleted = false;
		for (int i = 0; i < calendars.size(); i++) {
			JSONObject calendar = calendars.getJSONObject(i);
			// Uses String.equals, so a stored id held as a non-string value never matches.
			if (!id.equals(calendar.get(ID))) {
				remaining.add(calendar);
			} else {
				deleted = true;
			}
		}
		if (deleted) {
			setCalendars(config, remaining);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every write goes through here and replaces the whole stored value with the serialised array.
	 */
	static void setCalendars(GanttConfiguration config, JSONArray jsonArray) {
		config.setCalendars(jsonArray.toString());
	}

	/**
	 * A null calendar is ignored. Otherwise the calendar is appended with no check for an existing
	 * id.
	 */
	public static void addCalendar(GanttConfiguration config,
			JSONObject calendar) {
		if (calendar == null)
			return;
		JSONArray jsonArray = getCalendarsArray(config);
		jsonArray.add(calendar);
		setCalendars(config, jsonArray);
	}

	/**
	 * If nothing is stored, returns an empty immutable list and writes no default. Otherwise
	 * returns the calendar objects in stored order.
	 */
	public static List<JSONObject> getCalendarsList(GanttConfiguration config) {
		String calendarValue = config.getCalendars();
		if (calendarValue == null)
			return Collections.<JSONObject> emptyList();
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		JSONArray array = getCalendarsArray(config);
		for (int i = 0; i < array.size(); i++) {
			JSONObject calendar = array.getJSONObject(i);
			arrayList.add(calendar);
		}
		return arrayList;
	}

	public static JSONArray getCalendarsArray(GanttConfiguration config) {
		String calendarValue = config.getCalendars();
		if (calendarValue != null) {
			try {
				Object json = JsonUtil.parseJSON(calendarValue);
				if (json instanceof JSONArray) {
					return (JSONArray) JsonUtil.parseJSON(calendarValue);
				}
			} catch (Exception e) {
				// A parse failure is printed and then handled like a stored value that is not an
				// array.
				e.printStackTrace();
			}
		}
		// no valid stored calendars: store the default one and read again
		createDefaultCalendar();
		return getCalendarsArray(config);
	}

	/**
	 * Same as the three-argument form, using the application context's configuration.
	 */
	public static void updateParentCalendar(String parentId, String replaceId) {
		GanttConfiguration config = GanttAppContext.getInstance()
				.getConfiguration();
		updateParentCalendar(config, parentId, replaceId);
	}

	/**
	 * Every calendar whose parentId equals parentId is moved to replaceId, and the array is
	 * rewritten even if nothing matched. Each stored calendar must have a parentId key, because
	 * getString throws when it is missing, and parentId must not be null.
	 */
	public static void updateParentCalendar(GanttConfiguration config,
			String parentId, String replaceId) {
		JSONArray calendars = getCalendarsArray(config);
		for (int i = 0; i < calendars.size(); i++) {
			JSONObject cal = calendars.getJSONObject(i);
			String oldParentId = cal.getString(PARENT_ID);
			if (parentId.equals(oldParentId)) {
				cal.put(PARENT_ID, replaceId);
			}
		}
		setCalendars(config, calendars);
	}

	/**
	 * Replaces all stored calendars with the single "default" one and returns it.
	 */
	public static WorkingCalendar createDefaultCalendar() {
		GanttConfiguration config = GanttAppContext.getInstance()
				.getConfiguration();
		return createDefaultCalendar(config);
	}

	/**
	 * Builds the default calendar's JSON without storing it.
	 */
	public static JSONObject createJsonDefaultCalendars() {
		WorkingCalendar workingCalendar = new WorkingCalendar("default");
		workingCalendar.setId("default");
		return convertCalendarToJson(workingCalendar);
	}

	/**
	 * Overwrites whatever is stored with a one-element array. The returned object has id and name
	 * "default".
	 */
	public static WorkingCalendar createDefaultCalendar(GanttConfiguration config) {
		WorkingCalendar workingCalendar = new WorkingCalendar("default");
		workingCalendar.setId("default");
		JSONObject defaultCalendar = convertCalendarToJson(workingCalendar,
				JiraUtil.getJiraHoursPerDay());
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(defaultCalendar);
		setCalendars(config, jsonArray);
		return workingCalendar;
	}

	/**
	 * Reads all eleven keys from the posted JSON, and getString throws if any is missing. It then
	 * delegates, with the use_GH flag passed before the colour to match the target signature.
	 */
	public static String updateSystemCalendar(JSONObject calJson) {
		String id = calJson.getString(ID);
		String newCalendarName = calJson.getString(NAME);
		String parentCalendarId = calJson.getString(PARENT_ID);
		String weekendInherit = calJson.getString(WEEKEND_INHERIT);
		String weekends = calJson.getString(WEEK_ENDS);
		String dailyInherit = calJson.getString(DAILY_INHERIT);
		String dailySchedule = calJson.getString(DAILY_SCHEDULE_STRING);
		String workingDays = calJson.getString(WORKING_DAYS);
		String nonWorkingDay = calJson.getString(NON_WORKING_DAYS);
		String nonWorkingDayColor = calJson.getString(NON_WORKING_COLOR);
		String isUseGHCalendar = calJson.getString(USE_GH);
		return updateSystemCalendar(id, newCalendarName, parentCalendarId,
				weekendInherit, weekends, dailyInherit, dailySchedule,
				workingDays, nonWorkingDay, isUseGHCalendar, nonWorkingDayColor);
	}

	/**
	 * Stores into the user preference rather than the configuration. Only the colour is optional
	 * and falls back to a fixed default string; every other key is required.
	 */
	public static void updateUserCalendar(UserPreference preference,
			JSONObject calJson) {
		String workingDays = calJson.getString(WORKING_DAYS);
		String nonWorkingDays = calJson.getString(NON_WORKING_DAYS);
		String nonWorkingColor = "F4F4F4;100";
		if (calJson.has(NON_WORKING_COLOR)) {
			nonWorkingColor = calJson.getString(NON_WORKING_COLOR);
		}
		String weekendInherit = calJson.getString(WEEKEND_INHERIT);
		String weekends = calJson.getString(WEEK_ENDS);
		String dailyInherit = calJson.getString(DAILY_INHERIT);
		String dailyScheduleString = calJson.getString(DAILY_SCHEDULE_STRING);
		String parentId = calJson.getString(PARENT_ID);

		preference.updateCalendar(workingDays, nonWorkingDays, nonWorkingColor,
				weekends, weekendInherit, dailyScheduleString, dailyInherit,
				parentId);
	}

	/**
	 * Parent id and the use_GH flag come from the calendar currently stored under calendarId, not
	 * from the posted JSON, so this form cannot change them.
	 */
	public static String updateSystemCalendar(JSONObject calJson,
			String calendarId) {
		String calendarName = calJson.getString(NAME);
		String workingDays = calJson.getString(WORKING_DAYS);
		String nonWorkingDays = calJson.getString(NON_WORKING_DAYS);
		String nonWorkingColor = calJson.getString(NON_WORKING_COLOR);
		String weekendInherit = calJson.getString(WEEKEND_INHERIT);
		String weekends = calJson.getString(WEEK_ENDS);
		String dailyInherit = calJson.getString(DAILY_INHERIT);
		String dailyScheduleString = calJson.getString(DAILY_SCHEDULE_STRING);
		WorkingCalendar workingCalendar = WorkingDayHelper
				.getWorkingCalendarById(calendarId);

		return updateSystemCalendar(calendarId, calendarName,
				workingCalendar.getParentId(), weekendInherit, weekends,
				dailyInherit, dailyScheduleString, workingDays, nonWorkingDays,
				workingCalendar.isUseGreenHopper() + "", nonWorkingColor);
	}

	/**
	 * Same as the configuration form, using the application context's configuration.
	 */
	public static String updateSystemCalendar(String id, String newName,
			String parentCalendarId, String weekendInherit, String weekends,
			String dailyInherit, String dailySchedule, String workingDays,
			String nonWorkingDays, String isUseGHCalendar,
			String nonworkingDayColor) {
		GanttConfiguration config = GanttAppContext.getInstance()
				.getConfiguration();
		return updateSystemCalendar(config, id, newName, parentCalendarId,
				weekendInherit, weekends, dailyInherit, dailySchedule,
				workingDays, nonWorkingDays, isUseGHCalendar, nonworkingDayColor);
	}

	public static String updateSystemCalendar(GanttConfiguration config,
			String id, String newName, String parentCalendarId,
			String weekendInherit, String weekends, String dailyInherit,
			String dailySchedule, String workingDays, String nonWorkingDays,
			String isUseGHCalendar, String nonworkingDayColor) {
		JSONArray calendars = getCalendarsArray(config);
		// This calendar object is used to resolve inheritance and to compute dailyScheduleSum.
		// What gets stored is the JSON written at the end.
		WorkingCalendar workingCalendar = WorkingDayHelper
				.getWorkingCalendarById(id);

		// Inherited weekends replace the posted ones with those of the first ancestor that does
		// not inherit, e.g. "0;6" becomes "[0,6]". The ancestor is found from parentCalendarId
		// and the posted flags.
		workingCalendar.setParentId(parentCalendarId);
		// Boolean.valueOf accepts "true" in any letter case and treats anything else as false, in
		// which case the posted weekends are kept.
		if (weekendInherit != null && Boolean.valueOf(weekendInherit)) {
			workingCalendar.setWeekendInherit(true);
			WorkingCalendar calInherit = getWeekendInheritCalendar(workingCalendar);
			String inheritedWeekends = calInherit.toWeekendString();
			inheritedWeekends = inheritedWeekends.replaceAll(";", ",");
			weekends = "[" + inheritedWeekends + "]";
		}
		// Same rule for the daily schedule: when inherited, the posted string is replaced by the
		// first non-inheriting ancestor's schedule.
		if (dailyInherit != null && Boolean.valueOf(dailyInherit)) {
			workingCalendar.setDailyInherit(true);
			WorkingCalendar calInherit = getDailyScheduleInheritCalendar(workingCalendar);
			dailySchedule = calInherit.toDailyScheduleString();
		}
		// Only the first calendar with a matching id is updated. If none matches, the array is
		// still rewritten unchanged.
		for (int i = 0; i < calendars.size(); i++) {
			JSONObject cal = calendars.getJSONObject(i);
			String storedId = cal.getString(ID);
			if (id.equals(storedId)) {
				cal.put(ID, id);
				cal.put(NAME, newName);
				cal.put(PARENT_ID, parentCalendarId);
				cal.put(USE_GH, isUseGHCalendar);
				cal.put(DAILY_INHERIT, dailyInherit);
				cal.put(DAILY_SCHEDULE_STRING, dailySchedule);
				cal.put(WEEKEND_INHERIT, weekendInherit);
				cal.put(WEEK_ENDS, weekends);
				cal.put(WORKING_DAYS, workingDays);
				cal.put(NON_WORKING_DAYS, nonWorkingDays);
				cal.put("dailyScheduleSum", workingCalendar.getDailyScheduleSum());
				cal.put("jiraHoursPerDay", JiraUtil.getJiraHoursPerDay());
				cal.put(NON_WORKING_COLOR, nonworkingDayColor);
				break;
			}
		}
		setCalendars(config, calendars);
		return "";
	}

	public static JSONObject convertCalendarToJson(WorkingCalendar calendar) {
		GanttAppContext.getInstance().getConfiguration();
		return convertCalendarToJson(calendar, JiraUtil.getJiraHoursPerDay());
	}

	/**
	 * Returns the parent calendar's JSON, or null when the calendar's parent id is null or empty.
	 */
	public static JSONObject getParentCalendarJson(String calendarId) {
		WorkingCalendar workingCalendar = WorkingDayHelper
				.getWorkingCalendarById(calendarId);
		String parentId = workingCalendar.getParentId();
		if (parentId != null && !"".equals(parentId)) {
			WorkingCalendar parentCalendar = WorkingDayHelper
					.getWorkingCalendarById(parentId);
			return convertCalendarToJson(parentCalendar);
		}
		return null;
	}

	/**
	 * Boolean values are written as the strings "true" and "false". A calendar with no parent
	 * always reports both inherit flags as "false", whatever its own flags say.
	 */
	public static JSONObject convertCalendarToJson(WorkingCalendar calendar,
			float jiraHoursPerDay) {
		JSONObject obj = new JSONObject();
		obj.put(ID, calendar.getId());
		obj.put(NAME, calendar.getName());
		obj.put(PARENT_ID, calendar.getParentId());
		obj.put(USE_GH, calendar.isUseGreenHopper() + "");
		obj.put(DAILY_SCHEDULE_STRING, calendar.toDailyScheduleString());
		obj.put("dailyScheduleSum", calendar.getDailyScheduleSum());
		obj.put("jiraHoursPerDay", jiraHoursPerDay);
		obj.put(WEEK_ENDS, calendar.getWeekend());
		obj.put(WORKING_DAYS, calendar.toWorkingDayString());
		obj.put(NON_WORKING_DAYS, calendar.toNonWorkingDayString());
		obj.put(NON_WORKING_COLOR, calendar.getNonworkingColor());
		if (calendar.getParentId() == null
				|| "".equals(calendar.getParentId())) {
			obj.put(DAILY_INHERIT, "false");
			obj.put(WEEKEND_INHERIT, "false");
		} else {
			obj.put(DAILY_INHERIT, calendar.isDailyInherit() + "");
			obj.put(WEEKEND_INHERIT, calendar.isWeekendInherit() + "");
		}
		return obj;
	}

	/**
	 * Builds JSON for a calendar with the EMPTY_ID id and an empty name, without storing it.
	 */
	public static JSONObject createEmptyCalendar() {
		WorkingCalendar cal = new WorkingCalendar("");
		cal.setId(WorkingCalendar.EMPTY_ID);
		return convertCalendarToJson(cal);
	}

	/**
	 * Climbs parents while weekend inheritance is set and a parent id exists, and returns the
	 * first calendar that does not inherit or has no parent. Example: if C inherits from B, B
	 * inherits from A and A does not inherit, C resolves to A.
	 */
	public static WorkingCalendar getWeekendInheritCalendar(WorkingCalendar cal) {
		if (cal.isWeekendInherit() && cal.getParentId() != null
				&& !"".equals(cal.getParentId())) {
			WorkingCalendar parentCalendar = WorkingDayHelper
					.getWorkingCalendarById(cal.getParentId());
			return getWeekendInheritCalendar(parentCalendar);
		}
		return cal;
	}

	/**
	 * Same climb as the weekend version, but driven by the daily-schedule inherit flag.
	 */
	public static WorkingCalendar getDailyScheduleInheritCalendar(
			WorkingCalendar cal) {
		if (cal.isDailyInherit() && cal.getParentId() != null
				&& !"".equals(cal.getParentId())) {
			WorkingCalendar parentCalendar = WorkingDayHelper
					.getWorkingCalendarById(cal.getParentId());
			return getDailyScheduleInheritCalendar(parentCalendar);
		}
		return cal;
	}

	/**
	 * A null day means the current time, in the default time zone. An empty weekend array always
	 * gives false.
	 */
	public static boolean isNonworkingDay(Long dayLong, int[] weekend) {
		boolean isWeekend = false;
		Calendar cal = Calendar.getInstance();
		if (dayLong != null) {
			cal.setTimeInMillis(dayLong);
		}

		for (int w : weekend) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6.
			// Example: with weekend {0,6}, a Saturday gives 7-1=6, which matches, so the result is
			// true.
			int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
			if (w == week) {
				isWeekend = true;
				break;
			}
		}
		return isWeekend;
	}
}
