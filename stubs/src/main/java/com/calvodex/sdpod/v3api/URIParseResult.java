/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class URIParseResult {
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public boolean metainfo, history;
}
