/*
 * Resource tracking as a gadget with a per-instance id. Its state is keyed by that id alone,
 * whatever the user. The assignee selection survives a context reset.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.util.JiraUtil;

public class GadgetResource extends ResourceTracking implements IGadget {
	private String id = ModuleFactory.GADGET_RESOURCE;

	public String getId() {
		return id;
	}

	public String getName() {
		return ModuleFactory.GADGET_RESOURCE_NAME;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGadgetId() {
		return ModuleFactory.GADGET_RESOURCE;
	}

	public String buildContextKey(String userId, String contextName) {
		// String.valueOf turns a null id into "null" instead of throwing.
		return new StringBuilder(String.valueOf(getId())).append(";").append(contextName).toString();
	}

	public String buildStateKey(String userId) {
		return getId();
	}

	/**
	 * Reads the assignee before a reset, with the current user's display name as the default;
	 * postResetContext writes it back afterwards.
	 */
	@Override
	public Object preResetContext(IStateManager stateManager) {
		return stateManager
				.getContextPropertyValue(ContextLiteral.AssigneeId,
						JiraUtil.getCurrentUserDisplayName());
	}

	@Override
	public void postResetContext(IStateManager stateManager, Object value) {
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, value.toString());
	}
}
