/*
 * Routes trace messages from the connector runtime to registered writers and listeners, and
 * formats diagnostic dumps of buffers, metadata, records and functions. Writers and listeners live
 * in static arrays whose first writerCount or listenerCount slots are in use. internalLogLevel is
 * the OR of the level set through setJCoTrace and every writer's own level; it is only recomputed
 * by setLogLevel or isOn(level, true), not when writers are added or removed. fireTrace and
 * fireTraceCritical test that mask, then give each writer the internal bit level and each listener
 * the 0–10 number from toExternalTraceLevel.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.rfc.engine.Trc;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public abstract class Trace {

	/**
	 * Each level is a single bit, so a set of levels is an OR of these flags and isOn tests for
	 * any overlap with internalLogLevel.
	 */
	public static final int NONE = 0x0000;
	public static final int ERROR = 0x0002;		// this or higher level means "serious problems occurred"
	public static final int WARNING = 0x0004;	// this or higher level is also a traced warning
	public static final int INFO = 0x0008;		// summarizing information to know what to do when the program should work
	public static final int INFO2 = 0x0010;		// detailed background information that we want the customer to also understand when searching an error
	public static final int INFO3 = 0x0020;		// detailed background information that we want the customer to also understand when searching an error
	public static final int PATH = 0x0040;		// information how we process the very basic functions, debug like
	public static final int PATH2 = 0x0080;		// information how we process the very basic functions, debug like
	public static final int PATH3 = 0x0100;		// information how we process the very basic functions, debug like
    /**
     * These two package-private bits sit above PATH3 and map to external levels 9 and 10 in the
     * conversions below.
     */
    static final int DUMMY1 = 0x0200;
    static final int DUMMY2 = 0x0400;
	/**
	 * Because its value is 0, isOn never matches it; only the explicit level==ENFORCE test in
	 * fireTrace(int, String, boolean) lets such messages through.
	 */
	public static final int ENFORCE = 0x0000;	// print a message regardless of the active trace level

	/**
	 * Digit lookup used by the dump methods to turn each 4-bit nibble into one hexadecimal
	 * character.
	 */
	private static final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	/**
	 * Only the slots below writerCount and listenerCount are live; after a removal the old
	 * reference stays in the slot past the count. Writer arrays grow by one slot when full,
	 * listener arrays by three.
	 */
	protected static JCoTraceWriter[] writerList = new JCoTraceWriter[0];
	protected static JCoTraceListener[] listenerList = new JCoTraceListener[0];
	
	/**
	 * Lower bound for setJCoTrace, read once from the jco.trace_level system property when the
	 * class loads.
	 */
	private static int envTraceLevel = 0;
	
	private static int writerCount = 0;
	private static int listenerCount = 0;
	/**
	 * jcoLogLevel holds the internal bitmask from setJCoTrace; internalLogLevel adds every
	 * writer's level to it and is the mask that isOn and fireTrace test.
	 */
	protected static int jcoLogLevel = 0;
	protected static int internalLogLevel = 0;

	/**
	 * Text of the first entry handed to a writer or listener, null while nothing was traced.
	 */
	static volatile String firstTraceEntry = null;
	
	static {
		try {
			// A missing property parses the default "0"; non-numeric text throws
			// NumberFormatException, which the catch turns into 0.
			envTraceLevel = Integer.parseInt(System.getProperty("jco.trace_level", "0"));
		}
		catch (Exception ex) {
			envTraceLevel = 0;
		}
	}
	
	
	/**
	 * Ignores null and writers already present by identity. When the array is full it is copied
	 * into one exactly one slot longer.
	 */
	protected static void addTraceWriter(JCoTraceWriter writer) {
		if(writer == null) return;
		if(indexOf(writer) > -1) return;
		// The array reference is replaced inside this block, so later synchronized(writerList)
		// blocks lock the new array, not the one held here.
		synchronized(Trace.class) {
		synchronized(writerList) {
			if( writerCount == writerList.length ) {
				final JCoTraceWriter[] newList = new JCoTraceWriter[writerList.length+1];
				System.arraycopy(writerList, 0, newList, 0, writerList.length);
				writerList = newList;
			}
			writerList[writerCount++] = writer;
		}
		}
	}
	
	/**
	 * Same scheme as addTraceWriter, but the duplicate check runs under the lock and the array
	 * grows by three slots at a time.
	 */
	public static void addTracelistener(JCoTraceListener listener) {
		if(listener == null) return;				
		synchronized(listenerList) {
			if(indexOf(listener) > -1) return;
			if( listenerCount == listenerList.length ) {
				final JCoTraceListener[] newList = new JCoTraceListener[listenerList.length+3];
				System.arraycopy(listenerList, 0, newList, 0, listenerList.length);
				listenerList = newList;
			}
			listenerList[listenerCount++] = listener;
		}		
		
	}
	
	/**
	 * Closes the gap by shifting later writers one slot left, so delivery order is kept; for
	 * example with three writers, removing index 0 copies two entries from index 1 to index 0 and
	 * leaves two live. Does not recompute internalLogLevel.
	 */
	protected static void removeTraceWriter(JCoTraceWriter writer) {
		if(writer == null) return;
		synchronized(writerList) {
			int idx = indexOf(writer);
			if(idx == -1) return;
			if(idx < writerCount-1)
				System.arraycopy(writerList, idx+1, writerList, idx, writerCount-idx-1);
			writerCount--;		
		}
	}

	public static void removeTraceListener(JCoTraceListener listener) {
		if(listener == null) return;
		synchronized(listenerList) {
			int idx = indexOf(listener);
			if(idx==-1) return;
			if(idx < listenerCount-1)
				System.arraycopy(listenerList, idx+1, listenerList, idx, listenerCount-idx-1);
			listenerCount--;		
		}
	}
	
	
	/**
	 * Linear scan comparing by identity (==), not equals, over the live slots only; -1 means not
	 * registered.
	 */
	private static int indexOf(JCoTraceListener listener) {
		synchronized(listenerList) {
			for(int i=0; i<listenerCount; ++i) {
				if(listener == listenerList[i]) 
					return i;
			}		
			return -1;
		}
		
	}
	
	private static int indexOf(JCoTraceWriter writer) {
		synchronized(writerList) {
			for(int i=0; i<writerCount; ++i) {
				if(writer == writerList[i]) 
					return i;
			}
			return -1;
		}
	}

	public static int getTraceWriterCount() {
		return writerCount;
	}
	
	public static int getTraceListenerCount() {
		return listenerCount;
	}

	/**
	 * Returns the external number of one set bit, testing from DUMMY2 downward in the order given,
	 * which is not bit order: INFO3 (0x20) is tested before PATH3 (0x100). So a mask built by
	 * toInternalTraceLevel(n) maps back to n; for example level 6 yields
	 * INFO2|PATH2|PATH|INFO|WARNING|ERROR, and INFO2 is the first hit, giving 6. A mask of only
	 * INFO|PATH gives 4.
	 */
	protected static int toExternalTraceLevel(int internalLevel) {
		if(internalLevel == 0) {
            return 0; // special, enforced or warning threshold
        }
        else {
            if((internalLevel & DUMMY2) != 0) return 10;
            if((internalLevel & DUMMY1) != 0) return 9;
            if((internalLevel & INFO3) != 0) return 8;
            if((internalLevel & PATH3) != 0) return 7;
            if((internalLevel & INFO2) != 0) return 6;
            if((internalLevel & PATH2) != 0) return 5;
            if((internalLevel & PATH) != 0) return 4;
            if((internalLevel & INFO) != 0) return 3;
            if((internalLevel & WARNING) != 0) return 2;
            if((internalLevel & ERROR) != 0) return 1;
            return 0;
		}
	}
	
	/**
	 * Levels above 10 are clamped to 10; zero or negative match no case and give 0. The cases fall
	 * through on purpose, so level 3 becomes INFO|WARNING|ERROR = 0x0E.
	 */
	protected static int toInternalTraceLevel(int externalLevel) {
		int logLevel = 0;
		if(externalLevel > 10) externalLevel = 10;
		// each level includes all lower levels
		switch(externalLevel) {
		case 10:
			logLevel |= DUMMY2;
		case 9:
			logLevel |= DUMMY1;
		case 8:
			logLevel |= INFO3;
		case 7:
			logLevel |= PATH3;
		case 6:
			logLevel |= INFO2;
		case 5:
			logLevel |= PATH2;
		case 4:
			logLevel |= PATH;
		case 3:
			logLevel |= INFO;
		case 2:
			logLevel |= WARNING;
		case 1:
			logLevel |= ERROR;
		}
		return logLevel;		
	}
	
	protected Trace() {
		
	}
	
	public abstract void trace(int level, String msg);

	/**
	 * Builds "{ key=value, key=value }" from the properties; the values of the two password keys
	 * are replaced with "*secret*". The trailing ", " is cut to one space, so an empty set prints
	 * "{ }", and null prints "null".
	 */
	static StringBuilder bufferForConnectionProperties(final Properties properties) {
		if(properties == null)
			return new StringBuilder("null");
		
		final StringBuilder buf = new StringBuilder(128);
		buf.append("{ ");
		for(final Object key : properties.keySet()) {
			buf.append(key.toString()).append('=');
			if ("jco.client.passwd".equals(key) || "jco.destination.repository.passwd".equals(key)) 
				buf.append("*secret*, ");
			else 
				buf.append(properties.get(key)).append(", ");
		}			
		if(buf.length() > 2) {
			buf.setLength(buf.length()-2);
			buf.append(' ');
		}
		buf.append('}');
		return buf;
	}
	
	/**
	 * Dumps the whole array with the hex column.
	 */
	protected static String dumpContent(char[] chars) {
		return dumpContent(chars, true, chars.length);
	}
    
	/**
	 * Writes one line per 20 characters as |eight-digit decimal offset|hex|text|. Each character
	 * gives four hex digits, with a space after every 20 hex digits, that is every 5 characters. A
	 * null array is treated as empty, and a negative or too large lengthToDump means the whole
	 * array. The buffer capacity is 33 characters per line, plus 84 with hex.
	 */
	protected static String dumpContent(char[] chars, boolean withHex, int lengthToDump) {
		if(chars == null) {
			chars = new char[0];
		}
        if(lengthToDump < 0 || lengthToDump > chars.length) {
            lengthToDump = chars.length;
        }
		final StringBuilder buf = new StringBuilder(((lengthToDump+19)/20)*(33+(withHex ? 84 : 0)));
		
		final int[] offsets = new int[8];
		final char[] hexs = new char[80];
		for(int i=0; i<lengthToDump; i+=20) {
			
			buf.append('|');
			// Splits the offset into its eight decimal digits, lowest first, and prints them
			// highest first, so offset 40 prints as 00000040; only the lowest eight digits of
			// larger offsets show.
			for(int k=0; k<8; k++) offsets[k] = (i / (int)Math.pow(10, k))%10;
			for(int k=7; k>=0; k--) buf.append(offsets[k]);
			buf.append('|');

			if(withHex) {
				for(int k=0; k<20; k++) {
					// The bound is the array length, not lengthToDump, so the last line can show
					// up to 19 characters past lengthToDump; cells past the array end are blanked.
					if(i+k < chars.length) {
						hexs[k*4+0] = HEX[(chars[i+k]>>12)&0x0F];
						hexs[k*4+1] = HEX[(chars[i+k]>>8)&0x0F];
						hexs[k*4+2] = HEX[(chars[i+k]>>4)&0x0F];
						hexs[k*4+3] = HEX[chars[i+k]&0x0F];
					}
					else {
						hexs[k*4+3] = hexs[k*4+2] = hexs[k*4+1] = hexs[k*4+0] = ' ';
					}
				}
				for(int k=0; k<hexs.length; k++) {
					if(k != 0 && 0 == k%20) buf.append(' ');
					buf.append(hexs[k]);
				}
				buf.append('|');
			}
			
			for(int k=0; k<20; k++) {
				final char curChar = i+k<chars.length ? chars[i+k] : ' ';
				// Control characters, undefined code points and surrogate halves (U+D800–U+DFFF)
				// print as '.' so the text column keeps one printable glyph per character.
				buf.append( ( Character.isISOControl(curChar) || !Character.isDefined(curChar)
				  	          || (curChar >= '\uD800' && curChar < '\uE000') ) ? '.' : curChar);
			}
			buf.append("|\n");
		}
		return buf.toString();
	}
	
	protected static String dumpContent(byte[] bytes) {
		return dumpContent(bytes, bytes.length);
	}
	
	/**
	 * Byte variant with 40 bytes per line, two hex digits per byte, a space every 10 bytes, and no
	 * text column. Sign extension does no harm: byte -1 shifted right by 4 is still -1, and
	 * masking with 0x0F gives F, so it prints "FF".
	 */
	protected static String dumpContent(byte[] bytes, int lengthToDump) {
		if(bytes == null) {
			bytes = new byte[0];
		}
		if(lengthToDump < 0 || lengthToDump > bytes.length) {
			lengthToDump = bytes.length;
		}
		final StringBuilder buf = new StringBuilder(((lengthToDump+39)/40)*(40*2+16));
		
		final int[] offsets = new int[8];
		final char[] hexs = new char[80];
		for(int i=0; i<lengthToDump; i+=40) {
			
			buf.append('|');
			for(int k=0; k<8; k++) offsets[k] = (i / (int)Math.pow(10, k))%10;
			for(int k=7; k>=0; k--) buf.append(offsets[k]);
			buf.append('|');

			for(int k=0; k<40; k++) {
				if(i+k < bytes.length) {
					hexs[k*2+0] = HEX[(bytes[i+k]>>4)&0x0F];
					hexs[k*2+1] = HEX[bytes[i+k]&0x0F];
				}
				else {
					hexs[k*2+1] = hexs[k*2] = ' ';
				}
			}
			for(int k=0; k<hexs.length; k++) {
				if(k != 0 && 0 == k%20) buf.append(' ');
				buf.append(hexs[k]);
			}
			buf.append("|\n");
		}
		return buf.toString();
	}
	
	/**
	 * Works through a queue, taking from the head. A record is reduced to its metaData, and each
	 * metadata is printed once, checked through dumpedMds with List.contains. Each field row holds
	 * the name and record type name (or "-"), each padded to 32 columns, then the type name padded
	 * to 10. Offset and length columns follow, each padded to 8. Then the I, C, E and O flags and,
	 * for a DefaultParameterList, A, u and s. Nested structure or table metadata goes to the tail,
	 * so output is breadth-first.
	 */
	private static StringBuilder dumpMetadata(List<Object> mdsToDump, List<Object> dumpedMds) {
		final StringBuilder buf = new StringBuilder(1000);
		int itype = 0;
		String str;
		int c;
		Object o;
		AbstractMetaData md;
		AbstractRecord r;
		while(!mdsToDump.isEmpty()) {
			o = mdsToDump.remove(0);
			r = null;
			if(o instanceof AbstractMetaData) {
				md = (AbstractMetaData)o;
			}
			else if(o instanceof AbstractRecord) {
				r = (AbstractRecord)o;
				md = r.metaData;
			}
			else {
				buf.append("warning unexpected class ").append(o.getClass().getName()).append('\n');
				continue;
			}
			
			// Skipping metadata already printed keeps a shared structure from appearing twice and
			// ends the loop on self-referencing structures.
			if(dumpedMds.contains(md)) continue;
			dumpedMds.add(md);
			buf.append(md.getName()).append('\n');
			for(int index=0; index<md.getFieldCount(); index++) {
				buf.append("   ");
				buf.append(str = md.name[index]);
				// Pads to a fixed column; a name of 32 or more characters gets no padding, which
				// shifts the rest of that row.
				for(c=str.length(); c<32; c++) buf.append(' ');
				if((o = md.getRecordTypeName(index)) != null) {
					str = (String)o;
				}
				else {
					str = "-";
				}
				buf.append(str);
				for(c=str.length(); c<32; c++) buf.append(' ');
				buf.append(str = md.getTypeAsString(index));
				for(c=str.length(); c<10; c++) buf.append(' ');
				buf.append(str = String.valueOf(md.boffset[index]));
				for(c=str.length(); c<8; c++) buf.append(' ');
				buf.append(str = String.valueOf(md.blength[index]));
				for(c=str.length(); c<8; c++) buf.append(' ');
				if( md instanceof JCoRecordMetaData ) {
					buf.append(str = String.valueOf(((JCoRecordMetaData) md).getByteOffset(index)));
				}
				for(c=str.length(); c<8; c++) buf.append(' ');
				buf.append(str = String.valueOf(md.getByteLength(index)));
				for(c=str.length(); c<8; c++) buf.append(' ');
				if( md instanceof JCoRecordMetaData ) {
					buf.append(str = String.valueOf(((JCoRecordMetaData) md).getUnicodeByteOffset(index)));
				}
				for(c=str.length(); c<8; c++) buf.append(' ');
				buf.append(str = String.valueOf(md.getUnicodeByteLength(index)));
				for(c=str.length(); c<8; c++) buf.append(' ');
				if( md instanceof JCoListMetaData ) {
					if( ((JCoListMetaData) md).isImport(index) ) {
						buf.append('I');
					}
					if( ((JCoListMetaData) md).isChanging(index) ) {
						buf.append('C');
					}
					if( ((JCoListMetaData) md).isExport(index) ) {
						buf.append('E');
					}
					if( ((JCoListMetaData) md).isOptional(index) ) {
						buf.append('O');
					}
					if(r != null && r instanceof DefaultParameterList) { // ParameterList
						if(((DefaultParameterList) r).isActive(index)) {
							buf.append('A');
						}
						// Flag bit 1 prints 'u' and bit 8 prints 's'.
						if((((DefaultParameterList) r).flags[index]&1) != 0) {
							buf.append('u');
						}
						if((((DefaultParameterList) r).flags[index]&8) != 0) {
							buf.append('s');
						}
					}
						
				}
				buf.append(md.comment);
				buf.append('\n');
				// 17 = structure, 99 = table
				if((itype=md.type[index]) == 17 || itype == 99) {
					// Declared record metadata wins; only when it is absent, and a record instance
					// was given, is the metadata of the field's current value queued instead.
					if(md.getRecordMetaData(index) != null) {
						if(!dumpedMds.contains(md.getRecordMetaData(index))) 
							mdsToDump.add(md.getRecordMetaData(index));
					}
					else if(r != null && r.getValue(index) != null) {
						final JCoRecord rec = ((JCoRecord)r.getValue(index));
						if( rec.getMetaData() != null && !dumpedMds.contains(rec.getMetaData()) ) 
							mdsToDump.add(rec.getMetaData());
					}
				}
			}
		}
		return buf;
	}
	
	
	/**
	 * Null gives an empty result, and a null dumpedMds gets a fresh list. Any Throwable while
	 * dumping becomes bracketed text, so building a trace never throws to the caller.
	 */
	protected static StringBuilder dumpMetadata( Object obj, List<Object> dumpedMds ) {
		if(obj == null) return new StringBuilder();
		try {
			final ArrayList<Object> mdsToDump = new ArrayList<Object>();
			if(dumpedMds==null) {
				dumpedMds = new ArrayList<Object>();
			}
			mdsToDump.add(obj);
			return dumpMetadata(mdsToDump, dumpedMds);
		}
		catch(Throwable t) {
			return new StringBuilder(64).append("[").append(t.toString()).append(" within the trace]");
		}
	}

	/**
	 * For a function, the four parameter lists share one dumpedMds list, so a structure used in
	 * several lists is printed only once. Any other object is dumped on its own.
	 */
	protected static String dumpMetadata( Object obj ) {
		if( obj instanceof JCoFunction ) {
			JCoFunction f = (JCoFunction)obj;
			List<Object> dumped = new ArrayList<Object>();
			final StringBuilder buffer = new StringBuilder(4000);
			if(f.getImportParameterList() != null) 
				buffer.append(dumpMetadata(f.getImportParameterList(), dumped));
			if(f.getExportParameterList() != null)
				buffer.append(dumpMetadata(f.getExportParameterList(), dumped));
			if(f.getChangingParameterList() != null)
				buffer.append(dumpMetadata(f.getChangingParameterList(), dumped));
			if(f.getTableParameterList() != null)
				buffer.append(dumpMetadata(f.getTableParameterList(), dumped));
			return buffer.toString();
		}
		else {
			return dumpMetadata(obj, null).toString();
		}
	}

	/**
	 * Returns an empty string for any non-null object that is not an AbstractRecord. The hex
	 * column appears only when PATH3 is on. Without INFO3, each dump is cut to 1000 characters or
	 * bytes and tables to 5 rows. The flat content block is printed unless every field is held in
	 * odata.
	 */
	protected static String dumpRecord( Object obj) {
		if(obj==null) return " null ";
		final StringBuilder buf = new StringBuilder(2000);
		AbstractRecord rec = null;
		AbstractRecord r = null;
		if(obj instanceof AbstractRecord) {
			rec = (AbstractRecord)obj;
			final boolean dumpHex = isOn(PATH3);
			final boolean fullDumps = isOn(INFO3);
			if(rec.metaData.numOdata != rec.metaData.numFields) {
				buf.append("content:\n").append(dumpContent( rec.data, dumpHex, fullDumps ? rec.data.length : Math.min(1000, rec.data.length) ));
			}
			for(int index=0; index<rec.metaData.numFields; index++) {
				final int itype = rec.metaData.type[index];
				// 29 = string, 30 = xstring, 17 = structure, 99 = table
				if( itype == 29 || itype == 30 || itype == 17 || itype == 99 ) {
					final Object o = rec.odata[rec.metaData.oindex[index]];
					buf.append(rec.metaData.name[index]).append(": ");
					if(o==null) {
						buf.append("null");
					}
					else if(itype == 29) {
						char[] ca = ((String)o).toCharArray();
						buf.append('\n').append(dumpContent(ca, dumpHex, fullDumps ? ca.length : Math.min(1000, ca.length)));
					}
					else if(itype != 30) {
						r = (AbstractRecord)o;
						int rIdx = 0;
						int rType = -1;
						// A nested record counts as flat when none of its fields is string,
						// xstring, structure or table. A flat structure is dumped from its data
						// buffer and a flat table row by row from tableDataRows; anything else is
						// dumped as its XML text.
						boolean isFlat = true;
						for( rIdx=0; rIdx<r.getFieldCount(); rIdx++ ) {
							rType = r.metaData.getType( rIdx );
							if( rType == 29 || rType == 30 || rType == 17 || rType == 99 ) {
								isFlat = false;
								break;
							}
						}
						if( isFlat ) {
							if( itype == 17 ) {
								buf.append('\n').append(dumpContent(r.data, dumpHex, fullDumps ? r.data.length : Math.min(1000, r.data.length)));
							}
							else {
								buf.append(r.numRows).append(" row(s)\n");
								// Example: a 12-row table without INFO3 prints "12 row(s)" but
								// dumps only rows 0 to 4.
								int rowsToDump = fullDumps ? r.numRows : Math.min(5, r.numRows);
								for( int row=0; row<rowsToDump; ++row ) {
									buf.append("row ").append(row).append('\n');
									char[] ca = r.tableDataRows[row];
									buf.append(dumpContent(ca, dumpHex, fullDumps ? ca.length : Math.min(1000, ca.length)));
								}
								
							}
						}
						else 
						{
							char[] ca = r.toXML().toCharArray();
							buf.append('\n').append(dumpContent(ca, dumpHex, fullDumps ? ca.length : Math.min(1000, ca.length)));
						}
					}
					else {
						// xstring values are byte arrays and go to the byte dump, which always
						// shows hex whatever PATH3 says.
						byte[] ba = (byte[])o;
						buf.append('\n').append(dumpContent( ba, fullDumps ? ba.length : Math.min(1000, ba.length)));
					}
					buf.append('\n');
				}
			}
			
		}
		
		return buf.toString();
	}
	
	/**
	 * Takes supportsASXML from the function template, or from an AbapFunction when there is no
	 * template. The table list is passed as both input and output tables, so the other overload
	 * dumps its metadata once.
	 */
	public static StringBuilder dumpFunction(
		StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, JCoFunction function) {
		
		final String functionName = function.getName();
		final JCoParameterList input = function.getImportParameterList();
		final JCoParameterList changing = function.getChangingParameterList();
		final JCoParameterList output = function.getExportParameterList();
		final JCoParameterList tables = function.getTableParameterList();

        boolean supportsASXML = false;

        final JCoFunctionTemplate template = function.getFunctionTemplate();
        if( template != null ) {
            supportsASXML = template.supportsASXML();
        }
        else if( function instanceof AbapFunction ) {
            supportsASXML = ((AbapFunction)function).supportsASXML();
        }

        return dumpFunction(
			buf, withMetadata, withInput, withOutput, functionName,
			input, changing, output, tables, 
            tables,
			supportsASXML
		);
	}

	/**
	 * Writes the header, then optional metadata, then Input, Output, Changing, Input tables and
	 * Output tables. Output tables fall back to the input tables when null. Metadata for the
	 * output tables is skipped when they are the same object as the input tables.
	 */
	public static StringBuilder dumpFunction(
		StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput,
		String functionName, JCoParameterList input, JCoParameterList changing, JCoParameterList output,
		JCoParameterList inputTables, JCoParameterList outputTables, boolean supportsASXML) {
		
		buf.append("\nFunction ").append(functionName)
		    .append(" (").append(supportsASXML ? "supports" : "does not support").append(" bASXML)\n");
		if(withMetadata) {
			List<Object> dumped = new ArrayList<Object>();
			buf.append(dumpMetadata(input, dumped));
			buf.append(dumpMetadata(changing, dumped));
			buf.append(dumpMetadata(output, dumped));
			buf.append(dumpMetadata(inputTables, dumped));
            
            if( outputTables != inputTables ) {
			    buf.append(dumpMetadata(outputTables, dumped));
            }
            
			buf.append('\n');
		}
		if(withInput) {
			buf.append("Input:");
			if(input==null) buf.append(" null");
			else buf.append('\n').append(dumpRecord(input));
			buf.append('\n');
		}
		if(withOutput) {
			buf.append("Output:");
			if(output==null) buf.append(" null");
			else buf.append('\n').append(dumpRecord(output));
			buf.append('\n');
		}
		
		// The Changing block is written whatever withInput and withOutput say.
		buf.append("Changing:");
		if(changing==null) buf.append(" null");
		else buf.append('\n').append(dumpRecord(changing));
		buf.append('\n');

		if(withInput) {
			buf.append("Input tables:");
			if(inputTables==null) buf.append(" null");
			else buf.append('\n').append(dumpRecord(inputTables));
			buf.append('\n');
		}
    
		if(withOutput) {
			buf.append("Output tables:");
            if(outputTables==null) {
                if(inputTables==null) buf.append(" null");
                else buf.append('\n').append(dumpRecord(inputTables));
            }
			else buf.append('\n').append(dumpRecord(outputTables));
			buf.append('\n');
		}
		return buf;
	}    
    
    /**
     * Clamps the level to at most 10 and at least envTraceLevel, applies it, and returns the
     * effective external level. With envTraceLevel 3, a request for 1 becomes 3 and a mask of
     * 0x0E; 15 becomes 10; with envTraceLevel 0, -1 becomes 0.
     */
    protected static int setJCoTrace(int level) {
        if(level > 10) level = 10;
        if(level < envTraceLevel) level = envTraceLevel;
        setLogLevel(toInternalTraceLevel(level));
        return level;
    }
        
	/**
	 * Rebuilds internalLogLevel from jcoLogLevel and each writer's current getTraceLevel under the
	 * writer lock, so it must run again when writers or their levels change.
	 */
	private static void setLogLevel(int level) {
		jcoLogLevel = level;
		int writersLogLevel = 0;
		synchronized(writerList) {
			for(int i=0; i<writerCount; ++i) {
				writersLogLevel |= writerList[i].getTraceLevel();
			}
			internalLogLevel = writersLogLevel | jcoLogLevel;	
		}
	}
	
	/**
	 * Reads the cached mask without locking or refreshing, so writer changes since the last
	 * recompute are not seen.
	 */
	public static boolean isOn(int level) {
		return (level & internalLogLevel) != 0;
	}
	
	/**
	 * With check set, rebuilds the mask from the writers first, as setLogLevel does, then tests
	 * it.
	 */
	public static boolean isOn(int level, boolean check) {
		if(check) {
			int writersLogLevel = 0;
			synchronized(writerList) {
				for(int i=0; i<writerCount; ++i) {
					writersLogLevel |= writerList[i].getTraceLevel();
				}
				internalLogLevel = writersLogLevel | jcoLogLevel;	
			}
		}
		return (level & internalLogLevel) != 0;
	}


	/**
	 * Builds the text plus a newline and the stack trace only when the level is on, then hands it
	 * to fireTrace(int, String), which tests the level again.
	 */
	public static void fireTrace(int level, String text, Throwable causedBy) {
		if(isOn(level)) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			pw.write(text);
			if(causedBy != null) {
				pw.write('\n');
				causedBy.printStackTrace(pw);
			}
			pw.flush();
			fireTrace(level, sw.getBuffer().toString());
		}
	}
	
	
	public static void fireTrace(int level, Throwable causedBy) {
		fireTrace(level, "[JCoAPI] exception occurred:", causedBy);
	}

	/**
	 * Refreshes the mask, then sends ERROR to each writer and external level 1 to each listener,
	 * ignoring any single failure. The message goes to Trc.generalInfo even when ERROR is off or
	 * delivery threw.
	 */
	public static void fireTraceCritical( String msg ) {
		try {
            if(isOn(ERROR, true)) {
                // Only the first delivered message is kept, and only while at least one writer or
                // listener is registered.
                if(firstTraceEntry == null && (writerCount > 0 || listenerCount > 0)) firstTraceEntry = msg;
                synchronized(writerList) {
                    for(int i=0; i<writerCount; ++i) {
                        try {
                            writerList[i].trace(ERROR, msg);
                        } 
                        catch(Throwable th) {
                            // not interested
                        }
                    }
                }
                
                final int standaloneTraceLevel = toExternalTraceLevel(ERROR);
                synchronized(listenerList) {
                    for(int i=0; i<listenerCount; ++i) {
                        try {
                            listenerList[i].trace(standaloneTraceLevel, msg);
                        }
                        catch(Throwable th) {
                            // not interested
                        }
                    }
                }
            }
        } catch(Throwable th) {
        }
		Trc.generalInfo(null, msg);
	}
	
	/**
	 * With where set, adds one "invoked at" line per stack frame; starting at index 1 skips this
	 * method's own frame, so the first line names the caller. If building fails, the plain message
	 * is used.
	 */
	public static void fireTraceCritical( String msg, boolean where ) {
		try {
			if(where) {
				final Throwable t = new Throwable();
				t.fillInStackTrace();
				final StackTraceElement[] stackTrace = t.getStackTrace();
				final StringBuilder buffer = new StringBuilder(stackTrace.length*100+( msg != null ? msg.length() : 4 ));
				buffer.append(msg).append('\n');
				for(int i=1; i<stackTrace.length; ++i) {
					buffer.append("\tinvoked at ").append(stackTrace[i]).append('\n');
				}
				msg = buffer.toString();
			}
			
		} catch(Throwable th) {
		}
		fireTraceCritical(msg);
	}
	
	/**
	 * Adds the throwable's printed stack trace after a space. A null msg is appended by
	 * StringBuilder as "null", which is why the capacity uses 4 for it.
	 */
	public static void fireTraceCritical( String msg, Throwable th ) {
		try {
			if(th != null) {
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter( sw );
				th.printStackTrace(pw);
				pw.close();
				final StringBuilder buffer = new StringBuilder(( msg != null ? msg.length() : 4 ) + 1 + sw.getBuffer().length());
				buffer.append(msg).append(' ').append(sw.getBuffer().toString());
				msg = buffer.toString();
			}
			
		} catch(Throwable t) {
		}
		fireTraceCritical(msg);
	}
	
	/**
	 * Lists each named bit with a leading space, in the order ERROR, WARNING, the PATH levels,
	 * then the INFO levels, so 0x0E gives " ERROR WARNING INFO". The DUMMY bits have no name, and
	 * the level*6 capacity is only a size hint.
	 */
	protected static String levelToString( int level ) {
		final StringBuilder buf = new StringBuilder(level * 6);
		if((level & ERROR) != 0) buf.append(" ERROR");
		if((level & WARNING) != 0) buf.append(" WARNING");
		if((level & PATH) != 0) buf.append(" PATH");
		if((level & PATH2) != 0) buf.append(" PATH2");
		if((level & PATH3) != 0) buf.append(" PATH3");
		if((level & INFO) != 0) buf.append(" INFO");
		if((level & INFO2) != 0) buf.append(" INFO2");
		if((level & INFO3) != 0) buf.append(" INFO3");
		return buf.toString();
	}

	/**
	 * Swallows any Throwable, so a trace call never fails its caller.
	 */
	public static void fireTrace(int level, String msg) {
		try {
			fireTrace(level, msg, false);
		}
		catch(Throwable e1) {
		}
	}

	/**
	 * The level test uses the cached mask without refreshing it. Writers get the level bits as
	 * passed and listeners get the external number. A failing writer or listener is skipped, so
	 * the others still receive the message.
	 */
	public static void fireTrace(int level, String msg, boolean where) {
		if(where) {
			try {
				final Throwable t = new Throwable();
				t.fillInStackTrace();
				final StackTraceElement[] stackTrace = t.getStackTrace();
				final StringBuilder buffer = new StringBuilder(stackTrace.length*100+( msg != null ? msg.length() : 4 ));
				buffer.append(msg).append('\n');
				for(int i=1; i<stackTrace.length; ++i) {
					buffer.append("\tinvoked at ").append(stackTrace[i]).append('\n');
				}
				msg = buffer.toString();
			}
			catch(Throwable e2) {
			}
		}
		if(((level&internalLogLevel) != 0 || level==ENFORCE)) { // equals(0)
			if(firstTraceEntry == null && (writerCount > 0 || listenerCount > 0)) firstTraceEntry = msg;
			synchronized(writerList) {
				for(int i=0; i<writerCount; ++i) {
					try {
						writerList[i].trace(level, msg);
					} 
					catch(Throwable th) {
						// no action - sorry!
					}
				}
			}
			final int standaloneTraceLevel = toExternalTraceLevel(level);
			synchronized(listenerList) {
				for(int i=0; i<listenerCount; ++i) {
					try {
						listenerList[i].trace(standaloneTraceLevel, msg);
					}
					catch(Throwable th) {
						// no action - sorry!
					}
				}
			}
		}
	}

	/**
	 * Returns the canonical path of the jar or directory that holds the class, or null on any
	 * failure or other URL protocol. An OSGi bundleresource URL is first resolved by reflection
	 * through FileLocator, or Platform if FileLocator can't be loaded.
	 */
	protected static String getFilePathToClass( Class<?> cls ) {
		String filepath = null;
		try {
			final String rsc = cls.getName().replace('.', '/') + ".class";
			URL url = cls.getClassLoader().getResource(rsc);
			String ptc = url != null ? url.getProtocol() : null;
			if("bundleresource".equals(ptc)) {
				Class<?> classURLResolver;
				Method methodResolve;
				try {
					classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.FileLocator");
				}
				catch(Throwable t) {
					classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
				}
				methodResolve = classURLResolver.getDeclaredMethod("resolve", new Class[] { URL.class });
				
				url = (URL)methodResolve.invoke(classURLResolver, new Object[] { url });
				ptc = url.getProtocol();
			}
			if("jar".equals(ptc) || "file".equals(ptc)) {
				// '+' is encoded as %2B first because URLDecoder turns a bare '+' into a space.
				// The cut removes the resource name plus "!/" for a jar or "/" for a directory.
				// For example, "file:/x/a.jar!/" followed by the class path becomes
				// "file:/x/a.jar", and then "/x/a.jar".
				filepath = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
				filepath = filepath.substring(0, filepath.length()-rsc.length()-("jar".equals(ptc) ? 2 : 1));
				if(filepath.startsWith("jar:")) {
					filepath = filepath.substring(4);
				}
				if(filepath.startsWith("file:")) {
					filepath = filepath.substring(5);
				}
				filepath = new File(filepath).getCanonicalPath();
			}
		}
		catch (Throwable ex) {
			// do nothing
		}
		return filepath;
	}

	
	/**
	 * Writes the runtime banner straight to this one listener with the internal INFO constant,
	 * without any level check and without reaching other writers or listeners.
	 */
	protected static void writeInfo(JCoTraceListener tl) {
		if(tl == null) return;
		
		tl.trace(INFO, "************************  " + new Date() + "  ************************");		
		tl.trace(INFO, "SAP Java Connector runtime information");
		tl.trace(INFO, "");

		final String os_version = System.getProperty("os.name") + " " + System.getProperty("os.version") + " for " + System.getProperty("os.arch");
		final String java_version = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
		final String default_charset = Charset.defaultCharset().name();
				
		tl.trace(INFO, "Java Runtime:");
		tl.trace(INFO, "\tOperating System    : " + os_version);
		tl.trace(INFO, "\tJava VM             : " + java_version);
		tl.trace(INFO, "\tDefault charset     : " + default_charset);
		tl.trace(INFO, "");

		final JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		
		tl.trace(INFO, "Versions:");
		tl.trace(INFO, "\tJCo API             : "  + JCoRuntime.getRuntimeVersion());
		tl.trace(INFO, "\tJCo middleware      : "  + rt.getMiddlewarePropertyValue("jco.middleware.name") + " " + rt.getMiddlewarePropertyValue("jco.middleware.version"));
		tl.trace(INFO, "\tJCo library         : "  + rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version"));
		tl.trace(INFO, "");

		final String jar_path = getFilePathToClass(rt.getClass());
		final String lib_path = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_path");
		
		tl.trace(INFO, "Library Paths:");
		tl.trace(INFO, "\tPath to JCo archive : " + (jar_path == null ? "not found" : jar_path));
		tl.trace(INFO, "\tPath to JCo library : " + (lib_path == null ? "system defined" : lib_path));
		tl.trace(INFO, "");
		
		final Properties rtProps = JCoRuntime.properties;
		final StringBuilder sBuilder = new StringBuilder(80);
		tl.trace(INFO, "Configuration:");
		// Prints one tab-indented "key = value" line per runtime property, reusing and clearing
		// one builder.
		for(Object key : rtProps.keySet()) {
			sBuilder.append('\t').append(key).append(" = ").append(rtProps.getProperty((String)key));
			tl.trace(INFO, sBuilder.toString());
			sBuilder.setLength(0);
		}
		tl.trace(INFO, "");
		tl.trace(INFO, "********************************************************************************");
		tl.trace(INFO, "[JCoAPI] Current JCo trace level is " + rt.getTraceLevel());
	}

}
