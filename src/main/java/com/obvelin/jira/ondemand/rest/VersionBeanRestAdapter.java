/*
 * Adapts a REST Version to IVersionBean, resolving its project lazily and computing completion
 * from two JQL issue counts run through the factory. Identity is the version id, so two adapters
 * over the same version are equal and hash alike.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.Version;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;

import java.util.Date;
import java.util.Map;

public class VersionBeanRestAdapter implements IVersionBean {
	private Version version;
	private RestAdapterFactory factory;
	private IProjectBean project;
	private Integer percentDone;
	private String projectKey;
	
	public VersionBeanRestAdapter(Version version, IProjectBean project, RestAdapterFactory factory) {
		this.version = version;
		this.factory = factory;
		this.project = project;
	}
	/**
	 * Stores only the key; getProject looks the project up through the factory on first request.
	 */
	public VersionBeanRestAdapter(Version version, String projectKey, RestAdapterFactory factory) {
		this.version = version;
		this.factory = factory;
		this.projectKey = projectKey;
	}
	@Override
	public int hashCode() {
		Long id = getId(); 
		if(id != null){
			return getId().hashCode();
		}else{
			return super.hashCode();
		}
	}
	@Override
	public boolean equals(Object obj) {
		if((obj instanceof IVersionBean) == false){
			return false;
		}
		Long id = getId();
		IVersionBean bean = (IVersionBean) obj;
		if(id != null){
			if(id.equals(bean.getId())){
				return true;
			}else{
				return false;
			}
		}else{
			return super.equals(obj);
		}
	}
	@Override
	public Long getId() {
		return version.getId();
	}

	@Override
	public String getName() {
		return version.getName();
	}

	@Override
	public String getDescription() {
		return version.getDescription();
	}

	@Override
	public IProjectBean getProject() {
		// Without a key, the project comes from the version map the factory has cached, matched by
		// this version's id; a found project is kept for later calls, while a miss leaves null and
		// is tried again next time.
		if(project == null){			
			if(projectKey != null){
				project = factory.getProject(projectKey);
			}else{
				Map<Long, IVersionBean> versions = factory.getCachedVersionBeans();
				if(versions != null){
					IVersionBean ver = versions.get(this.getId());
					if(ver != null){
						project = ver.getProject();
					}
				}
			}			
		}
		return project;
	}
	@Override
	public Date getReleaseDate() {
		return RestUtil.convertToDate(version.getReleaseDate());
	}
	@Override
	public Date getStartDate() {
		return RestUtil.convertToDate(version.getStartDate());
	}
	@Override
	public boolean isReleased() {
		return version.isReleased();
	}
	@Override
	public boolean isArchived() {
		return version.isArchived();
	}
	// Share of resolved issues among all issues with this fix version.
	@Override
	public int getPercentDone(IUserBean user) {
		// Integer division rounds down, so 3 resolved of 8 gives 37. The value is kept only once a
		// count above zero was found; when there are no issues or a query fails, 0 is returned and
		// the queries run again on the next call.
		if(percentDone == null){
			try {
				Integer all = factory.getJqlResultCount("fixVersion=" + this.getId());
				if(all != null && all > 0){
					int completed = factory.getJqlResultCount("fixVersion=" + this.getId() + " AND resolution is not EMPTY");
					percentDone = completed * 100 / all;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return percentDone != null ? percentDone : 0;
		}
		return percentDone;
	}
	

	@Override
	public Object getAdapter(Class adapter) {
		// Hands back the wrapped Version for callers that need the REST object itself.
		if(adapter == Version.class){
			return version;
		}
		return null;
	}
	@Override
	public void delete(IUserBean user) {
		factory.versionClient.removeVersion(version.getSelf(), null, null);		
	}

}
