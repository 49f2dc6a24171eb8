package com.adventnet.servicedesk.db.generator;

import com.adventnet.servicedesk.util.MSPXMLConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Reads the account settings of the servlet a request goes to (see MSPXMLConfig). */
public class MSPSQLGenerator {

	public static Map getParamMap(String servletName, HttpServletRequest request) {
		return MSPXMLConfig.getServletConfig(servletName);
	}

	/** The session attribute (and request parameter) that carries the servlet's account id; null when it has none. */
	public static String getSessionAttribute(String servletName, Map paramMap) {
		return (String) paramMap.get("sessionAttribute");
	}

	public static boolean isSiteRestricted(String servletName, Map paramMap) {
		return Boolean.TRUE.equals(paramMap.get("siteRestricted"));
	}

	public static boolean isRequesterAccessible(String servletName, Map paramMap) {
		return Boolean.TRUE.equals(paramMap.get("requesterAccessible"));
	}
}
