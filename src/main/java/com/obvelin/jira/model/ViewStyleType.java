/*
 * Lists the timeline scales, and each constant carries the camel-case string that getValue
 * returns.
 */
package com.obvelin.jira.model;

public enum ViewStyleType {
	QuarterMinutes ("quarterMinutes"),
	Hour("hour"),
	HourAndDay("hourAndDay"),
	DayAndHours("dayAndHours"),
	Day("day"),
	DayAndWeeks("dayAndWeeks"),
	DayAndMonths("dayAndMonths"),
	DayWeekAndMonths("dayWeekAndMonths"),
	Week("week"),
	WeekAndMonths("weekAndMonths"),
	WeekAndDays("weekAndDays"),
	Month("month"),
	MonthAndQuarters("monthAndQuarters"),
	Year("year");
	

	private String value;
	private ViewStyleType(String v){
		value = v;
	}
	
	public String getValue(){
		return value;
	}

}
