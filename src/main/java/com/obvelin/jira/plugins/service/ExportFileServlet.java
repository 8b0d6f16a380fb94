/*
 * Turns Gantt task trees posted as JSON into project files, one per project, and sends them back
 * together as a single zip download. doPost picks an MPXJ writer by formatType, or for gcp writes
 * the filtered JSON itself. createProjectFile builds an MPXJ ProjectFile by recursing through
 * createTask, which registers each task in taskMap and attaches resources with per-user calendars;
 * addDependencyLink then adds predecessors once the whole tree exists. Each file is written to a
 * folder under the web application root, zipFiles packs and deletes them, and downFile streams the
 * zip. The maps, set and flag strings are instance fields shared by these methods, so doPost is
 * synchronized and resets them per request or per project before use.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.ImportError;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.plugins.WorkingCalendar;
import com.obvelin.jira.util.CommonUtil;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.DependencyUtil;
import com.obvelin.jira.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.mpxj.Day;
import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectCalendarException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.planner.PlannerWriter;
import net.sf.mpxj.primavera.PrimaveraPMFileWriter;
import net.sf.mpxj.writer.AbstractProjectWriter;

/**
 * 导出MSProject,Primavera文件.
 * 
 * <p/>
 * 参数formatType: 导出数据文件格式： mpx, planner, mspid, pm, gcp
 * <p/>
 * 参数ifExportGroupBy: 如有分组，是否导出分组: true, false
 * <p/>
 * 参数ifRoundTrip: support round trip: true, false (直接输入using CustomField1)
 * 
 */

