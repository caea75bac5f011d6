package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

/**
 * Gives access to the repository used to look up metadata, e.g. for incoming calls.
 */
public interface RepositoryProvider {

	JCoRepository getRepository() throws JCoException;
}
