/*
 * Fallback working-day setup with Saturday and Sunday off, the default daily schedule, Jira's
 * hours per day and no special days; it reports itself as empty.
 */
package com.obvelin.jira.workingday;

import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.util.JiraUtil;

import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DefaultWorkingDaySetting extends AbstractWorkingDaySetting implements
		IWorkingDaySetting {

	public DefaultWorkingDaySetting() {
		super("[6,0]", GanttConfiguration.DEFAULT_DAILY_SCHEDULE_ARRAY,
				JiraUtil.getJiraHoursPerDay(), new Date[] {}, new Date[] {});
	}
	@Override
	public String getWorkingCalendar(boolean compact) {
		// The compact form is an empty string; the full form is JSON of the same fixed values plus
		// the computed daily end time.
		if (compact) {
			return "";
		}
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("nonWorkingDays", new JSONArray());
		jsonObject.put("weekends", "[6,0]");
		jsonObject.put("workingDays", new JSONArray());
		jsonObject.put("dailySchedule", GanttConfiguration.DEFAULT_DAILY_SCHEDULE_ARRAY);
		jsonObject.put("dailyEndTime", getDailyEndTime());
		return jsonObject.toString();
	}
	@Override
	public boolean isEmpty(){
		return true;
	}
}
