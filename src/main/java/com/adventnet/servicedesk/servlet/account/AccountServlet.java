/*
 * Handles GET exactly as POST. Each request gets a new AccountHandler, whose result map becomes a
 * JSONObject that is written with a UTF-8 JSON content type.
 */
package com.adventnet.servicedesk.servlet.account;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.*;

import org.json.JSONObject;

/** The request-parameter account API: runs the operation parameter and writes the result map as JSON. */
public class AccountServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A failure in the handler or in building the JSON comes before anything is written,
			// and the catch below rethrows it wrapped in ServletException.
			JSONObject result = new JSONObject(new AccountHandler().handleAccountOperation(request));
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