public class ExportFileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Index of the MPXJ custom text field (Text1) that receives the task Id when round trip is on.
	 */
	private static final int customFieldIndex = 1;

	/**
	 * used to prevent repeat resource.
	 */
	Map<String, Resource> resourceMap = new HashMap<String, Resource>();

	/**
	 * used to prevent repeat calendar. User -> Calendar
	 */
	Map<String, ProjectCalendar> calendarMap = new HashMap<String, ProjectCalendar>();

	/**
	 * Map from issueId -> Task
	 */
	Map<String, Task> taskMap = new HashMap<String, Task>();

	/**
	 * ids of the tasks already exported, used to prevent repeat tasks
	 */
	Set<String> existIssue = new HashSet<String>();

	/**
	 * if export group by information
	 */
	String ifExportGroupBy = "";

	/**
	 * if the task id is stored in a custom text field (round trip)
	 */
	String ifRoundTrip = "";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// GET requests take the same path as POST, including the lock held by doPost.
		doPost(request, response);
	}

	/**
	 * Synchronized because every request shares the instance maps and flags and writes to the same
	 * fixed file paths.
	 */
	@Override
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Reset once per request, not per project, so an Id that appears in two projects of one
		// request is exported only in the first of them.
		taskMap.clear();
		existIssue.clear();
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);

		List<File> srcfile = new ArrayList<File>();
		String path = "msprojectExportFile";
		// Files go into msprojectExportFile beneath the web application's real root path; mkdir
		// creates only that last folder.
		String serverPath = new File(request.getSession().getServletContext().getRealPath("/")).getPath() + File.separator;
		String basePath = serverPath + path;
		File file = new File(basePath);
		if (!file.exists()){
			file.mkdir();
		}
		String formatType = request.getParameter("formatType");
		// Both flags are read later by createTask and exportGcpFile; a missing parameter leaves
		// them null.
		this.ifExportGroupBy = request.getParameter("ifExportGroupBy");
		this.ifRoundTrip = request.getParameter("ifRoundTrip");
		String projectDatas = request.getParameter("projectDatas");

		// projectDatas must be a JSON array of objects, each with a name used as the file name and
		// a datas string holding that project's task tree as JSON.
		JSONArray projectJsons = (JSONArray) JSONSerializer.toJSON(projectDatas);

		for (Object object : projectJsons) {
			JSONObject projectJson = (JSONObject) object;
			// resources and calendars belong to the file of one project
			resourceMap.clear();
			calendarMap.clear();
			String projectName = projectJson.getString("name");
			String originalTasks = projectJson.getString("datas");

			AbstractProjectWriter writer = null;

			FileOutputStream out = null;

			// projectName goes straight into the path; openExportFile rejects names that would
			// place the file outside the export folder.
			String fileName = basePath + File.separator + projectName;
			String suffix = "";
			try {
				if ("mpx".equals(formatType)) {
					suffix = ".mpx";
					response.setContentType("application/x-project");
					writer = new MPXWriter();
					out = openExportFile(basePath, fileName + suffix);
					srcfile.add(new File(fileName + suffix));
				} else if ("planner".equals(formatType)) {
					suffix = ".planner";
					response.setContentType("application/x-planner");
					writer = new PlannerWriter();
					out = openExportFile(basePath, fileName + suffix);
					srcfile.add(new File(fileName + suffix));
				} else if ("mspid".equals(formatType)) {
					suffix = ".xml";
					response.setContentType("text/xml");
					writer = new MSPDIWriter();
					out = openExportFile(basePath, fileName + suffix);
					srcfile.add(new File(fileName + suffix));
				} else if ("pm".equals(formatType)) {
					suffix = ".pm";
					response.setContentType("application/x-primavera");
					writer = new PrimaveraPMFileWriter();
					out = openExportFile(basePath, fileName + suffix);
					srcfile.add(new File(fileName + suffix));
				} else if (("mpp".equals(formatType))) {
					throw new ImportError("Not supported");
				} else if ("mpd".equals(formatType)) {
					throw new ImportError("Not supported");
				} else if ("xer".equals(formatType)) {
					throw new ImportError("Not supported");
				} else if (formatType.equals("gcp")) {
					suffix = ".gcp";
					out = openExportFile(basePath, fileName + suffix);
					srcfile.add(new File(fileName + suffix));
					// GCP output is the task JSON itself, so no MPXJ writer is used; continue
					// skips the writer step, while finally still closes the stream.
					exportGcpFile(out, originalTasks);
					continue;
				} else {
					throw new ImportError("Not supported");
				}

				// Set per project; downFile later replaces the content type for the zip when that
				// file exists.
				response.setHeader("Content-Disposition", "attachment; filename=" + projectName
						+ suffix);
				writer.write(createProjectFile(originalTasks), out);

			} catch (Exception e) {
				// Any failure, including an unsupported format, ends the request before anything
				// is zipped; files already written for earlier projects stay on disk.
				throw new ServletException(e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The zip has one fixed path next to the export folder, so each request overwrites it.
		File zipfile = new File(basePath + ".zip");
		zipFiles(srcfile, zipfile);
		// serverPath plus path + ".zip" names the same file as zipfile.
		downFile(response, serverPath, path + ".zip");
	}

	/**
	 * Opens the export file, which has to lie directly in the export folder.
	 */
	private static FileOutputStream openExportFile(String basePath, String filePath)
			throws IOException {
		// Resolving a child of basePath and taking its parent gives basePath in canonical form,
		// with links and dot segments resolved.
		File folder = new File(basePath + File.separator + "export").getCanonicalFile().getParentFile();
		File target = new File(filePath).getCanonicalFile();
		// A name such as ../x yields a target whose parent is the web root rather than the export
		// folder, so it is rejected with an IOException.
		if (folder == null || !folder.equals(target.getParentFile())) {
			throw new IOException("Invalid export file name: " + filePath);
		}
		return new FileOutputStream(target);
	}

	/**
	 * 把文件压缩。
	 */
	private void zipFiles(List<File> srcfile, File zipfile) {
		byte[] buf = new byte[1024];

		ZipOutputStream out = null;
		FileInputStream in = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipfile));
			for (int i = 0; i < srcfile.size(); i++) {
				File file = srcfile.get(i);
				in = new FileInputStream(file);
				out.putNextEntry(new ZipEntry(file.getName()));
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();
				in.close();

				// 压缩完文件将临时文件删除
				if (file.exists() && file.isFile()) {
					// Each source file is deleted right after it is added, so only the zip
					// remains.
					file.delete();
				}
			}
		} catch (IOException e) {
			// Errors are printed and swallowed, so downFile still sends whatever zip file is on
			// disk.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Streams serverPath + fileName to the response as an attachment; if the file is missing
	 * nothing is written and the response has no body.
	 */
	private void downFile(HttpServletResponse response, String serverPath, String fileName) {

		InputStream ins = null;
		BufferedInputStream bins = null;
		OutputStream outs = null;
		BufferedOutputStream bouts = null;

		try {
			String path = serverPath + fileName;
			File file = new File(path);
			if (file.exists()) {
				ins = new FileInputStream(path);
				bins = new BufferedInputStream(ins);
				outs = response.getOutputStream();
				bouts = new BufferedOutputStream(outs);
				// Replaces the content type set per project in doPost.
				response.setContentType("application/x-download");
				response.setHeader("Content-disposition", "attachment;"
						+ "filename=" + URLEncoder.encode(fileName, "UTF-8"));

				int bytesRead = 0;
				byte[] buffer = new byte[8192];
				while ((bytesRead = bins.read(buffer, 0, 8192)) != -1) {
					bouts.write(buffer, 0, bytesRead);
				}
				bouts.flush();

			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bins != null) {
				try {
					bins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outs != null) {
				try {
					outs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bouts != null) {
				try {
					bouts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Export those tasks to GCP format.
	 */
	private void exportGcpFile(FileOutputStream out, String originalTasks) throws IOException {
		JSONArray newTasks = new JSONArray();
		JSONArray allTasks = (JSONArray) JSONSerializer.toJSON(originalTasks);

		// Group-by and version nodes are removed unless ifExportGroupBy is exactly "true";
		// "false", empty or any other value filters them.
		if (!ifExportGroupBy.equals("true")) {
			// filter out the group by tasks.
			for (int i = 0; i < allTasks.size(); i++) {
				JSONObject nodeObject = (JSONObject) allTasks.get(i);

				filterGroupBy(nodeObject, newTasks);
			}
			// getBytes encodes the JSON in the platform default charset.
			out.write(newTasks.toString().getBytes());
		} else {
			out.write(allTasks.toString().getBytes());
		}
	}

	/**
	 * Filter those tasks which are group by info. (version or group-by nodes) and
	 * put the remaining real tasks into newTasks
	 */
	private void filterGroupBy(JSONObject node, JSONArray newTasks) {
		String taskId = node.getString("Id");

		// A grouping node is dropped and its children are checked in turn, so real tasks under any
		// depth of groups end up as siblings in newTasks; a real task is added with its whole
		// subtree, which is not inspected further.
		if (VersionUtil.isVersionId(taskId) || CommonUtil.isGroupById(taskId)) {
			JSONArray childs = node.getJSONArray("children");

			for (int i = 0; i < childs.size(); i++) {
				JSONObject child = (JSONObject) childs.get(i);

				filterGroupBy(child, newTasks);
			}
		} else {
			newTasks.add(node);
		}
	}

	/*
	 * MPXJ
	 */
	private ProjectFile createProjectFile(String originalTasks) throws IOException, ServletException {
		JSONArray allTasks = (JSONArray) JSONSerializer.toJSON(originalTasks);

		ProjectFile file = new ProjectFile();

		// The project's default calendar; getCalendar adds one more base calendar per assignee.
		file.addDefaultBaseCalendar();

		for (int i = 0; i < allTasks.size(); i++) {
			JSONObject nodeObject = (JSONObject) allTasks.get(i);

			createTask(file, nodeObject, null);
		}

		// Links are added only after the whole tree is built, since a predecessor may come later
		// in the tree than its successor.
		addDependencyLink(allTasks);

		return file;
	}

	private void createTask(ProjectFile file, JSONObject nodeObject, Task parent) {
		String taskId = nodeObject.getString("Id");
		JSONArray childs = nodeObject.getJSONArray("children");

		// Group-by nodes are skipped only when ifExportGroupBy is exactly "false"; their children
		// become top-level tasks (parent null) even if the group sat under another task, and
		// version nodes are not skipped here.
		if (ifExportGroupBy.equals("false") && CommonUtil.isGroupById(taskId)) {
			for (int i = 0; i < childs.size(); i++) {
				JSONObject childObject = (JSONObject) childs.get(i);

				createTask(file, childObject, null);
			}
			return;
		}

		// A repeated Id is skipped with its whole subtree; this check comes after the group-by
		// branch, so flattened groups are never recorded.
		if (existIssue.contains(taskId)) {
			return;
		}
		existIssue.add(taskId);

		Task task;
		if (parent == null) {
			task = file.addTask();
		} else {
			task = parent.addTask();
		}
		// taskMap lets addDependencyLink find tasks by Id.
		taskMap.put(taskId, task);

		// support round trip
		if (ifRoundTrip.equals("true")) {
			task.setText(customFieldIndex, taskId);
		}

		task.setName(nodeObject.getString("Name"));

		int taskDuration = nodeObject.optInt("Duration");

		// A missing Duration reads as 0 and makes the task a milestone.
		if (0 == taskDuration) {
			task.setMilestone(true);
		}
		// Round two decimal places in MSProject
		double durationDays = Math.round(taskDuration / 288) / 100.0;
		// Duration 57600 gives 57600 / 288 = 200 and so 2.0 days; the integer division runs before
		// Math.round, so 1000 gives 3 and 0.03 days.
		task.setDuration(Duration.getInstance(durationDays, TimeUnit.DAYS));

		String taskStartDate = nodeObject.optString("StartDate", "");
		Calendar startDate = null;
		if (!taskStartDate.equals("")) {
			// Dates must match yyyy-MM-dd'T'HH:mm:ss; a null result leaves the start unset here
			// and the actual start unset below.
			startDate = DateTimeUtil.parseCalendar(taskStartDate, "yyyy-MM-dd'T'HH:mm:ss");
			if (startDate != null) {
				task.setStart(startDate.getTime());
			}
		}

		int taskPercentDone = nodeObject.optInt("PercentDone");
		// cap the percent done at 100%
		if (taskPercentDone > 100) {
			taskPercentDone = 100;
		}
		task.setPercentageComplete(taskPercentDone);
		// Planner writes the percent of work complete, so the task carries its work too
		task.setPercentageWorkComplete(taskPercentDone);
		// Work takes Duration / 60 as minutes, e.g. 57600 gives 960 minutes.
		task.setWork(Duration.getInstance(taskDuration / 60, TimeUnit.MINUTES));

		String taskEndDate = nodeObject.optString("EndDate", "");
		Calendar endDate = null;
		if (!taskEndDate.equals("")) {
			endDate = DateTimeUtil.parseCalendar(taskEndDate, "yyyy-MM-dd'T'HH:mm:ss");
			if (endDate != null) {
				task.setFinish(endDate.getTime());
			}
		}

		// Any value other than "Auto", including a missing one, makes the task manually scheduled.
		String taskScheduled = nodeObject.optString("Scheduled");
		if (taskScheduled.equals("Auto")) {
			task.setTaskMode(TaskMode.AUTO_SCHEDULED);
		} else {
			// Manual: also set the actual start, actual finish and manual duration
			task.setTaskMode(TaskMode.MANUALLY_SCHEDULED);

            if (startDate != null) {
                task.setActualStart(startDate.getTime());
            }

            if (endDate != null) {
                task.setActualFinish(endDate.getTime());
            }

			task.setManualDuration(Duration.getInstance(durationDays, TimeUnit.DAYS));
		}

		// set resource assignment
		setResourceAssignment(file, nodeObject, task, endDate);

		// Children are created after their parent so they nest under it.
		for (int i = 0; i < childs.size(); i++) {
			JSONObject childObject = (JSONObject) childs.get(i);

			createTask(file, childObject, task);
		}
	}

	/**
	 * Assigns the Responsible user, renamed by checkResourceAssignment, and splits work into
	 * actual and remaining parts by PercentDone; an empty Responsible means no assignment.
	 */
	private void setResourceAssignment(ProjectFile file, JSONObject nodeObject, Task task,
			Calendar endDate) {
		String assigneeId = nodeObject.optString("Responsible", "");
		if (!assigneeId.equals("")) {
			int taskDuration = nodeObject.optInt("Duration");
			int taskPercentDone = nodeObject.optInt("PercentDone");

			// cap the percent done at 100%
			if (taskPercentDone > 100) {
				taskPercentDone = 100;
			}

			// Duration 28800 and PercentDone 50 give timeSpent 14400, so work 480, remaining 240
			// and actual 240 minutes.
			int timeSpent = taskDuration * taskPercentDone / 100;

			// the resource gets the calendar of the user
			Resource resource = getResource(file, checkResourceAssignment(assigneeId));
			ResourceAssignment assignment = task.addResourceAssignment(resource);

			assignment.setWork(Duration.getInstance(taskDuration / 60, TimeUnit.MINUTES));
			int remainingWork = (taskDuration - timeSpent) / 60;
			assignment.setRemainingWork(Duration.getInstance(remainingWork, TimeUnit.MINUTES));
			assignment.setActualWork(Duration.getInstance(timeSpent / 60, TimeUnit.MINUTES));

			// Only a fully done task gets an actual finish on its assignment.
			if (taskPercentDone == 100 && endDate != null) {
				assignment.setActualFinish(endDate.getTime());
			}
		}
	}

	/**
	 * Replaces [ ----> ( , ] ----> ) , , ----> .
	 */
	private String checkResourceAssignment(String assigneeName) {
		// The order of replacements does not matter, since no replacement produces another key;
		// "a[b],c" becomes "a(b).c".
		Map<String, String> invalidMap = new HashMap<String, String>();// 使用Map集合
		invalidMap.put("[", "(");
		invalidMap.put("]", ")");
		invalidMap.put(",", ".");
		Iterator<Map.Entry<String, String>> iter = invalidMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			if (assigneeName.contains(key)) {
				assigneeName = assigneeName.replace(key, val);
			}
		}
		// The renamed value, not the raw Responsible value, is the user key for getResource,
		// getCalendar and the preference lookup.
		return assigneeName;
	}

	/**
	 * Adds the predecessor links between the exported tasks; the children of every
	 * node (version, group-by or task) are descended into.
	 */
	private void addDependencyLink(JSONArray allTasks) {
		for (int i = 0; i < allTasks.size(); i++) {
			JSONObject nodeObject = (JSONObject) allTasks.get(i);

			String toId = nodeObject.getString("Id");
			JSONArray childs = nodeObject.getJSONArray("children");
			// Children are handled first, so every level of the tree is visited whatever the node
			// kind.
			if (childs.size() > 0) {
				addDependencyLink(childs);
			}
			if (!VersionUtil.isVersionId(toId) && !CommonUtil.isGroupById(toId)) {
				// Ids never created as tasks are skipped, so parseLong below is reached only for
				// exported Ids.
				if (!taskMap.containsKey(toId)) {
					continue;
				}
				for (DependencyLinkType linkType : DependencyLinkType.values()) {
					String linkTypeName = linkType.getLinkTypeName();

					// Each returned Id is added below as a predecessor of the task for toId.
					List<Long> dependentTaskIds = DependencyUtil.getDependentTaskId(Long
							.parseLong(toId), linkTypeName);
					for (Long dependentTaskId : dependentTaskIds) {
                        String fromId = dependentTaskId.toString();
						// A link type name matching none of the four constants keeps
						// finish-to-start.
						RelationType type = RelationType.FINISH_START;
						if (linkTypeName.equals(GanttConstants.SOYA_GANTT_SS_DEPENDENCY)) {
							type = RelationType.START_START;
						} else if (linkTypeName.equals(GanttConstants.SOYA_GANTT_SF_DEPENDENCY)) {
							type = RelationType.START_FINISH;
						} else if (linkTypeName.equals(GanttConstants.SOYA_GANTT_FS_DEPENDENCY)) {
							type = RelationType.FINISH_START;
						} else if (linkTypeName.equals(GanttConstants.SOYA_GANTT_FF_DEPENDENCY)) {
							type = RelationType.FINISH_FINISH;
						}
						// Predecessors not exported in this request are ignored.
						if (taskMap.containsKey(fromId)) {
							taskMap.get(toId).addPredecessor(taskMap.get(fromId), type, null);
						}
					}
				}
			}
		}
	}

	/**
	 * get the Resource
	 */
	private Resource getResource(ProjectFile file, String user) {
		// One Resource per user key in the current file; doPost clears resourceMap per project, so
		// each file gets its own resources.
		if (resourceMap.containsKey(user)) {
			return resourceMap.get(user);
		}
		ProjectCalendar calendar = getCalendar(file, user);
		Resource resource = file.addResource();
		resource.setName(user);
		resource.setResourceCalendar(calendar);
		resourceMap.put(user, resource);
		return resource;
	}

	private ProjectCalendar getCalendar(ProjectFile file, String user) {

		if (calendarMap.containsKey(user)) {
			return calendarMap.get(user);
		}

		UserPreference pref = GanttAppContext.getInstance().getPreference(user);
		WorkingCalendar cal = pref.getResolvedCalendar();
		int[] weekends = cal.getWeekend();
		Date[] nonWorkingDates = cal.getNonWorkingDates();
		Date[] workingDates = cal.getWorkingDates();

		// Starts from a default base calendar and then overrides it; each user gets a separate
		// calendar named after them.
		ProjectCalendar calendar = file.addDefaultBaseCalendar();

		calendar.setName(user);

		for (Date date : nonWorkingDates) {
			// An exception without working ranges marks the date as non-working.
			calendar.addCalendarException(date, date);
		}

		for (Date date : workingDates) {
			ProjectCalendarException pce = calendar.addCalendarException(date, date);
			// Working dates become exceptions with the default morning and afternoon hours.
			pce.addRange(ProjectCalendar.DEFAULT_WORKING_MORNING);
			pce.addRange(ProjectCalendar.DEFAULT_WORKING_AFTERNOON);
		}

		for (int week : weekends) {
			// Weekend entries are shifted by one into MPXJ's Day numbering, where 1 is Sunday, so
			// 6 becomes 7, Saturday.
			calendar.setWorkingDay(Day.getInstance(week + 1), false);
		}
		calendarMap.put(user, calendar);
		return calendar;
	}
}
