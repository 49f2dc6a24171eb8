/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api;

public class FieldDiff {
	public final String name;
	public final Object previousValue, currentValue;

	public FieldDiff(String name, Object previousValue, Object currentValue) {
		this.name = name;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldOrColName() {
		return name;
	}
}
