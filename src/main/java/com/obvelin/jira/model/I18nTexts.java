/*
 * Static accessors for the localized gantt filter labels and the schedule date format, each looked
 * up through JiraUtil on every call rather than held in a constant.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.util.JiraUtil;

public class I18nTexts {

	public static String UNASSIGNED() {
		return JiraUtil.getI18NText("gantt.init.filter.unassigned");
	}

	public static String UNSCHEDULED() {
		return JiraUtil.getI18NText("gantt.init.filter.unscheduled");
	}

	public static String NONE() {
		return JiraUtil.getI18NText("gantt.init.filter.none");
	}

	public static String ALL() {
		return JiraUtil.getI18NText("gantt.init.filter.all");
	}

	public static String AUTO() {
		return JiraUtil.getI18NText("gantt.init.filter.automatic");
	}

	public static String SCHEDULE_DATE_FORMAT() {
		return JiraUtil.getI18NText("gantt.date.format");
	}

}
