/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.IOException;
import java.util.*;
import java.util.logging.*;

import javax.servlet.http.*;

import org.json.*;

// routes: DESIGN.md; the parameter portal names the current portal (default 1)
public class APIDispatcherServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(APIDispatcherServlet.class.getName());

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JSONObject out;
		int code = 0;
		try {
			var r = new APIRequest();
			URIParseResult uri = r.uri = parse(String.valueOf(req.getPathInfo()).split("/"));
			r.entity = uri.entity;
			r.entityId = uri.entityId;
			r.navigationInfo = uri.navigationInfo;
			r.convenienceOperationName = uri.convenienceOperationName;
			r.operation = EntityOperation.valueOf(req.getMethod().replace("POST", "ADD").replace("PUT", "UPDATE"));
			r.userId = ServiceDeskUtil.getInstance().getUserId();
			r.reqPath = req.getRequestURI();
			r.fromWebClient = "true".equals(req.getHeader("X-Web-Client"));
			Map<String, String[]> params = new HashMap<>(req.getParameterMap());
			String[] input = params.remove("input_data");
			r.inputData = new InputData(uri.entity, input == null ? null : new JSONObject(input[0]), params);
			String portal = req.getParameter("portal");
			MDHThreadLocal.setHelpdesk(portal == null ? 1L : Long.valueOf(portal));
			APIContext.setAPIRequest(r);
			uri.entity.getHandler().handleAPICall(r);
			out = r.result.er.getResponseJSON();
		} catch (Exception e) {
			SDPAPIException error = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004);
			logger.log(e == error ? Level.FINE : Level.SEVERE, e.getMessage(), e);
			code = error.code;
			out = new JSONObject().put("response_status", new JSONObject().put("status_code", code).put("status", "failed").put("messages", new JSONArray().put(error.toMessageJSON())));
		} finally {
			APIContext.setAPIRequest(null);
			MDHThreadLocal.clear();
		}
		res.setStatus(code == 0 ? 200 : code == 4000 ? 404 : code == 4002 ? 403 : code == 4004 ? 500 : 400);
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().write(out.toString());
	}

	private static URIParseResult parse(String[] parts) throws SDPAPIException {
		URIParseResult uri = new URIParseResult();
		try {
			uri.entity = SDPMetaDataUtil.getEntity("/" + parts[1]);
			for (int i = 2; i < parts.length; i++) {
				if (parts[i].equals("_metainfo")) {
					uri.metainfo = true;
				} else if (parts[i].startsWith("_")) {
					uri.convenienceOperationName = parts[i].substring(1);
				} else if (i == 2) {
					uri.entityId = Long.valueOf(parts[i]);
				} else if (parts[i].equals("history")) {
					uri.history = true;
				} else {
					Field field = uri.entity.getField(parts[i]);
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
