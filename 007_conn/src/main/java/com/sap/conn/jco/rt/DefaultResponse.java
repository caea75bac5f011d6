/*
 * Holds the result side of a call: the export list (passed as the one-way list), the changing and
 * table lists and the exceptions. These go to the shared base together with a different constant
 * than requests pass.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoResponse;

public final class DefaultResponse extends AbstractRequestResponse implements JCoResponse {

	static final long serialVersionUID = 3000120080918L;

	DefaultResponse(String name, JCoParameterList oneway, JCoParameterList changing, JCoParameterList tables, AbapException[] exceptions) {
		super(name, 32, oneway, changing, tables, exceptions);
	}

    public JCoParameterFieldIterator getParameterFieldIterator() {
    	return new DefaultParameterFieldIterator(this);
    }

    public int hashCode() {
    	return super.hashCode();
    }
    
    /**
     * Requires another DefaultResponse, so a request never equals a response.
     */
    public boolean equals(Object obj) {
    	if (obj instanceof DefaultResponse) {
    		return super.equals(obj);
    	}
    	else
    		return false;
    }

}
