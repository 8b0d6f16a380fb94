/*
 * Reads and writes parent-child relations between issues, combining native subtasks with a
 * configurable custom child link type. The custom link's direction follows
 * useCustomChildDirectLink: when true the parent is the link source and the child the destination,
 * otherwise the child is the source. getSubTasks and getParentIssues read links in opposite
 * directions so the two views agree. LinkData resolves the subtask and custom link type ids from
 * configuration and is built anew on each remove or add call. Dependency links are mapped to a
 * link type through DependencyLinkType.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IssueLinkHelper {

	public static final int CHILD_LINK_TYPE = 4;
	public static final int MILESTONE = 5;

	/**
	 * Each construction makes sure the custom child link type exists, printing and ignoring any
	 * failure, and then looks up the link type ids again.
	 */
	static class LinkData {

		Long jiraSubtaskLink;
		Long customChildLink;

		Long getCustomChildLink() {
			return customChildLink;
		}

		public Set<Long> getChildLinkTypes() {
			return childLinkTypes;
		}

		/**
		 * Holds whichever of the subtask link id and the custom child link id are non-null;
		 * removeChildLink uses it to decide which links count as child links.
		 */
		Set<Long> childLinkTypes = new HashSet<Long>();

		public LinkData() {
			try {
				if (!JiraUtil.hasIssueLinkTypes(GanttConstants.SOYA_CHILD_TASK)) {
					JiraUtil.createIssueLinkType(GanttConstants.SOYA_CHILD_TASK, GanttConstants.CHILD_LINK_OUTWARD, GanttConstants.CHILD_LINK_INWARD);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			reloadChildLinkTypes();
		}

		private void reloadChildLinkTypes() {

			jiraSubtaskLink = JiraUtil.getSubTaskLink();
			GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
			customChildLink = JiraUtil.getIssueLinkTypeByName(config.getCustomChildLink());
			// Cleared first so that a repeated reload does not keep an id that is no longer
			// configured.
			childLinkTypes.clear();
			if (jiraSubtaskLink != null) {
				childLinkTypes.add(jiraSubtaskLink);
			}
			if (customChildLink != null) {
				childLinkTypes.add(customChildLink);
			}
		}
	}

	/**
	 * Returns true on the first native subtask or on the first link that config.isChildLink
	 * accepts. Unlike getSubTasks, it does not filter by project or skip children that already
	 * have a native parent.
	 */
	public static boolean hasDirectSubTasks(IIssueBean issue) {
		Collection<IIssueBean> issues = issue.getSubTaskObjects();
		if (issues != null && issues.size() > 0) {
			return true;
		}
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		if (config.hasChildLink()) {
			if(config.useCustomChildDirectLink()){
				Collection<ILinkBean> links = JiraUtil.getOutwardLinks(issue.getId());
				for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
					ILinkBean issueLink = lit.next();
					if (config.isChildLink(issueLink)) {
						return true;
					}
				}
			}else{
				Collection<ILinkBean> links = JiraUtil.getInwardLinks(issue.getId());
				for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
					ILinkBean issueLink = lit.next();
					if (config.isChildLink(issueLink)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Native subtasks are all added, but only those in the parent's project are recorded in
	 * issueIds. issueIds keeps a linked child from being added twice.
	 */
	public static List<IIssueBean> getSubTasks(IIssueBean issue) {
		List<IIssueBean> children = new ArrayList<IIssueBean>();
		Set<Long> issueIds = new HashSet<Long>();
		Object parentProject = issue.getProjectObject();

		Collection<IIssueBean> issues = issue.getSubTaskObjects();
		if (issues != null && issues.size() > 0) {
			children.addAll(issues);
			for (IIssueBean i : issues) {
				if(i.getProjectObject().equals(parentProject)){
					issueIds.add(i.getId());
				}
			}
		}
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		if (config.hasChildLink()) {
			if(config.useCustomChildDirectLink()){
				// outward
				Collection<ILinkBean> links = JiraUtil.getOutwardLinks(issue.getId());
				for (ILinkBean issueLink : links) {
					if (config.isChildLink(issueLink)) {
						Long id = issueLink.getDestinationId();
						if (!issueIds.contains(id)) {
							IIssueBean childIssue = JiraUtil.getIssueObject(id);
							// Linked issues that already have a native parent, or that belong to
							// another project, are not treated as children.
							if (childIssue.getParentObject() == null) {
								if (childIssue.getProjectObject().equals(parentProject)) {
									issueIds.add(id);
									children.add(childIssue);
								}
							}
						}
					}
				}
			}else{
				// inward
				Collection<ILinkBean> links = JiraUtil.getInwardLinks(issue.getId());
				for (ILinkBean issueLink : links) {
					if (config.isChildLink(issueLink)) {
						Long id = issueLink.getSourceId();
						if (!issueIds.contains(id)) {
							IIssueBean childIssue = JiraUtil.getIssueObject(id);
							if (childIssue.getParentObject() == null) {
								if (childIssue.getProjectObject().equals(parentProject)) {
									issueIds.add(id);
									children.add(childIssue);
								}
							}
						}
					}
				}
			}
		}
		return children;
	}

	/**
	 * The native parent comes first, followed by linked parents found in the direction opposite to
	 * getSubTasks. A linked parent equal to the native parent is skipped, but the same parent
	 * reached through two links is added twice.
	 */
	public static List<IIssueBean> getParentIssues(IIssueBean issue) {
		List<IIssueBean> parents = new ArrayList<IIssueBean>();
		IIssueBean parent = issue.getParentObject();
		if (parent != null) {
			parents.add(parent);
		}
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		if (config.hasChildLink()) {
			if(config.useCustomChildDirectLink()){
				// inward
				Collection<ILinkBean> links = JiraUtil.getInwardLinks(issue.getId());
				for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
					ILinkBean issueLink = lit.next();
					if (config.isChildLink(issueLink)) {
						IIssueBean linkParent = JiraUtil.getIssueObject(issueLink.getSourceId());
						if (parent != null && parent.getId().equals(linkParent.getId())) {
							continue;
						}
						// Add the linked parent into parents.
						parents.add(linkParent);
					}
				}
			}else{
				// outward
				Collection<ILinkBean> links = JiraUtil.getOutwardLinks(issue.getId());
				for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
					ILinkBean issueLink = lit.next();
					if (config.isChildLink(issueLink)) {
						IIssueBean linkParent = JiraUtil.getIssueObject(issueLink.getDestinationId());
						if (parent != null && parent.getId().equals(linkParent.getId())) {
							continue;
						}
						// Add the linked parent into parents.
						parents.add(linkParent);
					}
				}
			}
		}
		return parents;
	}

	/**
	 * True only when the description matches the outward or inward name of the custom child link
	 * type; null gives false.
	 */
	public static boolean isCustomChildTaskLink(String linkTypeDesc) {
		if (linkTypeDesc != null && (linkTypeDesc.equals(GanttConstants.CHILD_LINK_OUTWARD) || linkTypeDesc.equals(GanttConstants.CHILD_LINK_INWARD))) {
			return true;
		}

		return false;
	}

	/**
	 * Removes every link between the two issues whose type is either the subtask link or the
	 * custom child link, reading links in the configured direction. It does not check
	 * config.hasChildLink.
	 */
	public static void removeChildLink(Long parentId, Long issueId) throws ApiException {
		LinkData linkData = new LinkData();

		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		
		if(config.useCustomChildDirectLink()){
			Collection<ILinkBean> links = JiraUtil.getOutwardLinks(parentId);

			for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
				ILinkBean issueLink = lit.next();
				if (linkData.getChildLinkTypes().contains(issueLink.getLinkTypeId())) {
					if (issueId.equals(issueLink.getDestinationId())) {
						// remove
						issueLink.removeLink();
					}
				}
			}
		}else{
			Collection<ILinkBean> links = JiraUtil.getInwardLinks(parentId);

			for (Iterator<ILinkBean> lit = links.iterator(); lit.hasNext();) {
				ILinkBean issueLink = lit.next();
				if (linkData.getChildLinkTypes().contains(issueLink.getLinkTypeId())) {
					if (issueId.equals(issueLink.getSourceId())) {
						// remove
						issueLink.removeLink();
					}
				}
			}			
		}
	}

	/**
	 * A true result means a native subtask link was made. With subtasks enabled, the JIRA rule
	 * respected, a top-level parent and a project with subtask types, a subtask link is made, and
	 * a non-subtask issue is converted to a subtask type. With no custom link type configured, the
	 * same happens if the project has subtask types; otherwise nothing is made and false is
	 * returned.
	 */
	public static boolean addChildLink(Module module, Long parent, IIssueBean subTaskIssue, String issueType, boolean isUpdateIssue)
			throws ApiException {

		LinkData linkData = new LinkData();
		Long customChildLink = linkData.getCustomChildLink();

		IIssueBean parentIssue = JiraUtil.getIssueObject(parent);
		boolean isSubTask = subTaskIssue.isSubTask();
		IProjectBean project = parentIssue.getProjectObject();
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		if (config.isSubTasksEnabled() && config.isRespectJIRARule() && parentIssue.getParentObject() == null && project.hasSubtaskTypes()) {
			JiraUtil.createSubTaskIssueLink(parentIssue, subTaskIssue);
			if (!isSubTask) {
				IssueUpdateUtil.updateIssueToSubType(module, subTaskIssue, issueType, isUpdateIssue);
			}
			return true;
		} else if (customChildLink == null) {
			if (project.hasSubtaskTypes()) {
				JiraUtil.createSubTaskIssueLink(parentIssue, subTaskIssue);
				if (!isSubTask) {
					IssueUpdateUtil.updateIssueToSubType(module, subTaskIssue, issueType, isUpdateIssue);
				}
				return true;
			}
		} else {
			// The custom link is used when the parent is itself a subtask, the project has no
			// subtask types, or the issue is not a subtask. In that case false is returned even
			// though a link was created.
			if (parentIssue.getParentObject() != null || !project.hasSubtaskTypes() || !isSubTask) {
				JiraUtil.createIssueLink(parentIssue.getId(), subTaskIssue.getId(), customChildLink, 
						GanttAppContext.getInstance().getConfiguration().useCustomChildDirectLink());
			} else {
				// create jira subtask link
				JiraUtil.createSubTaskIssueLink(parentIssue, subTaskIssue);
				return true;
			}
		}
		return false;
	}
	
	public static boolean addChildLink(Module module, Long parent, Long issueId, String issueType, boolean isUpdateIssue) throws ApiException {
		IIssueBean subTaskIssue = JiraUtil.getIssueObject(issueId);
		return addChildLink(module, parent, subTaskIssue, issueType, isUpdateIssue);
	}


	/**
	 * Maps linkTypeId to a JIRA link type. If none is mapped, no link is created but true is still
	 * returned. Any exception yields false.
	 */
	public static boolean createDependencyLink(long fromId, long toId, int linkTypeId) {
		
		try {
			Long issueLinkType = DependencyLinkType.getDependencyLinkType(linkTypeId).getIssueLinkTypeId();
			if (issueLinkType != null) {
				JiraUtil.createIssueLink(fromId, toId, issueLinkType);
			}
			return true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A null id, or an id that resolves to no issue, gives false.
	 */
	public static boolean isEnableCreateSubtask(Long newParentId) {
		IIssueBean newParentIssue = null;
		if (newParentId != null) {
			newParentIssue = JiraUtil.getIssueObject(newParentId);
		}
		if (newParentIssue == null) {
			return false;
		}
		return isEnableCreateSubtask(newParentIssue);
	}
	
	private static boolean isEnableCreateSubtask(IIssueBean newParentIssue) {

        IProjectBean project = newParentIssue.getProjectObject();
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();

        // Creation is allowed if a custom child link is configured, or if native subtasks are
        // enabled and the parent's project has subtask types.
        boolean canJIRASubTask = config.isSubTasksEnabled() && project.hasSubtaskTypes();
        if (!config.hasChildLink() && !canJIRASubTask) {
            return false;
        }
        return true;
    }
}
