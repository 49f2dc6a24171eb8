/* Stand-in for the v3 API framework host: the result of an operation. */
package com.calvodex.sdpod.v3api;

public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}
}
