/*
 * Reads the requesters.advisory setting once, at class initialisation, so later changes go unseen.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class FeatureConfigurator {
	public static final boolean IS_REQUESTERS_ADVISORY_ENABLED = Boolean.parseBoolean(ServiceDeskUtil.getSetting("requesters.advisory"));
}
