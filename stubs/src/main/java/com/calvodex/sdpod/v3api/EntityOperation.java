/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

/** GET covers list, get, metainfo and history. */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
