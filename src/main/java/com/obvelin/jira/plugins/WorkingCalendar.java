/*
 * Holds one working calendar's settings: extra working and non-working days stored as millisecond
 * timestamps, weekend day numbers, daily working-hour ranges such as "8:00-12:00", inheritance
 * flags and a colour value. The string setters parse the bracketed, comma- or semicolon-separated
 * text that the to...String methods produce, so a calendar can be written out as text and read
 * back. merge folds a parent calendar into this one, pulling the inherited weekend and daily
 * schedule through CalendarStoreUtil and combining the day lists, then returns this same object.
 * Date views of the day lists are built lazily and cached until the matching day setter runs.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The describing JavaBeans class for a working calendar.
 * @see com.obvelin.jira.plugins.CalendarStoreUtil
 *
 */
public class WorkingCalendar {
	
	
	public static final String EMPTY_ID = "-1";
	
	/**
	 * Shared empty and default arrays; the day getters fall back to EMPTY so callers never see
	 * null for the day lists.
	 */
	private static final Long[] EMPTY = new Long[0];
	private static final int[] EMPTY_WEEKEND = new int[0];
	private static final int[] DEFAULT_WEEKEND = new int[]{6, 0};
	private static final String[] DEFAULT_DAILY_SCHEDULE = new String[]{"8:00-12:00", "14:00-18:00"};
	private static final Pattern DAILY_SCHEDULE_PATTERN = Pattern.compile("[0-9]+:[0-9]+-[0-9]+:[0-9]+");
	private static final String DEFAULT_NONWORKING_COLOR = "F4F4F4;100";
	private static final Pattern NONWORKING_COLOR_PATTERN = Pattern.compile("[a-fA-F0-9]+:[0-9]");
	
	/**
	 * Starts as the empty string, unlike name and parentId, which the no-argument constructor
	 * leaves null.
	 */
	private String id = "";
	
	private String name;
	
	private String parentId;
	
	/**
	 * Entries are epoch milliseconds, as the Date getters turn each value into a Date directly.
	 */
	private Long[] workingDays;
	private Long[] nonWorkingDays;
	
	/**
	 * Lazily built Date views of the two day lists; the day setters reset them to null so the next
	 * getter call rebuilds them.
	 */
	private Date[] workingDates;
	private Date[] nonWorkingDates;
	private boolean weekendInherit;
	private int[] weekend;
	
	private boolean dailyInherit;
	private String[] dailySchedule;
	private String nonworkingColor;
	private boolean isUseGreenHopper;
	
	/**
	 * Used for bean-style construction; name and parentId stay null until set, while the day
	 * lists, weekend, daily schedule and colour get the same defaults as the named constructor.
	 */
	public WorkingCalendar() {
		workingDays = EMPTY;
		nonWorkingDays = EMPTY;
		weekendInherit = false;
		weekend = DEFAULT_WEEKEND;
		dailyInherit = false;
		dailySchedule = DEFAULT_DAILY_SCHEDULE;
		nonworkingColor = DEFAULT_NONWORKING_COLOR;
	}
	
	public WorkingCalendar(String name) {
		this.name = name;
		parentId = "";
		isUseGreenHopper = false;
		workingDays = EMPTY;
		nonWorkingDays = EMPTY;
		weekendInherit = false;
		weekend = DEFAULT_WEEKEND;
		dailyInherit = false;
		dailySchedule = DEFAULT_DAILY_SCHEDULE;
		nonworkingColor = DEFAULT_NONWORKING_COLOR;
	}
	
	/**
	 * @return the parent calender id
	 */
	public String getParentId() {
		return parentId;
	}
	/**
	 * Set the parent id.
	 * @param parentId the parent calendar id
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * Get the calendar id.
	 * @return the calendar id
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	public boolean isUseGreenHopper() {
		return isUseGreenHopper;
	}
	
	public void setUseGreenHopper(boolean isUseGreenHopper) {
		this.isUseGreenHopper = isUseGreenHopper;
	}
	
	public String getNonworkingColor() {
		return nonworkingColor;
	}
	
	public void setNonworkingColor(String nonworkingColor) {
		this.nonworkingColor = nonworkingColor;
	}
	
	/**
	 * @return the workingDays
	 */
	public Long[] getWorkingDays() {
		if (workingDays == null) {
			return EMPTY;
		}
		return workingDays;
	}
	/**
	 * @param workingDays the workingDays to set
	 */
	public void setWorkingDays(Long[] workingDays) {
		this.workingDays = workingDays;
		workingDates = null;
	}
	
