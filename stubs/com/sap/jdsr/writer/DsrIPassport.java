// Stand-in for the passport interface of the distributed statistics records library of the ABAP
// platform, which no Maven registry serves. Own code: only the members the runtime calls.
package com.sap.jdsr.writer;

/**
 * A passport that travels with a call so that its statistics records can be joined: it names the
 * root context and transaction of the call chain and the connection and call counter of the
 * current hop. Its network form is the byte array that goes over the connection.
 */
public interface DsrIPassport
{
    /**
     * Takes over the fields of a network passport.
     *
     * @return false if the bytes are no passport; the passport is then unchanged
     */
    boolean setByNetPassport(byte[] netPassport);

    /**
     * @return the network form of this passport
     */
    byte[] getNetPassport();

    boolean isValid();

    byte[] getRootContextIdBytes();

    String getRootContextIdHex();

    String getTransId();

    byte[] getConnectionIdBytes();

    String getConnectionIdHex();

    void setConnectionIdBytes(byte[] connectionId);

    void setConnectionCounter(int counter);
}
