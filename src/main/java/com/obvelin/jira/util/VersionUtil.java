/*
 * Helpers for Jira version ids and version trees. Ids carry a "V" prefix, which these methods
 * detect, strip or add. A parent map from the integration utility trims a version list down to its
 * leaves. An issue counts as in a version if it is among the version's direct children or if a
 * version is found up its parent chain. The create, fetch and delete calls pass straight to the
 * REST adapter singleton.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VersionUtil {

	public static final String VERSION_ID_PREFIX = "V";
	public final static Date NULL_DATE = new Date(0);

	public static boolean isVersionId(String id) {
		if (id != null && id.startsWith(VERSION_ID_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the number after the prefix, so "V42" gives 42. Null, an unprefixed id or "Vx" gives
	 * null, and "Vx" also prints the parse error.
	 */
	public static Long convertVersionId(String id) {
		if (isVersionId(id)) {
			String versionId = id.substring(1);
			try {
				return Long.parseLong(versionId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String transformVersionId(String id) {
		if (isVersionId(id)) {
			return id.substring(1);
		}
		return id;
	}

	/**
	 * Adds the prefix only when it is missing, so "42" and "V42" both give "V42".
	 */
	public static String transToVersionId(String id) {
		if (isVersionId(id)) {
			return id;
		}
		return VERSION_ID_PREFIX + id;
	}

	public static Collection<IVersionBean> collectLeafVersions(
			Collection<IVersionBean> versions) {
		Map<Long, IVersionBean> idVersionMap = new HashMap<Long, IVersionBean>();
		for (IVersionBean version : versions) {
			idVersionMap.put(version.getId(), version);
		}
		// Maps each version id to its parent id; a root has no entry, which ends the ancestor walk
		// below.
		Map<Long, Long> parentIds = GHIntegrationUtil
				.findSPVersionRelations(idVersionMap.keySet());
		Set<Long> ancestorIds = new HashSet<Long>();
		Collection<IVersionBean> leaves = new ArrayList<IVersionBean>();
		for (IVersionBean version : versions) {
			Long versionId = version.getId();
			Long parentId = parentIds.get(versionId);
			while (parentId != null) {
				ancestorIds.add(parentId);
				parentId = parentIds.get(parentId);
			}
		}
		// A version is kept only if no listed version sits beneath it. With A parent of B and B
		// parent of C, the ancestors are {A, B} and only C is kept, in input order.
		for (IVersionBean version : versions) {
			Long versionId = version.getId();
			if (!ancestorIds.contains(versionId)) {
				leaves.add(version);
			}
		}
		return leaves;
	}
	
	/**
	 * check if the versionModel contains the issue
	 */
	public static boolean containsModel(JiraTask issueModel, JiraTaskList model, JiraTask versionModel){
		String originalId = GanttUtil.getJiraIssueId(issueModel.getId());
		
		List<JiraTask> children = versionModel.getChildtasks();
		if (children != null && !children.isEmpty()) {
			for (JiraTask child : children) {
				if (GanttUtil.getJiraIssueId(child.getId()).equals(originalId)) {
					return true;
				}
			}
		}
		return checkOnParents(model, versionModel, originalId);
	}

	private static boolean checkOnParents(JiraTaskList model,
			JiraTask versionModel, String originalId) {
		List<JiraTask> tasks = model.findWithProxys(originalId);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}

		// Strips the prefix and parses the version id; a non-numeric id throws
		// NumberFormatException.
		long versionId = Long.parseLong(transformVersionId(versionModel.getId()));

		for (JiraTask task: tasks) {
			String parentId = task.getParentId();
			if (parentId != null) {
				JiraTask parent = model.findById(parentId);
				if (parent != null) {
					Collection<IVersionBean> versions = parent.getParentVersions();
					if (versions != null && !versions.isEmpty()) {
						for (IVersionBean version : versions) {
							if (version.getId() == versionId) {
								return true;
							}
						}
					}
					// When this parent has no match, the search climbs: the parent's own id is
					// looked up, and its parent's versions are tested in turn.
					if (checkOnParents(model, versionModel, parentId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static IVersionBean createVersion(String versionName, Date releaseDate,
			String description, Long projectId) throws ApiException {
		return RestAdapterFactory.getInstance().createVersion(versionName, releaseDate,
				description, projectId);
	}

	public static IVersionBean getVersion(Long versionId) {
		return RestAdapterFactory.getInstance().getVersion(versionId);
	}

	/**
	 * Expects a bare numeric id, since it is parsed without removing a prefix; the returned string
	 * is always empty.
	 */
	public static String deleteVersion(String versionId) {
		RestAdapterFactory.getInstance().deleteVersion(
				Long.parseLong(versionId));
		return "";
	}
}
