/*
 * Builds working-calendar data for the Gantt views and manages the system calendars kept in the
 * shared GanttConfiguration. An instance wraps one user's preference and turns that user's
 * calendar, or the system default when needed, into a JSON string. The static methods read, add
 * and delete stored calendars through CalendarStoreUtil, all lookups going through one linear scan
 * of the stored JSON list. Calendars form a tree by parent id: loading one by id merges in its
 * parent chain, and choosing a parent excludes the calendar itself and its descendants.
 */
package com.obvelin.jira.workingday;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.CalendarStoreUtil;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.plugins.WorkingCalendar;
import com.obvelin.jira.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class WorkingDayHelper extends AbstractWorkingDaySetting implements IWorkingDaySetting {

	/**
	 * Shared instance of the default setting, kept in a static field so callers can reuse it
	 * without building a helper.
	 */
	public final static IWorkingDaySetting FREE_HELPER = new DefaultWorkingDaySetting();
	
	/**
	 * May be null; then the helper counts as empty and returns no per-user calendar data.
	 */
	private UserPreference pref;

	public WorkingDayHelper(UserPreference pref, WorkingCalendar calendar) {
		super(calendar);
		this.pref = pref;

	}

	/**
	 * With forUser set, returns only the user's own calendar, or null when there is no preference
	 * or no calendar on it. Otherwise it falls back to the default system calendar by id, then to
	 * the configuration's calendar, and outputs weekends, daily schedule and daily end time.
	 */
	public String getWorkingCalendar(boolean forUser) {
		WorkingCalendar workingCalendar = null;
		if (pref == null) {
			if(forUser) return null;
		}else {
			workingCalendar = this.pref.getCalendar();
		}
		if (workingCalendar == null) {
			if(forUser) return null;
			// 使用默认系统Calendar
			String defaultCalendarId=getDefaultSystemCalendar();
			workingCalendar=getWorkingCalendarById(defaultCalendarId);
			if(workingCalendar==null) workingCalendar=GanttAppContext.getInstance().getConfiguration().getWorkingCalendar();
		}
		int[] weekends = workingCalendar.getWeekend();
		String nonWorkingColor = workingCalendar.getNonworkingColor();

		Date[] nonWorkingDays = workingCalendar.getNonWorkingDates();
		Date[] workingDays = workingCalendar.getWorkingDates();

		JSONObject jsonObject = new JSONObject();
		if(forUser){
			if(pref!=null)jsonObject.put("parentId", workingCalendar.getParentId());
			// Non-working days, colour and working days are written only when present, so absent
			// keys mean no data; weekends and the weekend-inherit flag are always written.
			if (nonWorkingDays != null && nonWorkingDays.length > 0) {
				jsonObject.put("nonWorkingDays", JsonUtil.convertDateToJSONArray(nonWorkingDays));
			}
			if (nonWorkingColor != null && !nonWorkingColor.equals("")) {
				jsonObject.put("nonWorkingColor", nonWorkingColor);
			}
			if (workingDays != null && workingDays.length>0) {
				jsonObject.put("workingDays", JsonUtil.convertDateToJSONArray(workingDays));
			}	
			jsonObject.put("weekends", JsonUtil.convertToJSONArray(weekends));
			jsonObject.put("weInherit", workingCalendar.isWeekendInherit());
			return jsonObject.toString();
		 }
		jsonObject.put("weekends", JsonUtil.convertToJSONArray(weekends));
		jsonObject.put("dailySchedule", JsonUtil.convertToJSONArray(workingCalendar.getDailySchedule()));
		jsonObject.put("dailyEndTime", getDailyEndTime());
		return jsonObject.toString();
	}
	/**
	 * 返回个人的Calendar信息
	 * @param module
	 * @param users
	 * @return
	 */
	public static JSONObject getPersonalCalendars(Module module,Collection<IUserBean> users){
		// Maps each user name to that user's calendar as a JSON string. Users with an empty name
		// or the literal name "null", or whose setting is empty or yields no calendar, are left
		// out.
		JSONObject jsonObject=new JSONObject();
		for(IUserBean user:users){
			String name=user.getName("");
			if(name==null||name.length()==0||"null".equals(name)) continue;
			
			IWorkingDaySetting helperSetting= module.getWorkingDayHelper(name);
			if(helperSetting.isEmpty()) continue;
			String calendar=helperSetting.getWorkingCalendar(true);
			if(calendar==null) continue;			
			jsonObject.put(name, calendar);
		}
		return jsonObject;
	}
	public static void addSystemCalendars(String id,String name) {
		// A null id or name adds nothing, with no error.
		if (name == null || id==null) {
			return;
		}
		WorkingCalendar workingCalendar = new WorkingCalendar(name);
		workingCalendar.setId(id);
		CalendarStoreUtil.addCalendar(GanttAppContext.getInstance().getConfiguration(), CalendarStoreUtil.convertCalendarToJson(workingCalendar));
	}
	
	/**
	 * Returns false when the store reports no deletion or anything throws. After a deletion,
	 * references to the id as parent are set to "", which getWorkingCalendarById treats as having
	 * no parent.
	 */
	public static boolean deleteSystemCalendars(String id) {
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		try{
			if(!CalendarStoreUtil.deleteCalendar(config, id)) return false;
			CalendarStoreUtil.updateParentCalendar(id,"");
		}catch(Exception e){
			return false;
		}
		return true;
	}
	public static void setDefaultSystemCalendar(String id) {
		GanttAppContext.getInstance().getConfiguration().setCurrentCalendar(id);
	}
	public static String getDefaultSystemCalendar() {
		return GanttAppContext.getInstance().getConfiguration().getCurrentCalendar();
	}
		
	/**
	 * Depth-first walk that adds to idSet every calendar whose parent id is currentId, then their
	 * children in turn. For A parent of B and B parent of C, starting from A yields {B, C}, with A
	 * itself not added.
	 */
	public static Set<String>  cascadeFindChildrens(Set<String> idSet,String currentId){
		List<JSONObject> calendarList = findSystemCalendarJson(CalendarStoreUtil.PARENT_ID,currentId);
		if(calendarList!=null){
			for(JSONObject cal:calendarList){
				String id= cal.getString(CalendarStoreUtil.ID);
				idSet.add(id);
				Set<String> findIds = cascadeFindChildrens(idSet, id);
				idSet.addAll(findIds);
			}
			return idSet;
		}
		return idSet;
	}
	// 查找可作为父Calendar的组合（排除自身及子Calendar，避免循环）
	public static Map<String, String> findEnableParents(String currentId){
		// Result maps each id not equal to currentId and not among its descendants to its calendar
		// JSON, so picking any of them as parent cannot form a cycle through the parent chain.
		Map<String, String> nameMap = JsonUtil.getWorkingCalendarNameMap();
		Set<String> ids = new HashSet<String>();
		Set<String> childrenIdSet = cascadeFindChildrens(ids, currentId);
		childrenIdSet.add(currentId);
		Set<String> calendarIdSet = nameMap.keySet();
		calendarIdSet.removeAll(childrenIdSet);
		Map<String, String> parentJsonMap = new HashMap<String, String>();
		for(String cid:calendarIdSet){
			WorkingCalendar workingCalendar = getWorkingCalendarById(cid);
			JSONObject calJson=CalendarStoreUtil.convertCalendarToJson(workingCalendar);
			parentJsonMap.put(cid, calJson.toString());
		}
		return parentJsonMap;
	}
	
	public static Map<String, String> findAllJsonCalendar(){
		// Builds a map from id to calendar JSON string over every named calendar, skipping ids
		// whose calendar cannot be loaded.
		Map<String, String> nameMap = JsonUtil.getWorkingCalendarNameMap();
		Map<String, String> jsonMap = new HashMap<String, String>();
		Set<String> keySet = nameMap.keySet();
		for(String id : keySet){
			WorkingCalendar calendar=WorkingDayHelper.getWorkingCalendarById(id);
			if(calendar!=null){
				JSONObject calJson=CalendarStoreUtil.convertCalendarToJson(calendar);
				jsonMap.put(id, calJson.toString());
			}
		}
		return jsonMap;
	}
	
	
	public static String getNameById(String id) {
		WorkingCalendar calendar = getWorkingCalendarById(id);
		// Null when no stored calendar has this id.
		return calendar == null ? null : calendar.getName();
	}
	
	public static WorkingCalendar getWorkingCalendarByName(String name){
		// When several calendars share a name, the first one in store order wins; the calendar is
		// then reloaded by id so its parent data is merged.
		List<JSONObject> calendarList = findSystemCalendarJson(CalendarStoreUtil.NAME, name);
		if(calendarList!=null){
			JSONObject calendarJson=calendarList.get(0);
			String id=(String) calendarJson.get(CalendarStoreUtil.ID);
			return getWorkingCalendarById(id);
		}
		return null;
	}
	
	/**
	 * 通过id获取Calendar
	 * @param id
	 * @return
	 */
	public static WorkingCalendar getWorkingCalendarById(String id) {
		// Builds the calendar from the first stored entry with this id and returns null when the
		// id is null or not found.
		List<JSONObject> calendarList = findSystemCalendarJson(CalendarStoreUtil.ID,id);
		WorkingCalendar calendar = null;
		if(calendarList!=null&&calendarList.size()>0){
			calendar=new WorkingCalendar();
			JSONObject calendarJson=calendarList.get(0);
			calendar.setId(id);

			String name=calendarJson.getString(CalendarStoreUtil.NAME);
			calendar.setName(name);

			String isUseGreenHopper=calendarJson.getString(CalendarStoreUtil.USE_GH);
			// Boolean flags are stored as strings, so Boolean.valueOf maps anything other than
			// "true" (case ignored) to false.
			calendar.setUseGreenHopper(Boolean.valueOf(isUseGreenHopper));
			
			// Inherit flags are set only when their keys exist, leaving the calendar's own values
			// otherwise.
			if(calendarJson.containsKey(CalendarStoreUtil.WEEKEND_INHERIT)){
			String weekendInherit=calendarJson.getString(CalendarStoreUtil.WEEKEND_INHERIT);
			calendar.setWeekendInherit(Boolean.valueOf(weekendInherit));
			}
			if(calendarJson.containsKey(CalendarStoreUtil.DAILY_INHERIT)){
				String dailyInherit=calendarJson.getString(CalendarStoreUtil.DAILY_INHERIT);
				calendar.setDailyInherit(Boolean.valueOf(dailyInherit));
			}
			
			String weekend=calendarJson.getString(CalendarStoreUtil.WEEK_ENDS);
			calendar.setWeekendString(weekend);
			
			String dailyScheduleString=calendarJson.getString(CalendarStoreUtil.DAILY_SCHEDULE_STRING);
			if(dailyScheduleString!=null)
			calendar.setDailyScheduleString(dailyScheduleString);
			
			String workingDays=calendarJson.getString(CalendarStoreUtil.WORKING_DAYS);
			calendar.setWorkingDays(workingDays);
			
			String nonworkingDay="";
			// A missing non-working-days key is passed on as an empty string.
			if(calendarJson.containsKey(CalendarStoreUtil.NON_WORKING_DAYS)) nonworkingDay=calendarJson.getString(CalendarStoreUtil.NON_WORKING_DAYS);
			calendar.setNonWorkingDays(nonworkingDay);
			
			String nonWorkingColor=(String) calendarJson.get(CalendarStoreUtil.NON_WORKING_COLOR);
			calendar.setNonworkingColor(nonWorkingColor);
			
			if(calendarJson.containsKey(CalendarStoreUtil.PARENT_ID)){
				String parentId=calendarJson.getString(CalendarStoreUtil.PARENT_ID);
				calendar.setParentId(parentId);
				// Recursion: the parent is itself loaded with its own parent merged, so the whole
				// chain up to the root is applied before merging into this calendar.
				if(!"".equals(parentId)) calendar.merge(getWorkingCalendarById(parentId));
			}
		  }
		return calendar;
		
	}

	/**
	 * True when the user's calendar adds nothing over the default: no preference or calendar, no
	 * dated exceptions, colour empty or equal to F4F4F4;100, weekends exactly {6, 0}, and parent
	 * empty or the current default system calendar. Any one difference makes it false.
	 */
	public boolean isEmpty() {
		int[] weekends = null;
		String nonWorkingColor="";
		WorkingCalendar workingCalendar = null;
		if (pref == null) {
			return true;
		}
		
		workingCalendar = this.pref.getCalendar();
		
		if (workingCalendar == null) {
			return true;
		}
		weekends = workingCalendar.getWeekend();
		nonWorkingColor = workingCalendar.getNonworkingColor();
		Date[] nonWorkingDays = workingCalendar.getNonWorkingDates();
		Date[] workingDays = workingCalendar.getWorkingDates();
		
		if (nonWorkingDays != null && nonWorkingDays.length > 0) {
			return false;
		}
		if (nonWorkingColor != null && !nonWorkingColor.equals("") && !nonWorkingColor.equals("F4F4F4;100")) {
			return false;
		}
		if (workingDays != null && workingDays.length > 0) {
			return false;
		}
		if(weekends!=null&&!isWeekendsEmpty(weekends)){
			return false;
		}
		String parentId=workingCalendar.getParentId();
		if(parentId!=null&&!"".equals(parentId)&&!parentId.equals(getDefaultSystemCalendar())){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only the exact pair 6 then 0 counts as default; {0, 6} or a single day returns false.
	 */
	private boolean isWeekendsEmpty(int[] weekends) {
		if(weekends.length!=2) return false;
			if (6==weekends[0]&&weekends[1]==0) {
			 return true;
		     }
		return false;
	}
	
	// 遍历systemCalendar 用属性查找合适的对象集和
	private static List<JSONObject> findSystemCalendarJson(String key,String value) {
		// Returns null rather than an empty list when nothing matches or the value is null, which
		// is why callers test for null.
		if(value==null) return null; 
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		List<JSONObject> calendarList=new ArrayList<JSONObject>();
		// 获取所有systemCalendar Json对象数组
		List<JSONObject> calendarArr = CalendarStoreUtil.getCalendarsList(config);
		for(JSONObject jsonc:calendarArr){
			// Matching uses equals on the stored value, so it must be a String equal to value;
			// other stored types never match.
			if(jsonc!=null&&value.equals(jsonc.get(key))) calendarList.add(jsonc);
		}
		return calendarList.size()>0?calendarList:null;
	}

}
