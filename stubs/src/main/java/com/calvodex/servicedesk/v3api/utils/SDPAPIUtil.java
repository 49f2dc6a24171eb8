/* Stand-in for the v3 API framework host. */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.*;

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
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The message of key in /v3-messages.properties, else the key. */
	public static String getI18NString(String key) {
		return MESSAGES.getProperty(key, key);
	}

	public static String getI18NString(String key, String[] args) {
		return MessageFormat.format(getI18NString(key), (Object[]) args);
	}

	/** Runs an update of the entity (input is its object) through its handler as userId, with the transients; the returned request holds er. */
	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean b1, boolean b2, boolean b3, boolean b4, HashMap transients, boolean b5, boolean b6) throws Exception {
		APIRequest outer = APIContext.getAPIRequest(), request = new APIRequest();
		request.uri = new URIParseResult();
		request.entity = request.uri.entity = SDPMetaDataUtil.getEntity(entityName);
		request.entityId = request.uri.entityId = id;
		request.operation = EntityOperation.UPDATE;
		request.userId = userId;
		request.reqPath = reqPath;
		request.fromWebClient = outer.fromWebClient;
		request.inputData = new InputData(request.entity, new JSONObject().put(entityName, input), null);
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
