/*
 * Base class for Gantt content providers. Its constructor starts plugin initialisation on the
 * shared application context, and the configuration and issue loader are each fetched once and
 * cached on first use. collectMissingContainers adds to an issue collection every container
 * reached through the configured child links, so a set of issues can be loaded together with its
 * ancestors. loadTasks then passes module and issues to the loader, a ProjectIssuesLoader unless a
 * subclass overrides createIssueLoader.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.loader.IIssueLoader;
import com.obvelin.jira.loader.ProjectIssuesLoader;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.JiraUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractGanttContentProvider {

	private GanttConfiguration configuration = null;

	private IIssueLoader issueLoader;

	protected AbstractGanttContentProvider() {
		GanttAppContext.getInstance().initPlugin();
	}

	protected GanttConfiguration getGanttConfiguration() {
		if (this.configuration == null) {
			this.configuration = GanttAppContext.getInstance()
					.getConfiguration();
		}
		return configuration;
	}

	/**
	 * Ignores both arguments and returns a new, empty LoadingData.
	 */
	protected LoadingData getEmptyGanttData(Module module,
			IStateManager stateManager) {
		return new LoadingData();
	}

	/**
	 * Works in two passes. First every id already in the input is recorded, so those issues are
	 * never added twice. New containers are gathered in a separate list and appended only after
	 * the loop, so the collection is not changed while it is being iterated.
	 */
	protected void collectMissingContainers(Collection<IIssueBean> issues) {
		HashSet<Long> knownIds = new HashSet<Long>();
		for (IIssueBean issue : issues) {
			knownIds.add(issue.getId());
		}
		List<IIssueBean> collector = new ArrayList<IIssueBean>();
		for (IIssueBean issue : issues) {
			collectMissingContainers(issue, knownIds, collector);
		}
		issues.addAll(collector);
	}

	/**
	 * Finds parents by link direction. With direct links on, the container is the source of an
	 * inward child link; otherwise it is the destination of an outward one. Each id is marked
	 * known before recursing, which stops repeats and cycles. Example: input {A}, with A a child
	 * of B and B a child of C, collects B and then C. Nothing is collected when no custom child
	 * link is configured.
	 */
	private void collectMissingContainers(IIssueBean issue,
			HashSet<Long> knownIds, List<IIssueBean> collector) {
		GanttConfiguration configuration = getGanttConfiguration();
		if (configuration.getCustomChildLink() == null)
			return;
		if (configuration.useCustomChildDirectLink()) {
			Collection<ILinkBean> links = JiraUtil.getInwardLinks(issue.getId());
			for (ILinkBean issueLink : links) {
				if (configuration.isChildLink(issueLink)) {
					IIssueBean container = issueLink.getSourceObject();
					Long id = container.getId();
					if (!knownIds.contains(id)) {
						knownIds.add(id);
						collector.add(container);
						collectMissingContainers(container, knownIds, collector);
					}
				}
			}
		} else {
			Collection<ILinkBean> links = JiraUtil.getOutwardLinks(issue.getId());
			for (ILinkBean issueLink : links) {
				if (configuration.isChildLink(issueLink)) {
					IIssueBean container = issueLink.getDestinationObject();
					Long id = container.getId();
					if (!knownIds.contains(id)) {
						knownIds.add(id);
						collector.add(container);
						collectMissingContainers(container, knownIds, collector);
					}
				}
			}
		}

	}

	public IIssueLoader getIssueLoader() {
		if (this.issueLoader == null) {
			this.issueLoader = createIssueLoader();
		}
		return this.issueLoader;
	}

	/**
	 * Factory hook that subclasses override to supply a different loader; getIssueLoader calls it
	 * at most once per instance.
	 */
	protected IIssueLoader createIssueLoader() {
		return new ProjectIssuesLoader();
	}

	protected JiraTaskList loadTasks(Module module,
			Collection<IIssueBean> issues) {
		return getIssueLoader().loads(module, issues);
	}
}
