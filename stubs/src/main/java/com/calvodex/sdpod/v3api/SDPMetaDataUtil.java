/* Stand-in for the v3 API framework host: the entity metadata, read once from /v3-entities.json. */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPMetaDataUtil {
	private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();

	static {
		try (InputStream in = SDPMetaDataUtil.class.getResourceAsStream("/v3-entities.json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			json.keySet().forEach(name -> ENTITIES.put(name, new Entity(name, json.getJSONObject(name))));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Entity getEntity(String name) {
		return ENTITIES.get(name);
	}

	public static Entity getEntityByPluralName(String plural) {
		return ENTITIES.values().stream().filter(e -> e.getPluralName().equals(plural)).findFirst().orElse(null);
	}

	/** The tables joined (left joins, by foreign key) with no columns selected. */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws Exception {
		SelectQuery query = QueryConstructor.get(tables, new boolean[tables.size()], null);
		query.getSelectColumns().clear();
		return query;
	}
}
