/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.*;

public class EntityBeanUtil {

	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : newBean.keySet()) {
			if (!String.valueOf(oldBean.opt(key)).equals(String.valueOf(newBean.get(key)))) {
				diff.put(key, new FieldDiff(key, oldBean.opt(key), newBean.get(key)));
			}
		}
		return diff;
	}
}
