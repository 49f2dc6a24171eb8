/*
 * Answers questions about the edition, the signed-in user and that user's roles and type, reads
 * global config values, and records recent items, mostly through single-table DataAccess queries.
 * Settings come from servicedesk.properties, loaded once at class initialisation, and a system
 * property of the same name takes precedence. The user checks start from the id that
 * BasicAuthFilter gives for the current request. getUserType, and every predicate built on it,
 * reads the SDUser row again on each call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.BasicAuthFilter;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;

import java.io.*;
import java.util.Properties;
import java.util.logging.*;

public class ServiceDeskUtil {
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
	private static final Properties SETTINGS = new Properties();
	public static boolean isIT360 = false;

	static {
		try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/servicedesk.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** A setting of servicedesk.properties, overridden by the system property of the same name. */
	public static String getSetting(String name) {
		// The system property wins: with edition=SCP in the file and -Dedition=MSP, this returns
		// MSP.
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	public static boolean isMSPLicense() {
		// The comparison ignores case, so msp or Msp also count; an unset edition is null, and
		// both edition checks then give false.
		return "MSP".equalsIgnoreCase(getSetting("edition"));
	}

	public static boolean isSCPLicense() {
		return "SCP".equalsIgnoreCase(getSetting("edition"));
	}

	public static boolean isMSPOrSCP() {
		return isMSPLicense() || isSCPLicense();
	}

	public static void rollback(String message) {
		logger.log(Level.INFO, "Rolling back: {0}", message);
		try {
			// A failure here is logged and not thrown, so the caller never sees an exception from
			// a rollback.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Rollback failed", e);
		}
	}

	/** The signed-in user's id, or null outside a signed-in request. */
	public Long getLoggedInUserCredentials() {
		return BasicAuthFilter.getLoggedInUserId();
	}

	public Long getUserId() {
		return getLoggedInUserCredentials();
	}

	public boolean isUserContainsRole(String role) throws DataAccessException {
		return isUserContainsRole(role, getUserId());
	}

	public boolean isUserContainsRole(String role, Long userId) throws DataAccessException {
		// A null user gives false without a query; otherwise the result is true when at least one
		// UserRoles row matches both the user and the exact role name.
		return userId != null && !DataAccess.get("UserRoles", new Criteria(Column.getColumn("UserRoles", "USERID"), userId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("UserRoles", "ROLENAME"), role, Criteria.EQUAL))).isEmpty();
	}

	public String getUserType() throws DataAccessException {
		return getUserType(getUserId());
	}

	public String getUserType(Long userId) throws DataAccessException {
		return (String) getUser(userId).getFirstValue("SDUser", "USERTYPE");
	}

	public DataObject getUser(Long userId) throws DataAccessException {
		return DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL));
	}

	public boolean isLoggedInUserRequester() throws DataAccessException {
		return isRequester(getUserId());
	}

	public boolean isRequester(Long userId) throws DataAccessException {
		// equals is called on the constant, so a user whose type is null counts as no requester.
		return "Requester".equals(getUserType(userId));
	}

	/* ---------------- members used by the v3 API ---------------- */
	public boolean isTechnicianCheck(Long userId) throws DataAccessException {
		return "Technician".equals(getUserType(userId));
	}

	public Long getSystemUser() throws DataAccessException {
		// Looks up the user whose login name is system, querying again on every call.
		return (Long) DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "LOGINNAME"), "system", Criteria.EQUAL)).getFirstValue("SDUser", "USERID");
	}

	/** True when the current v3 call runs as the system user. */
	public boolean isSystemUserInAPI() throws DataAccessException {
		// Uses the v3 API's own logged-in id, not BasicAuthFilter's, so this applies only inside
		// v3 calls; a null id gives false before the system user is queried.
		Long userId = com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId();
		return userId != null && userId.equals(getSystemUser());
	}

	public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
		return DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL))).getFirstValue("GlobalConfig", "PARAMVALUE");
	}

	/** Stores the visit as the user's latest item of the module (one row per user, module and entity). */
	public void updateRecentItems(Long entityId, String module, Long userId, String url, String title, String image) throws DataAccessException {
		// Deleting first keeps one row per user, module and entity, so a repeat visit replaces the
		// old row and refreshes ACCESSTIME.
		DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, Criteria.EQUAL).and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("RecentItems", "ENTITYID"), entityId, Criteria.EQUAL)));
		Row row = new Row("RecentItems");
		// The array holds column-name and value pairs; the loop steps by two, reading the name at
		// i and the value at i+1, so the array must keep an even length.
		Object[] values = {"USERID", userId, "ENTITYID", entityId, "MODULE", module, "URL", url, "TITLE", title, "IMAGE", image, "ACCESSTIME", System.currentTimeMillis()};
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject dobj = new DataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
	}
}
