/*
 * Handles a multipart upload of a project file plus form fields describing where to import it. It
 * passes them to a TaskImporter chosen by module id, and answers with a JavaScript object literal
 * reporting success or an error message. Form fields are gathered in one pass over the parsed
 * parts. The import runs only after that pass, once the file stream, file name and project id are
 * all known.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.ImportError;
import com.obvelin.jira.plugins.TaskImporter;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportFileServlet extends HttpServlet {

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
      ServletException {
    response.setContentType("text/html");
    // 3 * 1024 * 1024 = 3,145,728 bytes is the limit for the whole request; a larger upload makes
    // parseRequest throw, which the generic handler reports.
    long MAX_SIZE = 1024 * 1024 * 3;
    PrintWriter out = response.getWriter();
    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();
    // Parts larger than 4096 bytes are buffered on disk in the temp directory instead of in
    // memory.
    factory.setSizeThreshold(4096);
    // Use the system temp directory for storing large files.
    factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
    ServletFileUpload upload = new ServletFileUpload(factory);
    upload.setSizeMax(MAX_SIZE);
    String fileMsg = null;
    String fileName = "";
    InputStream inputStream = null;
    try {
      List<FileItem> items = upload.parseRequest(request);
      Iterator<FileItem> itr = items.iterator();
      String projectId = "";
      String moduleId = "";
      String taskTypeId = "";
      String componentIds = "";
      String sprintIds = "";
      String subTaskTypeId = "";
      String versionIds = "";
      String labels = "";
      String rootTaskType = "";
      String rootLevel = "";
      boolean ifRoundTrip = false;
      // If several file parts arrive, the last one wins. Repeated versionId, componentId and
      // sprintId fields are joined with commas, e.g. versionId=10 then versionId=11 gives "10,11".
      // Other fields keep their last value.
      while (itr.hasNext()) {
        FileItem item = itr.next();
        if (!item.isFormField()) {
          fileName = item.getName();
          inputStream = item.getInputStream();
        } else {
          if (item.getFieldName().equals("projectId")) {
            projectId = item.getString();
          } else if (item.getFieldName().equals("versionId")) {
            if (versionIds.equals("")) {
              versionIds = item.getString();
            } else {
              versionIds += "," + item.getString();
            }
          } else if (item.getFieldName().equals("labels")) {
            labels = item.getString();
          } else if (item.getFieldName().equals("moduleId")) {
            moduleId = item.getString();
          } else if (item.getFieldName().equals("taskTypeId")) {
            taskTypeId = item.getString();
          } else if (item.getFieldName().equals("ifRoundTrip")) {
            try {
              // Only "true", ignoring case, gives true; any other text gives false.
              ifRoundTrip = Boolean.parseBoolean(item.getString());
            } catch (Exception e) {
              // keep the default value
            }
          } else if (item.getFieldName().equals("subTaskTypeId")) {
            subTaskTypeId = item.getString();
          } else if (item.getFieldName().equals("componentId")) {
            if (componentIds.equals("")) {
              componentIds = item.getString();
            } else {
              componentIds += "," + item.getString();
            }
          } else if (item.getFieldName().equals("rootTaskType")) {
            rootTaskType = item.getString();
          } else if (item.getFieldName().equals("rootLevel")) {
            rootLevel = item.getString();
          } else if (item.getFieldName().equals("sprintId")) {
            if (sprintIds.equals("")) {
              sprintIds = item.getString();
            } else {
              sprintIds += "," + item.getString();
            }
          }
        }
      }
      // The importer is created before the inputs are checked, so the module lookup happens even
      // when no import follows.
      TaskImporter taskImporter = new TaskImporter(GanttAppContext.getInstance().getModuleFactory()
          .getModuleById(moduleId));

      // Without a file, a file name or a project id, fileMsg stays null and the reply below is the
      // unknown-error message.
      if (inputStream != null && !fileName.equals("") && !projectId.equals("")) {
        fileMsg = taskImporter.readProjectFile(inputStream, fileName, projectId, taskTypeId,
            subTaskTypeId, versionIds, componentIds, sprintIds, labels, rootTaskType, rootLevel,
            ifRoundTrip);
      }
    } catch (ImportError e) {
      e.printStackTrace();
      // Replies use unquoted keys and single-quoted strings, so messages are escaped for
      // JavaScript to keep the literal well formed.
      out.print("{success:false, error: '" + JsonUtil.escapeJavaScript(e.getMessage()) + "'}");
      return;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      out.print("{success:false, error: '"
          + JsonUtil.escapeJavaScript(JiraUtil.getI18NText("gantt.import.error.internetSetting",
              e.getMessage()))
          + "'}");
      return;
    } catch (Exception e) {
      e.printStackTrace();
      out.print("{success:false, error: '"
          + JsonUtil.escapeJavaScript(JiraUtil.getI18NText("gantt.import.error.unknown",
              e.getMessage())) + "'}");
      return;
    }
    if (fileMsg == null) {
      fileMsg = "";
      out.print("{success:false, error: '"
          + JsonUtil.escapeJavaScript(JiraUtil
              .getI18NText("gantt.import.error.unknown", "")) + "'}");
      return;
    }
    // fileMsg is inserted as-is after "success:true, ", so the importer must return ready-formed
    // key-value members.
    out.print("{success:true, " + fileMsg + "}");
  }
}
