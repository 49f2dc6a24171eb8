/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
	private final Entity entity;
	private boolean partialObject;

	public EntityBeanObject(Entity entity) {
		this.entity = entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		return new EntityBeanObject(entity);
	}

	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	public Object clone() {
		EntityBeanObject copy = new EntityBeanObject(entity);
		copy.partialObject = partialObject;
		keySet().forEach(key -> copy.put(key, get(key)));
		return copy;
	}
}
