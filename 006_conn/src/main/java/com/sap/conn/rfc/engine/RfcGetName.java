package com.sap.conn.rfc.engine;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.sysfunc.RfcCreateTID;
import com.sap.conn.rfc.sysfunc.RfcDocu;
import com.sap.conn.rfc.sysfunc.RfcJPing;
import com.sap.conn.rfc.sysfunc.RfcPing;
import com.sap.conn.rfc.sysfunc.RfcSetRegServerProperty;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;
import com.sap.i18n.cp.ConvertXToC;

import java.util.HashMap;
import java.util.Map;

/**
 * Get routines for converting an external RFC request into a JCO function 
 * object.
 */
public final class RfcGetName {

	/**
	 * A Map for internal usage. Can only be filled on initialization
	 * of this class.
	 */
	private static final class SystemFunctions extends HashMap<String, IRfcFunction> {
		private static final long serialVersionUID = 3001520160525L;

		/**
		 * Constructor with initial capacity is available, but only serves
		 * internal usage by the {@link RfcGetName}. 
		 */
		private SystemFunctions(final int initialCapacity) {
			super(initialCapacity);
			if (accessDenied()) throw new SecurityException();
		}
		
		/**
		 * Checks the call stack for a caller from {@link RfcGetName}.
		 * @return true if the caller is not {@link RfcGetName}
		 */
		private final boolean accessDenied() {
			final StackTraceElement[] stack = new Throwable().getStackTrace();
			if (null == stack || stack.length < 2) return false;
			final String friend = RfcGetName.class.getName();
			//Calls originating from RfcGetName are allowed
			if (stack.length > 3 && stack[3].getClassName().equals(friend)) return false;
			if (stack.length > 2 && stack[2].getClassName().equals(friend)) return false;
			if (stack.length > 4 && stack[4].getClassName().equals(friend)) return false;
			return true;
		}
		
		/**
		 * Return the function by function name.
		 * @param functionName
		 * @return the function called <code>functionName</code>
		 */
		final IRfcFunction getFunction(final String functionName) {
			return super.get(functionName);
		}
		
		/**
		 * Adds a new function to this Map. Only usable by this class.
		 */
		final IRfcFunction putFunction(final IRfcFunction function) {
			if (accessDenied()) return super.get(function.getName());
			return super.put(function.getName(), function);
		}
		
		//The following methods are all public definitions inherited from HashMap. To 
		//prevent world access to the system function list, these methods are disabled.
		
		@Override
		public final void clear() { }

		@Override
		public final IRfcFunction put(final String key, final IRfcFunction value) {
			return super.get(key);
		}

		@Override
		public final void putAll(final Map<? extends String, ? extends IRfcFunction> m) { }

		@Override
		public final IRfcFunction remove(final Object key) {
			return super.get(key);
		}
	}
	
	/**
	 * Map storing the system functions. Key is the function name and the value
	 * is the function instance.
	 */
	private static SystemFunctions m_systemFunctions = new SystemFunctions(17);

	static {
		try {
			m_systemFunctions.putFunction(new RfcCreateTID());			
			m_systemFunctions.putFunction(new RfcDocu());			
			m_systemFunctions.putFunction(new RfcJPing());			
			m_systemFunctions.putFunction(new RfcPing());
			m_systemFunctions.putFunction(new RfcSetRegServerProperty());			
			m_systemFunctions.putFunction(new RfcSystemInfo());
		}
		catch(Exception ex) {
			Trc.criticalTrace("Installation of system functions failed", ex);
		}
		catch(Error e) {
			Trc.criticalTrace("Installation of system functions failed", e);			
		}		
	}
	
	/**
	 * Constructor.
	 */
	private RfcGetName() { }
	
	/**
	 * Return all available system functions.
	 * @return array of all available system functions.
	 */
	public static IRfcFunction[] getSystemFunctions() {
		return m_systemFunctions.values().toArray(
			new IRfcFunction[m_systemFunctions.size()]
		);
	}
	
