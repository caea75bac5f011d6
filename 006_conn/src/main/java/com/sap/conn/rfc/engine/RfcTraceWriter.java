package com.sap.conn.rfc.engine;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Interface for JCO tracing.
 */
public interface RfcTraceWriter {

	static final ThreadLocal<SimpleDateFormat> openFileDateFormat = 
		new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd HHmmss zzzz", Locale.ENGLISH); //$NON-NLS-1$
		}
	};
	
	/**
	 * Closes the trace.
	 */
	public void closeTrace();

	public void closeLatestOpenTrace();
	/**
	 * Writes to the trace.
	 * 
	 * @param message
	 *            to write to the trace.
	 */
	public void debugTrace(String message);

	public void criticalTrace(String message);

	public void infoTrace(String message);

	public void infoLog(String message);

	public void setLogFileMaxSize(int size);

	public void setLogFileMaxBackups(short size);
}
