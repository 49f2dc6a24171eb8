package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.*;

/** The request of the account context, wrapped. */
public class SDRequestWrapper extends HttpServletRequestWrapper {

	public SDRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
