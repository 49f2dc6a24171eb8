/* Stand-in for the container's user transaction: begin, commit and rollback on one connection held by the thread. */
package com.adventnet.persistence;

import java.sql.*;

import javax.transaction.*;

class Transaction implements UserTransaction {

	public void begin() throws NotSupportedException, SystemException {
		if (DataAccess.TRANSACTION.get() != null) {
			throw new NotSupportedException("A transaction is already running on this thread");
		}
		try {
			Connection c = DataAccess.open();
			c.setAutoCommit(false);
			DataAccess.TRANSACTION.set(c);
		} catch (SQLException e) {
			throw new SystemException(e.getMessage());
		}
	}

	public void commit() throws SystemException {
		end(true);
	}

	public void rollback() throws SystemException {
		end(false);
	}

	private void end(boolean commit) throws SystemException {
		Connection c = DataAccess.TRANSACTION.get();
		if (c == null) {
			throw new IllegalStateException("No transaction is running on this thread");
		}
		DataAccess.TRANSACTION.remove();
		try (c) {
			if (commit) {
				c.commit();
			} else {
				c.rollback();
			}
		} catch (SQLException e) {
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Ignored in this stub, so commit still commits; under JTA this makes rollback the only
	 * outcome.
	 */
	public void setRollbackOnly() {
	}

	public int getStatus() {
		return DataAccess.TRANSACTION.get() != null ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
	}

	/**
	 * Timeout ignored here, unlike JTA.
	 */
	public void setTransactionTimeout(int seconds) {
	}
}
