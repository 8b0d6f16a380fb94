/*
 * Issue contract with getters and setters for fields such as summary, estimates, dates, assignee,
 * reporter, versions, components and labels. It also declares operations on the whole issue,
 * namely store, updateIssue, deleteIssue, changeStatus and changeComponent, along with worklog
 * queries. Of these, only store and deleteIssue declare the checked ApiException.
 */
package com.obvelin.jira.api;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import net.sf.json.JSONObject;

public interface IIssueBean {
	Object getAdapter(Class adapter);

	Long getId();

	Long getParentId();

	IIssueBean getParentObject();

	Collection<IVersionBean> getFixVersions();

	String getResolutionId();

	Collection<Long> getComponentIds();

	IProjectBean getProjectObject();

	String getSummary();

	IUserBean getAssignee();

	IUserBean getReporter();

	String getKey();

	Long getOriginalEstimate();

	Long getEstimate();

	Long getTimeSpent();

	String getIssueTypeId();

	String getStatusId();

	String getPriorityId();

	Timestamp getDueDate();

	Timestamp getUpdated();

	/**
	 * Subtasks use this same interface, and getParentObject leads back up, so an issue tree can be
	 * walked in either direction with one type.
	 */
	Collection<IIssueBean> getSubTaskObjects();

	Object getCustomFieldValue(Object field);

	void setProjectId(Long projectId);

	void setIssueTypeId(String issueTypeId);

	void setSummary(String summary);

	void setDescription(String description);

	void setPriorityId(String priorityId);

	void setStatusId(String statusId);

	void setOriginalEstimate(Long originalEstimate);

	void setTimeSpent(Long timeSpentLong);

	void setEstimate(Long estimateLong);

	void setParentId(Long parentId);

	void setDueDate(Timestamp dueDate);

	boolean isSubTask();

	String getDescription();

	void setAssigneeId(String assigneeId);

	void setAssignee(IUserBean assignee);

	void setReporter(IUserBean reporter);

	void setReporterId(String id);

	void setKey(String key);

	void setUpdated(Timestamp now);

	String getAssigneeId();

	void store() throws ApiException;

	/**
	 * Overloaded by setFixVersions(Long...) at the end of the interface, which takes version ids
	 * instead of beans.
	 */
	void setFixVersions(Collection<IVersionBean> nFixVersions);

	Timestamp getResolutionDate();

	String getReporterId();

	String getIssueTypeName();

	Timestamp getCreated();

	void setCreated(Timestamp timeStamp);

	JSONObject getResolutionJson();

	void setStatus(Object status);

	Collection<IComponentBean> getComponentObjects();

	void setComponentObjects(Collection<IComponentBean> comps);

	Object getValue(Object fieldId);

	void updateLabels(String oldLabel, String newLabel);

	void copyLabels(IIssueBean toBean);

	Collection<String> getLabels();

	void setLabels(String... labels);

	/**
	 * Takes the new status id first and the previous one second, and returns a boolean outcome.
	 */
	boolean changeStatus(String statusId, String oldStatusId);

	void changeComponent(String removeComponent, String addComponent);

	/**
	 * These overloads of getAssigneeId and getReporterId take a defaultId; the no-argument forms
	 * are declared above.
	 */
	String getAssigneeId(String defaultId);

	String getReporterId(String defaultId);

	boolean hasWorklog();

	boolean hasWorklogStartDate();

	Calendar getEarlyWorklogStartDate();

	String serializeWorkLogsToJson();

	boolean isFixedIssue();

	void updateIssue(boolean sendMail);

	/**
	 * The flag chooses whether subtasks are deleted along with the issue.
	 */
	void deleteIssue(boolean deleteSubtasks) throws ApiException;

	boolean isEditable(IUserBean user);

	void setFixVersions(Long... versionIds);
}
