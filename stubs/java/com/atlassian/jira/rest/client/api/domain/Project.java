// Stand-in for the Jira REST Java client: a full project (GET project/{key}).
package com.atlassian.jira.rest.client.api.domain;

import com.atlassian.jira.rest.client.api.OptionalIterable;

import org.codehaus.jettison.json.JSONObject;

/**
 * Unlike the real class, this one has no self URI, description or project roles.
 */
public class Project extends BasicProject {
	private final BasicUser lead;
	private final JSONObject avatarUrls;
	private final Iterable<Version> versions;
	private final Iterable<BasicComponent> components;
	private final OptionalIterable<IssueType> issueTypes;

	public Project(String key, Long id, String name, BasicUser lead,
			JSONObject avatarUrls, Iterable<Version> versions, Iterable<BasicComponent> components,
			OptionalIterable<IssueType> issueTypes) {
		super(key, id, name);
		this.lead = lead;
		this.avatarUrls = avatarUrls;
		this.versions = versions;
		this.components = components;
		this.issueTypes = issueTypes != null ? issueTypes : OptionalIterable.<IssueType> absent();
	}

	public BasicUser getLead() {
		return lead;
	}

	/**
	 * The raw "avatarUrls" object ({"16x16": url, "24x24": url, ...}), or null.
	 */
	public JSONObject getAvatarUrls() {
		return avatarUrls;
	}

	public Iterable<Version> getVersions() {
		return versions;
	}

	public Iterable<BasicComponent> getComponents() {
		return components;
	}

	public OptionalIterable<IssueType> getIssueTypes() {
		return issueTypes;
	}
}
