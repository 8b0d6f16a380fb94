package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.ComponentRestClient;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.MetadataRestClient;
import com.atlassian.jira.rest.client.api.ProjectRestClient;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.UserRestClient;
import com.atlassian.jira.rest.client.api.VersionRestClient;
import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.atlassian.jira.rest.client.api.ExpandableProperty;
import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.BasicProject;
import com.atlassian.jira.rest.client.api.domain.BasicUser;
import com.atlassian.jira.rest.client.api.domain.Component;
import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.FieldType;
import com.atlassian.jira.rest.client.api.domain.Filter;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueLink;
import com.atlassian.jira.rest.client.api.domain.IssueLinkType;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.ComponentInput;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.internal.json.IssueLinkJsonParserV5;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IGroupBean;
import com.obvelin.jira.api.II18nBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.ondemand.rest.auth.OAuthAuthenticationHandler;
import com.obvelin.jira.ondemand.rest.auth.OAuthUtil;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinFieldRestClient;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinIssueRestClient;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinSearchRestClient;
import com.obvelin.jira.ondemand.rest.client.api.domain.LicenseStatus;
import com.obvelin.jira.ondemand.rest.client.api.domain.Permission;
import com.obvelin.jira.ondemand.rest.client.api.domain.StatusTransition;
import com.obvelin.jira.ondemand.rest.client.api.domain.Workflow;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinFieldInput;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinMetadataInput;
import com.obvelin.jira.ondemand.rest.client.internal.async.ObvelinAsynchronousJiraRestClient;
import com.obvelin.jira.ondemand.rest.client.internal.async.ObvelinAsynchronousJiraRestClientFactory;
import com.obvelin.jira.ondemand.rest.client.internal.async.ObvelinAsynchronousMetadataRestClient;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.util.JsonUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

/**
 * The Jira REST facade of the add-on: one instance per request thread (getInstance()/clear(),
 * like GanttAppContext), bound to the Jira tenant of GanttAppContext's JiraConnectionInfo. The
 * REST client is built on the first call that needs it (and rebuilt when the thread's tenant or
 * user changes); every call it makes is signed by the JWT (or OAuth) authentication handler.
 * Results are cached per request in RestCache, metadata per tenant in InstanceCacheManager and
 * issues per tenant in IssueCacheManager (evicted after writes and by the webhooks).
 */
public class RestAdapterFactory extends RestCache {

	private final static ThreadLocal<RestAdapterFactory> CONTEXT = new ThreadLocal<RestAdapterFactory>();

	/** page size of the issue search; Jira caps it anyway */
	private static final int SEARCH_PAGE_SIZE = 100;
	/** every field, so that the issue adapter finds what it reads */
	private static final Set<String> ALL_FIELDS = Collections.singleton("*all");
	private static final String SUBTASK_LINK_NAME = "jira_subtask_link";
	/** Jira's assignee type names by their numeric constant (0..3) */
	private static final String[] ASSIGNEE_TYPES = { "PROJECT_DEFAULT", "COMPONENT_LEAD", "PROJECT_LEAD",
			"UNASSIGNED" };

	// Read directly by the bean adapters of this package.
	ObvelinIssueRestClient obvelinIssueRestClient;
	ObvelinSearchRestClient obvelinSearchRestClient;
	VersionRestClient versionClient;

	private ObvelinAsynchronousJiraRestClient restClient;
	private ObvelinAsynchronousMetadataRestClient obvelinMetadataClient;
	private ObvelinFieldRestClient obvelinFieldClient;
	private IssueRestClient issueClient;
	private ProjectRestClient projectClient;
	private UserRestClient userClient;
	private SearchRestClient searchClient;
	private MetadataRestClient metadataClient;
	private ComponentRestClient componentClient;
	private URI apiBaseUri;

	/** tenant, server and user the client was built for */
	private String boundClientKey;
	private String boundServerUrl;
	private String boundUserId;

	private II18nBean i18nBean;
	private Map<String, User> restUsers;
	private Map<String, Boolean> adminUsers;
	private Map<String, Map<String, List<String>>> workflowTransitions;

	private RestAdapterFactory() {
	}

	/**
	 * The instance of the calling thread, created on first use. When the thread has a Jira
	 * connection, the client is bound to it right away; without one, binding waits for the first
	 * REST call.
	 */
	public static RestAdapterFactory getInstance() {
		RestAdapterFactory f = CONTEXT.get();
		if (f == null) {
			f = new RestAdapterFactory();
			CONTEXT.set(f);
		}
		JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
		if (info != null && info.getHost() != null) {
			try {
				f.ensureClient();
			} catch (RuntimeException e) {
				AppLogger.log(e);
			}
		}
		return f;
	}

	/**
	 * Drops the calling thread's instance with its caches and closes its client; the next
	 * getInstance() builds a fresh one.
	 */
	public void clear() {
		closeClient();
		clearCache();
		CONTEXT.remove();
	}

	// ------------------------------------------------------------------ binding

