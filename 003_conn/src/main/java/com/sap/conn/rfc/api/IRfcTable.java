package com.sap.conn.rfc.api;

/**
 * A table parameter as the RFC engine sends and receives it: rows of fixed length in their wire
 * form.
 */
public interface IRfcTable {

	/**
	 * State of a table under delta management, as confirmed or withdrawn by the partner.
	 */
	enum DeltaState {
		CONFIRM, WITHDRAW
	}

	String getName();

	byte[] getBytes(int row);

	void setBytes(int row, byte[] rfcBytes);

	void appendRow(byte[] rfcBytes);

	void appendRows(int rows);

	void clear();

	int getNumRows();

	int getRowLength();

	void ensureBufferCapacity(int rows);

	boolean isActive();

	void setActive();

	int getIndex();

	boolean deleteRow(int row);

	boolean insertRow(int row);

	/**
	 * Tables without delta management ignore the state.
	 */
	default void setDmState(DeltaState state) {
	}

	/**
	 * Counts bytes received through delta management; tables that keep no count ignore it.
	 */
	default void increaseNumBytes(int numBytes) {
	}
}
