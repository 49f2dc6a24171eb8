/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.*;

public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	public Field getRefField() {
		return refField;
	}
}
