/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

public class EntityOrRelationshipResponse {
	private final String name;
	private Object data;
	private final JSONObject result = new JSONObject();
	private final EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void put(String key, Object value) {
		result.put(key, value);
	}

	public void addMessages(EntityMessages other) {
		other.messages.forEach(messages.messages::put);
		messages.failed |= other.failed;
	}

	public EntityMessages getMessages() {
		return messages;
	}

	/** The entity's own data, as an operation hands it on to the handler that invoked it. */
	public JSONObject getResultJSON(EntityOperation operation) {
		return (JSONObject) data;
	}

	/** The whole answer: the data under the entity's name, the other keys and the response status. */
	public JSONObject getResponseJSON() {
		JSONObject status = new JSONObject().put("status_code", messages.failed ? 4000 : 2000).put("status", messages.failed ? "failed" : "success");
		return new JSONObject(result.toMap()).putOpt(name, data).put("response_status", messages.messages.isEmpty() ? status : status.put("messages", messages.messages));
	}
}
