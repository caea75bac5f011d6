/*
 * Wraps a function as a request whose parameters come from the function's import, changing and
 * table lists and its exception list. Executing runs the wrapped function against a destination,
 * then returns a response built over the function's export, changing and table lists.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

public class DefaultRequest extends AbstractRequestResponse implements JCoRequest {

	static final long serialVersionUID = 3000120080918L;

	JCoFunction function;

	DefaultResponse response;
	
	protected DefaultRequest(JCoFunction function) {
		super(function.getName(), 16, function.getImportParameterList(), function.getChangingParameterList(), function.getTableParameterList(), function.getExceptionList());
		this.function = function;
	}
	
	/**
	 * Builds the response on the first call only and caches it, so every later call returns the
	 * same object.
	 */
	protected DefaultResponse getResponse() {
		if (response == null) {
			response = new DefaultResponse(function.getName(), function.getExportParameterList(), function.getChangingParameterList(), function.getTableParameterList(), function.getExceptionList());
		}
		
		return response;
	}
	
	/**
	 * The wrapped function performs the call itself; the response is only created or fetched from
	 * the cache afterwards.
	 */
	public JCoResponse execute(JCoDestination destination) throws JCoException {
		function.execute(destination);
		
		return getResponse();
	}
	
    public JCoParameterFieldIterator getParameterFieldIterator() {
    	return new DefaultParameterFieldIterator(this);
    }

	public int hashCode() {
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		// Instances of any other class are never equal here, even if the inherited comparison
		// would accept them.
		if (obj instanceof DefaultRequest) {
			return super.equals(obj);
		}
		else
			return false;
	}
	
	/**
	 * The mode is kept on the wrapped function, so reading or setting it here acts on that
	 * function directly.
	 */
	public boolean isAbapClassExceptionEnabled() {
		return function.isAbapClassExceptionEnabled();
	}

	public void setAbapClassExceptionMode(AbapClassException.Mode mode) {
		function.setAbapClassExceptionMode(mode);
	}
	
}
