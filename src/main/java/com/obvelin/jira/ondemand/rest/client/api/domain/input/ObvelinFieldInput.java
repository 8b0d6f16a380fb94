package com.obvelin.jira.ondemand.rest.client.api.domain.input;

/**
 * Data holder for custom field creation.
 * 
 */
public class ObvelinFieldInput {
	private final String name;
	private final String description;
	private final String type;
	private final String searcherKey;

	/**
	 * type and searcherKey are full module keys, e.g. a type ending in
	 * "customfieldtypes:float" with a searcher ending in "customfieldtypes:exactnumber".
	 */
	public ObvelinFieldInput(String name, String description, String type,
			String searcherKey) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.searcherKey = searcherKey;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getSearcherKey() {
		return searcherKey;
	}
}
