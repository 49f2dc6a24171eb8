/*
 * Stand-in for the sign-in service: takes HTTP Basic credentials, checks them against the SDUser
 * table and answers 401 otherwise. The request is wrapped so that getRemoteUser() and
 * isUserInRole(role) answer from the database, and the signed-in user is held for the request.
 */
package com.adventnet.authentication;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.*;
import javax.servlet.http.*;

public class BasicAuthFilter implements Filter {
	private static final ThreadLocal<Long> USER = new ThreadLocal<>();

	public static Long getLoggedInUserId() {
		return USER.get();
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String header = request.getHeader("Authorization");
		DataObject user = null;
		if (header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			try {
				user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "LOGINNAME"), credentials[0], Criteria.EQUAL)
						.and(new Criteria(Column.getColumn("SDUser", "PASSWORD"), credentials.length > 1 ? credentials[1] : "", Criteria.EQUAL)));
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		if (user == null || user.isEmpty()) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		Long userId = (Long) user.getFirstValue("SDUser", "USERID");
		String loginName = (String) user.getFirstValue("SDUser", "LOGINNAME");
		USER.set(userId);
		try {
			chain.doFilter(new HttpServletRequestWrapper(request) {
				public String getRemoteUser() {
					return loginName;
				}

				public boolean isUserInRole(String role) {
					try {
						return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
					} catch (Exception e) {
						return false;
					}
				}
			}, res);
		} finally {
			USER.remove();
		}
	}
}
