/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class InputData {
	private final Entity entity;
	private final JSONObject input;
	private final Map<String, String[]> params;
	private ListInfo listInfo;
	private EntityBeanObject beanInInput, currentBeanObject;
	private Long currentEntityID;

	public InputData(Entity entity, JSONObject input, Map<String, String[]> params) {
		this.entity = entity;
		this.input = input;
		this.params = params;
	}

	public InputData(Entity entity, JSONObject listInfo) {
		this(entity, new JSONObject().put("list_info", listInfo), APIContext.getAPIRequest().inputData.params);
	}

	public JSONObject getInputJSON() {
		return input;
	}

	public Map<String, String[]> getParams() {
		return params;
	}

	public JSONObject getListInfoJSON() {
		return input == null ? null : input.optJSONObject("list_info");
	}

	public ListInfo getListInfo() {
		if (listInfo == null) {
			listInfo = new ListInfo(getListInfoJSON() == null ? new JSONObject() : getListInfoJSON());
		}
		return listInfo;
	}

	public void setListInfo(ListInfo listInfo) {
		this.listInfo = listInfo;
	}

	public EntityBeanObject getBeanObjectInInput() {
		JSONObject json = input == null ? null : input.optJSONObject(entity.getName());
		if (beanInInput == null && json != null) {
			beanInInput = new EntityBeanObject(entity);
			json.keySet().forEach(key -> beanInInput.put(key, json.get(key)));
		}
		return beanInInput;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public void setCurrentEntityID(Long currentEntityID) {
		this.currentEntityID = currentEntityID;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}
}
