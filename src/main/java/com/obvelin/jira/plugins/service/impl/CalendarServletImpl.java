/*
 * Performs one calendar operation chosen by name and prints the resulting calendar as JSON.
 * Adding, deleting, updating and setting the default change the stored system calendars first.
 * Editing only reads a calendar. All operations share the same JSON builder.
 */
package com.obvelin.jira.plugins.service.impl;

import com.obvelin.jira.plugins.CalendarStoreUtil;
import com.obvelin.jira.plugins.WorkingCalendar;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.io.PrintWriter;
import java.util.Map;

import net.sf.json.JSONObject;

public class CalendarServletImpl {

	private static final String OPERATION_ADD_CALENDAR = "ADD_CALENDAR";
	private static final String OPERATION_UPDATE_CALENDAR = "UPDATE_CALENDAR";
	private static final String OPERATION_DEL_CALENDAR = "DEL_CALENDAR";
	private static final String OPERATION_EDIT_CHANGE_CALENDAR = "EDIT_CHANGE_CALENDAR";
	private static final String OPERATION_SET_DEFAULT_CALENDAR = "SET_DEFAULT";

	/**
	 * operation must not be null. An unrecognised operation prints nothing.
	 */
	public static void doGet(PrintWriter out, String operation,
			String calendarId, String calendarName, String updateJson) {
		if (operation.equals(OPERATION_ADD_CALENDAR)) {
			WorkingDayHelper.addSystemCalendars(calendarId, calendarName);
			out.print(createCalendarJson(calendarId));
		} else if (operation.equals(OPERATION_UPDATE_CALENDAR)) {
			// For updates the calendar id is taken from the posted JSON, and the calendarId
			// argument is not used.
			JSONObject calJson = (JSONObject) JsonUtil.parseJSON(updateJson);
			String id = calJson.getString(CalendarStoreUtil.ID);
			CalendarStoreUtil.updateSystemCalendar(calJson);
			out.print(createCalendarJson(id));
		} else if (operation.equals(OPERATION_DEL_CALENDAR)) {
			WorkingDayHelper.deleteSystemCalendars(calendarId);
			// The deleted calendar no longer exists, so the reply describes the default system
			// calendar instead.
			out.print(createCalendarJson(WorkingDayHelper
					.getDefaultSystemCalendar()));
		} else if (operation.equals(OPERATION_EDIT_CHANGE_CALENDAR)) {
			out.print(createCalendarJson(calendarId));
		} else if (operation.equals(OPERATION_SET_DEFAULT_CALENDAR)) {
			WorkingDayHelper.setDefaultSystemCalendar(calendarId);
			out.print(createCalendarJson(calendarId));
		}
	}

	/**
	 * Builds the calendar's own fields and adds "parents" and the whole calendar tree as JSON
	 * strings. The client receives the current tree with every response.
	 */
	private static String createCalendarJson(String id) {
		WorkingCalendar calendar = WorkingDayHelper.getWorkingCalendarById(id);
		JSONObject calendarJson = CalendarStoreUtil
				.convertCalendarToJson(calendar);
		Map<String, String> enableParents = WorkingDayHelper
				.findEnableParents(id);
		calendarJson
				.put("parents", JsonUtil.convertMapToJSONString(enableParents, false));
		calendarJson.put("calendarTree", JsonUtil
				.getWorkingCalendarTreeJson().toString());
		return calendarJson.toString();
	}
}
