/*
 * The three scheduling modes; the string "Auto" that JiraTask uses matches Auto.name().
 */
package com.obvelin.jira.model;

public enum ScheduledIssueType {
	Auto, Frozen, Fixed;
}
