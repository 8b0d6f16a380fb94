/*
 * Manages dependency links between issues through the RestAdapterFactory singleton. It registers
 * the four dependency link types, reads outward links (to the issues this one depends on) and
 * inward links (to the issues depending on it) to derive dates, key strings and chart entries, and
 * creates or removes links after a cycle check. initDependencyLink must run first, because
 * addTaskDependency and deleteTaskDependency read the link type id it stores on each
 * DependencyLinkType constant and do nothing while that id is null. The date helpers take the
 * latest date given by completed predecessors of the relevant link kinds.
 */
package com.obvelin.jira.util;

import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.loader.IIssueLoader;
import com.obvelin.jira.loader.ProjectIssuesLoader;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.plugins.GanttConstants;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DependencyUtil {

	/**
	 * Creates the link types when they are absent and then loads their ids. A failure while
	 * creating is printed, and the id loading still runs afterwards.
	 */
	public static void initDependencyLink() {
		RestAdapterFactory factory = RestAdapterFactory.getInstance();
		Map<String, IssuelinksType> types = factory.getIssueLinkTypes();
		try {
			// Only the FS type's presence is tested: if it exists, none of the four types is
			// created, whatever the state of the other three.
			if (!types.containsKey(GanttConstants.SOYA_GANTT_FS_DEPENDENCY)) {
				factory.createIssueLinkType(GanttConstants.SOYA_GANTT_FS_DEPENDENCY,
						"FS-depends on", //$NON-NLS-1$
						"is FS-depended by"); //$NON-NLS-1$
				factory.createIssueLinkType(GanttConstants.SOYA_GANTT_FF_DEPENDENCY,
						"FF-depends on", //$NON-NLS-1$
						"is FF-depended by"); //$NON-NLS-1$
				factory.createIssueLinkType(GanttConstants.SOYA_GANTT_SF_DEPENDENCY,
						"SF-depends on", //$NON-NLS-1$
						"is SF-depended by"); //$NON-NLS-1$
				factory.createIssueLinkType(GanttConstants.SOYA_GANTT_SS_DEPENDENCY,
						"SS-depends on", //$NON-NLS-1$
						"is SS-depended by"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The types are fetched again so that types created just above are included when their ids
		// are stored.
		initDependencyLinkType(factory.getIssueLinkTypes());

	}

	/**
	 * Writes each link type's server id onto the matching DependencyLinkType constant, which is
	 * static state shared by every caller. A constant whose name is not in the map keeps its
	 * previous id. A non-numeric id ends the loop at that point with a printed exception.
	 */
	static void initDependencyLinkType(Map<String, IssuelinksType> types) {
		try {
			for (DependencyLinkType d : DependencyLinkType.values()) {
				IssuelinksType type = types.get(d.getLinkTypeName());
				if (type != null) {
					d.setIssueLinkTypeId(Long.parseLong(type.getId()));
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true on the first outward link of any of the four dependency types whose destination
	 * is completed. Returns false when there are no links.
	 */
	public static boolean hasCompletedDependedIssue(IIssueBean issue) {
		Collection<ILinkBean> links = RestAdapterFactory.getInstance()
				.getOutwardLinks(issue.getId());
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			String linkName = issueLink.getLinkTypeName();
			if ((GanttConstants.SOYA_GANTT_FS_DEPENDENCY.equals(linkName)
					|| GanttConstants.SOYA_GANTT_FF_DEPENDENCY.equals(linkName)
					|| GanttConstants.SOYA_GANTT_SF_DEPENDENCY.equals(linkName)
					|| GanttConstants.SOYA_GANTT_SS_DEPENDENCY.equals(linkName))
					&& GanttUtil.isCompleted(issueLink.getDestinationObject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the earliest start allowed by completed predecessors. An SS link offers the
	 * predecessor's start, or failing that its end or resolution date taken back by its duration.
	 * An FS link offers its end or resolution date. The latest offer wins, and the result is null
	 * when no completed predecessor gives a date. Predecessors missing from the list are built
	 * with ProjectIssuesLoader.createTaskModel.
	 */
	public static Calendar getDependentCompletedStartDate(
			GanttScheduler ganttScheduler, IIssueBean issue,
			JiraTaskList list) {
		Calendar startDate = null;
		IIssueLoader loader = new ProjectIssuesLoader();

		Collection<ILinkBean> links = RestAdapterFactory.getInstance()
				.getOutwardLinks(issue.getId());
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			JiraTask jiraTask = null;
			String linkName = issueLink.getLinkTypeName();
			if (GanttConstants.SOYA_GANTT_SS_DEPENDENCY.equals(linkName)) {
				IIssueBean target = issueLink.getDestinationObject();
				Long targetId = target.getId();
				// The source-id test keeps only links whose source is this issue itself.
				if (GanttUtil.isCompleted(target)
						&& issue.getId().equals(issueLink.getSourceId())) {
					// The list is keyed by text, so the numeric id is turned into a string: id
					// 10042 is looked up as "10042".
					jiraTask = list.findById(targetId + ""); //$NON-NLS-1$
					if (jiraTask == null) {
						jiraTask = loader.createTaskModel(ganttScheduler,
								target, list);
					}
					Calendar earliestDate = jiraTask.getStartDate();
					if (earliestDate == null) {
						Calendar endTime = jiraTask.getEndDate();
						if (endTime == null) {
							Timestamp timestamp = target.getResolutionDate();
							if (timestamp != null) {
								endTime = GregorianCalendar.getInstance();
								endTime.setTime(timestamp);
							}
						}
						if (endTime != null) {
							// With no start date known, the start is estimated by going back from
							// the end by the task's duration in NEGATIVE_DIRECTION.
							earliestDate = ganttScheduler.calcGanttDate(endTime,
									jiraTask.getDuration(), GanttUtil.NEGATIVE_DIRECTION, issue, false);
						}
					}
					if (earliestDate != null
							&& (startDate == null || startDate
									.before(earliestDate))) {
						// Cloned so that the one-second shift at the end leaves the predecessor's
						// own calendar unchanged.
						startDate = (Calendar) earliestDate.clone();
					}
				}
			}
			if (GanttConstants.SOYA_GANTT_FS_DEPENDENCY.equals(linkName)) {
				IIssueBean target = issueLink.getDestinationObject();
				Long targetId = target.getId();
				if (GanttUtil.isCompleted(target)
						&& issue.getId().equals(issueLink.getSourceId())) {
					if (jiraTask == null) {
						jiraTask = list.findById(targetId + ""); //$NON-NLS-1$
						if (jiraTask == null) {
							jiraTask = loader.createTaskModel(ganttScheduler,
									target, list);
						}
					}
					Calendar targetEndDate = jiraTask.getEndDate();
					if (targetEndDate == null) {
						Timestamp timestamp = target.getResolutionDate();
						if (timestamp != null) {
							targetEndDate = GregorianCalendar.getInstance();
							targetEndDate.setTime(timestamp);
						}
					}
					if (targetEndDate != null
							&& (startDate == null || startDate
									.before(targetEndDate))) {
						startDate = (Calendar) targetEndDate.clone();
					}
				}
			}
		}
		// A start that falls on the end-of-day time moves one second forward, so it lands after
		// the predecessor's finish and not on the same instant.
		if (startDate != null && DateTimeUtil.isEndOfDayTime(startDate)) {
			startDate.add(Calendar.SECOND, 1);
		}
		return startDate;
	}

	/**
	 * Mirrors getDependentCompletedStartDate for the end date. An SF link offers the predecessor's
	 * start, or one estimated back from its end or resolution date. An FF link offers the
	 * predecessor's end date only, with no fallback to the resolution date. The latest offer wins.
	 */
	public static Calendar getDependentCompletedEndDate(
			GanttScheduler ganttScheduler, IIssueBean issue,
			JiraTaskList list) {
		Calendar endDate = null;
		IIssueLoader loader = new ProjectIssuesLoader();

		Collection<ILinkBean> links = RestAdapterFactory.getInstance()
				.getOutwardLinks(issue.getId());
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			String linkName = issueLink.getLinkTypeName();
			JiraTask jiraTask = null;
			if (GanttConstants.SOYA_GANTT_SF_DEPENDENCY.equals(linkName)) {
				IIssueBean target = issueLink.getDestinationObject();
				Long targetId = target.getId();
				if (GanttUtil.isCompleted(target)
						&& issue.getId().equals(issueLink.getSourceId())) {
					jiraTask = list.findById(targetId + ""); //$NON-NLS-1$
					if (jiraTask == null) {
						jiraTask = loader.createTaskModel(ganttScheduler,
								target, list);
					}
					Calendar earliestDate = jiraTask.getStartDate();
					if (earliestDate == null) {
						Calendar endTime = jiraTask.getEndDate();
						if (endTime == null) {
							Timestamp timestamp = target.getResolutionDate();
							if (timestamp != null) {
								endTime = GregorianCalendar.getInstance();
								endTime.setTime(timestamp);
							}
						}
						if (endTime != null) {
							earliestDate = ganttScheduler.calcGanttDate(endTime,
									jiraTask.getDuration(), GanttUtil.NEGATIVE_DIRECTION, issue, false);
						}
					}
					// A null candidate can replace only a null endDate. Any later candidate with a
					// date still wins, so a null result means no completed SF or FF predecessor
					// supplied one.
					if (endDate == null
							|| (earliestDate != null && endDate
									.before(earliestDate))) {
						// Cloned so the one-second shift below leaves the predecessor's own
						// calendar alone.
						endDate = earliestDate == null ? null : (Calendar) earliestDate.clone();
					}
				}
			}
			if (GanttConstants.SOYA_GANTT_FF_DEPENDENCY.equals(linkName)) {
				IIssueBean target = issueLink.getDestinationObject();
				Long targetId = target.getId();
				if (GanttUtil.isCompleted(target)
						&& issue.getId().equals(issueLink.getSourceId())) {
					if (jiraTask == null) {
						jiraTask = list.findById(targetId + ""); //$NON-NLS-1$
						if (jiraTask == null) {
							jiraTask = loader.createTaskModel(ganttScheduler,
									target, list);
						}
					}
					Calendar targetEndDate = jiraTask.getEndDate();
					if (endDate == null
							|| (targetEndDate != null && endDate
									.before(targetEndDate))) {
						endDate = targetEndDate == null ? null : (Calendar) targetEndDate.clone();
					}
				}
			}
		}
		// An end that falls on the beginning-of-day time moves back one second, into the end of
		// the previous day.
		if (endDate != null && DateTimeUtil.isBeginningOfDayTime(endDate)) {
			endDate.add(Calendar.SECOND, -1);
		}
		return endDate;
	}

	/**
	 * Builds one chart link entry in which both ids are stored as strings and the type as a
	 * number. For from 5, to 7 and type 1, the entry holds "5", "7" and 1.
	 */
	@SuppressWarnings("unchecked")
	static JSONObject createDependencyJson(Long from, Long to, Integer type) {

		JSONObject jo = new JSONObject();
		jo.put(GanttConstants.GANTT_CHART_LINK_FROM, from + ""); //$NON-NLS-1$
		jo.put(GanttConstants.GANTT_CHART_LINK_TO, to + ""); //$NON-NLS-1$
		jo.put(GanttConstants.GANTT_CHART_LINK_TYPE, type);
		return jo;
	}

	/**
	 * Both ids and the link type value arrive as numeric strings, and bad text throws
	 * NumberFormatException. The method returns null when the link is created or when the type has
	 * no stored id. When the link would close a cycle, it returns the JSON key array of that cycle
	 * path instead.
	 */
	public static String addTaskDependency(String from, String to,
			String linkType) throws ApiException {

		Long type = DependencyLinkType.getDependencyLinkType(
				Integer.parseInt(linkType)).getIssueLinkTypeId();
		if (type != null) {
			long toIssue = Long.parseLong(to);
			long fromIssue = Long.parseLong(from);
			// check cycle dependency
			List<IIssueBean> issues = getTransitive(toIssue, fromIssue);
			// A non-empty path means "from" already depends on "to" through inward dependency
			// links, so the new link would close a cycle. Its keys are returned and no link is
			// created.
			if (issues.size() > 0) {
				return JsonUtil.issueToKeyArray(issues);
			}
			// The arguments are passed as (to, from), the same order getIssueLink uses in
			// deleteTaskDependency, so the link made here is the one that method finds.
			RestAdapterFactory.getInstance().createIssueLink(toIssue, fromIssue, type);
		}
		return null;
	}

	/**
	 * Called with (to, from), it searches from "to" along inward dependency links for an issue
	 * whose source is "from".
	 */
	static List<IIssueBean> getTransitive(long from, long to) {
		TransitiveCollector collector = new TransitiveCollector();
		return collector.collect(from, to);
	}

	/**
	 * Collector for transitive (cycle) dependency, like: [A -> C, C -> D, D ->
	 * A]
	 */
	static class TransitiveCollector {
		/**
		 * Holds the path from the start issue to the issue being visited, popping each issue whose
		 * branch fails. For inward links A←B and B←C, collect(A, C) leaves [A, B]. The target
		 * issue itself is never pushed.
		 */
		protected Stack<IIssueBean> stack = new Stack<IIssueBean>();

		List<IIssueBean> collect(long from, long to) {
			// The done set is fresh for each call. On success the live stack is returned, not a
			// copy.
			if (doCollect(from, to, new HashSet<Long>())) {
				return stack;
			}
			// The shared empty list is immutable, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}

		/**
		 * Walks inward dependency links from "from" towards their sources. An issue seen before
		 * is not walked again.
		 */
		boolean doCollect(long from, long to, Collection<Long> done) {
			// Remembering visited issues makes the walk end even when the existing links already
			// form loops.
			if (done.contains(from)) {
				return false;
			}
			done.add(from);
			IIssueBean issue = RestAdapterFactory.getInstance().getIssueObject(from);
			stack.push(issue);
			Collection<ILinkBean> links = RestAdapterFactory.getInstance()
					.getInwardLinks(from);
			for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
				ILinkBean issueLink = lit.next();
				// Only links whose type name matches a DependencyLinkType take part in the walk.
				// Other issue links are ignored.
				for (DependencyLinkType t : DependencyLinkType.values()) {
					if (issueLink.getLinkTypeName().equals(t.getLinkTypeName())) {
						long source = issueLink.getSourceId();
						if (source == to) {
							return true;
						}
						if (doCollect(source, to, done)) {
							return true;
						}
					}
				}

			}
			// A dead end removes this issue from the path before the search backs up.
			stack.pop();
			return false;
		}

	}

	/**
	 * Looks up the link by (to, from), the same order addTaskDependency creates it in. When no
	 * type id is stored or no such link exists, nothing happens.
	 */
	public static void deleteTaskDependency(String from, String to,
			String typeValue) throws ApiException {

		Long linkType = DependencyLinkType.getDependencyLinkType(
				Integer.parseInt(typeValue)).getIssueLinkTypeId();
		if (linkType != null) {

			ILinkBean issueLink = RestAdapterFactory.getInstance().getIssueLink(
					Long.parseLong(to), Long.parseLong(from), linkType);
			if (issueLink != null) {
				issueLink.removeLink();
			}
		}
	}

	/**
	 * The result holds the destination ids of the outward links of that link type and is empty
	 * when none match.
	 */
	public static List<Long> getDependentTaskId(Long issueId, String linkTypeName) {
		List<Long> list = new ArrayList<Long>();
		Collection<ILinkBean> links = RestAdapterFactory.getInstance().getOutwardLinks(issueId);
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			if (issueLink.getLinkTypeName().equals(linkTypeName)) {
				list.add(issueLink.getDestinationId());
			}
		}
		return list;
	}

	/**
	 * Each successor is written as key, short name and separator. Repeats are skipped and the
	 * trailing separator is cut; the result is empty when there are no successors.
	 */
	public static String getSuccessorsKeys(IIssueBean issue, char separator) {
		String linkedKeys = ""; //$NON-NLS-1$
		Collection<ILinkBean> links = RestAdapterFactory.getInstance()
				.getInwardLinks(issue.getId());
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			for (DependencyLinkType t : DependencyLinkType.values()) {
				String type = t.getShortName();
				if (issueLink.getLinkTypeName().equals(t.getLinkTypeName())) {
					IIssueBean linkedIssue = issueLink.getSourceObject();
					String key = linkedIssue.getKey() + type + separator;
					// The substring test skips a repeat of the same key, short name and separator.
					// For keys A and B with short names x and y and separator ',', the result is
					// "Ax,By".
					if (linkedKeys.indexOf(key) == -1) {
						linkedKeys += key;
					}
				}
			}
		}

		if (!linkedKeys.equals("")) { //$NON-NLS-1$
			// The separator is a single char, so dropping the last character removes exactly the
			// trailing separator.
			linkedKeys = linkedKeys.substring(0, linkedKeys.length() - 1);
		}
		return linkedKeys;
	}

	/**
	 * Same format as getSuccessorsKeys, built from the destinations of outward links.
	 */
	public static String getPredecessorsKeys(IIssueBean issue, char separator) {
		String linkedKeys = ""; //$NON-NLS-1$
		Collection<ILinkBean> links = RestAdapterFactory.getInstance()
				.getOutwardLinks(issue.getId());
		for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
			ILinkBean issueLink = lit.next();
			for (DependencyLinkType t : DependencyLinkType.values()) {
				String type = t.getShortName();
				if (issueLink.getLinkTypeName().equals(t.getLinkTypeName())) {
					IIssueBean linkedIssue = issueLink
							.getDestinationObject();
					String key = linkedIssue.getKey() + type + separator;
					// Same duplicate rule as in getSuccessorsKeys, applied here to the
					// destinations of outward links.
					if (linkedKeys.indexOf(key) == -1) {
						linkedKeys += key;
					}
				}
			}
		}

		if (!linkedKeys.equals("")) { //$NON-NLS-1$
			linkedKeys = linkedKeys.substring(0, linkedKeys.length() - 1);
		}
		return linkedKeys;
	}

	/**
	 * Adds one chart entry for each outward link of the named type. The destination is used as
	 * "from" and this issue as "to", so the chart runs from the predecessor to this issue.
	 */
	static void addDependencyLink(JSONArray ja, IIssueBean issue,
			String linkTypeName, DependencyLinkType linkType) {
		List<Long> dependentTaskIds = getDependentTaskId(issue.getId(), linkTypeName);
		if (dependentTaskIds != null && dependentTaskIds.size() > 0) {
			for (Long dependentTaskId : dependentTaskIds) {
				ja.add(createDependencyJson(dependentTaskId, issue.getId(), linkType.getValue()));
			}
		}
	}

}
