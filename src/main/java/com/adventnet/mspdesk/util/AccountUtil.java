package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountUtil {
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/* ---------------- account lookups and writes of the request-parameter account API ---------------- */


	/* ---------------- account sets and status used by the request filter ---------------- */


	/* ---------------- members used by the v3 API ---------------- */


}
