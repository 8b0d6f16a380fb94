/*
 * An action that adds nothing to BaseAction and inherits all of its behaviour.
 */
package com.obvelin.jira.actions.conditions;

import com.obvelin.jira.actions.BaseAction;

public class ExampleAction extends BaseAction {
}
