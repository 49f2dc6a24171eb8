/* Stand-in for the v3 API framework host: messages of /v3-messages.properties and an update run through the v3 flow. */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class SDPAPIUtil {
	private static final Properties MESSAGES = new Properties();

	static {
		try (InputStream in = SDPAPIUtil.class.getResourceAsStream("/v3-messages.properties")) {
			MESSAGES.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The message of key, or the key itself when there is none. */
	public static String getI18NString(String key) {
		return MESSAGES.getProperty(key, key);
	}

	public static String getI18NString(String key, String[] args) {
		return MessageFormat.format(getI18NString(key), (Object[]) args);
	}

	/** Runs PUT /api/v3/{entity}s/{id} with input as the entity's object, as userId, with transients; the returned request holds er. */
	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean b1, boolean b2, boolean b3, boolean b4, HashMap transients, boolean b5, boolean b6) throws Exception {
		APIRequest outer = APIContext.getAPIRequest();
		APIRequest request = new APIRequest();
		request.entity = SDPMetaDataUtil.getEntity(entityName);
		request.entityId = id;
		request.operation = EntityOperation.UPDATE;
		request.userId = userId;
		request.reqPath = reqPath;
		request.fromWebClient = outer != null && outer.fromWebClient;
		request.inputData = new InputData(request.entity, new JSONObject().put(entityName, input), null);
		request.uri = new URIParseResult();
		request.uri.entity = request.entity;
		request.uri.entityId = id;
		transients.forEach((key, value) -> request.setTransientValue(key.toString(), value));
		APIContext.setAPIRequest(request);
		try {
			request.entity.getHandler().handleAPICall(request);
		} finally {
			APIContext.setAPIRequest(outer);
		}
		return request;
	}
}
