package com.sap.conn.rfc.data;

import com.sap.conn.rfc.engine.RfcUtilities;

/**
 * Key of the rows a recorded tRFC call is stored in: TID parts, destination, LUW counter and the
 * counter of the recorded block, which is raised after every block.
 */
public final class ARfcSDataHeader {

	private String[] tidFields;
	private String destination;
	private long luwCounter;
	private int blockCounter;

	public ARfcSDataHeader() {
	}

	public String[] getTIDFields() {
		return tidFields;
	}

	public void setTIDFields(String[] tidFields) {
		this.tidFields = tidFields;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public long getLuwCounter() {
		return luwCounter;
	}

	public void setLuwCounter(long luwCounter) {
		this.luwCounter = luwCounter;
	}

	/**
	 * The block counter as 4 bytes, big-endian.
	 */
	public byte[] getBlockCounter() {
		return RfcUtilities.intAsByteArray(blockCounter);
	}

	public void setBlockCounter(int blockCounter) {
		this.blockCounter = blockCounter;
	}

	public void incrementBlockCounter() {
		blockCounter++;
	}
}
