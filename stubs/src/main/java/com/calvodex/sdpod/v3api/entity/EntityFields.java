/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;
import java.util.stream.Collectors;

public class EntityFields {

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}

	public static List<Field> getUDFHolderFields(Entity entity) {
		return entity.getFields().stream().filter(Field::isUDFHolder).collect(Collectors.toList());
	}

	public static List<Field> getPartialFields(Entity entity) {
		return entity.getFields().stream().filter(f -> f.is("partial_field")).collect(Collectors.toList());
	}
}
