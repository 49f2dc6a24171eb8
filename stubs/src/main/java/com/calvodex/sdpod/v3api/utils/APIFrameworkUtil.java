/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

public class APIFrameworkUtil {

	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.and(second);
	}
}
