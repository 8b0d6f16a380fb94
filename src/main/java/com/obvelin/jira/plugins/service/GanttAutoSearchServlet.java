/*
 * Answers search requests as JSONP: the callback name is checked, start and limit become a start
 * index and an end index, and GanttAutoSearchServletImpl.getDatas produces the data wrapped in a
 * call to the callback.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.service.impl.GanttAutoSearchServletImpl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GanttAutoSearchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PrintWriter out = resp.getWriter();
		String query = req.getParameter("query");
		String system = req.getParameter("system");
		String type = req.getParameter("type");
		String start = req.getParameter("start");
		String limit = req.getParameter("limit");
		String callback = req.getParameter("callback");
		// the callback is a (dotted) function name, never script
		if (callback != null && !callback.matches("[\\w$.]+")) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback");
			return;
		}
		
		// A missing or non-numeric start or limit throws NumberFormatException.
		int startInt = Integer.parseInt(start);
		int limitInt = Integer.parseInt(limit);
		// start 20 and limit 10 give maxIndex 30.
		int maxIndex = startInt+limitInt;
		
        // system counts as true only for "true" in any letter case.
        String datas = GanttAutoSearchServletImpl.getDatas(type, query, startInt, maxIndex, "true".equalsIgnoreCase(system));
		resp.setContentType("text/javascript");
		out.print(callback+"(" + datas +");");
	}
}
