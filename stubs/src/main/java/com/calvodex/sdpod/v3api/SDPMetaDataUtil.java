/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.InputStream;
import java.util.*;

import org.json.JSONObject;

public class SDPMetaDataUtil {
	private static final Map<String, Entity> ENTITIES = new HashMap<>();

	static {
		try (InputStream in = SDPMetaDataUtil.class.getResourceAsStream("/v3-entities.json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			for (String name : json.keySet()) {
				ENTITIES.put(name, new Entity(name, json.getJSONObject(name)));
				ENTITIES.put("/" + json.getJSONObject(name).getString("plural"), ENTITIES.get(name));
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Entity getEntity(String name) {
		return ENTITIES.get(name);
	}

	public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws Exception {
		SelectQuery query = QueryConstructor.get(tables, new boolean[tables.size()], null);
		query.getSelectColumns().clear();
		return query;
	}
}