	private JiraConnectionInfo connection() {
		JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
		if (info == null || info.getHost() == null) {
			throw new IllegalStateException("No Jira connection is bound to this request");
		}
		return info;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds (or rebuilds, after a change of tenant or user on this thread) the REST client.
	 */
	private void ensureClient() {
		JiraConnectionInfo info = connection();
		String serverUrl = info.getJiraServerUrl();
		if (restClient != null && same(boundServerUrl, serverUrl) && same(boundClientKey, info.getClientKey())
				&& same(boundUserId, info.getUserId())) {
			return;
		}
		if (restClient != null) {
			closeClient();
			clearCache();
		}
		URI serverUri = URI.create(serverUrl);
		AuthenticationHandler authenticationHandler;
		if (PluginConstants.USE_OAUTH) {
			authenticationHandler = new OAuthAuthenticationHandler(new OAuthUtil(info.getUserId()));
		} else {
			authenticationHandler = new JwtAuthenticationHandler();
		}
		restClient = (ObvelinAsynchronousJiraRestClient) new ObvelinAsynchronousJiraRestClientFactory().create(
				serverUri, authenticationHandler);
		apiBaseUri = UriBuilder.fromUri(serverUri).path("/rest/api/2").build();
		obvelinIssueRestClient = restClient.getObvelinIssueRestClient();
		obvelinSearchRestClient = restClient.getObvelinSearchRestClient();
		obvelinMetadataClient = restClient.getObvelinMetadataClient();
		obvelinFieldClient = restClient.getObvelinFieldRestClient();
		versionClient = restClient.getVersionRestClient();
		issueClient = restClient.getIssueClient();
		projectClient = restClient.getProjectClient();
		userClient = restClient.getUserClient();
		searchClient = restClient.getSearchClient();
		metadataClient = restClient.getMetadataClient();
		componentClient = restClient.getComponentClient();
		boundServerUrl = serverUrl;
		boundClientKey = info.getClientKey();
		boundUserId = info.getUserId();
	}

	private void closeClient() {
		if (restClient != null) {
			try {
				restClient.close();
			} catch (Exception e) {
				AppLogger.log(e);
			}
		}
		restClient = null;
		obvelinIssueRestClient = null;
		obvelinSearchRestClient = null;
		obvelinMetadataClient = null;
		obvelinFieldClient = null;
		versionClient = null;
		issueClient = null;
		projectClient = null;
		userClient = null;
		searchClient = null;
		metadataClient = null;
		componentClient = null;
		boundServerUrl = null;
		boundClientKey = null;
		boundUserId = null;
	}

	@Override
	protected void clearCache() {
		super.clearCache();
		restUsers = null;
		adminUsers = null;
		workflowTransitions = null;
	}

	/** the id the cross-request caches and the property store use for the tenant */
	private String tenantId() {
		JiraConnectionInfo info = connection();
		return info.getClientKey() != null ? info.getClientKey() : info.getJiraServerUrl();
	}

	private URI apiUri(String path) {
		ensureClient();
		return UriBuilder.fromUri(apiBaseUri).path(path).build();
	}

	private static boolean isNotFound(RestClientException e) {
		return e.getStatusCode().isPresent() && e.getStatusCode().get() == 404;
	}

	public IssueRestClient getIssueClient() {
		ensureClient();
		return issueClient;
	}

	// ------------------------------------------------------------------ session, i18n, server

	public II18nBean getI18nBean() {
		if (i18nBean == null) {
			JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
			i18nBean = new I18nBeanOndemandAdapter(info != null ? info.getLocaleObject() : java.util.Locale
					.getDefault());
		}
		return i18nBean;
	}

	/**
	 * The Jira base URL (host plus context path), or null without a Jira connection.
	 */
	public String getBaseUrl() {
		JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
		return info != null && info.getHost() != null ? info.getJiraServerUrl() : null;
	}

	/** the user id Jira passed to this request, or null */
	public String getLoginUsername() {
		JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
		return info != null ? info.getUserId() : null;
	}

	/**
	 * The current user; anonymous when Jira passed no user. When Jira cannot describe the user,
	 * the bean holds only the user id that came with the (signed) request.
	 */
	public IUserBean getLoginUserBean() {
		IUserBean bean = getCachedLoginUserBean();
		if (bean != null) {
			return bean;
		}
		String userId = getLoginUsername();
		if (userId == null || userId.length() == 0) {
			bean = new UserBeanRestAdapter((BasicUser) null, this);
		} else {
			User user = getRestUser(userId);
			bean = user != null ? wrap(user) : new UserBeanRestAdapter(new BasicUser(userId, userId), this);
		}
		setCachedLoginUserBean(bean);
		return bean;
	}

	public IPropertyBean getPropertyBean(String entityName, Long entityId) {
		return PropertyBeanJiraAdapter.getInstance(tenantId()).getSubPropertyBean(entityName, entityId);
	}

	/**
	 * Value of a Jira application property (e.g. jira.timetracking.hours.per.day), cached per
	 * tenant; null when Jira does not give it.
	 */
	public String getApplicationProperty(String key) {
		ensureClient();
		InstanceCacheManager icm = InstanceCacheManager.getInstance(tenantId());
		Map<String, String> properties = icm != null ? icm.getCachedProperties() : null;
		if (properties != null && properties.containsKey(key)) {
			return properties.get(key);
		}
		String value;
		try {
			value = obvelinMetadataClient.getApplicationProperty(key).claim();
		} catch (RuntimeException e) {
			AppLogger.log(e);
			return null;
		}
		if (icm != null) {
			Map<String, String> copy = properties != null ? new HashMap<String, String>(properties)
					: new HashMap<String, String>();
			copy.put(key, value);
			icm.setCachedProperties(copy);
		}
		return value;
	}

	/**
	 * The add-on's licence as Jira reports it for this tenant; null when Jira gives no (readable)
	 * answer, which callers must treat as "not licensed".
	 */
	public LicenseStatus getLicenseStatus() {
		LicenseStatus status = getCachedLicenseStatus();
		if (status != null) {
			return status;
		}
		ensureClient();
		try {
			status = obvelinMetadataClient.getLicenseStatus().claim();
		} catch (RuntimeException e) {
			AppLogger.log(e);
			return null;
		}
		setCachedLicenseStatus(status);
		return status;
	}

	// ------------------------------------------------------------------ users, groups, permissions

	/**
	 * For the current user: the global ADMINISTER permission. For another user: membership of
	 * the "administrators" group.
	 */
	public boolean isAdmin(String userName) {
		if (userName == null) {
			return false;
		}
		if (adminUsers == null) {
			adminUsers = new HashMap<String, Boolean>();
		}
		Boolean admin = adminUsers.get(userName);
		if (admin == null) {
			ensureClient();
			if (userName.equalsIgnoreCase(getLoginUsername())) {
				admin = obvelinMetadataClient.isAdmin(userName);
			} else {
				admin = Boolean.FALSE;
				try {
					for (User u : obvelinSearchRestClient.getAdminUsers().claim()) {
						if (userName.equalsIgnoreCase(u.getName())) {
							admin = Boolean.TRUE;
							break;
						}
					}
				} catch (RuntimeException e) {
					AppLogger.log(e);
				}
			}
			adminUsers.put(userName, admin);
		}
		return admin;
	}

	/** false when Jira answers 404 for the name; other failures are thrown */
	public boolean userExists(String userName) {
		try {
			return loadUser(userName) != null;
		} catch (RestClientException e) {
			if (isNotFound(e)) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * The user by name; a RestClientException (status 404 for an unknown user) is thrown as is.
	 */
	public IUserBean getUserObject(String name) {
		IUserBean bean = getCachedUserBeanByKey(name);
		if (bean == null) {
			bean = wrap(loadUser(name));
			setCachedUserBeanByKey(name, bean);
		}
		return bean;
	}

	/** the user by name, or null when Jira cannot give it */
	public User getRestUser(String name) {
		if (name == null) {
			return null;
		}
		try {
			return loadUser(name);
		} catch (RuntimeException e) {
			AppLogger.log(e);
			return null;
		}
	}

	private User loadUser(String name) {
		if (restUsers == null) {
			restUsers = new HashMap<String, User>();
		}
		User user = restUsers.get(name);
		if (user == null) {
			ensureClient();
			user = userClient.getUser(name).claim();
			restUsers.put(name, user);
		}
		return user;
	}

	/** group names of the user; empty when the user is unknown */
	public Set<String> getGroupNamesForUser(String userName) {
		Set<String> names = new HashSet<String>();
		User user = getRestUser(userName);
		if (user != null) {
			ExpandableProperty<String> groups = user.getGroups();
			if (groups != null) {
				for (String g : groups.getItems()) {
					names.add(g);
				}
			}
		}
		return names;
	}

	public IGroupBean getGroup(String groupName) {
		return new GroupBeanRestAdapter(groupName, this);
	}

	public List<User> getAssignableUsers(String projectKey) {
		List<User> users = getCachedAssignableUsers(projectKey);
		if (users == null) {
			ensureClient();
			users = new ArrayList<User>();
			for (User u : obvelinSearchRestClient.getAssignableUsers(projectKey).claim()) {
				users.add(u);
			}
			setCachedAssignableUsers(projectKey, users);
		}
		return users;
	}

	/** whether the user may browse the project's issues; false on any failure */
	public boolean isViewable(IUserBean user, IProjectBean project) {
		if (user == null || user.isAnonymous() || project == null) {
			return false;
		}
		ensureClient();
		try {
			return obvelinSearchRestClient.isViewable(user.getName(), project.getKey()).claim();
		} catch (RuntimeException e) {
			AppLogger.log(e);
			return false;
		}
	}

	/**
	 * The permissions the current user holds in the project, keyed by permission id; permissions
	 * not held are left out (callers test containsKey).
	 */
	public Map<Integer, Permission> getCurrentUserPermission(String projectKey) {
		Map<Integer, Permission> map = getCachedPermissions(projectKey);
		if (map == null) {
			ensureClient();
			map = new HashMap<Integer, Permission>();
			for (Permission p : obvelinMetadataClient.getCurrentUserPermission(projectKey).claim()) {
				if (p.isHavePermission()) {
					map.put(p.getId(), p);
				}
			}
			setCachedPermissions(projectKey, map);
		}
		return map;
	}

	// ------------------------------------------------------------------ projects, components, versions

	/** every project visible to the current user (a new list on each call) */
	public List<IProjectBean> getAllProjects() {
		List<IProjectBean> projects = getCachedProjectBeans();
		if (projects == null) {
			ensureClient();
			projects = new ArrayList<IProjectBean>();
			for (BasicProject p : projectClient.getAllProjects().claim()) {
				projects.add(new ProjectBeanRestAdapter(p, this));
			}
			setCachedProjectBeans(projects);
		}
		return new ArrayList<IProjectBean>(projects);
	}

	/** the project by key or id, or null when there is none */
	public IProjectBean getProject(String projectIdOrKey) {
		if (projectIdOrKey == null) {
			return null;
		}
		for (IProjectBean p : getAllProjects()) {
			if (projectIdOrKey.equals(p.getKey()) || projectIdOrKey.equals(String.valueOf(p.getId()))) {
				return p;
			}
		}
		Project project = loadProject(projectIdOrKey);
		return project != null ? new ProjectBeanRestAdapter(project, this) : null;
	}

	/** the full project by key, or null when Jira has none */
	public Project getRestProject(String projectKey) {
		return loadProject(projectKey);
	}

	private Project loadProject(String keyOrId) {
		Project project = getCachedProject(keyOrId);
		if (project == null) {
			ensureClient();
			try {
				project = projectClient.getProject(keyOrId).claim();
			} catch (RestClientException e) {
				if (isNotFound(e)) {
					return null;
				}
				throw e;
			}
			setCachedProject(keyOrId, project);
		}
		return project;
	}

	public IComponentBean getComponent(Long componentId) throws ApiException {
		try {
			Component component = componentClient().getComponent(apiUri("component/" + componentId)).claim();
			return new ComponentBeanRestAdapter(component, this);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	private ComponentRestClient componentClient() {
		ensureClient();
		return componentClient;
	}

	/**
	 * @param assigneeType
	 *            Jira's assignee type constant (0 project default, 1 component lead, 2 project
	 *            lead, 3 unassigned), null for the default
	 */
	public IComponentBean createProjectComponent(String name, String description, String lead, Long assigneeType,
			IProjectBean project) {
		String type = null;
		if (assigneeType != null && assigneeType >= 0 && assigneeType < ASSIGNEE_TYPES.length) {
			type = ASSIGNEE_TYPES[assigneeType.intValue()];
		}
		ComponentInput input = new ComponentInput(name, description, lead, type);
		Component component = componentClient().createComponent(project.getKey(), input).claim();
		forgetProjects();
		return new ComponentBeanRestAdapter(component, this);
	}

	/** the version by id, or null when Jira has none */
	public IVersionBean getVersion(Long versionId) {
		getAllProjects();
		Map<Long, IVersionBean> versions = getCachedVersionBeans();
		if (versions != null && versions.containsKey(versionId)) {
			return versions.get(versionId);
		}
		Version version;
		try {
			version = versionClient().getVersion(apiUri("version/" + versionId)).claim();
		} catch (RestClientException e) {
			if (isNotFound(e)) {
				return null;
			}
			throw e;
		}
		return wrapVersion(version);
	}

	private VersionRestClient versionClient() {
		ensureClient();
		return versionClient;
	}

	private IVersionBean wrapVersion(Version version) {
		String key = version.getProjectId() != null ? getProjectKeyById(version.getProjectId()) : null;
		if (key != null) {
			return new VersionBeanRestAdapter(version, key, this);
		}
		IProjectBean project = version.getProjectId() != null ? getProject(version.getProjectId().toString())
				: null;
		return new VersionBeanRestAdapter(version, project, this);
	}

	public IVersionBean createVersion(String name, Date releaseDate, String description, Long projectId)
			throws ApiException {
		try {
			getAllProjects();
			String projectKey = getProjectKeyById(projectId);
			if (projectKey == null) {
				throw new IllegalArgumentException("Unknown project id " + projectId);
			}
			VersionInput input = new VersionInput(projectKey, name, description,
					releaseDate != null ? RestUtil.convertToDateTime(releaseDate) : null, false, false);
			Version version = versionClient().createVersion(input).claim();
			forgetProjects();
			return new VersionBeanRestAdapter(version, projectKey, this);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	public void deleteVersion(Long versionId) {
		versionClient().removeVersion(apiUri("version/" + versionId), null, null).claim();
		forgetProjects();
	}

	/** the project data of this request changed on the server */
	private void forgetProjects() {
		cachedProjects = null;
		cachedVersions = null;
		projectIdKeyMap = null;
		cachedProjectsMap = null;
	}

	// ------------------------------------------------------------------ issues, search, worklog

	public IIssueBean getIssueObject(String key) {
		return wrap(getRestIssue(key));
	}

	public IIssueBean getIssueObject(Long id) {
		return id == null ? null : wrap(getRestIssue(id.toString()));
	}

	/**
	 * The issue by key or id, from the caches when present; null when Jira has none.
	 */
	public Issue getRestIssue(String issueKey) {
		if (issueKey == null) {
			return null;
		}
		Issue issue = getCachedIssue(issueKey);
		if (issue != null) {
			return issue;
		}
		ensureClient();
		IssueCacheManager icm = IssueCacheManager.getInstance(tenantId());
		issue = icm != null ? icm.getCachedObject(issueKey) : null;
		if (issue == null) {
			try {
				issue = issueClient.getIssue(issueKey).claim();
			} catch (RestClientException e) {
				if (isNotFound(e)) {
					return null;
				}
				throw e;
			}
		}
		remember(issue);
		return issue;
	}

	/** puts the issue in both caches under its key and its id */
	private void remember(Issue issue) {
		if (issue == null) {
			return;
		}
		IssueCacheManager icm = IssueCacheManager.getInstance(tenantId());
		for (String k : new String[] { issue.getKey(), issue.getId() != null ? issue.getId().toString() : null }) {
			if (k != null) {
				setCachedIssue(k, issue);
				if (icm != null) {
					icm.removeCachedObject(k);
					icm.putCachedObject(k, issue);
				}
			}
		}
	}

	/**
	 * Drops the issue from every cache (after a write); either argument may be null.
	 */
	public void evictIssue(Long id, String key) {
		String idText = id != null ? id.toString() : null;
		if (key == null && idText != null) {
			Issue cached = getCachedIssue(idText);
			if (cached != null) {
				key = cached.getKey();
			}
		}
		IssueCacheManager icm = GanttAppContext.getInstance().getJiraConnectionInfo() != null ? IssueCacheManager
				.getInstance(tenantId()) : null;
		if (icm != null && key == null && idText != null) {
			Issue cached = icm.getCachedObject(idText);
			if (cached != null) {
				key = cached.getKey();
			}
		}
		for (String k : new String[] { key, idText }) {
			if (k != null) {
				if (cachedIssuesMap != null) {
					cachedIssuesMap.remove(k);
				}
				if (icm != null) {
					icm.removeCachedObject(k);
				}
			}
		}
	}

	public IIssueBean newIssueBean() {
		return new IssueBeanRestAdapter(this);
	}

	/**
	 * Creates the issue described by a bean from newIssueBean() and returns the created issue as
	 * Jira stores it.
	 */
	public IIssueBean createIssue(IIssueBean issue) throws ApiException {
		if (!(issue instanceof IssueBeanRestAdapter)) {
			throw new ApiException(new IllegalArgumentException("Not an issue of this factory: " + issue));
		}
		try {
			ensureClient();
			BasicIssue created = issueClient.createIssue(((IssueBeanRestAdapter) issue).toCreateFields()).claim();
			forgetJqlCounts();
			return getIssueObject(created.getKey());
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	private void forgetJqlCounts() {
		cachedJqlResults = null;
	}

	/**
	 * Issues matching the JQL, at most max of them (max <= 0: all); the collection is mutable.
	 */
	public Collection<IIssueBean> findIssues(String jql, int max) throws ApiException {
		List<IIssueBean> result = new ArrayList<IIssueBean>();
		try {
			ensureClient();
			int startAt = 0;
			while (max <= 0 || result.size() < max) {
				int pageSize = max <= 0 ? SEARCH_PAGE_SIZE : Math.min(SEARCH_PAGE_SIZE, max - result.size());
				SearchResult page = searchClient.searchJql(jql, pageSize, startAt, ALL_FIELDS).claim();
				int count = 0;
				for (Issue issue : page.getIssues()) {
					count++;
					if (max > 0 && result.size() >= max) {
						break;
					}
					remember(issue);
					result.add(wrap(issue));
				}
				startAt += count;
				if (count == 0 || startAt >= page.getTotal()) {
					break;
				}
			}
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
		return result;
	}

	/** number of issues matching the JQL (cached per query text); null when Jira cannot tell */
	public Integer getJqlResultCount(String jql) {
		Integer count = getCachedJqlResults(jql);
		if (count == null) {
			ensureClient();
			try {
				count = obvelinSearchRestClient.findCount(jql).claim();
			} catch (RuntimeException e) {
				AppLogger.log(e);
				return null;
			}
			setCachedJqlResults(jql, count);
		}
		return count;
	}

	/**
	 * Logs work on the issue (POST issue/{key}/worklog).
	 *
	 * @param commentLevel
	 *            visibility of the comment as "type:value" ("role:Developers",
	 *            "group:jira-users"); empty for everybody
	 * @param startDate
	 *            start as milliseconds or Jira timestamp text; empty for now
	 * @param newEstimate
	 *            remaining estimate to set when adjustEstimate is "new"
	 * @param adjustmentAmount
	 *            amount to reduce the estimate by when adjustEstimate is "manual"
	 * @param timeLogged
	 *            time spent in Jira duration text ("3h 30m")
	 * @param adjustEstimate
	 *            "new", "leave", "manual" or "auto" (default)
	 */
	public void addWorklog(IIssueBean issue, String comment, String commentLevel, String startDate,
			String newEstimate, String adjustmentAmount, String timeLogged, String adjustEstimate) {
		try {
			JSONObject worklog = new JSONObject();
			if (notEmpty(comment)) {
				worklog.put("comment", comment);
			}
			if (notEmpty(commentLevel) && commentLevel.indexOf(':') > 0) {
				int pos = commentLevel.indexOf(':');
				worklog.put("visibility", new JSONObject().put("type", commentLevel.substring(0, pos)).put("value",
						commentLevel.substring(pos + 1)));
			}
			worklog.put("started", toJiraTimestamp(startDate));
			worklog.put("timeSpent", timeLogged);
			Map<String, String> params = new LinkedHashMap<String, String>();
			String adjust = notEmpty(adjustEstimate) ? adjustEstimate : GanttConstants.ADJUST_ESTIMATE_AUTO;
			params.put("adjustEstimate", adjust);
			if (GanttConstants.ADJUST_ESTIMATE_NEW.equals(adjust)) {
				params.put("newEstimate", newEstimate);
			} else if (GanttConstants.ADJUST_ESTIMATE_MANUAL.equals(adjust)) {
				params.put("reduceBy", adjustmentAmount);
			}
			String idOrKey = issue.getKey() != null ? issue.getKey() : String.valueOf(issue.getId());
			getIssueClient().addWorklog(idOrKey, worklog, params).claim();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			evictIssue(issue.getId(), issue.getKey());
		}
	}

	private static boolean notEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}

	private static String toJiraTimestamp(String startDate) {
		DateTime start;
		if (!notEmpty(startDate)) {
			start = new DateTime();
		} else if (startDate.trim().matches("\\d+")) {
			start = new DateTime(Long.parseLong(startDate.trim()));
		} else {
			return startDate;
		}
		return start.toString(IssueBeanRestAdapter.JIRA_DATE_TIME);
	}

	/**
	 * The favourite filters of the current user as a JSON array of {id, name, description, jql,
	 * owner}. Calls run as the user of the request, so this is that user's list.
	 */
	public String getFilterJSONArray() {
		ensureClient();
		JSONArray array = new JSONArray();
		try {
			for (Filter f : searchClient.getFavouriteFilters().claim()) {
				JSONObject o = new JSONObject();
				o.put("id", f.getId());
				o.put("name", f.getName());
				o.put("description", f.getDescription() != null ? f.getDescription() : "");
				o.put("jql", f.getJql() != null ? f.getJql() : "");
				o.put("owner", f.getOwner() != null ? f.getOwner().getName() : "");
				array.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array.toString();
	}

	/**
	 * The filters the user owns among the favourite filters of the request's user (the REST calls
	 * are made as the request's user), as getFilterJSONArray().
	 */
	public String getFilterJSONArray(String userName) {
		try {
			JSONArray all = new JSONArray(getFilterJSONArray());
			JSONArray own = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).optString("owner").equals(userName)) {
					own.put(all.getJSONObject(i));
				}
			}
			return own.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the JQL of the saved filter */
	public String getFilterQueryById(Long filterId, IUserBean owner) {
		ensureClient();
		return searchClient.getFilter(filterId).claim().getJql();
	}

	// ------------------------------------------------------------------ custom fields

	/**
	 * Writes one field of the issue ("set"; a null value clears it) and returns the issue as
	 * Jira now has it.
	 */
	public IIssueBean setFieldValue(Long issueId, String fieldId, Object value) {
		ensureClient();
		try {
			JSONObject set = new JSONObject().put(MetadataOperations.SET.operation,
					value != null ? value : JSONObject.NULL);
			JSONObject update = new JSONObject().put(fieldId, new JSONArray().put(set));
			obvelinIssueRestClient.updateIssueMetadata(new ObvelinMetadataInput(issueId.toString(), update)).claim();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			evictIssue(issueId, null);
		}
		return getIssueObject(issueId);
	}

	/** the custom fields by name */
	public Map<String, Field> getCustomFields() {
		Map<String, Field> fields = getCachedFields();
		if (fields == null) {
			ensureClient();
			fields = new LinkedHashMap<String, Field>();
			for (Field f : metadataClient.getFields().claim()) {
				if (f.getFieldType() == FieldType.CUSTOM && !fields.containsKey(f.getName())) {
					fields.put(f.getName(), f);
				}
			}
			setCachedFields(fields);
		}
		return fields;
	}

	public Field getCustomField(String name) {
		return getCustomFields().get(name);
	}

	/** null when no custom field has the id */
	public Field getCustomFieldById(String fieldId) {
		for (Field f : getCustomFields().values()) {
			if (f.getId().equals(fieldId)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Creates the custom field unless one of that name exists, optionally puts it on the default
	 * screen, and returns it; null when it could not be created.
	 */
	public Field createCustomField(String name, String description, String type, String searcherKey,
			boolean addToDefaultScreen) {
		Field field = getCustomField(name);
		if (field != null) {
			return field;
		}
		try {
			ensureClient();
			obvelinFieldClient.createField(new ObvelinFieldInput(name, description, type, searcherKey)).claim();
		} catch (RuntimeException e) {
			AppLogger.log(e);
			return null;
		} finally {
			setCachedFields(null);
		}
		field = getCustomField(name);
		if (field != null && addToDefaultScreen) {
			associateWithDefaultScreen(field);
		}
		return field;
	}

	public void associateWithDefaultScreen(Field customField) {
		ensureClient();
		try {
			obvelinFieldClient.associateWithDefaultScreen(customField.getId()).claim();
		} catch (RuntimeException e) {
			AppLogger.log(e);
		}
	}

	// ------------------------------------------------------------------ issue links and link types

	/** the link of that type from the source to the destination issue, or null */
	public ILinkBean getIssueLink(Long sourceId, Long destinationId, Long linkTypeId) {
		for (ILinkBean link : getOutwardLinks(sourceId)) {
			if (destinationId != null && destinationId.equals(link.getDestinationId())
					&& (linkTypeId == null || linkTypeId.equals(link.getLinkTypeId()))) {
				return link;
			}
		}
		return null;
	}

	/** the source becomes the inward issue of the link, the destination the outward one */
	public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long linkTypeId) throws ApiException {
		ensureClient();
		try {
			obvelinIssueRestClient.createIssueLink(sourceIssueId, destinationIssueId, linkTypeId).claim();
		} catch (RuntimeException e) {
			throw new ApiException(e);
		} finally {
			evictIssue(sourceIssueId, null);
			evictIssue(destinationIssueId, null);
		}
	}

	public Collection<ILinkBean> getInwardLinks(Long issueId) {
		return getLinks(issueId, IssueLinkType.Direction.INBOUND);
	}

	public Collection<ILinkBean> getOutwardLinks(Long issueId) {
		return getLinks(issueId, IssueLinkType.Direction.OUTBOUND);
	}

	/** links of the issue's "issuelinks" field in one direction; empty for an unknown issue */
	private Collection<ILinkBean> getLinks(Long issueId, IssueLinkType.Direction direction) {
		List<ILinkBean> links = new ArrayList<ILinkBean>();
		Issue issue = issueId != null ? getRestIssue(issueId.toString()) : null;
		if (issue == null || issue.getFieldsJson() == null) {
			return links;
		}
		JSONArray array = issue.getFieldsJson().optJSONArray("issuelinks");
		if (array == null) {
			return links;
		}
		IIssueBean source = wrap(issue);
		IssueLinkJsonParserV5 parser = new IssueLinkJsonParserV5();
		try {
			for (int i = 0; i < array.length(); i++) {
				IssueLink link = parser.parse(array.getJSONObject(i));
				if (direction == IssueLinkType.Direction.INBOUND && link.getIssueLinkType().getDirection() == direction) {
					// an inward link's source is the other issue, its destination this one
					IssueLink toThis = new IssueLink(link.getId(), issue.getKey(), issue.getSelf(), link.getIssueLinkType());
					links.add(new LinkBeanRestAdapter(wrap(getRestIssue(link.getTargetIssueKey())), source, toThis, this));
				} else if (link.getIssueLinkType().getDirection() == direction) {
					links.add(new LinkBeanRestAdapter(source, link, this));
				}
			}
		} catch (JSONException e) {
			throw new RestClientException(e);
		}
		return links;
	}

	/** the link types by name */
	public Map<String, IssuelinksType> getIssueLinkTypes() {
		Map<String, IssuelinksType> types = getCachedIssuelinksType();
		if (types == null) {
			ensureClient();
			types = new LinkedHashMap<String, IssuelinksType>();
			for (IssuelinksType t : metadataClient.getIssueLinkTypes().claim()) {
				types.put(t.getName(), t);
			}
			setCachedIssuelinksType(types);
		}
		return types;
	}

	/** a new list on each call */
	public List<String> getIssueLinkTypeNames() {
		return new ArrayList<String>(getIssueLinkTypes().keySet());
	}

	public void createIssueLinkType(String name, String outward, String inward) {
		ensureClient();
		// the client takes (name, outward, inward) in that order
		Promise<IssuelinksType> created = obvelinMetadataClient.createIssueLinkType(name, outward, inward);
		setCachedIssuelinksType(null);
		setCachedSubtaskLink(null);
		if (created != null) {
			created.claim();
		}
	}

	/** id of Jira's sub-task link type when Jira lists it, else null */
	public Long getSubTaskLink() {
		IssuelinksType type = getCachedSubtaskLink();
		if (type == null) {
			type = getIssueLinkTypes().get(SUBTASK_LINK_NAME);
			setCachedSubtaskLink(type);
		}
		return type != null ? Long.valueOf(type.getId()) : null;
	}

	/** makes the child a sub-task of the parent */
	public void createSubTaskIssueLink(Long parentIssueId, Long childIssueId) throws ApiException {
		ensureClient();
		try {
			obvelinIssueRestClient.createSubTaskIssueLink(parentIssueId, childIssueId).claim();
		} catch (RuntimeException e) {
			throw new ApiException(e);
		} finally {
			evictIssue(parentIssueId, null);
			evictIssue(childIssueId, null);
		}
	}

	// ------------------------------------------------------------------ metadata

	/** all statuses, cached per tenant */
	public List<Status> getAllStatuses() {
		ensureClient();
		InstanceCacheManager icm = InstanceCacheManager.getInstance(tenantId());
		List<Status> statuses = icm != null ? icm.getCachedStatuses() : null;
		if (statuses == null) {
			statuses = toList(obvelinMetadataClient.getStatuses().claim());
			if (icm != null) {
				icm.setCachedStatuses(statuses);
			}
		}
		return statuses;
	}

	public String getAllStatusesInJson() {
		JSONArray array = new JSONArray();
		for (Status s : getAllStatuses()) {
			array.put(toJson(s.getId(), s.getName(), s.getDescription(), s.getIconUrl()));
		}
		return array.toString();
	}

	/** all priorities, cached per tenant */
	public Collection<Priority> getAllPriorities() {
		Collection<Priority> priorities = getCachedPriorities();
		if (priorities == null) {
			ensureClient();
			InstanceCacheManager icm = InstanceCacheManager.getInstance(tenantId());
			priorities = icm != null ? icm.getCachedPriorities() : null;
			if (priorities == null) {
				priorities = toList(metadataClient.getPriorities().claim());
				if (icm != null) {
					icm.setCachedPriorities(priorities);
				}
			}
			setCachedPriorities(priorities);
		}
		return priorities;
	}

	public String getAllPrioritiesInJson() {
		JSONArray array = new JSONArray();
		try {
			for (Priority p : getAllPriorities()) {
				JSONObject o = toJson(p.getId(), p.getName(), p.getDescription(), p.getIconUri());
				if (p.getStatusColor() != null) {
					o.put("statusColor", p.getStatusColor());
				}
				array.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array.toString();
	}

	/** all resolutions, cached per tenant */
	public Collection<Resolution> getAllResolutions() {
		ensureClient();
		InstanceCacheManager icm = InstanceCacheManager.getInstance(tenantId());
		List<Resolution> resolutions = icm != null ? icm.getCachedResolutions() : null;
		if (resolutions == null) {
			resolutions = toList(metadataClient.getResolutions().claim());
			if (icm != null) {
				icm.setCachedResolutions(resolutions);
			}
		}
		return resolutions;
	}

	public String getAllResolutionsInJson() {
		JSONArray array = new JSONArray();
		for (Resolution r : getAllResolutions()) {
			array.put(toJson(r.getId(), r.getName(), r.getDescription(), null));
		}
		return array.toString();
	}

	/** {id, name, nameTranslation, description, iconUrl}, like JiraUtil.toIssueTypeJSON */
	private static JSONObject toJson(Long id, String name, String description, URI iconUrl) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id);
			o.put("name", name);
			o.put("nameTranslation", JsonUtil.escapeHtml(name));
			if (description != null) {
				o.put("description", description);
			}
			if (iconUrl != null) {
				o.put("iconUrl", iconUrl.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static <T> List<T> toList(Iterable<T> items) {
		List<T> list = new ArrayList<T>();
		for (T t : items) {
			list.add(t);
		}
		return list;
	}

	/** all issue types of the instance, cached per tenant */
	public List<IssueType> getIssueTypes() {
		List<IssueType> types = getCachedIssueTypes();
		if (types == null) {
			ensureClient();
			InstanceCacheManager icm = InstanceCacheManager.getInstance(tenantId());
			types = icm != null ? icm.getCachedIssueTypes() : null;
			if (types == null) {
				types = toList(metadataClient.getIssueTypes().claim());
				if (icm != null) {
					icm.setCachedIssueTypes(types);
				}
			}
			setCachedIssueTypes(types);
		}
		return types;
	}

	/**
	 * The issue types used by the given projects (each once, in project order); all issue types
	 * when no project is given.
	 */
	public Collection<IssueType> getIssueTypes(IProjectBean... projects) {
		if (projects == null || projects.length == 0) {
			return getIssueTypes();
		}
		Map<Long, IssueType> types = new LinkedHashMap<Long, IssueType>();
		for (IProjectBean p : projects) {
			if (p == null) {
				continue;
			}
			Project project = getRestProject(p.getKey());
			if (project != null) {
				for (IssueType t : project.getIssueTypes()) {
					if (!types.containsKey(t.getId())) {
						types.put(t.getId(), t);
					}
				}
			}
		}
		return new ArrayList<IssueType>(types.values());
	}

	public Collection<IssueType> getNonSubTaskIssueTypesForProject(IProjectBean project) {
		List<IssueType> result = new ArrayList<IssueType>();
		for (IssueType t : getIssueTypes(project)) {
			if (!t.isSubtask()) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * The workflows of the project's workflow scheme: the default workflow under the null key,
	 * every other one under its own name; the values are workflow names.
	 */
	public Map<String, String> getWorkflowMap(IProjectBean project) {
		List<Workflow> workflows = getCachedProjectWorkflow(project.getKey());
		if (workflows == null) {
			ensureClient();
			workflows = toList(obvelinMetadataClient.getProjectWorkflows(project.getKey()).claim());
			setCachedProjectWorkflow(project.getKey(), workflows);
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Workflow w : workflows) {
			map.put(w.isDefault() ? null : w.getName(), w.getName());
		}
		return map;
	}

	/**
	 * The workflow's transitions: from-status name to the names of the statuses reachable from
	 * it.
	 */
	public Map<String, List<String>> getWorkflowTransition(String workflowName) {
		if (workflowTransitions == null) {
			workflowTransitions = new HashMap<String, Map<String, List<String>>>();
		}
		Map<String, List<String>> map = workflowTransitions.get(workflowName);
		if (map == null) {
			ensureClient();
			map = new LinkedHashMap<String, List<String>>();
			for (StatusTransition t : obvelinMetadataClient.getWorkflowTransitions(workflowName).claim()) {
				List<String> targets = map.get(t.getFromStatus());
				if (targets == null) {
					targets = new ArrayList<String>();
					map.put(t.getFromStatus(), targets);
				}
				if (!targets.contains(t.getToStatus())) {
					targets.add(t.getToStatus());
				}
			}
			workflowTransitions.put(workflowName, map);
		}
		return map;
	}

	// ------------------------------------------------------------------ adapters

	public IIssueBean wrap(Issue issue) {
		return issue != null ? new IssueBeanRestAdapter(issue, this) : null;
	}

	public IUserBean wrap(User user) {
		return new UserBeanRestAdapter(user, this);
	}

	/** a null user gives the anonymous user */
	public IUserBean wrap(BasicUser user) {
		if (user instanceof User) {
			return wrap((User) user);
		}
		return new UserBeanRestAdapter(user, this);
	}

	public IVersionBean wrap(Version version, IProjectBean project) {
		return new VersionBeanRestAdapter(version, project, this);
	}

	public IComponentBean wrap(BasicComponent component) {
		if (component instanceof Component) {
			return new ComponentBeanRestAdapter((Component) component, this);
		}
		return new ComponentBeanRestAdapter(component, this);
	}
}
