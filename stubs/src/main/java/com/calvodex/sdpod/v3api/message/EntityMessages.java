/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.*;

public class EntityMessages {
	public final JSONArray messages = new JSONArray();
	public boolean failed;

	public void addFailure(Exception e) {
		failed = true;
		messages.put((e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004)).toMessageJSON());
	}

	public void addLocalizedSuccessMessage(String key) {
		messages.put(new JSONObject().put("status_code", 2000).put("type", "success").put("message", SDPAPIUtil.getI18NString(key)));
	}
}
