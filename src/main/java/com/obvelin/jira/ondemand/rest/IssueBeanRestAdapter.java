package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.FieldSchema;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.jira.rest.client.internal.json.UserJsonParser;
import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.plugins.GanttConstants;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Wraps a REST issue as an IIssueBean. Values are read from the issue's raw "fields" object;
 * project, users, versions, components, parent and sub-tasks are resolved through the factory on
 * first use and then kept.
 *
 * Setters change a local copy of the fields at once, so later getters see the new values, and
 * collect the change. store() and updateIssue(boolean) send everything collected as one PUT
 * issue/{id} ("fields" for plain values and time tracking, "update" operations for labels,
 * components and fix versions). changeStatus runs a workflow transition at once and deleteIssue
 * deletes at once. After each write the issue is evicted from the factory's caches.
 *
 * Users are identified by user name; estimates and time spent are in seconds.
 */
public class IssueBeanRestAdapter implements IIssueBean {
	/** Jira permission id of "Edit Issues" in GET mypermissions. */
	private static final int EDIT_ISSUES_PERMISSION = 12;

	private Issue issue;
	private RestAdapterFactory factory;

	/** Local copy of the issue's fields, made on the first change. */
	private JSONObject fields;
	private boolean fieldsCopied;

	/** Changes not yet sent: plain field values, update operations, time tracking edits. */
	private JSONObject pendingFields = new JSONObject();
	private JSONObject pendingUpdate = new JSONObject();
	private JSONObject pendingTimetracking;
	private String pendingStatusId;
	private long pendingTimeSpent;

	private String key;
	private Timestamp updated;
	private Timestamp created;

	private IProjectBean project;
	private IUserBean assignee;
	private boolean assigneeLoaded;
	private IUserBean reporter;
	private boolean reporterLoaded;
	private IIssueBean parent;
	private Collection<IIssueBean> subTasks;

	public IssueBeanRestAdapter(Issue issue, RestAdapterFactory factory) {
		this.issue = issue;
		this.factory = factory;
		this.fields = issue.getFieldsJson();
	}

	/**
	 * A new issue that is not in Jira yet. Its values are set through the setters and sent by
	 * RestAdapterFactory.createIssue (see toCreateFields) or by store().
	 */
	public IssueBeanRestAdapter(RestAdapterFactory factory) {
		this.factory = factory;
		this.fields = new JSONObject();
		this.fieldsCopied = true;
	}

	/**
	 * Hashes by id when the issue exists, else by identity, matching equals.
	 */
	@Override
	public int hashCode() {
		Long id = getId();
		if (id != null) {
			return id.hashCode();
		}
		return super.hashCode();
	}

	/**
	 * Equal to any IIssueBean with the same id; a new issue is equal only to itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IIssueBean)) {
			return false;
		}
		Long id = getId();
		if (id != null) {
			return id.equals(((IIssueBean) obj).getId());
		}
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return "IssueBeanRestAdapter{" + getKey() + "}";
	}

	/**
	 * Returns the wrapped REST issue for Issue.class or BasicIssue.class, null for anything else
	 * and for a new issue.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter != null && adapter.isAssignableFrom(Issue.class) && adapter != Object.class) {
			return issue;
		}
		return null;
	}

	// ------------------------------------------------------------------ identity

	@Override
	public Long getId() {
		return issue == null ? null : issue.getId();
	}

	@Override
	public String getKey() {
		if (key != null) {
			return key;
		}
		return issue == null ? null : issue.getKey();
	}

	/**
	 * Only changes the key this bean reports; Jira gives issue keys itself, so the key is never
	 * sent.
	 */
	@Override
	public void setKey(String key) {
		this.key = key;
	}

	// ------------------------------------------------------------------ plain values

	@Override
	public String getSummary() {
		return string(fields, "summary");
	}

	@Override
	public void setSummary(String summary) {
		setField("summary", summary);
	}

	@Override
	public String getDescription() {
		return string(fields, "description");
	}

	@Override
	public void setDescription(String description) {
		setField("description", description);
	}

	@Override
	public String getIssueTypeId() {
		return string(fields.optJSONObject("issuetype"), "id");
	}

	/**
	 * Never null, since callers lowercase it; "" when the type is not known.
	 */
	@Override
	public String getIssueTypeName() {
		String name = string(fields.optJSONObject("issuetype"), "name");
		return name == null ? "" : name;
	}

