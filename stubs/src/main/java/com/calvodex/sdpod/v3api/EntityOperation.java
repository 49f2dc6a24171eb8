/* Stand-in for the v3 API framework host: the operation of a call (GET covers list, get, metainfo and history). */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
