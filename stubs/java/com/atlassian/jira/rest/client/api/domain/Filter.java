// Stand-in for the Jira REST Java client: a saved search filter.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Filter {
	private final URI self;
	private final Long id;
	private final String name;
	private final String description;
	private final String jql;
	private final URI viewUrl;
	private final URI searchUrl;
	private final BasicUser owner;
	private final boolean favourite;

	public Filter(URI self, Long id, String name, String description, String jql, URI viewUrl, URI searchUrl,
			BasicUser owner, boolean favourite) {
		this.self = self;
		this.id = id;
		this.name = name;
		this.description = description;
		this.jql = jql;
		this.viewUrl = viewUrl;
		this.searchUrl = searchUrl;
		this.owner = owner;
		this.favourite = favourite;
	}

	public URI getSelf() {
		return self;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getJql() {
		return jql;
	}

	public URI getViewUrl() {
		return viewUrl;
	}

	public URI getSearchUrl() {
		return searchUrl;
	}

	/** null when the answer has no owner */
	public BasicUser getOwner() {
		return owner;
	}

	public boolean isFavourite() {
		return favourite;
	}
}
