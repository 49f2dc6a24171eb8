/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import org.json.*;

public class ListResponse {
	public final JSONArray data;
	public final JSONObject listInfo;

	public ListResponse(JSONArray data, JSONObject listInfo) {
		this.data = data;
		this.listInfo = listInfo;
	}
}
