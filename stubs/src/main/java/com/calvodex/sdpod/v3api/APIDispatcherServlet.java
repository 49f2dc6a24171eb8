/* Stand-in for the v3 API framework host: the dispatcher of /api/v3/* to the entity handlers. */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Paths: /{plural}[/_metainfo], /{plural}/{id}[/history | /_{operation} | /{field}[/_metainfo]]. A field path
 * lists or adds the field's entity under the parent. The portal is the request parameter portal (default 1).
 */
public class APIDispatcherServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(APIDispatcherServlet.class.getName());

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JSONObject out;
		int code = 0;
		try {
			APIRequest request = new APIRequest();
			request.uri = parse(req.getPathInfo() == null ? "" : req.getPathInfo());
			request.entity = request.uri.entity;
			request.entityId = request.uri.entityId;
			request.navigationInfo = request.uri.navigationInfo;
			request.convenienceOperationName = request.uri.convenienceOperationName;
			String method = req.getMethod();
			request.operation = "POST".equals(method) ? EntityOperation.ADD : "PUT".equals(method) ? EntityOperation.UPDATE : "DELETE".equals(method) ? EntityOperation.DELETE : EntityOperation.GET;
			request.userId = ServiceDeskUtil.getInstance().getUserId();
			request.reqPath = req.getRequestURI();
			request.fromWebClient = "true".equals(req.getHeader("X-Web-Client"));
			Map<String, String[]> params = new HashMap<>(req.getParameterMap());
			String[] input = params.remove("input_data");
			request.inputData = new InputData(request.entity, input == null ? null : new JSONObject(input[0]), params);
			String portal = req.getParameter("portal");
			MDHThreadLocal.setHelpdesk(portal == null ? 1L : Long.valueOf(portal));
			APIContext.setAPIRequest(request);
			request.entity.getHandler().handleAPICall(request);
			out = request.result.er.getResultJSON(request.operation);
		} catch (Exception e) {
			SDPAPIException error = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004);
			if (!(e instanceof SDPAPIException)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			code = error.getCode();
			out = new JSONObject().put("response_status", new JSONObject().put("status_code", code).put("status", "failed").put("messages", new org.json.JSONArray().put(error.toMessageJSON())));
		} finally {
			APIContext.setAPIRequest(null);
			MDHThreadLocal.clear();
		}
		res.setStatus(code == 0 ? 200 : code == 4000 ? 404 : code == 4002 ? 403 : code == 4004 ? 500 : 400);
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().write(out.toString());
	}

	private static URIParseResult parse(String path) throws SDPAPIException {
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		URIParseResult uri = new URIParseResult();
		uri.entity = SDPMetaDataUtil.getEntityByPluralName(parts[0]);
		try {
			for (int i = 1; i < parts.length && uri.entity != null; i++) {
				String part = parts[i];
				if ("_metainfo".equals(part)) {
					uri.metainfo = true;
				} else if (part.startsWith("_")) {
					uri.convenienceOperationName = part.substring(1);
				} else if (i == 1) {
					uri.entityId = Long.valueOf(part);
				} else if ("history".equals(part)) {
					uri.history = true;
				} else {
					Field field = uri.entity.getField(part);
					uri.navigationInfo = new NavigationInfo(uri.entity, uri.entityId, field);
					uri.entity = SDPMetaDataUtil.getEntity(field.getReferenceEntity());
					uri.entityId = null;
				}
			}
		} catch (RuntimeException e) {
			uri.entity = null;
		}
		if (uri.entity == null) {
			throw new SDPAPIException(4000);
		}
		return uri;
	}
}
