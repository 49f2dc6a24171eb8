/* Stand-in for the v3 API framework host: the request of the current thread. */
package com.calvodex.sdpod.v3api;

public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
	}

	public static Long getLoggedInUserId() {
		APIRequest request = REQUEST.get();
		return request == null ? null : request.userId;
	}

	public static URIParseResult getURIContext() {
		APIRequest request = REQUEST.get();
		return request == null ? null : request.uri;
	}
}
