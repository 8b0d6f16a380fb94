// Stand-in for the Jira REST Java client: the body of POST component {project, name, description, leadUserName, assigneeType}
// (without the project, which the client adds).
package com.atlassian.jira.rest.client.internal.json.gen;

import com.atlassian.jira.rest.client.api.domain.input.ComponentInput;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentInputJsonGenerator implements JsonGenerator<ComponentInput> {
	@Override
	public JSONObject generate(ComponentInput component) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", component.getName());
		if (component.getDescription() != null) {
			json.put("description", component.getDescription());
		}
		if (component.getLeadUsername() != null) {
			json.put("leadUserName", component.getLeadUsername());
		}
		if (component.getAssigneeType() != null) {
			json.put("assigneeType", component.getAssigneeType());
		}
		return json;
	}
}
