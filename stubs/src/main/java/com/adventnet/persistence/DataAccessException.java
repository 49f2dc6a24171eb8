/* Stand-in for the persistence framework's exception; 1001 means a unique or primary key is already there. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	private final int errorCode;

	public DataAccessException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