	/**
	 * Accepts text such as "[1;5;9]" or "1,5,9": trimSeperator strips the brackets and outer
	 * semicolons, an empty result clears the list, and otherwise each comma- or
	 * semicolon-separated piece goes through StringUtil.stringToLongArray.
	 */
	public void setWorkingDays(String workingDays) {
		String value = trimSeperator(workingDays);
		if (value.length() == 0) {
			setWorkingDays(EMPTY);
		} else {
			setWorkingDays(StringUtil.stringToLongArray(value.split("[,;]")));
		}
	}
	
	/**
	 * @return the nonWorkingDays
	 */
	public Long[] getNonWorkingDays() {
		if (nonWorkingDays == null) {
			return EMPTY;
		}
		return nonWorkingDays;
	}
	/**
	 * @param nonWorkingDays the nonWorkingDays to set
	 */
	public void setNonWorkingDays(Long[] nonWorkingDays) {
		this.nonWorkingDays = nonWorkingDays;
		nonWorkingDates = null;
	}
	
	/**
	 * Returns an empty string for null or empty input so callers only need to test the length;
	 * otherwise strips surrounding brackets first and then semicolons, matching the form sortDays
	 * writes.
	 */
	private String trimSeperator(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		text = StringUtil.trim(text, "[", "]");
		return StringUtil.trim(text, ";");
	}
	
	/**
	 * Same parsing as the working-day string setter, applied to the non-working list.
	 */
	public void setNonWorkingDays(String nonWorkingDays) {
		String value = trimSeperator(nonWorkingDays);
		if (value.length() == 0) {
			setNonWorkingDays(EMPTY);
		} else {
			setNonWorkingDays(StringUtil.stringToLongArray(value.split("[,;]")));
		}
		nonWorkingDates = null;
	}
	
	public String toWorkingDayString() {
		return sortDays(getWorkingDays());
	}
	
	public String toNonWorkingDayString() {
		return sortDays(getNonWorkingDays());
	}
	
	/**
	 * Inherited parts come from whichever calendar CalendarStoreUtil returns for parent, not
	 * necessarily parent itself. Non-working days become the parent's plus this calendar's, minus
	 * this calendar's working days. Working days then become the parent's plus this calendar's,
	 * minus the merged non-working list. Example: parent non-working [1,2] and no parent working
	 * days, own non-working [2,3], own working [1] gives non-working [2,3] and working [1]. The
	 * parent's colour always replaces this one's.
	 */
	public WorkingCalendar merge(WorkingCalendar parent) {
		// get parent daily schedule
		if (isDailyInherit()) {
			WorkingCalendar dailyInheritCalendar = CalendarStoreUtil.getDailyScheduleInheritCalendar(parent);
			setDailySchedule(dailyInheritCalendar.getDailySchedule());
		}
		
		// get parent weekend
		if (isWeekendInherit()) {
			WorkingCalendar weekendInheritCalendar = CalendarStoreUtil.getWeekendInheritCalendar(parent);
			setWeekend(weekendInheritCalendar.getWeekend());
		}
		
		// merge non-working days
		ArrayList<Long> nonWorks = new ArrayList<Long>();
		for (Long day : parent.getNonWorkingDays()) {
			nonWorks.add(day);
		}
		for (Long day : getNonWorkingDays()) {
			if (!nonWorks.contains(day)) {
				nonWorks.add(day);
			}
		}
		// remove working days
		for (Long day : getWorkingDays()) {
			if (nonWorks.contains(day)) {
				nonWorks.remove(day);
			}
		}
		
		// merge the properties
		setNonWorkingDays(nonWorks.toArray(new Long[nonWorks.size()]));
		
		// merge working days
		ArrayList<Long> works = new ArrayList<Long>();
		for (Long day : parent.getWorkingDays()) {
			works.add(day);
		}
		for (Long day : getWorkingDays()) {
			if (!works.contains(day)) {
				works.add(day);
			}
		}
		// remove non-working days
		for (Long day : getNonWorkingDays()) {
			if (works.contains(day)) {
				works.remove(day);
			}
		}
		setWorkingDays(works.toArray(new Long[works.size()]));
		
		// merge nonworking color
		setNonworkingColor(parent.getNonworkingColor());
		
		return this;
	}
	
