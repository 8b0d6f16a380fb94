/*
 * Exposes a JIRA REST user as an IUserBean, starting from the basic user record and fetching the
 * full User through the factory only when email or groups are needed. A null basic user marks the
 * adapter as anonymous, which makes name and display name read as empty strings. Equality and hash
 * codes go by user name; assignability is asked of the server once and kept, while admin checks go
 * to the factory on every call.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.ExpandableProperty;
import com.atlassian.jira.rest.client.api.domain.BasicUser;
import com.atlassian.jira.rest.client.api.domain.User;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.util.JiraUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserBeanRestAdapter implements IUserBean {
	private BasicUser basicUser;
	private User user;
	private RestAdapterFactory factory;
	private Boolean assignable;
	
	/**
	 * A full User also serves as the basic record, so loadUser never needs to fetch for this
	 * instance.
	 */
	public UserBeanRestAdapter(User user, RestAdapterFactory factory) {
		this.user = user;
		this.basicUser = user;
		this.factory = factory;
	}
	public UserBeanRestAdapter(BasicUser user, RestAdapterFactory factory) {
		this.basicUser = user;
		this.factory = factory;
	}
	@Override
	public int hashCode() {
		if(isAnonymous()){
			return "".hashCode();
		}
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if((obj instanceof IUserBean) == false){
			return false;
		}
		IUserBean bean = (IUserBean) obj;
		String name = getName();
		// Compares the name as returned by the server, without the lower-casing applied by
		// getName(String); a user whose name is null is equal only to itself.
		if(name != null){			
			return name.equals(bean.getName());
		}else{
			return super.equals(obj);
		}
	}

	@Override
	public String getName() {
		if(isAnonymous()){
			return "";
		}
		return basicUser.getName();
	}

	/**
	 * Compares against the lower-cased name, so for a user named "JSmith" hasName("jsmith") is
	 * true and hasName("JSmith") is false; a null name matches only when the full user cannot be
	 * loaded.
	 */
	@Override
	public boolean hasName(String name) {
		User user = loadUser();
		if(name == null){
			if(user == null){
				return true;
			}else{
				return false;
			}
		}else{
			if(user == null){
				return false;
			}
			return name.equals(getName(""));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getGroupNamesForUser() {
		return JiraUtil.getGroupNamesForUser(getName(""));
	}

	@Override
	public boolean isAnonymous() {
		if(basicUser == null){
			return true;
		}
		return false;
	}

	@Override
	public String getDisplayName() {
		if(isAnonymous()){
			return "";
		}
		return basicUser.getDisplayName();
	}

	/**
	 * Fetches by name once and keeps the result; if the factory returns null, the next call tries
	 * again.
	 */
	private User loadUser(){
		if(user == null && basicUser != null){
			user = factory.getRestUser(basicUser.getName());
		}
		return user;
	}
	@Override
	public String getEmailAddress() {
		User user = loadUser();
		return user == null ? null : user.getEmailAddress();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public String getName(String defaultValue) {
		if(basicUser == null){
			return defaultValue;
		}
		String name = basicUser.getName();
		if(name == null){
			return defaultValue;
		}else{
			return name.toLowerCase();
		}
	}

	@Override
	public String getDisplayName(String defaultValue) {
		if(basicUser == null){
			return defaultValue;
		}
		String name = basicUser.getDisplayName();
		if(name == null){
			return defaultValue;
		}else{
			return name;
		}
	}

	@Override
	public String getEmailAddress(String defaultValue) {
			if(basicUser == null){
			return defaultValue;
		}
		String email = getEmailAddress();
		if(email == null){
			return defaultValue;
		}else{
			return email;
		}
	}

	@Override
	public boolean isAssignable() {
		// Sends the user name with every project key joined by commas, such as "ABC,DEF", and
		// waits for the reply with claim(); the answer is stored so later calls skip the request.
		if(assignable == null){
			StringBuilder sb = new StringBuilder();;
			List<IProjectBean> projects = factory.getAllProjects();
			for (IProjectBean p: projects) {
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(p.getKey());
			}
			String keys = sb.toString();		
			assignable = factory.obvelinSearchRestClient.isAssignable(getName(), keys).claim();
		}
		return assignable;
	}
	@Override
	public boolean isAdmin() {
		return factory.isAdmin(getName());
	}

	/**
	 * Returns a new set on each call, empty when the user cannot be loaded or has no groups.
	 */
	public Set<String> getGroupNames() {
		Set<String> names = new HashSet<String>();
		User user = loadUser();
		ExpandableProperty<String> groups = user == null ? null : user.getGroups();
		if(groups != null && groups.getSize() > 0){
			Iterator<String> it = groups.getItems().iterator();
			while (it.hasNext()) {
				names.add(it.next());
			}
			return names;
		}
		return names;
	}
	
}
