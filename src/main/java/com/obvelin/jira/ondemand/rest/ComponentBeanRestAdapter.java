/*
 * Wraps a Jira REST client component, either full or basic, as an IComponentBean whose identity is
 * its id. Its completion percentage is worked out on first request from two JQL issue counts run
 * through the factory, then kept for later calls.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.Component;
import com.obvelin.jira.api.IComponentBean;

public class ComponentBeanRestAdapter implements IComponentBean {

	private RestAdapterFactory factory ;
	private Component component ;
	/**
	 * Both constructors set this field, while component is set only by the full-component
	 * constructor, so getAdapter(Component.class) gives null for a wrapper built from a
	 * BasicComponent.
	 */
	private BasicComponent basicComponent ;

	/**
	 * Stays null until a computation succeeds, so a zero count or a failed query leaves it null
	 * and the queries run again on the next call.
	 */
	private Integer percentDone ;
	
	public ComponentBeanRestAdapter(Component component,RestAdapterFactory factory){
		this.component = component ;
		this.basicComponent = component ;
		this.factory = factory ;
	}
	
	public ComponentBeanRestAdapter(BasicComponent component,RestAdapterFactory factory){
		this.basicComponent = component ;
		this.factory = factory ;
	}
	
	@Override
	public String getName() {
		return basicComponent.getName();
	}

	public int hashCode() {
		Long id = getId() ;
		if (id != null) {
			return getId().hashCode() ;
		}
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IComponentBean)) {
			return false ;
		}
		
		Long id = getId() ;
		IComponentBean other = (IComponentBean)obj ;
		// With an id, equality means the same id as any IComponentBean; without one it falls back
		// to identity, matching hashCode.
		if (id != null) {
			if (id.equals(other.getId())) {
				return true ;
			}
			return false ;
		}
		return super.equals(obj);
	}

	@Override
	public Long getId() {
		return basicComponent.getId();
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == Component.class) {
			return component ;
		}
		if (adapter == BasicComponent.class) {
			return basicComponent ;
		}
		
		return null;
	}

	@Override
	public int getPercentDone() {
		if (percentDone == null) {
			try {
				// Escapes backslashes before quotes so the name fits inside a double-quoted JQL
				// string: a"b becomes a\"b, whereas escaping quotes first would then double the
				// added backslash.
				String name = getName().replace("\\", "\\\\").replace("\"", "\\\"");
				Integer all = factory.getJqlResultCount("component=\"" + name+"\"") ;
				if (all != null && all.intValue() > 0) {
					int resolved = factory.getJqlResultCount("component=\"" + name + "\" AND resolution is not EMPTY");
					// Integer division truncates: 7 resolved of 9 gives 700 / 9 = 77.
					percentDone = resolved * 100/all;
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception from either query is caught and printed, and the method then returns
			// 0.
			return percentDone != null ? percentDone : 0 ;
		}
		// get the number of all changes of this component and the number of solved in this component, then calculate the percent Done
		return percentDone;
	}
	
}
