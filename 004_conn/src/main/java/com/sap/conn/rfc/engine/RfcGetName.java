/*
 * Receives the name of the function module that opens an incoming call and handles built-in system
 * functions locally. ab_RfcDispatchLoc calls ab_RfcGetName, which calls ab_rfcxfname, which runs
 * RfcGet.ab_rfcget in state FUNCTIONNAME into a 64-byte buffer and converts it with the connection
 * charset. The partner type is checked against the non-ABAP rule, and a name found in the static
 * system-function map is executed at once and returns null. Any other name is returned for the
 * caller to dispatch, and the map is filled once in the static initializer and guarded against
 * writes from outside.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.sysfunc.RfcCreateTID;
import com.sap.conn.rfc.sysfunc.RfcDocu;
import com.sap.conn.rfc.sysfunc.RfcJPing;
import com.sap.conn.rfc.sysfunc.RfcPing;
import com.sap.conn.rfc.sysfunc.RfcSetRegServerProperty;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;
import com.sap.i18n.cp.ConvertXToC;

import java.util.HashMap;
import java.util.Map;

public final class RfcGetName {

	// don't allow to add functions from outside of this class
	private static final class SystemFunctions extends HashMap<String, IRfcFunction> {
		private static final long serialVersionUID = 3001520160525L;
		/**
		 * Construction throws SecurityException unless the stack check finds RfcGetName as a
		 * caller.
		 */
		private SystemFunctions(int initialCapacity) {
			super(initialCapacity);
			if (accessDenied())
				throw new SecurityException();
		}
		/**
		 * Frame 0 is this method and frame 1 is the constructor or putFunction, so frames 2 to 4
		 * are searched for RfcGetName. A stack shorter than 2 frames is allowed.
		 */
		private final boolean accessDenied() {
			final StackTraceElement[] stack = new Throwable().getStackTrace();
			if (stack == null || stack.length < 2)
				return false;
			final String friend = RfcGetName.class.getName();
			if (stack.length > 3 && stack[3].getClassName().equals(friend))
				return false;
			if (stack.length > 2 && stack[2].getClassName().equals(friend))
				return false;
			if (stack.length > 4 && stack[4].getClassName().equals(friend))
				return false;
			return true;
		}
		final IRfcFunction getFunction(String functionName) {
			return super.get(functionName);
		}
		final IRfcFunction putFunction(IRfcFunction function) {
			// When the caller is denied, nothing is stored and the current entry for that name is
			// returned.
			if (accessDenied())
				return super.get(function.getName());
			return super.put(function.getName(), function);
		}
		@Override
		public final void clear() {
			// block clear()
		}
		/**
		 * The public modifying methods are overridden so that nothing but putFunction changes the
		 * map. put and remove just return the current entry.
		 */
		@Override
		public final IRfcFunction put(String key, IRfcFunction value) {
			// block put()
			return super.get(key);
		}
		@Override
		public final void putAll(Map<? extends String, ? extends IRfcFunction> m) {
			// block putAll()
		}
		@Override
		public final IRfcFunction remove(Object key) {
			// block remove()
			return super.get(key);
		}
	}

	private static SystemFunctions m_systemFunctions = new SystemFunctions(17);
	static {
		// A failure in any constructor is traced but not rethrown, so the class still loads with
		// the functions registered before the failure.
		try {
			m_systemFunctions.putFunction(new RfcCreateTID());
			m_systemFunctions.putFunction(new RfcDocu());
			m_systemFunctions.putFunction(new RfcJPing());
			m_systemFunctions.putFunction(new RfcPing());
			m_systemFunctions.putFunction(new RfcSetRegServerProperty());
			m_systemFunctions.putFunction(new RfcSystemInfo());
		} catch (Exception ex) {
			Trc.criticalTrace("Installation of system functions failed", ex);
		} catch (Error e) {
			Trc.criticalTrace("Installation of system functions failed", e);
		}
	}

	private RfcGetName() { }

	public static IRfcFunction[] getSystemFunctions() {
		// Returns a new array in the map's iteration order, so changes to the array do not affect
		// the map.
		return m_systemFunctions.values().toArray(new IRfcFunction[m_systemFunctions.size()]);
	}

	public static String ab_RfcDispatchLoc(RfcIoOpenCntl act_cntl) throws RfcException
	{
		long startRequestTime = System.currentTimeMillis();
		// Partner types '3', 'W' and '2' always pass. Other partner types pass only when the
		// runtime allows non-ABAP partners, and the error text depends on whether the code runs in
		// J2EE.
		String functionName = ab_RfcGetName(act_cntl);
		// check for non-ABAP partners
		if((act_cntl.partner_type != '3')&&(act_cntl.partner_type != 'W')
				&&(!JCoRuntime.isNonAbapPartnerAllowed())
				&&(act_cntl.partner_type != '2'))
		{
			if (Environment.inSAPJ2EE())
				throw new RfcException(1, "Communication with non-ABAP RFC clients is not allowed. See SAP note 1729203 for details.", 104, act_cntl.hrfc, true);
			else
				throw new RfcException(1, "Communication with non-ABAP RFC clients is not allowed. See SAP note 1877907 for details.", 104, act_cntl.hrfc, true);
		}

		// The lookup uses the name with trailing blanks already trimmed by ab_RfcGetName.
		IRfcFunction function = m_systemFunctions.getFunction(functionName);
		if(function == null)
		{
			return functionName;
		}
		// get here when built-in function was requested
		if(act_cntl.trace)
		{
			Trc.ab_rfctrc(">>>> ["+act_cntl.hrfc+"] Dispatching call to built-in system function: " + functionName + JCoRuntime.CRLF);
		}

		act_cntl.time_for_request = startRequestTime;
		function.execute(act_cntl);
		// A reset request that came with the built-in call has no server context to reset and must
		// not reach the next call.
		act_cntl.resetServerContextRequested();
		// Null tells the caller that the call has already been handled.
		return null;
	}

	private static char[] ab_rfcxfname(RfcIoOpenCntl act_cntl) throws RfcGetException
	{
		RfcGetInfo rfcget_info = new RfcGetInfo();
		RfcValInfo val_info = new RfcValInfo();
		// RfcGet stores the name through fbInfo into this buffer and sets imp_leng, and only
		// imp_leng bytes are converted. A conversion failure becomes rc 14.
		byte fname[] = new byte[64];
		rfcget_info.fbInfo = val_info;
		val_info.RfcSetValInfoScalar(fname, fname.length);
		RfcGet.ab_rfcget(act_cntl, RfcGet.RfcGetState.FUNCTIONNAME, rfcget_info);

		try
		{
			ConvertXToC conv = I18NConverters.getConvertXToC(act_cntl.charset);
			return conv.ConvertArr(fname, 0, val_info.imp_leng);
		}
		catch(Exception ex)
		{
			throw new RfcGetException(14, "  Error> ab_rfcxfname["+act_cntl.hrfc+"]: "+ex.getMessage(), ex);
		}
	}

	/**
	 * return the function module name received from the partner, without trailing blanks
	 */
	static String ab_RfcGetName(RfcIoOpenCntl act_cntl) throws RfcException
	{
		char[] functionName;
		try
		{
			functionName = ab_rfcxfname(act_cntl);
		}
		catch (RfcGetException getEx)
		{
			String msg = "ab_RfcGetName failed: " + getEx.getMessage();
			// rc 14 maps to 21, rc 19 to 22, rc 11 to 6, and any other rc to 1. Each case writes a
			// trace line first when tracing is on.
			switch(getEx.getRc())
			{
				case 14:
					if (act_cntl.trace)
					{
						Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: conversion error occurred" + JCoRuntime.CRLF);
					}
					throw new RfcException(21, msg, getEx.getErrorGroup(), 0, false, getEx);
				case 19:
					if (act_cntl.trace)
					{
						Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: invalid protocol version detected" + JCoRuntime.CRLF);
					}
					throw new RfcException(22, msg, getEx.getErrorGroup(), 0, false, getEx);
				case 11:
					if (act_cntl.trace)
					{
						Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: connection closed" + JCoRuntime.CRLF);
					}
					throw new RfcException(6, msg, getEx.getErrorGroup(), 0, false, getEx);
				default:
					if (act_cntl.trace)
					{
						Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: an error occurred."
								+ " (rc: " + getEx.getRc() + ')' + JCoRuntime.CRLF);
					}
					throw new RfcException(1, msg, getEx.getErrorGroup(), 0, false, getEx);
			}
		}
		int len = functionName.length;
		while (--len >= 0 && functionName[len] == ' ');
		return new String(functionName, 0, len+1);
	}

}
