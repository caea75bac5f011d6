package com.sap.conn.rfc.api;

/**
 * The four registration counts the gateway reports for a registered program ID, in the order the
 * gateway query returns them.
 */
public final class GatewayRegInfo {

	private final int[] counts;

	public GatewayRegInfo(int count0, int count1, int count2, int count3) {
		counts = new int[] { count0, count1, count2, count3 };
	}

	@Override
	public String toString() {
		return new StringBuilder(48).append("GatewayRegInfo[").append(counts[0]).append(',').append(counts[1])
				.append(',').append(counts[2]).append(',').append(counts[3]).append(']').toString();
	}
}
