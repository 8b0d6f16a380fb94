/*
 * Holds one license status reported by the server: four boolean flags plus the license type and
 * organization name. Every field is private and is set only by the constructor, and no setters
 * exist, so an instance does not change after it is built.
 */
package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * Domain item describing the status of a license.
 */
public class LicenseStatus {
	private boolean valid;
	private boolean evaluation;
	private boolean nearlyExpired;
	private boolean enterprise;
	private String licenseType;
	private String organizationName;
	/**
	 * Arguments follow the field order: the four flags first, then the two strings.
	 */
	public LicenseStatus(boolean valid, boolean evaluation, boolean nearlyExpired, boolean enterprise,
			String licenseType, String organizationName) {
		super();
		this.valid = valid;
		this.evaluation = evaluation;
		this.nearlyExpired = nearlyExpired;
		this.enterprise = enterprise;
		this.licenseType = licenseType;
		this.organizationName = organizationName;
	}
	public boolean isValid() {
		return valid;
	}
	public boolean isEvaluation() {
		return evaluation;
	}
	public boolean isNearlyExpired() {
		return nearlyExpired;
	}
	public boolean isEnterprise() {
		return enterprise;
	}
	public String getLicenseType() {
		return licenseType;
	}
	public String getOrganizationName() {
		return organizationName;
	}
}