	/**
	 * Sorts the passed array in place, so calling it through the getters reorders the stored
	 * field. It writes "[", the values joined by ";", then "]", e.g. {9,1,5} becomes "[1;5;9]",
	 * and null or empty gives "[]". The length check skips the separator before the first value
	 * because "[" is already in the builder.
	 */
	private static String sortDays(Long[] days) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		if (days != null && days.length > 0) {
			Arrays.sort(days, new Comparator<Long>() {
				public int compare(Long o1, Long o2) {
					return Long.compare(o1, o2);
				}});
			for (int i = 0; i < days.length; i++) {
				if (builder.length() > 1) {
					builder.append(";");
				}
				builder.append(days[i]);
			}
		}
		builder.append("]");
		
		return builder.toString();
	}
	
	/**
	 * @return the nonWorkingDates
	 */
	public Date[] getNonWorkingDates() {
		if (nonWorkingDates == null) {
			try {
				Long[] nonWorkingDayArray = getNonWorkingDays();
				nonWorkingDates = new Date[nonWorkingDayArray.length];
				for (int i = 0; i < nonWorkingDayArray.length; i++) {
					nonWorkingDates[i] = new Date(nonWorkingDayArray[i]);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nonWorkingDates = new Date[0];
			}
		}
		return nonWorkingDates;
	}
	
	/**
	 * @return the workingDates
	 */
	public Date[] getWorkingDates() {
		if (workingDates == null) {
			try {
				Long[] workingDayArray = getWorkingDays();
				workingDates = new Date[workingDayArray.length];
				for (int i = 0; i < workingDayArray.length; i++) {
					workingDates[i] = new Date(workingDayArray[i]);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				workingDates = new Date[0];
			}
		}
		return workingDates;
	}
	
	/**
	 * Joins entries with ";" and no brackets; null or empty input gives an empty string, e.g. the
	 * default schedule becomes "8:00-12:00;14:00-18:00".
	 */
	public String arrayToString(String[] arrs) {
		StringBuilder builder = new StringBuilder();
		if (arrs != null && arrs.length > 0) {
			for (int i = 0; i < arrs.length; i++) {
				if (builder.length() > 0) {
					builder.append(";");
				}
				builder.append(arrs[i]);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Same joining for ints; the default weekend becomes "6;0".
	 */
	public String arrayToString(int[] arrs) {
		StringBuilder builder = new StringBuilder();
		if (arrs != null && arrs.length > 0) {
			for (int i = 0; i < arrs.length; i++) {
				if (builder.length() > 0) {
					builder.append(";");
				}
				builder.append(arrs[i]);
			}
		}
		return builder.toString();
	}
	
	public boolean isWeekendInherit() {
		return weekendInherit;
	}
	
	public void setWeekendInherit(boolean weekendInherit) {
		this.weekendInherit = weekendInherit;
	}
	
	public int[] getWeekend() {
		return this.weekend;
	}
	
	/**
	 * Null leaves the weekend unchanged; otherwise the text is trimmed like the day lists and
	 * split on commas or semicolons.
	 */
	public void setWeekendString(String weekend) {
		if (weekend != null) {
			String value = trimSeperator(weekend);
			setWeekend(value.split("[,;]"));
		}
	}
	public void setWeekend(int[] weekend) {
		this.weekend = weekend;
	}
	/**
	 * Each entry has surrounding double quotes removed before Integer.parseInt; an entry that is
	 * empty after that replaces the whole weekend with an empty array and stops.
	 */
	public void setWeekend(String[] weekend) {
		this.weekend = new int[weekend.length];
		for (int i = 0; i < weekend.length; i++) {
			String day = weekend[i];
			day = StringUtil.trim(day, "\"");
			if (day.length() == 0) {
				AppLogger.log("Wrong week-end setting: " + weekend + " on " + i);
				this.weekend = EMPTY_WEEKEND;
				return;
			}
			this.weekend[i] = Integer.parseInt(day);
		}
	}
	public String toWeekendString() {
		return arrayToString(getWeekend());
	}
	
	public boolean isDailyInherit() {
		return dailyInherit;
	}
	
	public void setDailyInherit(boolean dailyInherit) {
		this.dailyInherit = dailyInherit;
	}
	
	public String[] getDailySchedule() {
		return dailySchedule;
	}
	
	public String toDailyScheduleString() {
		return arrayToString(getDailySchedule());
	}
	
	/**
	 * Keeps the new schedule only if every entry holds exactly two times joined by "-", each with
	 * two integer parts around ":"; on the first bad entry it logs and returns, leaving the
	 * previous schedule in place.
	 */
	public void setDailySchedule(String[] dailySchedule){
		
		for (String schedule : dailySchedule) {
			String[] segs = schedule.split("-");
			if (segs.length != 2) {
				AppLogger.log("DailySchedule Error: " + dailySchedule);
				return;
			}
			
			for (String segment : segs) {
				String[] parts = segment.split(":");
				
				if (parts.length != 2) {
					AppLogger.log("DailySchedule Error: " + dailySchedule);
					return;
				}
				
				int value;
				
				try {
					value = Integer.parseInt(parts[0]);
					value = Integer.parseInt(parts[1]);
				}catch (NumberFormatException e) {
					AppLogger.log("DailySchedule Error: " + dailySchedule);
					return;
				}
			}
		}
		
		
		this.dailySchedule = dailySchedule;
	}
	
	/**
	 * Applies the text only if checkDailyScheduleString accepts it; otherwise the current schedule
	 * is kept without any log.
	 */
	public void setDailyScheduleString(String dailySchedule){
		if (dailySchedule != null && checkDailyScheduleString(dailySchedule)) {
			dailySchedule = StringUtil.trim(dailySchedule, ";");
			String[] dailyScheduleArr = dailySchedule.split("[,;]");
			setDailySchedule(dailyScheduleArr);
		}
	}
	
	/**
	 * Rejects null and strings shorter than two characters, then requires each comma- or
	 * semicolon-separated piece to match DAILY_SCHEDULE_PATTERN over its whole length, which the
	 * start and end checks enforce because find alone would accept a match inside extra text.
	 * Outer semicolons are trimmed first, so "8:00-12:00;" passes.
	 */
	private boolean checkDailyScheduleString(String dailySchedule){
		
		if (dailySchedule == null || dailySchedule.length() < 2) {
			return false;
		}
		
		dailySchedule = StringUtil.trim(dailySchedule, ";");
		String[] dailyScheduleArr = dailySchedule.split("[,;]");
		for (String schedule : dailyScheduleArr) {
			Matcher matcher = DAILY_SCHEDULE_PATTERN.matcher(schedule);
			if (!matcher.find() || matcher.start() != 0 || matcher.end() != schedule.length()) {
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Sorts the stored array itself, not a copy, so getDailySchedule afterwards returns the sorted
	 * order too. Entries compare by start time, then end time, numerically by hour and then
	 * minute, so "8:00-12:00" comes before "14:00-18:00" although it is larger as text.
	 */
	public String[] getDailyScheduleArray(){
		String[] dailyScheduleArray = this.dailySchedule;
		if(dailyScheduleArray == null){
			return null;
		}
		Arrays.sort(dailyScheduleArray, new Comparator<String>(){
			@Override
			public int compare(String o1, String o2) {
				String[] seg1 = o1.split("-");
				String[] seg2 = o2.split("-");
				
				int value = compareSeg(seg1[0], seg2[0]);
				if(value == 0){
					value = compareSeg(seg1[1], seg2[1]);
				}
				return value;
			}
			
			// Returns 1 when o1 is later, -1 when earlier and 0 when equal; e.g. "14:00" against
			// "8:00" gives 1.
			public int compareSeg(String o1,String o2) {
				String[] part1 = o1.split(":");
				String[] part2 = o2.split(":");
				int part11 = Integer.parseInt(part1[0]);
				int part12 = Integer.parseInt(part1[1]);
				int part21 = Integer.parseInt(part2[0]);
				int part22 = Integer.parseInt(part2[1]);
				if(part21 < part11){
					return 1;
				}else if(part21 > part11){
					return -1;
				}
				if(part22 < part12){
					return 1;
				}else if (part22 > part12) {
					return -1;
				}
				return 0;
			}
		});
		return dailyScheduleArray;
	}
	
	/**
	 * Entries that do not split into exactly two parts on "-" are skipped. The summed minutes
	 * become hours rounded to two decimals: a sum of 500 gives 8.333..., times 100 is 833.33,
	 * which rounds to 833 and divided by 100 gives 8.33.
	 */
	public float getDailyScheduleSum(){
		float sum = 0;
		String[] times = getDailySchedule();
		if(times != null &&times.length >0){
			for(int i=0;i<times.length;i++){
				String[] phase = times[i].split("-");
				if(phase.length == 2){
					sum += DateTimeUtil.getDurationInMinutes(phase[1], phase[0]);
				}
			}
		}
		sum = sum/60;
		// round to two decimal places
		return (float) Math.round(sum*100)/100;
	}
	
	
}
