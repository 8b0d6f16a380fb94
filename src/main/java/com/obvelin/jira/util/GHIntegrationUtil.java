/*
 * Every sprint, rank, parent-version, parent-component and start/end-date query here gets a fixed
 * inert answer: queries report no relation, not granted, not enabled or no value, and setters and
 * rank calls leave their arguments untouched. The two nested classes apply the same pattern to
 * sprint-level calls, so nothing in this class reads or changes shared state.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.module.Module;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;

/**
 * GreenHopper integration stub: every operation does nothing and returns an
 * empty or null result.
 */
public class GHIntegrationUtil {


	/**
	 * Returns the immutable empty map from Collections, so reads find no version relation and any
	 * attempt to put into the result throws UnsupportedOperationException.
	 */
	public static Map<Long, Long> findSPVersionRelations(Set<Long> versionIds) {
		return Collections.emptyMap();
	}

	public static boolean isProjectGranted(Long id) {
		return false;
	}

	public static boolean isGreenHopperEnabled() {
		return false;
	}

	public static String getGHNonWorkingDays() {
		return null;
	}

	public static void setGHEndDate(IVersionBean versionBean, Date date) {
	}

	public static void setGHStartDate(IVersionBean version, Date date) {
	}

	public static void setParentVersion(long parentId, Long id) {
	}

	public static void setParentComponent(IProjectBean project,
										  Long parentComponentId, Long componentId) {
	}

	public static IComponentBean findParentComponent(IComponentBean comp, IProjectBean project) {
		return null;
	}

	public static IVersionBean findParentVersion(IVersionBean version) {
		return null;
	}

	public static Date getGHStartDate(IProjectBean project, IVersionBean version) {
		return null;
	}

	public static Date getGHEndDate(IProjectBean projectBean, IVersionBean version) {
		return null;
	}

	/**
	 * Yields the text of an empty JSON array rather than null, so the result can be embedded
	 * directly where a JSON list is expected.
	 */
	public static Object toSprintsJson(Module module, Collection<Object> sprints) {
		return new JSONArray().toString();
	}

	public static Object toSprintsId(Object sprintsObject) {
		return "";
	}

	public static void updateSprintByIssues(
			Collection<Object> sprintCollector, Collection<IIssueBean> changeIssues) {
	}

	public static class SprintIssueService {
		public static void rankAfter(IUserBean user, IIssueBean issue, IIssueBean destIssue) {
		}
		public static void rankBefore(IUserBean user, IIssueBean issue, IIssueBean next) {
		}

		public static void rankLast(IUserBean user, IIssueBean issue) {
		}

		/**
		 * Returns the immutable empty list whatever issues are passed, so a caller iterating the
		 * result does nothing.
		 */
		public static Collection<Object> getSprintsForIssues(IUserBean user, Collection<IIssueBean> changeIssues) {
			return Collections.emptyList();
		}

		public static void addIssuesToSprint(IUserBean user, Object sprint, Set<IIssueBean> issues) {
		}
	}
	
	public static class SprintService {

		public static Object getSprintById(long sprintId) {
			return null;
		}

		/**
		 * Returns null for any sprint object, including the null that getSprintById returns.
		 */
		public static String getState(Object sprint) {
			return null;
		}
	}
}
