/* Stand-in for the v3 API framework host: an error that becomes the response_status of a call. */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class SDPAPIException extends Exception {
	private final int code;
	private final String field;

	public SDPAPIException(int code) {
		this(code, null, "sdp.api.error." + code);
	}

	public SDPAPIException(int code, String field) {
		this(code, field, "sdp.api.error." + code);
	}

	public SDPAPIException(String messageKey, int code) {
		this(code, null, messageKey);
	}

	private SDPAPIException(int code, String field, String messageKey) {
		super(SDPAPIUtil.getI18NString(messageKey));
		this.code = code;
		this.field = field;
	}

	public int getCode() {
		return code;
	}

	/** One entry of response_status.messages. */
	public JSONObject toMessageJSON() {
		JSONObject message = new JSONObject().put("status_code", code).put("type", "failed").put("message", getMessage());
		return field == null ? message : message.put("field", field);
	}
}
