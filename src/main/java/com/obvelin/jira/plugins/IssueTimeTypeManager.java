package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.util.JiraUtil;

import java.util.Map;

/**
 * Manager the issue time type.
 *
 */
public class IssueTimeTypeManager {

	/**
	 * this enumeration represents the type of issue time.
	 *
	 */
	public enum IssueTimeType {
		FreeTime,
		WorkingTime,
	}
	
	/**
	 * The same key names both the property bean and the map stored inside it.
	 */
	private static final String USER_ISSUE_TIME_TYPE = "jgcp-user-issue-time-type";
	
	private static final Long IssueTimeTypeId = 1L;
	
	private static final String ISSUE_FREE_TIME = "FreeTime";

	private static final IssueTimeType DEFAULT = IssueTimeType.WorkingTime;
	
	private IPropertyBean propertyBean = JiraUtil.getPropertyBean(USER_ISSUE_TIME_TYPE, IssueTimeTypeId);
	
	/**
	 * The map is read once, when the instance is created. Later updates change this copy in memory
	 * and then write the whole map back.
	 */
	private Map<String, String> issueTimeTypes = propertyBean.getMapFromXml(USER_ISSUE_TIME_TYPE);
	
	/**
	 * Update the type of time for the issue
	 * @param issue the issue to update the time type
	 * @param timeType the time type of the issue
	 * @return true if no exception, otherwise false
	 */
	public boolean updateIssueTimeType(IIssueBean issue, IssueTimeType timeType) {
		// When the type is unchanged nothing is written. An issue with no entry reads as
		// WorkingTime, so setting WorkingTime on it stores nothing.
		if (getIssueTimeType(issue).ordinal() == timeType.ordinal())
			return true;
		
		String issueId = String.valueOf(issue.getId());
		issueTimeTypes.put(issueId, timeType.name());
		propertyBean.setMapAsXml(USER_ISSUE_TIME_TYPE, issueTimeTypes);
		return true;
	}
	
	/**
	 * Update the type of time for the issue
	 * @param issue the issue to update the time type
	 * @param timeType the time type of the issue
	 * @return true if no exception, otherwise false
	 */
	public boolean updateIssueTimeType(IIssueBean issue, String timeType) {
		try {
			// Enum valueOf never returns null. It throws on a null or unknown name, and the catch
			// below is what turns that into false.
			IssueTimeType type = IssueTimeType.valueOf(timeType);
			if (type == null){
				return false;		
			}			
			return updateIssueTimeType(issue, type);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the time type of the issue
	 * @param issue the issue to check
	 * @return IssueTimeType
	 */
	public IssueTimeType getIssueTimeType(IIssueBean issue) {
		String issueId = String.valueOf(issue.getId());
		String timeType = issueTimeTypes.get(issueId);
		if (timeType == null){
			return DEFAULT;
		}
		// stored value of the former name of FreeTime
		if ("Anytime".equals(timeType)){
			return IssueTimeType.FreeTime;
		}
		// Any stored name that is neither an enum constant nor "Anytime" makes this throw
		// IllegalArgumentException.
		return IssueTimeType.valueOf(timeType);
	}
	
	public boolean isFreeTimeIssue(IIssueBean issue) {
		if (IssueTimeType.FreeTime.ordinal() == getIssueTimeType(issue).ordinal()) 
			return true;
		return false;
	}
	
	public boolean isWorkingTimeIssue(IIssueBean issue) {
		if (IssueTimeType.WorkingTime.ordinal() == getIssueTimeType(issue).ordinal()) 
			return true;
		return false;
	}
	
	public static IssueTimeType parseIssueTimeType(String timeType){
		return IssueTimeType.valueOf(timeType);
	}
}
