/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** Codes: 4000 not found, 4001 bad value of field, 4002 not allowed, 4004 internal, 4007 refused. */
public class SDPAPIException extends Exception {
	public final int code;
	private final String field;

	public SDPAPIException(int code) {
		this(code, null);
	}

	public SDPAPIException(int code, String field) {
		super(SDPAPIUtil.getI18NString("sdp.api.error." + code));
		this.code = code;
		this.field = field;
	}

	public SDPAPIException(String messageKey, int code) {
		super(SDPAPIUtil.getI18NString(messageKey));
		this.code = code;
		this.field = null;
	}

	public JSONObject toMessageJSON() {
		return new JSONObject().put("status_code", code).put("type", "failed").put("message", getMessage()).putOpt("field", field);
	}
}
