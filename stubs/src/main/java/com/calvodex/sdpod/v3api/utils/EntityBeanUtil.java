/* Stand-in for the v3 API framework host: differences between two beans. */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class EntityBeanUtil {

	/** A diff for each key of newBean whose value differs from oldBean's (compared as strings). */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : newBean.keySet()) {
			Object before = oldBean == null ? null : oldBean.opt(key);
			Object after = newBean.opt(key);
			if (!Objects.equals(text(before), text(after))) {
				diff.put(key, new FieldDiff(key, before, after));
			}
		}
		return diff;
	}

	private static String text(Object value) {
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
