/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}
}
