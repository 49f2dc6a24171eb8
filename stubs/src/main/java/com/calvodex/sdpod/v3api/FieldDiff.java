/* Stand-in for the v3 API framework host: one changed field. */
package com.calvodex.sdpod.v3api;

public class FieldDiff {
	private final String name;
	private final Object previousValue;
	private final Object currentValue;

	public FieldDiff(String name, Object previousValue, Object currentValue) {
		this.name = name;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldOrColName() {
		return name;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}
}
