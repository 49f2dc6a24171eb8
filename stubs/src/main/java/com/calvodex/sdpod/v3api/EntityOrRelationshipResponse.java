/* Stand-in for the v3 API framework host: the response of a call, written as {name: data, ..., response_status}. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

public class EntityOrRelationshipResponse {
	private final String name;
	private Object data;
	private final JSONObject extra = new JSONObject();
	private final EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/** A key written beside the data, such as list_info. */
	public void put(String key, Object value) {
		extra.put(key, value);
	}

	public void addMessages(EntityMessages other) {
		messages.addMessages(other);
	}

	public EntityMessages getMessages() {
		return messages;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject(extra.toMap());
		if (data != null) {
			result.put(name, data);
		}
		JSONObject status = new JSONObject().put("status_code", messages.isFailed() ? 4000 : 2000).put("status", messages.isFailed() ? "failed" : "success");
		if (!messages.toJSON().isEmpty()) {
			status.put("messages", messages.toJSON());
		}
		return result.put("response_status", status);
	}
}
