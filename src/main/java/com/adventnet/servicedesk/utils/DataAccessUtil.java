package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.*;

public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	/** A new row's empty key gets the next id, shared by the data object's other new rows that carry that key column. */
	public DataObject fillGeneratedValues(DataObject dobj) throws DataAccessException {
		return DataAccess.fillGeneratedValues(dobj);
	}
}
