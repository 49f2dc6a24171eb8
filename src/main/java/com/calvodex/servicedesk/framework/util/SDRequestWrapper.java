package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request of the account context, wrapped. */
public class SDRequestWrapper extends HttpServletRequestWrapper {

	public SDRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
