package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/** Several portals (help desks) in one installation: the mdh setting. */
	public boolean isMDHSetup() {
		return Boolean.parseBoolean(ServiceDeskUtil.getSetting("mdh"));
	}
}
