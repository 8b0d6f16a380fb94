/*
 * Wraps a REST IssueLink as an ILinkBean seen from a known source issue. The target issue bean is
 * fetched and wrapped through the factory only on first request, then kept. The link type, the ids
 * and deletion all read from or act on the wrapped link.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueLink;
import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;

public class LinkBeanRestAdapter implements ILinkBean {

	private IssueLink link ;
	private RestAdapterFactory factory ;
	private IIssueBean target ;
	private IIssueBean source ;
	
	public LinkBeanRestAdapter(IIssueBean source,IssueLink link,RestAdapterFactory factory){
		// Passing a null destination defers loading it to getDestinationObject.
		this(source, null, link, factory) ;
	}
	
	public LinkBeanRestAdapter(IIssueBean source,IIssueBean destination,IssueLink link,RestAdapterFactory factory){
		this.source = source ;
		this.target = destination ;
		this.link = link ;
		this.factory = factory ;
	}
	
	public IIssueBean getSourceObject() {
		return source ;
	}

	public String getLinkTypeName() {
		return link.getIssueLinkType().getName();
	}

	/**
	 * Always returns null, whatever class is requested.
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

	public IIssueBean getDestinationObject() {
		if (target == null) {
			// Makes one REST fetch by the target key; the result is kept in target, so later calls
			// reuse it.
			Issue issue = factory.getRestIssue(link.getTargetIssueKey()) ; 
			target = factory.wrap(issue);
		}
		return target ;
	}

	public Long getSourceId() {
		return source.getId();
	}

	public Long getDestinationId() {
		// Parses the id out of the target URI, so no issue fetch is needed.
		return RestUtil.getId(link.getTargetIssueUri()) ;
	}

	public Long getLinkTypeId() {
		return link.getIssueLinkType().getId();
	}

	public void removeLink() throws ApiException {
		// Deletes the link on the server by its id; this wrapper keeps its fields afterwards.
		factory.obvelinIssueRestClient.deleteIssueLink(link.getId()) ;
	}

}
