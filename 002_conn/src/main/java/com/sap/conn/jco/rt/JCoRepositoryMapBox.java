package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;

import java.util.Map;

/**
 * The repositories of a server: a default one and one per mapped system.
 */
interface JCoRepositoryMapBox
{
    /**
     * @return the entries that reference a destination, keyed by system; the default entry has the
     *         key null
     */
    Map<String, JCoDestination> getDestinationMap();
}
