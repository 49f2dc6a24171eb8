/*
 * Loads mspconfig.xml once, when the class initialises, into a map from servlet name to that
 * servlet's settings, and answers lookups from that map. Each servlet element yields a session
 * attribute, two boolean flags and an ordered list of request parameters that may carry an account
 * name. getParamsMap reads those parameters from a request, and getAccountDisplay resolves the
 * first value that matches an account. A missing or unparsable file makes class initialisation
 * fail.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.AccountDisplay;

import java.io.InputStream;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

/** The per-servlet account settings of mspconfig.xml. */
public class MSPXMLConfig {
	private static final Map<String, Map<String, Object>> SERVLETS = new HashMap<>();

	static {
		// A missing resource gives a null stream, which the parser rejects. That error, like any
		// parse error, becomes an ExceptionInInitializerError, so the class cannot be used at all.
		try (InputStream in = MSPXMLConfig.class.getResourceAsStream("/mspconfig.xml")) {
			NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("servlet");
			for (int i = 0; i < servlets.getLength(); i++) {
				Element servlet = (Element) servlets.item(i);
				Map<String, Object> entry = new HashMap<>();
				entry.put("sessionAttribute", servlet.getAttribute("sessionAttribute"));
				// Boolean.valueOf is true only for "true" in any letter case, and getAttribute
				// returns an empty string for an absent attribute, so a missing flag reads as
				// false.
				entry.put("siteRestricted", Boolean.valueOf(servlet.getAttribute("siteRestricted")));
				entry.put("requesterAccessible", Boolean.valueOf(servlet.getAttribute("requesterAccessible")));
				List<String> names = new ArrayList<>();
				// getElementsByTagName searches all descendants in document order, not only the
				// direct children.
				NodeList params = servlet.getElementsByTagName("accountName");
				for (int j = 0; j < params.getLength(); j++) {
					names.add(((Element) params.item(j)).getAttribute("param"));
				}
				entry.put("accountName", names);
				// A later servlet element with the same name replaces the earlier one.
				SERVLETS.put(servlet.getAttribute("name"), entry);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The servlet's settings; empty for a servlet the file does not name. */
	public static Map<String, Object> getServletConfig(String servletName) {
		// Map.of() is immutable, while the stored maps are not, so callers must not write into the
		// returned map.
		return SERVLETS.getOrDefault(servletName, Map.of());
	}

	/** The request's values of the servlet's account-naming parameters, in the file's order. */
	public static Map<String, String> getParamsMap(String servletName, HttpServletRequest request) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String param : (List<String>) getServletConfig(servletName).getOrDefault("accountName", List.of())) {
			String value = request.getParameter(param);
			// Blank values are dropped; a kept value is stored untrimmed.
			if (value != null && !value.trim().equals("")) {
				values.put(param, value);
			}
		}
		return values;
	}

	/** The first of those values that names an account; null when none does. */
	public static AccountDisplay getAccountDisplay(String servletName, Map paramsMap, HttpServletRequest request) throws Exception {
		// Tries the values in the map's order, which for a map from getParamsMap is the file's
		// order, running one account query per value until one matches.
		for (Object name : paramsMap.values()) {
			Long accountId = AccountUtil.getInstance().getMSPAccountId((String) name);
			if (accountId != null) {
				return new AccountDisplay(accountId);
			}
		}
		return null;
	}
}
