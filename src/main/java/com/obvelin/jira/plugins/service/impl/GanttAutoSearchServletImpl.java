/*
 * Answers autocomplete searches for users or groups. It scans every user or group and counts those
 * whose display name or group name contains the query text, case-sensitively. It returns one page
 * of matches plus the total count as a JSON string.
 */
package com.obvelin.jira.plugins.service.impl;

import com.obvelin.jira.api.IGroupBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class GanttAutoSearchServletImpl {

  private static final String TYPE_USER = "USER";
  private static final String TYPE_GROUP = "GROUP";

  /**
   * Any type other than "USER" or "GROUP" yields an empty string, not a JSON object.
   */
  public static String getDatas(String type, String query, int start, int max, boolean system) {
    String datas = "";
    if (TYPE_USER.equals(type)) {
      datas = getUsers(query, start, max, system);
    } else if (TYPE_GROUP.equals(type)) {
      datas = getUserGroups(query, start, max, system);
    }
    return datas;
  }

  /**
   * An empty or null query matches nothing, giving totalCount "0" and no data.
   */
  private static String getUsers(String query, int start, int max, boolean system) {
    Collection<IUserBean> allUsers = system ? JiraUtil.getAllSystemUsers() : JiraUtil.getAllUsers();
    Map<String, String> userMap = new HashMap<String, String>();
    int index = 0;
    if (query != null && !"".equals(query)) {
      for (IUserBean user : allUsers) {
        String displayName = user.getDisplayName();
        if (displayName.indexOf(query) > -1) {
          // max is compared with the match index as an end position, not as a page size: start=10
          // and max=20 keep matches 10 to 19. totalCount still counts every match.
          if (index >= start && index < max) {
            // Entries are keyed by user name in a HashMap, so the page order is not kept.
            userMap.put(user.getName(), user.getDisplayName());
          }
          index++;
        }
      }
    }
    String jsonDatas = JsonUtil.convertMapToJSONString(userMap, false);
    JSONObject json = new JSONObject();
    json.put("totalCount", index + "");
    json.put("jsonDatas", jsonDatas);
    return json.toString();
  }

  private static String getUserGroups(String query, int start, int max, boolean system) {
    // The system flag does not change which groups are searched.
    Collection<IGroupBean> allGroups = JiraUtil.getAllGroups();
    Map<String, String> groupMap = new HashMap<String, String>();
    int index = 0;
    if (query != null && !"".equals(query)) {
      for (IGroupBean group : allGroups) {
        String name = group.getName();
        if (name.indexOf(query) > -1) {
          if (index >= start && index < max) {
            groupMap.put(name, name);
          }
          index++;
        }
      }
    }
    String jsonDatas = JsonUtil.convertMapToJSONString(groupMap, false);
    JSONObject json = new JSONObject();
    json.put("totalCount", index + "");
    json.put("jsonDatas", jsonDatas);
    return json.toString();
  }
}
