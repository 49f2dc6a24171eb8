/* Stand-in for the v3 API framework host: one v3 call (its entity, operation, input and result). */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

public class APIRequest {
	public Long userId;
	public Long entityId;
	public Entity entity;
	public EntityOperation operation;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public URIParseResult uri;
	public String reqPath;
	public String convenienceOperationName;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public AuthInfo authInfo;
	public boolean fromWebClient;
	private final Map<String, Object> transientValues = new HashMap<>();

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/** True when the call carries the header X-Web-Client: true. */
	public boolean isFromWebClient() {
		return fromWebClient;
	}
}
