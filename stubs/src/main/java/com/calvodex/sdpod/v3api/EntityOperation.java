/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
