// Stand-in for the Jira REST Java client: whether a field is built in or custom.
package com.atlassian.jira.rest.client.api.domain;

public enum FieldType {
	JIRA, CUSTOM
}
