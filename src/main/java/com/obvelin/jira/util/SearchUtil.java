/*
 * Static wrappers that send saved-filter lookups and JQL searches to the RestAdapterFactory
 * singleton.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;

import java.util.Collection;

public class SearchUtil {
    public static String getOwnFilterJSONArray(IUserBean user) {
        return RestAdapterFactory.getInstance().getFilterJSONArray(user.getName());
    }

    public static String getFilterJSONArray() {
        return RestAdapterFactory.getInstance().getFilterJSONArray();
    }

    public static String getFilterQueryById(Long filterId, IUserBean user) {
        return RestAdapterFactory.getInstance().getFilterQueryById(filterId, user);
    }

    /**
     * Only the query and max reach the adapter, so the user argument does not change which issues
     * are returned.
     */
    public static Collection<IIssueBean> findIssues(IUserBean user, String jqlQuery, int max) throws ApiException {
        return RestAdapterFactory.getInstance().findIssues(jqlQuery, max);
    }
}
