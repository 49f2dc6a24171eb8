/* Stand-in for the persistence framework's query API: start is the 1-based first row, a count of 0 means every row. */
package com.adventnet.ds.query;

public class Range {
	private final int start;
	private final int count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}

	public int getStartIndex() {
		return start;
	}

	public int getNumberOfObjects() {
		return count;
	}
}
