package com.sap.conn.idoc.jco.rt;

/**
 * Names a repository in the traces and messages of a repository box.
 */
interface IdProvider<T> {

    String getID(T repository);
}
