/* Stand-in for the v3 API framework host: the messages of a response. */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {
	private final JSONArray messages = new JSONArray();
	private boolean failed;

	public void addFailure(Exception e) {
		failed = true;
		messages.put(e instanceof SDPAPIException ? ((SDPAPIException) e).toMessageJSON() : new SDPAPIException(4004).toMessageJSON());
	}

	public void addLocalizedSuccessMessage(String key) {
		messages.put(new JSONObject().put("status_code", 2000).put("type", "success").put("message", SDPAPIUtil.getI18NString(key)));
	}

	public void addMessages(EntityMessages other) {
		other.messages.forEach(messages::put);
		failed |= other.failed;
	}

	public boolean isFailed() {
		return failed;
	}

	public JSONArray toJSON() {
		return messages;
	}
}
