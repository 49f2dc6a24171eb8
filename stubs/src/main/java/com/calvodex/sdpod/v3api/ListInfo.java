/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import java.util.*;

import org.json.JSONObject;

public class ListInfo {
	public final int startIndex, rowCount;
	private List<String> fieldsRequired;

	public ListInfo(JSONObject json) {
		startIndex = Math.max(json.optInt("start_index", 1), 1);
		rowCount = json.optInt("row_count", 10);
		if (json.has("fields_required")) {
			fieldsRequired = new ArrayList<>();
			json.getJSONArray("fields_required").forEach(f -> fieldsRequired.add(f.toString()));
		}
	}

	public List<String> getRequiredFields() {
		return fieldsRequired;
	}

	public void setFieldsRequired(List<String> fieldsRequired) {
		this.fieldsRequired = fieldsRequired;
	}
}
