/* Stand-in for the v3 API framework host. */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.*;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.*;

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

	public static String getI18NString(String key) {
		return MESSAGES.getProperty(key, key);
	}

	public static String getI18NString(String key, String[] args) {
		return MessageFormat.format(getI18NString(key), (Object[]) args);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean b1, boolean b2, boolean b3, boolean b4, HashMap transients, boolean b5, boolean b6) throws Exception {
		APIRequest outer = APIContext.getAPIRequest(), r = new APIRequest();
		r.uri = new URIParseResult();
		r.entity = r.uri.entity = SDPMetaDataUtil.getEntity(entityName);
		r.entityId = r.uri.entityId = id;
		r.operation = EntityOperation.UPDATE;
		r.userId = userId;
		r.reqPath = reqPath;
		r.fromWebClient = outer.fromWebClient;
		r.inputData = new InputData(r.entity, new JSONObject().put(entityName, input), null);
		transients.forEach((key, value) -> r.setTransientValue(key.toString(), value));
		APIContext.setAPIRequest(r);
		try {
			r.entity.getHandler().handleAPICall(r);
		} finally {
			APIContext.setAPIRequest(outer);
		}
		return r;
	}
}
