/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class AuthInfo {
	public Entity entity;
	public EntityOperation operation;
	public String operationName;
	public EntityBeanObject oldBean;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this.entity = entity;
		this.operation = operation;
	}
}
