/*
 * Issue link contract giving each end as a bean or an id, the link type as a name or an id, and
 * removal.
 */
package com.obvelin.jira.api;

public interface ILinkBean {

	public IIssueBean getSourceObject();

	public String getLinkTypeName();

	public Object getAdapter(Class clazz);

	public IIssueBean getDestinationObject();

	public Long getSourceId();

	public Long getDestinationId();

	public Long getLinkTypeId();

	public void removeLink() throws ApiException;

}
