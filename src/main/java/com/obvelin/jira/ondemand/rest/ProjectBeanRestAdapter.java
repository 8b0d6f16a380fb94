/*
 * Adapts a Jira REST client project to the IProjectBean interface. It can be built from a full
 * Project or only a BasicProject. Key, id and name always come from basicProject, while the lead,
 * avatar, versions, components and issue types need the full Project, which loadProject fetches
 * once by key through the factory. Lead, versions, components, issue types, assignable users and a
 * computed percentage are filled on first use and kept in fields for the adapter's lifetime, so
 * later server changes are not seen. Nested domain objects are wrapped, JQL counts are run and
 * view permission is checked through RestAdapterFactory.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.OptionalIterable;
import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.BasicProject;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.UserFullNameComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectBeanRestAdapter implements IProjectBean {
  
    private RestAdapterFactory factory;

    /**
     * A full Project also serves as the BasicProject, so no later server fetch is needed for
     * detail data.
     */
    public ProjectBeanRestAdapter(Project project,RestAdapterFactory factory) {
      this.project = project;
      this.basicProject=project;
      this.factory = factory;
}
    
    /**
     * Only summary data is held; the first call needing detail triggers loadProject.
     */
    public ProjectBeanRestAdapter(BasicProject basicProject,RestAdapterFactory factory) {
      this.basicProject = basicProject;
      this.factory = factory;
    }

    /**
     * Hashes by project id; a null or zero id falls back to the identity hash.
     */
    public int hashCode() {
      if (getId() != null && getId()!= 0l) {
        return this.getId().hashCode();
      }
      return super.hashCode();
    }

    /**
     * Any IProjectBean with the same non-null id is equal, whatever its implementation; without an
     * id only the same instance is equal.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof IProjectBean)) {
        return false;
      }
      IProjectBean other = (IProjectBean) obj;
      Long thisId= getId();
      if (thisId != null) {
        if (thisId.equals(other.getId())) {
          return true;
        }
        return false;
      }
      return super.equals(obj);
    }

    public String getKey() {
        return basicProject.getKey();
    }

    public Long getId() {
        return basicProject.getId();
    }

    /**
     * Loads the full project on first use via getLead.
     */
    public String getLeadUserName() {
       return getLead().getName();
    }

    public String getName() {
        return basicProject.getName();
    }

    /**
     * Only BasicProject or its supertypes are supported; any other requested class yields null.
     */
    public Object getAdapter(Class adapter) {
        if(BasicProject.class.isAssignableFrom(adapter)){
            return basicProject;
        }
        return null;
    }
 
    public IUserBean getLead() {
      if(lead == null){
        lead =factory.wrap(this.loadProject().getLead());
      }
      return lead;
    }

    /**
     * Returns the 16x16 avatar URL, or an empty string when the project has no avatar map, the key
     * is missing or reading it throws.
     */
    public String getAvatarFileName() {
      try {
        JSONObject  avatarUrls=this.loadProject().getAvatarUrls();
          if(avatarUrls==null){
            return "";
          }
          String key="16x16";
          String avatarUrl= avatarUrls.getString(key);
          if(avatarUrl==null){
            return "";
          }
          return avatarUrl;
      } catch (Exception e) {
        e.printStackTrace();
      } 
      return "";
    }

  /**
   * Takes the text after the last "avatarId=" in the 16x16 avatar URL, e.g. "...?avatarId=10011"
   * gives pos at "avatarId=" and the substring "10011", so 10011. No match, a match at position 0,
   * a non-numeric tail or any other failure all yield 0.
   */
  public Long getAvatarId() {
    try {
      JSONObject avatarUrls = this.loadProject().getAvatarUrls();
      if (avatarUrls != null) {
        String key = "16x16";
        String avatarUrl = avatarUrls.getString(key);
        if (avatarUrl != null) {
          String splitter = "avatarId=";
          int pos = avatarUrl.lastIndexOf(splitter);
          if (pos > 0) {
            return Long.valueOf(avatarUrl.substring(pos + splitter.length()));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0l;
  }

  public Collection<IVersionBean> getVersions() {
      if(versions==null){
        versions = new ArrayList<IVersionBean>();
        // loadProject must run first because the loop below reads the project field directly,
        // which is null for a BasicProject-built adapter until loaded.
        if(this.loadProject().getVersions()!=null){
        for(Version version :project.getVersions()){
          if(version!=null){
            // Null entries are skipped; each version is wrapped with this adapter as its owning
            // project.
            versions.add(factory.wrap(version, this));
          }
        }
        }
      } 
      return versions;
  }

  /**
   * The project field is already set when built from a full Project; otherwise it is fetched by
   * key once and kept.
   */
  private Project loadProject() {
    if(project==null){
      project=factory.getRestProject(basicProject.getKey());
    }
    return project;
  }

  public Collection<IComponentBean> getProjectComponents() {
    if(components==null){
       components = new ArrayList<IComponentBean>();
       if(this.loadProject().getComponents()!=null){
       // As in getVersions, the preceding loadProject call guarantees the project field is set
       // before it is iterated.
       for(BasicComponent component :project.getComponents()){
          if(component!=null){
            components.add(factory.wrap(component));
          }
        }
      }
    }
    return components;
  }

  /**
   * Issue types are cached after the first load, but the id list is rebuilt on every call.
   */
  public List<String> getIssueTypeIds() {
    if(issuetypes==null){
      issuetypes=this.loadProject().getIssueTypes();
      }
    Iterator<IssueType> iss = issuetypes.iterator();
    List<String> list = new ArrayList();
    while(iss.hasNext()){
      list.add(iss.next().getId().toString());
    }
    return list;
  }

  /**
   * Caches the share of resolved issues as an integer percentage, e.g. 10 resolved of 40 gives
   * 10*100/40 = 25, and 1 of 3 truncates to 33. When the total is null or zero, or a query throws,
   * nothing is cached, 0 is returned and both queries run again on the next call.
   */
  public int getPercentDone(IUserBean user) {
   if(percentDone == null){
     
     try {
       Integer total = factory.getJqlResultCount("project="+this.getId());
       if(total!=null&&total>0){
         int resolveds=factory.getJqlResultCount("project="+this.getId()+ " AND resolution is not EMPTY");
          percentDone =(resolveds)*100/total;
       }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return percentDone != null ? percentDone : 0;
   }else{
    return percentDone;
   }
  }

  /**
   * Linear scan for the first version whose name matches exactly (case-sensitive); returns null if
   * none. The name must not be null.
   */
  public IVersionBean getVersion(String name) {
    Collection<IVersionBean> versions = getVersions();
    for (Iterator iterator = versions.iterator(); iterator.hasNext();) {
      IVersionBean version = (IVersionBean) iterator.next();
      if (name.equals(version.getName())) {
        return version;
      }
    }
    return null;
  }

  /**
   * Same exact, first-match lookup as getVersion, over the cached components.
   */
  public IComponentBean findComponent(String name) {
    Collection<IComponentBean> components = getProjectComponents();
    for (Iterator iterator = components.iterator(); iterator.hasNext();) {
      IComponentBean projectComponent = (IComponentBean) iterator.next();
      if (name.equals(projectComponent.getName())) {
        return projectComponent;
      }
    }
    return null;
  }
 
  public Collection<IComponentBean> getAllComponents() {
    return getProjectComponents();
  }

  public Collection<IUserBean> getAssignableUsers() {
    if(assignableUsers==null){
      // The TreeSet orders users by the full-name comparator and keeps only one of any users it
      // ranks as equal.
      assignableUsers = new TreeSet<IUserBean>(new UserFullNameComparator());
      for(User user : factory.getAssignableUsers(this.getKey())){
        assignableUsers.add(factory.wrap(user));
      }
    }
    return assignableUsers;
  }

  /**
   * Scans every project for the largest id and adds one, e.g. ids 10000 and 10203 give 10204; with
   * no projects the result is 1.
   */
  public long getNextProjectId() {
    long max=0l;
    List<IProjectBean> allProjects = factory.getAllProjects();
    for(IProjectBean proj: allProjects){
      if(proj.getId()>max){
        max=proj.getId();
      }
    }
    return max+1l;
  }

  public boolean hasSubtaskTypes() {
    if(issuetypes==null){
      issuetypes=this.loadProject().getIssueTypes();
      }
    Iterator<IssueType> iss = issuetypes.iterator();
    while(iss.hasNext()){
        if(iss.next().isSubtask()){
          return true;
        }
    }
    return false;
  }
  
  /**
   * Collects the ids of subtask types; getStandardIssueTypesId returns the complementary ids.
   */
  public List<String> getSubtaskTypesId() {
    List<String> subtypes = new ArrayList();
    if(issuetypes==null){
      issuetypes=this.loadProject().getIssueTypes();
      }
    Iterator<IssueType> iss = issuetypes.iterator();
    while(iss.hasNext()){
        IssueType t = iss.next();
        if(t.isSubtask()){
          subtypes.add(t.getId().toString());
        }
    }
    return subtypes;
  }
  
  public List<String> getStandardIssueTypesId() {
    List<String> standardTypes = new ArrayList();
    if(issuetypes==null){
      issuetypes=this.loadProject().getIssueTypes();
      }
    Iterator<IssueType> iss = issuetypes.iterator();
    
    while(iss.hasNext()){
        IssueType t = iss.next();
        if(t.isSubtask()){
          
        }else{
          standardTypes.add(t.getId().toString());
        }
       
    }
    return standardTypes;
    
  }

  /**
   * Builds an object for every issue type but only appends subtask types, each with its raw name,
   * an HTML-escaped copy, id and icon URL. A JSONException leaves that type out and the loop
   * continues.
   */
  public String getSubtaskTypesJson() {
    JSONArray json = new JSONArray();
    if(issuetypes==null){
      issuetypes=this.loadProject().getIssueTypes();
      }
    Iterator<IssueType> iss = issuetypes.iterator();
    while(iss.hasNext()){
        IssueType type = iss.next();
        JSONObject obj = new JSONObject();
        try {
          obj.put("name", type.getName());
          obj.put("nameTranslation", JsonUtil.escapeHtml(type.getName()));
          if(type.isSubtask()){
            obj.put("subTask", true);
            obj.put("id",type.getId());
            obj.put("iconUrl",type.getIconUri().toString());
            json.put(obj);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
    }
    return json.toString();
}

  /**
   * Each version filter returns a new list; getVersions never returns null, so the result is empty
   * at worst.
   */
  public Collection<IVersionBean> getAllUnarchivedVersions() {
    Collection<IVersionBean> result = new ArrayList();
    Collection<IVersionBean> allVersions = this.getVersions();
    if(allVersions!=null){
      for (Iterator iterator = allVersions.iterator(); iterator.hasNext();) {
        IVersionBean version = (IVersionBean) iterator.next();
        if (!version.isArchived()) {
          result.add(version);
        }
      }
     return result;
    }else{
      return result;
    }
    
  }

  public Collection<IVersionBean> getReleasedVersions() {
    Collection<IVersionBean> result = new ArrayList();
    Collection<IVersionBean> allVersions = this.getVersions();
    if(allVersions!=null){
      for (Iterator iterator = allVersions.iterator(); iterator.hasNext();) {
        IVersionBean version = (IVersionBean) iterator.next();
        if (version.isReleased()) {
          result.add(version);
        }
      }
     return result;
    }else{
      return result;
    }
  }

  public Collection<IVersionBean> getUnreleasedVersions() {
    Collection<IVersionBean> result = new ArrayList();
    Collection<IVersionBean> allVersions = this.getVersions();
    if(allVersions!=null){
     for (Iterator iterator = allVersions.iterator(); iterator.hasNext();) {
        IVersionBean version = (IVersionBean) iterator.next();
        if (!version.isReleased()) {
          result.add(version);
        }
      }
     return result;
    }else{
      return result;
    }
  }

  public Collection<IVersionBean> getArchivedVersions() {
    Collection<IVersionBean> result = new ArrayList();
    Collection<IVersionBean> allVersions = this.getVersions();
    if(allVersions!=null){
      for (Iterator iterator = allVersions.iterator(); iterator.hasNext();) {
        IVersionBean version = (IVersionBean) iterator.next();
        if (version.isArchived()) {
          result.add(version);
        }
      }
      return result;
    }else{
      return result;
    }

  }

  private static boolean contains(Collection<IUserBean> users, IUserBean user) {
    for (Iterator iterator = users.iterator(); iterator.hasNext();) {
      IUserBean u = (IUserBean) iterator.next();
      if (u.getName().equals(user.getName())) {
        return true;
      }
    }
    return false;
  }

 /**
  * Assignable users may browse without the factory's view check; everyone else depends on
  * factory.isViewable.
  */
 public boolean canBrowse(IUserBean user) {
      if(isAssignable(user)){
        return true;
      }
      if(factory.isViewable(user,this)){
        return true;
      }
      
      return false;
 }

  /**
   * Cached state: each field stays null until its getter first fills it, after which it is reused
   * unchanged.
   */
  private BasicProject basicProject;
  private IUserBean lead;
  private Collection<IComponentBean> components;

  private Project project;

  private Collection<IVersionBean> versions;

  private OptionalIterable<IssueType> issuetypes;

  private Integer percentDone;

  private TreeSet<IUserBean> assignableUsers;

/**
 * Matches by user name against the cached assignable users, loading them on first use.
 */
public boolean isAssignable(IUserBean user) {
  Collection<IUserBean> users = getAssignableUsers();
  for (Iterator iterator = users.iterator(); iterator.hasNext();) {
    IUserBean u = (IUserBean) iterator.next();
    if (u.hasName(user.getName())) {
      return true;
    }
  }
  return false;
}
}
