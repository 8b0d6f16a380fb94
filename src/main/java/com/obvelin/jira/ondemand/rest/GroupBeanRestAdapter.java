/*
 * Wraps a group name as an IGroupBean, with equality and hashing both based on that name.
 */
package com.obvelin.jira.ondemand.rest;

import com.obvelin.jira.api.IGroupBean;

public class GroupBeanRestAdapter implements IGroupBean{

	private String  name ;
	private RestAdapterFactory factory ;
	
	public GroupBeanRestAdapter(String name,RestAdapterFactory factory){
		this.name = name ;
		this.factory = factory ;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Returns the name whatever adapter class is requested.
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IGroupBean)) {
			return false ;
		}
		IGroupBean other = (IGroupBean)obj ;
		String ownName = getName() ;
		if (ownName != null) {
			// Compares names with any IGroupBean; a null own name falls back to identity equality.
			return ownName.equals(other.getName()) ;
		}
		return super.equals(obj);
	}

	@Override
	public String getName() {
		return name;
	}
	
}
