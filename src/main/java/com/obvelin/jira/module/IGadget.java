/*
 * Modules served as gadgets: a fixed gadget id plus a settable instance id.
 */
package com.obvelin.jira.module;

public interface IGadget {
	String getGadgetId();
	void setId(String id);
}
