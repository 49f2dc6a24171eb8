/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		REQUEST.set(request);
	}

	public static Long getLoggedInUserId() {
		return REQUEST.get() == null ? null : REQUEST.get().userId;
	}

	public static URIParseResult getURIContext() {
		return REQUEST.get() == null ? null : REQUEST.get().uri;
	}
}
