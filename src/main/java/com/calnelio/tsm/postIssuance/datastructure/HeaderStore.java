/*
 * Contract for named string values grouped by an int stage: add, remove, test, fetch all for a
 * stage, and clear; add and remove may throw DataException.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.postIssuance.exception.DataException;

import java.util.Map;

public interface HeaderStore {
	public abstract void addHeader(int stage, String name, String value)
			throws DataException;

	public abstract Map getHeaders(int stage);

	public abstract void clear();

	void removeHeader(int stage, String name) throws DataException;

	public abstract boolean hasHeader(int stage, String name);
}
