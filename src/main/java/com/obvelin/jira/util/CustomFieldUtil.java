/*
 * Reads and writes Jira custom field values for Gantt tasks through RestAdapterFactory, whose
 * custom-field map is keyed by field name. The nested GanttFieldManager resolves its Field handles
 * lazily: the first call to checkInit asks the adapter for the Units, PercentDone and DueTime
 * number fields, then looks up the configured start and end fields plus Rank, Sprint and Epic Link
 * by name. Getters turn stored values into Double, Integer or String and fall back to the caller's
 * default when a field is absent, a value is null or parsing fails. Setters write through
 * setFieldValue, the manager builds JSON lists of selectable fields without the EXCLUSIVE_FIELDS
 * names, and static checks report whether the three number fields exist with number type.
 */
package com.obvelin.jira.util;

import com.atlassian.jira.rest.client.api.domain.Field;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CustomFieldUtil {
	public static final String UNIT_FIELD = "Units";
	public static final String DONE_FIELD = "PercentDone";
	public static final String DUETIME_FIELD = "DueTime";
	public static final String RANK_FIELD = "Rank";
	public static final String EPIC_LINK_FIELD = "Epic Link";
	public static final String SPRINT_FIELD = "Sprint";
	public static final String FLAGGED_FIELD = "Flagged";

	public static final String DATE_FIELD_TYPE = "Date Time";
	public static final String DATE_PICKER_TYPE = "Date Picker";
	public static final String NUMBER_FIELD_TYPE = "Number Field";

	/**
	 * Names that isExclusivedField matches to keep these fields out of the selectable field lists
	 * and JSON; Sprint is not listed, so it can still be selected and exported.
	 */
	public static final String[] EXCLUSIVE_FIELDS = new String[] { UNIT_FIELD, DONE_FIELD, DUETIME_FIELD, RANK_FIELD, EPIC_LINK_FIELD };
	

	/**
	 * Holds Field handles per instance. Each is null until checkInit runs, and stays null when no
	 * field of that name exists; every getter and setter treats null as "field not available"
	 * rather than failing.
	 */
	public static class GanttFieldManager {
		/**
		 * Set to true before setup runs, because getCustomField calls checkInit itself; setting
		 * the flag first makes those nested calls return at once instead of recursing.
		 */
		private boolean _init = false;
		private Field unitField;
		private Field doneField;
		private Field dueTimeField;
		private Field customStartField;
		private Field customEndField;
		private Field rankField;
		private Field sprintField;
		private Field epicLinkField;

		/**
		 * Re-reads every handle by name, so calling it again picks up a changed start or end field
		 * name from the configuration. A null configured name yields a null handle.
		 */
		public void reloadCustomFields() {
			GanttConfiguration config = GanttAppContext.getInstance()
					.getConfiguration();
			customStartField = getCustomField(config.getCustomStartField());
			customEndField = getCustomField(config.getCustomEndField());
			unitField = getCustomField(UNIT_FIELD);
			dueTimeField = getCustomField(DUETIME_FIELD);
			doneField = getCustomField(DONE_FIELD);
			rankField = getCustomField(RANK_FIELD);
			sprintField = getCustomField(SPRINT_FIELD);
			epicLinkField = getCustomField(EPIC_LINK_FIELD);

		}

		/**
		 * Does not call checkInit, so if no other manager method has run yet, rankField is still
		 * null and "0" is returned.
		 */
		public String getRankFieldId() {
			if (rankField == null) {
				return "0";
			} else {
				return rankField.getId();
			}
		}

		public Double getUnit(IIssueBean issue, Double defaultValue) {
			checkInit();
			try {
				if (unitField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(unitField);
				if (value == null) {
					return defaultValue;
				}
				// Parsing the toString form accepts both numeric objects and numeric text, e.g. a
				// stored 2 gives 2.0; text like "abc" lands in the catch and yields defaultValue.
				return Double.parseDouble(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return defaultValue;
			}
		}

		public Field getSprintField() {
			checkInit();
			return sprintField;
		}

		public Field getEpicLinkField() {
			checkInit();
			return epicLinkField;
		}

		public Double getDueTime(IIssueBean issue, Double defaultValue) {
			checkInit();
			try {
				if (dueTimeField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(dueTimeField);
				// A Double value is returned as is; any other non-null value goes through toString
				// and parseDouble as in getUnit.
				if (value instanceof Double) {
					return (Double) value;
				}
				if (value == null) {
					return defaultValue;
				}
				return Double.parseDouble(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return defaultValue;
			}
		}

		public Integer getDone(IIssueBean issue, Integer defaultValue) {
			checkInit();
			try {
				if (doneField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(doneField);
				if (value == null) {
					return defaultValue;
				}
				// Rounds half up to an int: "37.5" gives 38, "-0.4" gives 0. Only a negative
				// result such as "-1" returns null instead of defaultValue, so copyToAllValues
				// does not copy it.
				int done = Math.round(Float.parseFloat(value.toString()));
				if (done < 0) {
					return null;
				}
				return done;
			} catch (Exception e) {
				DebugUtil.log(e);
				return defaultValue;
			}
		}

		public String getRank(IIssueBean issue, String defaultValue) {
			checkInit();
			try {
				if (rankField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(rankField);
				if (value == null) {
					return defaultValue;
				}
				return value.toString();
			} catch (Exception e) {
				DebugUtil.log(e);
				return defaultValue;
			}
		}

		public String getEPIC(IIssueBean issue, String defaultValue) {
			checkInit();
			try {
				if (epicLinkField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(epicLinkField);
				if (value == null) {
					return defaultValue;
				}
				return value.toString();
			} catch (Exception e) {
				DebugUtil.log(e);
				return defaultValue;
			}
		}

		/**
		 * Returns the raw stored object without conversion; addCustomField passes such values to
		 * GHIntegrationUtil.toSprintsId.
		 */
		public Object getSprint(IIssueBean issue, Object defaultValue) {
			checkInit();
			try {
				if (sprintField == null) {
					return defaultValue;
				}
				Object value = issue.getCustomFieldValue(sprintField);
				if (value == null) {
					return defaultValue;
				}
				return value;
			} catch (Exception e) {
				DebugUtil.log(e);
				return defaultValue;
			}
		}

		/**
		 * Calls the three create methods before reloadCustomFields, so the name lookups that
		 * follow run after the adapter has been asked for those fields.
		 */
		protected void checkInit() {
			if (_init) {
				return;
			}
			this._init = true;
			createUnitField();
			createDoneField();
			createDueTimeField();
			reloadCustomFields();
		}

		/**
		 * Clears the field first, then writes the value converted by the field's type name. Date
		 * types expect epoch milliseconds as text and are formatted with
		 * StringUtil.duedate_format; number types are written as Double. A blank value leaves the
		 * field cleared, and so does a value that fails to parse, because only
		 * NumberFormatException is caught and it is caught after the clear.
		 */
		public void updateCustomField(String taskId, String fieldId,
				String value) {
			try {
				RestAdapterFactory factory = RestAdapterFactory.getInstance();
				Field customField = factory.getCustomFieldById(fieldId);
				if(customField == null){
					return;
				}
				// Clear value
				factory.setFieldValue(Long.parseLong(taskId), fieldId, null);
				if (value == null || value.trim().equals("")) {
					// No need set value
					return;
				}
				String type = customField.getFieldType().name();
				if (type.equals(CustomFieldUtil.DATE_FIELD_TYPE)
						|| type.equals(CustomFieldUtil.DATE_PICKER_TYPE)) {
					factory.setFieldValue(Long.parseLong(taskId), fieldId,
							StringUtil.duedate_format.format(new Timestamp(Long
									.parseLong(value))));
				} else if (type.equals(CustomFieldUtil.NUMBER_FIELD_TYPE)) {
					factory.setFieldValue(Long.parseLong(taskId), fieldId,
							Double.valueOf(value));
				} else {
					factory.setFieldValue(Long.parseLong(taskId), fieldId,
							value);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies Units, DueTime, PercentDone and the configured start and end dates from issue to
		 * the issue with the given id. Only non-null source values are written, so the target
		 * keeps its own value wherever the source has none.
		 */
		public void copyToAllValues(IIssueBean issue, long id) {
			checkInit();
			IIssueBean targetIssue = RestAdapterFactory.getInstance()
					.getIssueObject(id);
			Double units = getUnit(issue, null);
			if (units != null) {
				setUnits(targetIssue, units);
			}
			Double dueTime = getDueTime(issue, null);
			if (dueTime != null) {
				setDueTime(targetIssue, dueTime);
			}
			Integer done = getDone(issue, null);
			if (done != null) {
				setDone(targetIssue, done.doubleValue());
			}
			GanttConfiguration gc = GanttAppContext.getInstance()
					.getConfiguration();
			// The cached handle only gates the copy; the field that is written is looked up again
			// by its configured name.
			if (customStartField != null) {
				Timestamp startTime = getCustomStartDate(issue);
				if (startTime != null) {
					Field field = getCustomField(gc.getCustomStartField());
					setCustomField(targetIssue, field, startTime);
				}
			}
			if (customEndField != null) {
				Timestamp endTime = getCustomEndDate(issue);
				if (endTime != null) {
					Field field = getCustomField(gc.getCustomEndField());
					setCustomField(targetIssue, field, endTime);
				}
			}
		}

		/**
		 * Looks the field up by name through the adapter and returns that field's own name.
		 */
		public String getUntranslatedName(String customFieldName) {
			return RestAdapterFactory.getInstance().getCustomField(customFieldName).getName();
		}

		public void setUnits(IIssueBean bean, Double units) {
			checkInit();
			if (unitField != null) {
				RestAdapterFactory
						.getInstance()
						.setFieldValue(bean.getId(), unitField.getId(), units);
			}
		}

		/**
		 * Returns the same bean that was passed in; the write goes through the adapter and the
		 * bean is not refreshed.
		 */
		public IIssueBean setDueTime(IIssueBean bean, Double dueTime) {
			checkInit();
			if (dueTimeField != null) {
				RestAdapterFactory
						.getInstance()
						.setFieldValue(bean.getId(), dueTimeField.getId(), dueTime);
			}
			return bean;
		}
		
		/**
		 * Text that does not parse, or a negative number, is written as null and clears the stored
		 * value. Returns null when the PercentDone field does not exist.
		 */
		public IIssueBean updateDoneDetail(String taskId, String percentDone) {
			checkInit();
			if (doneField != null) {
				Double done = null;
				try{
					done = Double.parseDouble(percentDone);
				}catch(Exception e){
					done = null;
				}
				if (done != null && done < 0) {
					//invalid value
					done = null;
				}
				// taskId must be a decimal id, since Long.parseLong throws for anything else; the
				// adapter's result is returned.
				return RestAdapterFactory.getInstance().setFieldValue(Long.parseLong(taskId), doneField.getId(), done);
			}
			return null;
		}

		/**
		 * Used by copyToAllValues, which converts the rounded Integer percentage to Double before
		 * writing.
		 */
		private void setDone(IIssueBean bean, Double done) {
			checkInit();
			if (doneField != null) {
				RestAdapterFactory
						.getInstance()
						.setFieldValue(bean.getId(), doneField.getId(), done);
			}
		}

		/**
		 * True when either date is set; also false when both date fields are unresolved, since the
		 * getters then return null.
		 */
		public boolean hasPlanDate(IIssueBean issue) {
			checkInit();
			if (getCustomStartDate(issue) == null && getCustomEndDate(issue) == null) {
				return false;
			}
			return true;
		}

		/**
		 * Only acts when the configuration has plan dates. Dates arrive as epoch milliseconds
		 * text, and a null side is left unchanged. If the start text fails to parse, the catch
		 * also skips the end date, so "abc" for the start gives false even with a valid end.
		 */
		public boolean updatePlanDate(IIssueBean issue, String startDate,
				String endDate) {
			checkInit();
			boolean updated = false;
			GanttConfiguration gc = GanttAppContext.getInstance()
					.getConfiguration();
			if (gc.hasPlanDate()) {

				try {
					if (customStartField != null && startDate != null) {
						Field startField = getCustomField(gc
								.getCustomStartField());
						setCustomField(issue, startField, new Timestamp(
								Long.parseLong(startDate)));
						updated = true;
					}
					if (customEndField != null && endDate != null) {
						Field endField = getCustomField(gc.getCustomEndField());
						setCustomField(issue, endField, new Timestamp(
								Long.parseLong(endDate)));
						updated = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return updated;
		}

		/**
		 * Unlike updatePlanDate, this does not check gc.hasPlanDate(); it clears whatever field is
		 * currently configured as the start field.
		 */
		public boolean removePlanStartDate(IIssueBean issue) {
			checkInit();
			boolean updated = false;
			GanttConfiguration gc = GanttAppContext.getInstance()
					.getConfiguration();

			Field field = getCustomField(gc.getCustomStartField());
			if (field != null) {
				// Clear value directly, setCustomField skips null values
				RestAdapterFactory.getInstance().setFieldValue(issue.getId(),
						field.getId(), null);
				updated = true;
			}
			return updated;

		}

		public boolean removePlanEndDate(IIssueBean issue) {
			checkInit();
			boolean updated = false;
			GanttConfiguration gc = GanttAppContext.getInstance()
					.getConfiguration();
			Field field = getCustomField(gc.getCustomEndField());
			if (field != null) {
				// Clear value directly, setCustomField skips null values
				RestAdapterFactory.getInstance().setFieldValue(issue.getId(),
						field.getId(), null);
				updated = true;
			}
			return updated;
		}

		/**
		 * Assumes the adapter returns a Timestamp for this field; any other non-null value type
		 * throws ClassCastException here.
		 */
		public Timestamp getCustomStartDate(IIssueBean issue) {
			checkInit();
			if (customStartField == null) {
				return null;
			}
			return (Timestamp) issue.getCustomFieldValue(customStartField);
		}

		public Timestamp getCustomEndDate(IIssueBean issue) {
			checkInit();
			if (customEndField == null) {
				return null;
			}
			return (Timestamp) issue.getCustomFieldValue(customEndField);
		}

		/**
		 * Name-keyed lookup in the adapter's current map; a null name or an unknown name gives
		 * null.
		 */
		private Field getCustomField(String name) {
			checkInit();
			if (name != null) {
				Map<String, Field> customFields = RestAdapterFactory
						.getInstance().getCustomFields();
				return customFields.get(name);
			}
			return null;
		}

		public void setCustomField(IIssueBean bean, String cf, Object value) {
			checkInit();
			setCustomField(bean, getCustomField(cf), value);
		}

		/**
		 * A null value writes nothing, so this overload cannot clear a field.
		 */
		private void setCustomField(IIssueBean bean, Field cf, Object value) {
			checkInit();
			if (value != null) {
				RestAdapterFactory.getInstance().setFieldValue(bean.getId(),
						cf.getId(), value);
			}
		}

		/**
		 * Matches only the datetime custom type key, so date picker fields are not returned; the
		 * result is a list of field names, not ids.
		 */
		public List<String> getCustomDateFields() {
			checkInit();
			Collection<Field> fields = RestAdapterFactory.getInstance()
					.getCustomFields().values();
			List<Field> dates = new ArrayList<Field>(fields.size());
			for (Field f : fields) {
				if (f.getSchema()
						.getCustom()
						.equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
					dates.add(f);
				}
			}
			return getCustomFieldNames(dates);
		}

		/**
		 * The module's state manager stores the user's chosen field ids as one semicolon-separated
		 * string.
		 */
		private List<Field> getSelectedCustomFields(Module module) {
			checkInit();
			IStateManager stateManager = module.getStateManager();
			String customFieldIds = stateManager.getCustomFields();
			return getAllCustomFields(customFieldIds);
		}

		/**
		 * Each entry has id, name, editable set to true and the field's schema type.
		 */
		public String getSelectedCustomFieldJson(Module module) {
			checkInit();
			List<Field> fields = getSelectedCustomFields(module);
			JSONArray json = new JSONArray();
			for (Field f : fields) {
				JSONObject obj = new JSONObject();

				obj.put("id", f.getId());
				obj.put("name", f.getName());
				obj.put("editable", true);
				obj.put("fieldtype", f.getSchema().getType());
				json.add(obj);
			}
			return json.toString();
		}

		/**
		 * Lists every custom field known to the adapter except the names in EXCLUSIVE_FIELDS.
		 */
		public String getAllCustomFieldJson(
				Collection<IProjectBean> projects) {
			checkInit();
			Collection<Field> fields = getAllCustomFields(projects);
			JSONArray json = new JSONArray();
			for (Field f : fields) {
				JSONObject obj = new JSONObject();
				if(isExclusivedField(f)){
					continue;
				}
				obj.put("id", f.getId());
				obj.put("name", f.getName());
				obj.put("editable", true);
				obj.put("fieldtype", f.getSchema().getType());
				json.add(obj);
			}
			return json.toString();
		}

		private Collection<Field> getAllCustomFields(
				Collection<IProjectBean> projects) {
			checkInit();
			return RestAdapterFactory.getInstance()
					.getCustomFields().values();
		}

		/**
		 * Add selected custom fields into the given JSON object
		 * 
		 * @param module
		 * @param project
		 * @param bean
		 * @param o
		 */
		public void addCustomField(Module module, IProjectBean project,
				IIssueBean bean, JSONObject o) {
			// Reaches checkInit through getSelectedCustomFields. Fields whose value is null are
			// skipped, so they do not appear as keys in o.
			List<Field> fields = getSelectedCustomFields(module);
			if (fields.size() > 0) {
				for (Field f : fields) {
					String type = f.getSchema().getType();
					Object value = bean.getValue(f);
					if (value == null) {
						continue;
					}
					String fieldId = f.getId();
					// Sprint values are exported only when GreenHopper integration is off,
					// converted by toSprintsId; with it on, the key is omitted.
					if (f.getName().equals(SPRINT_FIELD)) {
						if(GHIntegrationUtil.isGreenHopperEnabled()){
							continue;
						}else{
							o.put(fieldId, GHIntegrationUtil.toSprintsId(value));
						}
					} else if(f.getName().equals(EPIC_LINK_FIELD)) {
						if(GHIntegrationUtil.isGreenHopperEnabled()){
							continue;
						}else{
							o.put(fieldId, value);
						}
					} else if (type.equals(CustomFieldUtil.DATE_FIELD_TYPE)
							|| type.equals(CustomFieldUtil.DATE_PICKER_TYPE)) {
						// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any
						// other text throws IllegalArgumentException, which is not caught and ends
						// the whole export.
						o.put(fieldId, Timestamp.valueOf(value.toString())
								.getTime());
					} else if (type.equals(CustomFieldUtil.NUMBER_FIELD_TYPE)) {
						o.put(fieldId, Double.parseDouble(value.toString()));
					} else {
						o.put(fieldId, value.toString());
					}
				}
			}
		}

		/**
		 * Return all selected custom fields
		 * 
		 * @param fieldIds semicolon separated custom field ids
		 * @return
		 */
		private List<Field> getAllCustomFields(String fieldIds) {
			List<Field> collector = new ArrayList<Field>();
			// For "10001;;10002;" split gives "10001", "" and "10002", since trailing empty
			// strings are dropped; the empty id is skipped below.
			String[] ids = fieldIds.split(";");
			RestAdapterFactory factory = RestAdapterFactory.getInstance();
			for (String id : ids) {
				if (id == null || id.length() == 0) {
					continue;
				}
				try{
					Field customField = factory.getCustomFieldById(id);
					if(customField != null && !isExclusivedField(customField)){
						collector.add(customField);
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				
			}
			return collector;
		}
	}
	
	/**
	 * checkInit ignores the returned Field; the handle is obtained afterwards by name in
	 * reloadCustomFields.
	 */
	private static Field createDueTimeField() {
		// Create Due Time field
		return RestAdapterFactory
				.getInstance()
				.createCustomField(DUETIME_FIELD,
						"", GanttConstants.NUMBER_FIELD, GanttConstants.NUMBER_SEARCHER,true);
	}

	private static Field createDoneField() {
		return RestAdapterFactory.getInstance()
				.createCustomField(DONE_FIELD,
						"", GanttConstants.NUMBER_FIELD, GanttConstants.NUMBER_SEARCHER, true);
	}
	/**
	 * Units is the only one of the three created with a description; DueTime and PercentDone get
	 * an empty one.
	 */
	private static Field createUnitField() {
		return RestAdapterFactory.getInstance()
				.createCustomField(UNIT_FIELD,
						GanttConstants.UNITS_DESC, GanttConstants.NUMBER_FIELD, GanttConstants.NUMBER_SEARCHER, true);
	}
	
	private static List<String> getCustomFieldNames(List<Field> fields) {
		List<String> names = new ArrayList<String>();
		for (Field f : fields) {
			names.add(f.getName());
		}
		return names;
	}

	/**
	 * Exact, case-sensitive comparison of the field name with each EXCLUSIVE_FIELDS entry.
	 */
	private static boolean isExclusivedField(Field field) {
		String fieldName = field.getName();
		for (String name : EXCLUSIVE_FIELDS) {
			if (name != null && name.equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCustomFieldSetup() {
		// Each check returns an empty string when its field is fine, so a total length of 0 means
		// all three exist with number type; a missing DueTime alone makes the sum non-zero and the
		// result false.
		int length = checkDueTimeField().length() + checkDoneField().length() + checkUnitField().length();
		if(length==0){
			return true;
		}
		return false;
	}
	public static boolean isNumberType(Field f){
		String type = f.getSchema().getType();
		// Compares the schema type, not the field type name, case-insensitively with "number".
		return "number".equalsIgnoreCase(type);
	}
	/**
	 * Reads the adapter's current field map rather than the manager's cached handles. It returns
	 * one message for a missing field, another for a wrong type, and an empty string when the
	 * field is fine.
	 */
	public static String checkDueTimeField() {
		Map<String, Field> fields = RestAdapterFactory.getInstance().getCustomFields();
		Field f = fields.get(DUETIME_FIELD);
		if(f == null){
			return "Number Type Custom Field DueTime is missing, please add it in administrator page!";
		}
		if(!isNumberType(f)){
			return "Wrong type of Custom Field DueTime, please change it to Number Type!";
		}
		return "";
	}
	public static String checkDoneField() {
		Map<String, Field> fields = RestAdapterFactory.getInstance().getCustomFields();
		Field f = fields.get(DONE_FIELD);
		if(f == null){
			return "Number Type Custom Field PercentDone is missing, please add it in administrator page!";
		}
		if(!isNumberType(f)){
			return "Wrong type of Custom Field PercentDone, please change it to Number Type!";
		}
		return "";
	}
	public static String checkUnitField() {
		Map<String, Field> fields = RestAdapterFactory.getInstance().getCustomFields();
		Field f = fields.get(UNIT_FIELD);
		if(f == null){
			return "Number Type Custom Field Units is missing, please add it in administrator page!";
		}
		if(!isNumberType(f)){
			return "Wrong type of Custom Field Units, please change it to Number Type!";
		}
		return "";
	}
}
