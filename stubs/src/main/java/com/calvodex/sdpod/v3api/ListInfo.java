/* Stand-in for the v3 API framework host: the list_info of a list call (start_index from 1, row_count, fields_required). */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListInfo {
	private final int startIndex;
	private final int rowCount;
	private List<String> fieldsRequired;

	public ListInfo(JSONObject listInfo) {
		JSONObject json = listInfo == null ? new JSONObject() : listInfo;
		startIndex = Math.max(json.optInt("start_index", 1), 1);
		rowCount = json.optInt("row_count", 10);
		if (json.has("fields_required")) {
			fieldsRequired = new ArrayList<>();
			json.getJSONArray("fields_required").forEach(f -> fieldsRequired.add(f.toString()));
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

	/** The fields asked for, or null for the default fields. */
	public List<String> getRequiredFields() {
		return fieldsRequired;
	}

	public void setFieldsRequired(List<String> fieldsRequired) {
		this.fieldsRequired = fieldsRequired;
	}
}
