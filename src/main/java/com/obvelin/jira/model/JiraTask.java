/*
 * Models one gantt task, usually backed by an issue, as a tree node with a parent id, child list,
 * dates, duration, completion and fixed-date flags. Duration and completion each have an explicit
 * value, set directly or by aggregation, and a local fallback that is read when the explicit value
 * is null. updateFromChildren, updateStartTime and updateEndTime roll child values up into a
 * parent, and the update methods respect a fixed start or end. The copy methods build new task
 * objects that share child lists, issue and versions with the source.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.BuildKeep;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.GanttScheduler;
import com.obvelin.jira.util.GanttUtil;
import com.obvelin.jira.util.VersionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@BuildKeep
public class JiraTask extends Item {
	/**
	 * Bit flags combined in flags; for example, a fixed start plus fixed done gives 1 | 8 = 9.
	 */
	public static final int FLAGS_FIXED_START_DATE = 1;
	public static final int FLAGS_FIXED_END_DATE = 2;
	public static final int FLAGS_FIXED_DURATION = 4;
	public static final int FLAGS_FIXED_DONE = 8;
	private int flags = 0;
	/**
	 * getDuration prefers duration; localDuration is the task's own value and the base that
	 * updateFromChildren adds children to.
	 */
	private Long duration;
	private Long localDuration;
	private java.util.List<JiraTask> childtasks;
	@XmlTransient
	private Collection<IVersionBean> parentVersions;
	private String name = "";
	private String scheduled = "Auto";
	private Calendar startDate;
	private Calendar endDate;
	private String parentId;
	/**
	 * getPercentDone prefers percentDone and falls back to localPercentDone.
	 */
	private Integer percentDone;
	private Integer localPercentDone;
	private String id;
	private String creationId;
	private Integer units;// 100%
	private IProjectBean project;
	private IIssueBean issue;

	/**
	 * id stays null until setId, and addChildren needs it set before use.
	 */
	public JiraTask(IProjectBean project) {
		childtasks = new ArrayList<JiraTask>();
		parentId = null;
		units = 100;
		this.project = project;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isFixedStartDate() {
		// Testing > 0 works because each flag is a distinct positive bit; flags can only be set,
		// never cleared, through this class.
		return (flags & FLAGS_FIXED_START_DATE) > 0;
	}

	public void setFixedStartDate() {
		flags = flags | FLAGS_FIXED_START_DATE;
	}

	public boolean isFixedEndDate() {
		return (flags & FLAGS_FIXED_END_DATE) > 0;
	}

	public void setFixedEndDate() {
		flags = flags | FLAGS_FIXED_END_DATE;
	}

	public void setFixedDuration() {
		flags = flags | FLAGS_FIXED_DURATION;
	}

	public void setFixedDone() {
		flags = flags | FLAGS_FIXED_DONE;
	}

	public IIssueBean getIssue() {
		return issue;
	}

	public void setIssue(IIssueBean issue) {
		this.issue = issue;
	}

	public String getScheduled() {
		return scheduled;
	}

	public boolean isAutoScheduled() {
		// Only the exact string "Auto" counts, and scheduled starts as "Auto", so new tasks are
		// auto-scheduled.
		return "Auto".equals(scheduled);
	}

	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}

	public Integer getUnits() {
		return units;
	}

	public void setUnits(Integer units) {
		this.units = units;
	}

	public String getCreationId() {
		return creationId;
	}

	public void setCreationId(String creationId) {
		this.creationId = creationId;
	}

	public Long getDuration() {
		if (duration != null) {
			return duration;
		}
		return localDuration;
	}

	public void setLocalDuration(long duration) {
		this.localDuration = duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public java.util.List<JiraTask> getChildtasks() {
		return childtasks;
	}

	/**
	 * Adds a child task and makes this task its parent. Proxy tasks (ids
	 * containing '-') cannot hold children.
	 * 
	 * @param child
	 */
	public void addChildren(JiraTask child) {
		// A '-' after the first character marks a proxy; the add is refused and the exception is
		// only logged. An id beginning with '-' passes, because indexOf then returns 0.
		if (id.indexOf('-') > 0) {
			try {
				throw new RuntimeException("Proxy container");
			} catch (Exception e) {
				AppLogger.log(e);
			}
			return;
		}
		String childParentId = child.getParentId();
		String myId = getId();
		// A child already under another parent is only logged; it is still attached here, because
		// its parentId is overwritten below.
		if (childParentId != null && !childParentId.equals(myId)) {
			try {
				throw new RuntimeException("Container exists:" + child.getId() + " " + child.getParentId() + " != " + getId());
			} catch (Exception e) {
				AppLogger.log(e);
			}
		}
		// add the child only once
		if (!childtasks.contains(child)) {
			childtasks.add(child);
		}
		// the child's parent id becomes this task's id
		child.setParentId(myId);
	}

	public Collection<IVersionBean> getParentVersions() {
		return parentVersions;
	}

	public void setParentVersions(Collection<IVersionBean> parentVersions) {
		this.parentVersions = parentVersions;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Integer getPercentDone() {
		if (percentDone == null) {
			return localPercentDone;
		}
		return percentDone;
	}

	/**
	 * for localPercentDone
	 * 
	 * @param percentDone
	 */
	public void setLocalPercentDone(Integer percentDone) {
		this.localPercentDone = percentDone;
	}

	/**
	 * for percentDone
	 * 
	 * @param percentDone
	 */
	public void setPercentDone(Integer percentDone) {
		this.percentDone = percentDone;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		if (startDate == null) {
			this.startDate = null;
			return;
		}
		// An existing Calendar is updated in place, so the caller's object is never stored and
		// anyone holding an earlier getStartDate result sees the change; the first assignment
		// stores a clone.
		if (this.startDate != null) {
			this.startDate.setTimeInMillis(startDate.getTimeInMillis());
		} else {
			this.startDate = (Calendar) startDate.clone();
		}
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		if (endDate == null) {
			this.endDate = null;
			return;
		}
		if (this.endDate != null) {
			this.endDate.setTimeInMillis(endDate.getTimeInMillis());
		} else {
			this.endDate = (Calendar) endDate.clone();
		}
	}

	/**
	 * Widens the start to the earlier of both starts using DateTimeUtil.minDate. When the end is
	 * fixed and that start is not before it, the start becomes one second before the end instead:
	 * end 10:00:00 with a minimum start of 10:00:00 gives 09:59:59.
	 */
	public void updateStartTime(JiraTask other) {
		Calendar minStartDate = DateTimeUtil.minDate(startDate, other.getStartDate());
		if (minStartDate != null) {
			if (isFixedEndDate()) {
				Calendar end = getEndDate();
				if (end != null) {
					if (minStartDate.compareTo(end) >= 0) {
						minStartDate = (Calendar) end.clone();
						minStartDate.add(Calendar.SECOND, -1);
						startDate = minStartDate;
						return;
					}
				}
			}
			startDate = (Calendar) minStartDate.clone();
		}
	}

	/**
	 * Mirrors updateStartTime: the end widens to the later of both ends, and with a fixed start an
	 * end at or before it is moved one second after the start.
	 */
	public void updateEndTime(JiraTask other) {
		Calendar maxEndDate = DateTimeUtil.maxDate(endDate, other.getEndDate());
		if (maxEndDate != null) {
			if (isFixedStartDate()) {
				Calendar start = getStartDate();
				if (start != null) {
					if (maxEndDate.compareTo(start) <= 0) {
						maxEndDate = (Calendar) start.clone();
						maxEndDate.add(Calendar.SECOND, 1);
						endDate = maxEndDate;
						return;
					}
				}
			}
			endDate = (Calendar) maxEndDate.clone();
		}
	}

	/**
	 * Only the explicit duration fields are summed and localDuration is ignored; 3 plus null stays
	 * 3, and null plus 5 becomes 5.
	 */
	public void addWorkingDuration(JiraTask other) {
		if (duration == null) {
			duration = other.duration;
		} else {
			if (other.duration != null) {
				duration += other.duration;
			}
		}
	}

	/**
	 * Version containers and leaf tasks are left alone. Otherwise the duration becomes
	 * localDuration plus each child's getDuration, skipping nulls: local null with children 4,
	 * null and 6 gives 10. An exception from any step is printed and leaves both fields unchanged.
	 */
	public void updateFromChildren(GanttScheduler scheduler) {
		try {
			if (getId().startsWith(VersionUtil.VERSION_ID_PREFIX) || childtasks.size() == 0) {
				return;
			}
			Long totalDuration = localDuration;
			for (JiraTask child : childtasks) {
				if (totalDuration == null) {
					totalDuration = child.getDuration();
				} else {
					Long childDuration = child.getDuration();
					if (childDuration != null) {
						totalDuration += childDuration;
					}
				}
			}
			// The scheduler runs before duration is assigned, so it sees this task's previous
			// duration.
			percentDone = (int) Math.round(scheduler.calculateParentCompletePercent(this, childtasks));
			duration = totalDuration;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The project is taken from the first source that has one: the explicit project, then the
	 * issue's project, then the first child resolving one recursively; otherwise null.
	 */
	public IProjectBean getProject() {
		if (project != null) {
			return project;
		}
		IIssueBean issue = getIssue();
		if (issue != null) {
			return issue.getProjectObject();
		}
		for (JiraTask jiraTask : getChildtasks()) {
			if (jiraTask != null) {
				IProjectBean childProject = jiraTask.getProject();
				if (childProject != null) {
					return childProject;
				}
			}
		}
		return null;
	}

	/**
	 * Calendar.equals also compares calendar settings such as time zone, not only the instant.
	 */
	public boolean isMilestone() {
		if (endDate != null) {
			return endDate.equals(startDate);
		}
		return false;
	}

	/**
	 * The dates are cloned, but the children are the same objects as other's. localDuration, flags
	 * and identity fields are not copied.
	 */
	public void cloneTime(JiraTask other) {
		if (other.startDate != null) {
			startDate = (Calendar) other.startDate.clone();
		} else {
			startDate = null;
		}
		if (other.endDate != null) {
			endDate = (Calendar) other.endDate.clone();
		} else {
			endDate = null;
		}
		childtasks.clear();
		childtasks.addAll(other.getChildtasks());
		duration = other.duration;
		localPercentDone = other.localPercentDone;
		percentDone = other.percentDone;
	}

	/**
	 * Copies this task's content; the copy gets a key built from this task's id.
	 * 
	 * @return the copy
	 */
	public JiraTask taskCopy() {
		return deepContentCopy(this);
	}

	/**
	 * The copy gets this parent's id but is not added to the parent's child list.
	 */
	public JiraTask deepCopyChild(JiraTask parent) {
		JiraTask child = deepContentCopy(this);
		child.parentId = parent.getId();
		return child;
	}

	/**
	 * The copy's project comes from orig's getProject fallbacks, and its id is rebuilt by
	 * GanttUtil.buildTaskKey. Issue, parentVersions and children are shared references.
	 * localDuration, flags and creationId keep their defaults.
	 */
	public static JiraTask deepContentCopy(JiraTask orig) {
		JiraTask cpy = new JiraTask(orig.getProject());
		cpy.cloneTime(orig);
		cpy.duration = orig.duration;
		cpy.name = orig.name;
		cpy.parentVersions = orig.parentVersions;
		cpy.units = orig.units;
		cpy.scheduled = orig.scheduled;
		cpy.id = GanttUtil.buildTaskKey(orig.id);
		cpy.percentDone = orig.percentDone;
		cpy.issue = orig.issue;
		return cpy;
	}
}