	/**
	 * The local copy takes the type's name and sub-task flag from the factory's issue types, so
	 * getIssueTypeName and isSubTask follow the change before it is sent.
	 */
	@Override
	public void setIssueTypeId(String issueTypeId) {
		JSONObject ref = idRef(issueTypeId);
		pendingPut("issuetype", ref);
		JSONObject local = idRef(issueTypeId);
		try {
			if (issueTypeId != null) {
				for (IssueType type : factory.getIssueTypes()) {
					if (type != null && issueTypeId.equals(String.valueOf(type.getId()))) {
						local.put("name", type.getName());
						local.put("subtask", type.isSubtask());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		localPut("issuetype", local);
	}

	/**
	 * By the issue type's sub-task flag; without a type, an issue with a parent counts as a
	 * sub-task.
	 */
	@Override
	public boolean isSubTask() {
		JSONObject type = fields.optJSONObject("issuetype");
		if (type != null && type.has("subtask")) {
			return type.optBoolean("subtask");
		}
		return getParentId() != null;
	}

	@Override
	public String getStatusId() {
		return string(fields.optJSONObject("status"), "id");
	}

	/**
	 * The status is reached through a workflow transition when the issue is next stored.
	 */
	@Override
	public void setStatusId(String statusId) {
		this.pendingStatusId = statusId;
	}

	/**
	 * Takes a Status or a status id. A null status is ignored: Jira issues always have one.
	 */
	@Override
	public void setStatus(Object status) {
		if (status == null) {
			return;
		}
		if (status instanceof Status) {
			Long id = ((Status) status).getId();
			setStatusId(id == null ? null : id.toString());
		} else {
			setStatusId(status.toString());
		}
	}

	@Override
	public String getPriorityId() {
		return string(fields.optJSONObject("priority"), "id");
	}

	@Override
	public void setPriorityId(String priorityId) {
		setField("priority", idRef(priorityId));
	}

	@Override
	public String getResolutionId() {
		return string(fields.optJSONObject("resolution"), "id");
	}

	/**
	 * {"id": ..., "name": ...} of the resolution, or null while the issue is unresolved.
	 */
	@Override
	public net.sf.json.JSONObject getResolutionJson() {
		JSONObject resolution = fields.optJSONObject("resolution");
		if (resolution == null) {
			return null;
		}
		net.sf.json.JSONObject json = new net.sf.json.JSONObject();
		json.put("id", string(resolution, "id"));
		json.put("name", string(resolution, "name"));
		return json;
	}

	/**
	 * Resolved issues are fixed: the scheduler no longer moves them.
	 */
	@Override
	public boolean isFixedIssue() {
		return getResolutionId() != null;
	}

	// ------------------------------------------------------------------ dates

	@Override
	public Timestamp getDueDate() {
		return timestamp(string(fields, "duedate"));
	}

	/**
	 * Jira keeps only the day of a due date; the time of day is dropped (server time zone).
	 */
	@Override
	public void setDueDate(Timestamp dueDate) {
		String value = null;
		if (dueDate != null) {
			value = new SimpleDateFormat("yyyy-MM-dd").format(dueDate);
		}
		setField("duedate", value);
	}

	@Override
	public Timestamp getUpdated() {
		if (updated != null) {
			return updated;
		}
		return timestamp(string(fields, "updated"));
	}

	/**
	 * Only changes the value this bean reports; Jira sets the update time itself.
	 */
	@Override
	public void setUpdated(Timestamp now) {
		this.updated = now;
	}

	@Override
	public Timestamp getCreated() {
		if (created != null) {
			return created;
		}
		return timestamp(string(fields, "created"));
	}

	/**
	 * Only changes the value this bean reports; Jira sets the creation time itself.
	 */
	@Override
	public void setCreated(Timestamp timeStamp) {
		this.created = timeStamp;
	}

	@Override
	public Timestamp getResolutionDate() {
		return timestamp(string(fields, "resolutiondate"));
	}

	// ------------------------------------------------------------------ estimates and time spent

	@Override
	public Long getOriginalEstimate() {
		return seconds("timeoriginalestimate", "originalEstimateSeconds");
	}

	@Override
	public Long getEstimate() {
		return seconds("timeestimate", "remainingEstimateSeconds");
	}

	@Override
	public Long getTimeSpent() {
		return seconds("timespent", "timeSpentSeconds");
	}

	@Override
	public void setOriginalEstimate(Long originalEstimate) {
		setSeconds("timeoriginalestimate", "originalEstimate", originalEstimate);
	}

	@Override
	public void setEstimate(Long estimateLong) {
		setSeconds("timeestimate", "remainingEstimate", estimateLong);
	}

	/**
	 * Jira derives time spent from worklogs, so an increase is logged as one worklog for the
	 * difference (estimate left as it is) when the issue is stored; a decrease only changes the
	 * value this bean reports.
	 */
	@Override
	public void setTimeSpent(Long timeSpentLong) {
		Long old = getTimeSpent();
		long delta = (timeSpentLong == null ? 0 : timeSpentLong) - (old == null ? 0 : old);
		if (delta > 0 && issue != null) {
			pendingTimeSpent += delta;
		}
		localPut("timespent", timeSpentLong);
		localTimetracking("timeSpentSeconds", timeSpentLong);
	}

	// ------------------------------------------------------------------ project

	@Override
	public IProjectBean getProjectObject() {
		if (project == null) {
			JSONObject p = fields.optJSONObject("project");
			if (p != null) {
				String keyOrId = string(p, "key");
				if (keyOrId == null) {
					keyOrId = string(p, "id");
				}
				if (keyOrId != null) {
					project = factory.getProject(keyOrId);
				}
			}
		}
		return project;
	}

	@Override
	public void setProjectId(Long projectId) {
		setField("project", idRef(projectId == null ? null : projectId.toString()));
		project = null;
	}

	// ------------------------------------------------------------------ people

	@Override
	public IUserBean getAssignee() {
		if (!assigneeLoaded) {
			assignee = user(fields.optJSONObject("assignee"));
			assigneeLoaded = true;
		}
		return assignee;
	}

	/**
	 * The assignee's user name, or null when unassigned.
	 */
	@Override
	public String getAssigneeId() {
		return string(fields.optJSONObject("assignee"), "name");
	}

	@Override
	public String getAssigneeId(String defaultId) {
		String id = getAssigneeId();
		return id == null ? defaultId : id;
	}

	/**
	 * A null, blank or "-1" id unassigns the issue.
	 */
	@Override
	public void setAssigneeId(String assigneeId) {
		setField("assignee", userRef(assigneeId));
		assigneeLoaded = false;
	}

	@Override
	public void setAssignee(IUserBean assignee) {
		setAssigneeId(assignee == null || assignee.isAnonymous() ? null : assignee.getName());
	}

	@Override
	public IUserBean getReporter() {
		if (!reporterLoaded) {
			reporter = user(fields.optJSONObject("reporter"));
			reporterLoaded = true;
		}
		return reporter;
	}

	@Override
	public String getReporterId() {
		return string(fields.optJSONObject("reporter"), "name");
	}

	@Override
	public String getReporterId(String defaultId) {
		String reporterId = getReporterId();
		return reporterId == null ? defaultId : reporterId;
	}

	@Override
	public void setReporterId(String id) {
		setField("reporter", userRef(id));
		reporterLoaded = false;
	}

	@Override
	public void setReporter(IUserBean reporter) {
		setReporterId(reporter == null || reporter.isAnonymous() ? null : reporter.getName());
	}

	/**
	 * Whether the current Jira user may edit the issue (permission "Edit Issues" in the issue's
	 * project). Jira reports permissions only for the user the calls are made for, so other users
	 * are judged by whether the issue may be assigned to them.
	 */
	@Override
	public boolean isEditable(IUserBean user) {
		IProjectBean p = getProjectObject();
		if (p == null) {
			return false;
		}
		if (user != null && !user.isAnonymous() && !user.getName().equals(factory.getLoginUsername())) {
			return p.isAssignable(user);
		}
		Map<Integer, ?> permissions = factory.getCurrentUserPermission(p.getKey());
		return permissions != null && permissions.containsKey(EDIT_ISSUES_PERMISSION);
	}

	// ------------------------------------------------------------------ parent and sub-tasks

	@Override
	public Long getParentId() {
		String id = string(fields.optJSONObject("parent"), "id");
		return id == null ? null : Long.valueOf(id);
	}

	@Override
	public IIssueBean getParentObject() {
		if (parent == null) {
			Long id = getParentId();
			if (id != null) {
				parent = factory.getIssueObject(id);
			}
		}
		return parent;
	}

	/**
	 * Makes the issue a sub-task of the given issue (fields.parent); null is not sent, since Jira
	 * cannot detach a sub-task that way.
	 */
	@Override
	public void setParentId(Long parentId) {
		if (parentId == null) {
			return;
		}
		setField("parent", idRef(parentId.toString()));
		parent = null;
	}

	/**
	 * The direct sub-tasks, each fetched through the factory; a new list on every call.
	 */
	@Override
	public Collection<IIssueBean> getSubTaskObjects() {
		if (subTasks == null) {
			List<IIssueBean> list = new ArrayList<IIssueBean>();
			JSONArray array = fields.optJSONArray("subtasks");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String id = string(array.optJSONObject(i), "id");
					if (id != null) {
						IIssueBean sub = factory.getIssueObject(Long.valueOf(id));
						if (sub != null) {
							list.add(sub);
						}
					}
				}
			}
			subTasks = list;
		}
		return new ArrayList<IIssueBean>(subTasks);
	}

	// ------------------------------------------------------------------ versions and components

	/**
	 * A new list on every call, so callers may change it and pass it to setFixVersions.
	 */
	@Override
	public Collection<IVersionBean> getFixVersions() {
		List<IVersionBean> result = new ArrayList<IVersionBean>();
		List<Long> ids = ids(fields.optJSONArray("fixVersions"));
		if (ids.isEmpty()) {
			return result;
		}
		Map<Long, IVersionBean> known = new HashMap<Long, IVersionBean>();
		IProjectBean p = getProjectObject();
		if (p != null && p.getVersions() != null) {
			for (IVersionBean v : p.getVersions()) {
				known.put(v.getId(), v);
			}
		}
		for (Long id : ids) {
			IVersionBean v = known.get(id);
			if (v == null) {
				v = factory.getVersion(id);
			}
			if (v != null) {
				result.add(v);
			}
		}
		return result;
	}

	@Override
	public void setFixVersions(Collection<IVersionBean> nFixVersions) {
		List<Long> ids = new ArrayList<Long>();
		if (nFixVersions != null) {
			for (IVersionBean v : nFixVersions) {
				if (v != null && v.getId() != null) {
					ids.add(v.getId());
				}
			}
		}
		setFixVersionIds(ids);
	}

	@Override
	public void setFixVersions(Long... versionIds) {
		List<Long> ids = new ArrayList<Long>();
		if (versionIds != null) {
			for (Long id : versionIds) {
				if (id != null) {
					ids.add(id);
				}
			}
		}
		setFixVersionIds(ids);
	}

	private void setFixVersionIds(List<Long> ids) {
		JSONArray array = new JSONArray();
		for (Long id : ids) {
			array.put(idRef(id.toString()));
		}
		localPut("fixVersions", array);
		if (direct("fixVersions")) {
			pendingPut("fixVersions", copy(array));
		} else {
			pendingUpdate.remove("fixVersions");
			addOperation("fixVersions", MetadataOperations.SET, copy(array));
		}
	}

	@Override
	public Collection<Long> getComponentIds() {
		return ids(fields.optJSONArray("components"));
	}

	@Override
	public Collection<IComponentBean> getComponentObjects() {
		List<IComponentBean> result = new ArrayList<IComponentBean>();
		List<Long> ids = ids(fields.optJSONArray("components"));
		if (ids.isEmpty()) {
			return result;
		}
		Map<Long, IComponentBean> known = new HashMap<Long, IComponentBean>();
		IProjectBean p = getProjectObject();
		if (p != null && p.getProjectComponents() != null) {
			for (IComponentBean c : p.getProjectComponents()) {
				known.put(c.getId(), c);
			}
		}
		for (Long id : ids) {
			IComponentBean c = known.get(id);
			if (c == null) {
				try {
					c = factory.getComponent(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (c != null) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	public void setComponentObjects(Collection<IComponentBean> comps) {
		JSONArray array = new JSONArray();
		if (comps != null) {
			for (IComponentBean c : comps) {
				if (c != null && c.getId() != null) {
					array.put(idRef(c.getId().toString()));
				}
			}
		}
		setField("components", array);
	}

	/**
	 * Takes component ids; a null, blank or "-1" id on either side means none. Removing "10000"
	 * and adding "10001" sends [{"remove": {"id": "10000"}}, {"add": {"id": "10001"}}].
	 */
	@Override
	public void changeComponent(String removeComponent, String addComponent) {
		JSONArray local = copy(fields.optJSONArray("components"));
		String remove = blankToNull(removeComponent);
		String add = blankToNull(addComponent);
		if (remove != null) {
			local = withoutId(local, remove);
		}
		if (add != null && !ids(local).contains(Long.valueOf(add))) {
			local.put(idRef(add));
		}
		localPut("components", local);
		if (direct("components")) {
			pendingPut("components", copy(local));
			return;
		}
		if (remove != null) {
			addOperation("components", MetadataOperations.REMOVE, idRef(remove));
		}
		if (add != null) {
			addOperation("components", MetadataOperations.ADD, idRef(add));
		}
	}

	// ------------------------------------------------------------------ labels

	/**
	 * A new list on every call; empty when the issue has no labels.
	 */
	@Override
	public Collection<String> getLabels() {
		List<String> labels = new ArrayList<String>();
		JSONArray array = fields.optJSONArray("labels");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				String label = array.optString(i, null);
				if (label != null) {
					labels.add(label);
				}
			}
		}
		return labels;
	}

	@Override
	public void setLabels(String... labels) {
		JSONArray array = new JSONArray();
		if (labels != null) {
			for (String label : labels) {
				if (label != null && label.trim().length() > 0 && !contains(array, label)) {
					array.put(label);
				}
			}
		}
		setField("labels", array);
	}

	/**
	 * Replaces one label by another: the first argument is the label to remove, the second the
	 * one to add. Either may be null or blank for none.
	 */
	@Override
	public void updateLabels(String removeLabel, String addLabel) {
		String oldLabel = blankToNull(removeLabel);
		String newLabel = blankToNull(addLabel);
		JSONArray local = new JSONArray();
		for (String label : getLabels()) {
			if (!label.equals(oldLabel)) {
				local.put(label);
			}
		}
		if (newLabel != null && !contains(local, newLabel)) {
			local.put(newLabel);
		}
		localPut("labels", local);
		if (direct("labels")) {
			pendingPut("labels", copy(local));
			return;
		}
		if (oldLabel != null) {
			addOperation("labels", MetadataOperations.REMOVE, oldLabel);
		}
		if (newLabel != null) {
			addOperation("labels", MetadataOperations.ADD, newLabel);
		}
	}

	@Override
	public void copyLabels(IIssueBean toBean) {
		Collection<String> labels = getLabels();
		toBean.setLabels(labels.toArray(new String[labels.size()]));
	}

	// ------------------------------------------------------------------ custom fields

	/**
	 * Takes a Field or a field id. Date and date-time fields give a Timestamp, number fields a
	 * Double, option and user values their value or name, arrays a list of such values, anything
	 * else its text; null when the issue has no value.
	 */
	@Override
	public Object getCustomFieldValue(Object fieldOrId) {
		if (fieldOrId == null) {
			return null;
		}
		String fieldId;
		String type = null;
		if (fieldOrId instanceof Field) {
			Field field = (Field) fieldOrId;
			fieldId = field.getId();
			FieldSchema schema = field.getSchema();
			if (schema != null) {
				type = schema.getType();
			}
		} else {
			fieldId = fieldOrId.toString();
		}
		if (fieldId == null || !fields.has(fieldId) || fields.isNull(fieldId)) {
			return null;
		}
		return convert(fields.opt(fieldId), type);
	}

	@Override
	public Object getValue(Object fieldId) {
		return getCustomFieldValue(fieldId);
	}

	// ------------------------------------------------------------------ worklogs

	@Override
	public boolean hasWorklog() {
		Long spent = getTimeSpent();
		if (spent != null && spent > 0) {
			return true;
		}
		JSONObject worklog = fields.optJSONObject("worklog");
		if (worklog != null && worklog.optInt("total", 0) > 0) {
			return true;
		}
		return worklogs().length() > 0;
	}

	@Override
	public boolean hasWorklogStartDate() {
		return getEarlyWorklogStartDate() != null;
	}

	/**
	 * The earliest start among the issue's worklogs, or null when none has one.
	 */
	@Override
	public Calendar getEarlyWorklogStartDate() {
		DateTime earliest = null;
		JSONArray logs = worklogs();
		for (int i = 0; i < logs.length(); i++) {
			DateTime started = parseDateTime(string(logs.optJSONObject(i), "started"));
			if (started != null && (earliest == null || started.isBefore(earliest))) {
				earliest = started;
			}
		}
		return RestUtil.convertToCalendar(earliest);
	}

	/**
	 * A JSON array of the worklogs, each {"Id", "Author" (user name), "AuthorName" (display name),
	 * "Started" (epoch ms), "TimeSpent" (seconds), "Comment"}; null when there are none.
	 */
	@Override
	public String serializeWorkLogsToJson() {
		JSONArray logs = worklogs();
		if (logs.length() == 0) {
			return null;
		}
		JSONArray result = new JSONArray();
		try {
			for (int i = 0; i < logs.length(); i++) {
				JSONObject log = logs.optJSONObject(i);
				if (log == null) {
					continue;
				}
				JSONObject o = new JSONObject();
				o.put("Id", string(log, "id"));
				JSONObject author = log.optJSONObject("author");
				if (author != null) {
					o.put("Author", string(author, "name"));
					o.put("AuthorName", string(author, "displayName"));
				}
				DateTime started = parseDateTime(string(log, "started"));
				if (started != null) {
					o.put("Started", started.getMillis());
				}
				o.put("TimeSpent", log.optLong("timeSpentSeconds", 0));
				String comment = string(log, "comment");
				if (comment != null) {
					o.put("Comment", comment);
				}
				result.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	// ------------------------------------------------------------------ writes

	/**
	 * Sends the collected changes. A new issue is created through the factory and this bean then
	 * wraps the created issue.
	 */
	@Override
	public void store() throws ApiException {
		if (issue == null) {
			IIssueBean createdBean;
			try {
				createdBean = factory.createIssue(this);
			} catch (Exception e) {
				throw e instanceof ApiException ? (ApiException) e : new ApiException(e);
			}
			Object created = createdBean == null ? null : createdBean.getAdapter(Issue.class);
			if (created instanceof Issue) {
				adopt((Issue) created);
			}
			return;
		}
		try {
			save();
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	/**
	 * Same as store() with failures left unchecked (RestClientException and the like). Jira
	 * decides itself whether to send notification mails, so the flag is not passed on.
	 */
	@Override
	public void updateIssue(boolean sendMail) {
		if (issue == null) {
			try {
				store();
			} catch (ApiException e) {
				throw new IllegalStateException(e.getCause());
			}
			return;
		}
		save();
	}

	/**
	 * Moves the issue to the status newStatusId through the first workflow transition available
	 * now that leads there. The second argument, the status the caller saw, is not needed: the
	 * transitions Jira offers already start from the current status. True when the issue is in
	 * the wanted status afterwards, false when no transition leads there.
	 */
	@Override
	public boolean changeStatus(String statusId, String oldStatusId) {
		String newStatusId = blankToNull(statusId);
		if (newStatusId == null || issue == null) {
			return false;
		}
		if (newStatusId.equals(getStatusId())) {
			return true;
		}
		String idOrKey = idOrKey();
		for (Transition transition : factory.getIssueClient().getTransitions(idOrKey).claim()) {
			Long to = transition.getToStatusId();
			if (to != null && newStatusId.equals(to.toString())) {
				factory.getIssueClient().transition(idOrKey, String.valueOf(transition.getId())).claim();
				localPut("status", idRef(newStatusId));
				written();
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteIssue(boolean deleteSubtasks) throws ApiException {
		if (issue == null) {
			return;
		}
		try {
			factory.obvelinIssueRestClient.deleteIssue(idOrKey(), deleteSubtasks).claim();
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
		factory.evictIssue(issue.getId(), issue.getKey());
	}

	/**
	 * The "fields" object for POST issue: every value set on this bean, with the estimates as
	 * time tracking.
	 */
	public JSONObject toCreateFields() {
		JSONObject create = copy(pendingFields);
		try {
			if (pendingTimetracking != null) {
				create.put("timetracking", copy(pendingTimetracking));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return create;
	}

	/**
	 * One PUT issue/{id} with the collected "fields" (time tracking included) and "update"
	 * members, then the worklog for
	 * added time spent and the status transition, then the cache eviction.
	 */
	private void save() {
		boolean wrote = false;
		try {
			JSONObject body = new JSONObject();
			JSONObject plain = toCreateFields();
			if (plain.length() > 0) {
				body.put("fields", plain);
			}
			if (pendingUpdate.length() > 0) {
				body.put("update", pendingUpdate);
			}
			if (body.length() > 0) {
				factory.getIssueClient().updateIssue(idOrKey(), body).claim();
				wrote = true;
			}
			pendingFields = new JSONObject();
			pendingUpdate = new JSONObject();
			pendingTimetracking = null;
			if (pendingTimeSpent > 0) {
				JSONObject worklog = new JSONObject();
				worklog.put("timeSpentSeconds", pendingTimeSpent);
				worklog.put("started", new DateTime().toString(JIRA_DATE_TIME));
				Map<String, String> params = new HashMap<String, String>();
				params.put("adjustEstimate", GanttConstants.ADJUST_ESTIMATE_LEAVE);
				factory.getIssueClient().addWorklog(idOrKey(), worklog, params).claim();
				pendingTimeSpent = 0;
				wrote = true;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			if (wrote) {
				written();
			}
		}
		if (pendingStatusId != null) {
			String statusId = pendingStatusId;
			pendingStatusId = null;
			changeStatus(statusId, getStatusId());
		}
	}

	/**
	 * After a write: the cached copies are stale, and this bean reports the write time as its
	 * update time.
	 */
	private void written() {
		factory.evictIssue(issue.getId(), issue.getKey());
		updated = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Wraps the issue created for this bean: its values replace the local ones.
	 */
	private void adopt(Issue created) {
		this.issue = created;
		this.fields = created.getFieldsJson();
		this.fieldsCopied = false;
		this.pendingFields = new JSONObject();
		this.pendingUpdate = new JSONObject();
		this.pendingTimetracking = null;
		this.pendingTimeSpent = 0;
		this.key = null;
		this.project = null;
		this.assigneeLoaded = false;
		this.reporterLoaded = false;
		this.parent = null;
		this.subTasks = null;
	}

	private String idOrKey() {
		return issue.getId() != null ? issue.getId().toString() : issue.getKey();
	}

	// ------------------------------------------------------------------ change collection

	/**
	 * A plain value: into the local copy and into the "fields" of the next PUT (null clears).
	 */
	private void setField(String name, Object value) {
		localPut(name, value);
		pendingPut(name, value instanceof JSONArray ? copy((JSONArray) value) : value);
		pendingUpdate.remove(name);
	}

	private void pendingPut(String name, Object value) {
		try {
			pendingFields.put(name, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A null value removes the entry from the local copy, so getters see no value.
	 */
	private void localPut(String name, Object value) {
		if (!fieldsCopied) {
			fields = copy(fields);
			fieldsCopied = true;
		}
		try {
			if (value == null) {
				fields.remove(name);
			} else {
				fields.put(name, value);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Whether a list field goes as a whole into "fields": always for a new issue (creation takes
	 * no operations), and when the field is already there.
	 */
	private boolean direct(String name) {
		return issue == null || pendingFields.has(name);
	}

	/**
	 * Appends {op: value} to update[name], e.g. "labels": [{"add": "x"}].
	 */
	private void addOperation(String name, MetadataOperations op, Object value) {
		try {
			JSONArray ops = pendingUpdate.optJSONArray(name);
			if (ops == null) {
				ops = new JSONArray();
				pendingUpdate.put(name, ops);
			}
			ops.put(new JSONObject().put(op.operation, value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * An estimate in seconds: local copy (flat field and timetracking) and fields.timetracking of
	 * the next write, as Jira duration text in whole minutes (Jira's finest unit), e.g. 5400 gives
	 * "90m". Only the estimates set are sent, so the other one is kept. A null estimate only
	 * clears the local value.
	 */
	private void setSeconds(String flatName, String trackingName, Long value) {
		localPut(flatName, value);
		localTimetracking(trackingName + "Seconds", value);
		if (value == null) {
			if (pendingTimetracking != null) {
				pendingTimetracking.remove(trackingName);
			}
			return;
		}
		try {
			if (pendingTimetracking == null) {
				pendingTimetracking = new JSONObject();
			}
			pendingTimetracking.put(trackingName, Math.round(value / 60.0) + "m");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void localTimetracking(String name, Long value) {
		JSONObject tracking = copy(fields.optJSONObject("timetracking"));
		try {
			if (value == null) {
				tracking.remove(name);
			} else {
				tracking.put(name, value);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		localPut("timetracking", tracking);
	}

	// ------------------------------------------------------------------ reading helpers

	/**
	 * Seconds from the flat field (e.g. "timeestimate"), else from timetracking; null when
	 * neither is there.
	 */
	private Long seconds(String flatName, String trackingName) {
		if (fields.has(flatName) && !fields.isNull(flatName)) {
			return fields.optLong(flatName);
		}
		JSONObject tracking = fields.optJSONObject("timetracking");
		if (tracking != null && tracking.has(trackingName) && !tracking.isNull(trackingName)) {
			return tracking.optLong(trackingName);
		}
		return null;
	}

	private JSONArray worklogs() {
		JSONObject worklog = fields.optJSONObject("worklog");
		JSONArray logs = worklog == null ? null : worklog.optJSONArray("worklogs");
		return logs == null ? new JSONArray() : logs;
	}

	/**
	 * A user object of the issue as a bean; its data comes with the issue, so nothing is fetched
	 * unless the object cannot be read.
	 */
	private IUserBean user(JSONObject json) {
		if (json == null) {
			return null;
		}
		try {
			return factory.wrap(new UserJsonParser().parse(json));
		} catch (Exception e) {
			String name = string(json, "name");
			if (name == null) {
				return null;
			}
			try {
				return factory.getUserObject(name);
			} catch (Exception e2) {
				e2.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Text of o[name], or null when o is null or the value is absent or JSON null.
	 */
	private static String string(JSONObject o, String name) {
		if (o == null || !o.has(name) || o.isNull(name)) {
			return null;
		}
		return o.optString(name, null);
	}

	private static String blankToNull(String s) {
		if (s == null || s.trim().length() == 0 || "-1".equals(s.trim())) {
			return null;
		}
		return s.trim();
	}

	/**
	 * {"id": id}, or null for a null id.
	 */
	private static JSONObject idRef(String id) {
		if (id == null) {
			return null;
		}
		try {
			return new JSONObject().put("id", id);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * {"name": userName}, or null for no user (null, blank or "-1").
	 */
	private static JSONObject userRef(String userName) {
		String name = blankToNull(userName);
		if (name == null) {
			return null;
		}
		try {
			return new JSONObject().put("name", name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The numeric "id" of each object in the array, in order; unreadable entries are skipped.
	 */
	private static List<Long> ids(JSONArray array) {
		List<Long> ids = new ArrayList<Long>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				String id = string(array.optJSONObject(i), "id");
				if (id != null) {
					try {
						ids.add(Long.valueOf(id));
					} catch (NumberFormatException e) {
						// not an id
					}
				}
			}
		}
		return ids;
	}

	private static JSONArray withoutId(JSONArray array, String id) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null || !id.equals(string(o, "id"))) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.optString(i, null))) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject copy(JSONObject o) {
		if (o == null) {
			return new JSONObject();
		}
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONArray copy(JSONArray a) {
		if (a == null) {
			return new JSONArray();
		}
		try {
			return new JSONArray(a.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A custom field value by its schema type ("datetime", "date", "number", ...; null when
	 * unknown).
	 */
	private static Object convert(Object raw, String type) {
		if (raw == null || raw == JSONObject.NULL) {
			return null;
		}
		if ("datetime".equals(type) || "date".equals(type)) {
			return timestamp(raw.toString());
		}
		if ("number".equals(type)) {
			if (raw instanceof Number) {
				return ((Number) raw).doubleValue();
			}
			try {
				return Double.valueOf(raw.toString());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (raw instanceof Number) {
			return ((Number) raw).doubleValue();
		}
		if (raw instanceof JSONObject) {
			JSONObject o = (JSONObject) raw;
			for (String name : new String[] { "value", "name", "key", "id" }) {
				String s = string(o, name);
				if (s != null) {
					return s;
				}
			}
			return o.toString();
		}
		if (raw instanceof JSONArray) {
			JSONArray a = (JSONArray) raw;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++) {
				Object item = convert(a.opt(i), null);
				if (item != null) {
					list.add(item);
				}
			}
			return list;
		}
		if (raw instanceof Boolean) {
			return raw;
		}
		return raw.toString();
	}

	/** Jira's date-time text, e.g. 2024-03-01T09:30:00.000+0100. */
	static final DateTimeFormatter JIRA_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Jira date-time text, ISO text, or a bare date (start of that day in the server time zone);
	 * null when the text is none of these.
	 */
	private static DateTime parseDateTime(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		if (text.length() == 10) {
			try {
				return LocalDate.parse(text).toDateTimeAtStartOfDay();
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		try {
			return JIRA_DATE_TIME.withOffsetParsed().parseDateTime(text);
		} catch (IllegalArgumentException e) {
			try {
				return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
			} catch (IllegalArgumentException e2) {
				return null;
			}
		}
	}

	private static Timestamp timestamp(String text) {
		return RestUtil.convertToTimestamp(parseDateTime(text));
	}
}
