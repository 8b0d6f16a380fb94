/*
 * Answers the admin calendar requests. GET is treated exactly like POST, and the four request
 * parameters are passed on unchecked, so any of them may be null. The response's UTF-8 encoding
 * has to be set before getWriter is called, or the writer would use the default encoding.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.service.impl.CalendarServletImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * System calendars of the admin pages: hands operation, calendarId, calendarName and updateJson
 * to CalendarServletImpl.
 */
public class CalendarServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setCharacterEncoding("UTF-8");
		CalendarServletImpl.doGet(resp.getWriter(), req.getParameter("operation"), req.getParameter("calendarId"),
				req.getParameter("calendarName"), req.getParameter("updateJson"));
	}
}
