/*
 * Holds call statistics as plain long fields: call count, bytes sent and received, and times for
 * marshalling, unmarshalling, middleware, request handling, the server and in total. Nothing here
 * increments them; the fields are protected, so classes in the same package can set them, while
 * getters read single values, reset zeroes them all and toString formats a multi-line report.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;

final class DefaultThroughput implements JCoThroughput {

    protected long num_calls;
    protected long time_marshall;
    protected long time_unmarshall;
    protected long time_middleware;
    protected long time_handle_request;
    protected long time_at_server;
    protected long time_total;
    protected long num_sent_bytes;
    protected long num_received_bytes;

    /**
     * Object.clone copies every field, all primitives, so the copy is an independent snapshot;
     * null is returned if cloning is not supported.
     */
    @Override
    public synchronized Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    /**
     * All nine counters, including time_at_server, go back to zero.
     */
    @Override
    public final void reset() {
        this.num_calls = 0L;
        this.time_marshall = 0L;
        this.time_unmarshall = 0L;
        this.time_middleware = 0L;
        this.time_handle_request = 0L;
        this.time_at_server = 0L;
        this.time_total = 0L;
        this.num_sent_bytes = 0L;
        this.num_received_bytes = 0L;
    }

    @Override
    public final long getNumCalls() {
        return num_calls;
    }

    @Override
    public final long getMarshallTime() {
        return time_marshall;
    }

    @Override
    public final long getUnmarshallTime() {
        return time_unmarshall;
    }

    @Override
    public final long getMiddlewareTime() {
        return time_middleware;
    }

    @Override
    public final long getHandleRequestTime() {
        return time_handle_request;
    }

    @Override
    public final long getTotalTime() {
        return time_total;
    }

    @Override
    public final long getNumSentBytes() {
        return num_sent_bytes;
    }

    @Override
    public final long getNumReceivedBytes() {
        return num_received_bytes;
    }

    /**
     * One labelled line per figure, separated by JCoRuntime.CRLF with no trailing line break; 448
     * is only the builder's initial capacity.
     */
    @Override
    public String toString() {
        return new StringBuilder(448)
            .append("Number of calls:                 ").append(num_calls)
            .append(JCoRuntime.CRLF).append(
                "Number of bytes sent:            ").append(num_sent_bytes)
            .append(JCoRuntime.CRLF).append(
                "Number of bytes received:        ").append(num_received_bytes)
            .append(JCoRuntime.CRLF).append(
                "Time for marshalling (ms):       ").append(time_marshall)
            .append(JCoRuntime.CRLF).append(
                "Time for unmarshalling (ms):     ").append(time_unmarshall)
            .append(JCoRuntime.CRLF).append(
                "Time for middleware calls (ms):  ").append(time_middleware)
            .append(JCoRuntime.CRLF).append(
                "Time for handling requests (ms): ").append(time_handle_request)
            .append(JCoRuntime.CRLF).append(
                "Total elapsed time (ms):         ").append(time_total)
                .toString();
    }
}
