/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.*;

public class APIRequest {
	public Long userId, entityId;
	public Entity entity;
	public EntityOperation operation;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public URIParseResult uri;
	public String reqPath, convenienceOperationName;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public AuthInfo authInfo;
	/** Set by the header X-Web-Client: true. */
	public boolean fromWebClient;
	private final Map<String, Object> transientValues = new HashMap<>();

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public boolean isFromWebClient() {
		return fromWebClient;
	}
}
