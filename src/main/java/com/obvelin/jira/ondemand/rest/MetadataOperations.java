/*
 * Lists the issue edit operations, each paired with the lowercase name held in its public
 * operation field.
 */
package com.obvelin.jira.ondemand.rest;

public enum MetadataOperations {
	SET("set"), ADD("add"), REMOVE("remove"), EDIT("edit");

	public String operation;

	private MetadataOperations(String operation) {
		this.operation = operation;
	}

	public static void main(String[] args) {
		System.out.println(REMOVE.operation);
	}
}