    /**
     * Dispatch local via registred server functions. This routine determine 
     * the function name and optionally execute the called server function.
	 *  
	 * @param act_cntl
	 * @return the function name if no built-in system function was found, null if
	 * a system function was executed.
	 * @throws RfcException
     * @see RfcGetName
     */
    public static String ab_RfcDispatchLoc(final RfcIoOpenCntl act_cntl) throws RfcException {

    	final long startRequestTime = System.currentTimeMillis();
    	
		//Get the function name first. This is important for routing the function 
		//to external functions.
		final String functionName = act_cntl.functionName = ab_RfcGetName(act_cntl);
		if(act_cntl.partner_type != '3' && 
		   act_cntl.partner_type != 'W' && 
		   !JCoRuntime.isNonAbapPartnerAllowed() &&
		   act_cntl.partner_type != '2') {
			if(Environment.inSAPJ2EE()) {
				throw new RfcException(RfcRc.RFC_FAILURE,
					"Communication with non-ABAP RFC clients is not allowed. See SAP note" + 
					" 1729203" + " for details.", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);				
			}
			else {
				throw new RfcException(RfcRc.RFC_FAILURE,
					"Communication with non-ABAP RFC clients is not allowed. See SAP note" + 
					" 1877907" + " for details.", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
			}
		}
		
		final IRfcFunction function = m_systemFunctions.getFunction(functionName);
		
		if(null == function) return functionName;
		if(act_cntl.trace) Trc.ab_rfctrc(">>>> [" + act_cntl.hrfc + "] Dispatching call to built-in system function: " + functionName + JCoRuntime.CRLF);//$NON-NLS-1$
		act_cntl.time_for_request = startRequestTime;
		function.execute(act_cntl);
		
		return null;
    }
	
	/**
	 * Executes a RFC_GET with switch RFCGET_FUNCTIONNAME.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @return the received function name converted to char[].
	 */
	private static char[] ab_rfcxfname(final RfcIoOpenCntl act_cntl) throws RfcGetException {
		char[] exp_fname;  // export parameter

		RfcValInfo val_info = new RfcValInfo();
		byte[] fname = new byte[64];		

		RfcGetInfo rfcget_info = new RfcGetInfo();
		rfcget_info.fbInfo = val_info;
		val_info.RfcSetValInfoScalar(fname, fname.length);
		
	    RfcGet.ab_rfcget(act_cntl, RfcGet.RfcGetState.FUNCTIONNAME, rfcget_info);
	    
	    try {
			ConvertXToC conv = I18NConverters.getConvertXToC(act_cntl.charset);
			exp_fname = conv.ConvertArr(fname, 0, val_info.imp_leng);
	    }
	    catch(Exception ex) {
	    	throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
				"  Error> ab_rfcxfname[" + act_cntl.hrfc + "]: " +  //$NON-NLS-1$ //$NON-NLS-2$
			    ex.getMessage(), ex);
	    }
	    
		return exp_fname;
	}
	
	/**
	 * Do a RFC_GET with switch RFCGET_FUNCTIONNAME from a previous opened RFC-Call.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @return the name of the function.
	 * @throws RfcException
	 */
	
	static String ab_RfcGetName(final RfcIoOpenCntl act_cntl) throws RfcException {
		if(act_cntl.trace) Trc.TRfcApiStart(act_cntl, "RfcGetName");
		
		char[] functionName;
		try {
			functionName = ab_rfcxfname(act_cntl);
		}
		catch(RfcGetException getEx) {
			final String msg = "ab_RfcGetName failed: " +  getEx.getMessage();  //$NON-NLS-1$
			switch(getEx.getRc()) {
				case RFCGET_CLOSED:
					if (act_cntl.trace) Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: connection closed" + JCoRuntime.CRLF); //$NON-NLS-1$ //$NON-NLS-2$
					throw new RfcException(RfcRc.RFC_CLOSED, msg, getEx.getErrorGroup(), 0L, false, getEx);
	
				case RFCGET_INVALID_PROTOCOL:
					if (act_cntl.trace) Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: invalid protocol version detected" + JCoRuntime.CRLF); //$NON-NLS-1$ //$NON-NLS-2$
					throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, msg, getEx.getErrorGroup(), 0L, false, getEx);
					
				case RFCGET_ERROR_CONVERSION:
					if (act_cntl.trace) Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: conversion error occurred" + JCoRuntime.CRLF); //$NON-NLS-1$ //$NON-NLS-2$
					throw new RfcException(RfcRc.RFC_CONVERSION, msg, getEx.getErrorGroup(), 0L, false, getEx);
					
				default:
					if (act_cntl.trace) Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: an error occurred. (rc: " + getEx.getRc() + ')' + JCoRuntime.CRLF);	//$NON-NLS-1$ //$NON-NLS-2$
					throw new RfcException(RfcRc.RFC_FAILURE, msg, getEx.getErrorGroup(), 0L, false, getEx);
			}
		}

		//Strip trailing blanks
		int len;
		for(len = functionName.length - 1; len >= 0 && functionName[len] == ' '; len--) ;

		final String funcName = new String(functionName, 0, len + 1);
		
		if (act_cntl.trace) {
			Trc.ab_rfctrc("\tGot function name: " + funcName  + JCoRuntime.CRLF); //$NON-NLS-1$
  	        Trc.TRfcApiEnd("RfcGetName", true); //$NON-NLS-1$
		}
		
		return funcName;
	}
}
