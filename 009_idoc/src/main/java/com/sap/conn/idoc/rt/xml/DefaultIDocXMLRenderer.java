/*
 * Writes one IDoc document, or a list of them, to a Writer as IDoc-XML text in either the 4.6 or
 * the 6.10 format. render() optionally writes the XML declaration, then opens a root element named
 * after the type extension or type, and walks the control record and the segment tree recursively.
 * Start and end tag helpers share the openTags stack, which gives the nesting depth for tab
 * indentation and the name each end tag closes, so every open must be matched by a close in order.
 * The int options bit mask, normalized once in the constructor, chooses the line endings,
 * indentation, XML version and how invalid characters are handled.
 */
package com.sap.conn.idoc.rt.xml;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentIterator;
import com.sap.conn.idoc.IDocXMLFormat;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to represent an IDoc document as an XML document.
 */
public class DefaultIDocXMLRenderer {

	/**
	 * Single characters and short char sequences are written straight to the writer so that markup
	 * is built without extra String objects.
	 */
	private static final char   AMP     = '&';
	private static final char   LT      = '<';
	private static final char   GT      = '>';
	private static final char   NUM     = '#';
	private static final char   SEM     = ';';
	private static final char   RSB     = ']';
	private static final char   CR      = 0xD;
	private static final char   LF      = 0xA;
	private static final char   TAB     = 0x9;

	private static final char[] AMPNUM = { AMP, NUM };
	private static final char[] LTSL   = { LT, '/' };
	private static final char[] SLGT   = { '/', GT };

	/**
	 * Decimal character references for '&', '<' and '>', which the 6.10 value rendering uses
	 * instead of named entities.
	 */
	private static final char[] ESC_AMP = { AMP, NUM, '3', '8', SEM };
	private static final char[] ESC_LT  = { AMP, NUM, '6', '0', SEM };
	private static final char[] ESC_GT  = { AMP, NUM, '6', '2', SEM };

	/**
	 * Escape sequences for tag names in the 6.10 format: "_-" replaces '/', and "_--" is followed
	 * by two hex digits for other characters at or below 255.
	 */
	private static final char[] ESC_SL  = { '_', '-' };
	private static final char[] ESC_HEX = { '_', '-', '-' };
	private static final char[] HEX     = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F' };

	private static final String IDOC_TAG        = "IDOC";
	private static final String IDOC_ATTRIBS    = " BEGIN=\"1\"";

	private static final String CONTROL_TAG     = "EDI_DC40";
	private static final String CONTROL_ATTRIBS = " SEGMENT=\"1\"";

	private static final String SEGMENT_ATTRIBS = " SEGMENT=\"1\"";

	private static final String CDATA_START     = "<![CDATA[";
	private static final String CDATA_END       = "]]>";
	/**
	 * Replaces a "]]>" inside field content: it closes the current CDATA section after "]]" and
	 * opens a new one before the '>'.
	 */
	private static final String ESC_CDATA_END   = "]]]]><![CDATA[>";

	private static final String XMLDECL_START   = "<?xml";
	private static final String XMLDECL_END     = "?>";

	private static final String XMLVERSIONINFO_10 = " version=\"1.0\"";
	private static final String XMLVERSIONINFO_11 = " version=\"1.1\"";

	private static final String XMLENCODING_START = " encoding=\"";
	private static final String XMLENCODING_END   = "\"";

	/**
	 * Option bit that indents each tag with one TAB per element that is still open.
	 */
	private final int RENDER_WITH_TABS = 0x4;

	/**
	 * Control record fields, written in this order as children of EDI_DC40 and read by name from
	 * the document.
	 */
	private static final String[] CONTROL_FIELDS = { "TABNAM", "MANDT", "DOCNUM", "DOCREL", "STATUS", "DIRECT", "OUTMOD",
													 "EXPRSS",  "TEST",  "IDOCTYP", "CIMTYP", "MESTYP", "MESCOD", "MESFCT",
													 "STD",     "STDVRS", "STDMES", "SNDPOR", "SNDPRT", "SNDPFC", "SNDPRN",
													 "SNDSAD",  "SNDLAD", "RCVPOR", "RCVPRT", "RCVPFC", "RCVPRN", "RCVSAD",
													 "RCVLAD",  "CREDAT", "CRETIM", "REFINT", "REFGRP", "REFMES", "ARCKEY",
													 "SERIAL" };

	/**
	 * Only one of iDoc and iDocList is set, by whichever constructor was used, and render() checks
	 * iDoc first.
	 */
	private IDocDocument iDoc             = null;
	private IDocDocumentList iDocList     = null;
	private Writer writer                 = null;
	private IDocXMLFormat format          = IDocXMLFormat.SAP_RELEASE_610;
	private String encoding               = null;
	private int options                   = 0;

	/**
	 * Scratch buffer reused by escapeTag on every call, so one renderer must not be used from
	 * several threads at once.
	 */
	private final StringBuilder buffer   = new StringBuilder();
	/**
	 * Escaped names of the elements whose start tags are written but not yet closed; the innermost
	 * one is last.
	 */
	private final LinkedList<String> openTags = new LinkedList<String>();


	protected DefaultIDocXMLRenderer( IDocDocument iDoc, Writer xmlWriter, IDocXMLFormat format, String encoding, int options )
	{
		this.iDoc     = iDoc;
		this.writer   = xmlWriter;
		this.format   = format;
		this.encoding = encoding;
		this.options  = evaluateOptions( options );
	}

	protected DefaultIDocXMLRenderer( IDocDocumentList iDocList, Writer xmlWriter, IDocXMLFormat format, String encoding, int options )
	{
		this.iDocList = iDocList;
		this.writer   = xmlWriter;
		this.format   = format;
		this.encoding = encoding;
		this.options  = evaluateOptions( options );
	}

	/**
	 * Bit 0x20 beats 0x10 when both are set, so for example 0x30 becomes 0x20. With neither bit
	 * set, the runtime default version is used if it is nonzero; otherwise 0x100 alone yields
	 * 0x110, and with no bits at all XML 1.1 (0x20) is chosen. Because bit 0x80000 clears 0x40000,
	 * substituting and escaping invalid characters never apply together later.
	 */
	protected int evaluateOptions( int options )
	{
		if ( DefaultIDocRuntime.xmlRenderOptions_useAlways != 0 ) {
			options |= DefaultIDocRuntime.xmlRenderOptions_useAlways;
		}

		// 0x10: XML version 1.0, 0x20: XML version 1.1
		if ( ( options & 0x20 ) != 0 ) {
			options &= ~0x10;
		}
		else if ( ( options & 0x10 ) != 0 ) {
			options &= ~0x20;
		}
		else if ( DefaultIDocRuntime.xmlRenderOption_defaultXMLVersion != 0 ) {
			options |= DefaultIDocRuntime.xmlRenderOption_defaultXMLVersion;
		}
		else if ( ( options & 0x100 ) != 0 ) {
			options |= 0x10;  // no XML declaration: version 1.0
		}
		else {
			options |= 0x20;  // default
		}

		if ( ( options & 0x80000 ) != 0 ) {
			options &= ~0x40000;
		}

		return options;
	}


	public void render() throws IOException
	{
		// Bit 0x100 suppresses the XML declaration.
		if ( ( options & 0x100 ) == 0 ) {
			xmlDeclaration();
		}

		if ( iDoc != null ) {
			String iDocTypeExtension = iDoc.getIDocTypeExtension();
			if ( iDocTypeExtension != null && iDocTypeExtension.length() > 0 ) {
				startTag( iDocTypeExtension, true, "" );
			}
			else {
				startTag( iDoc.getIDocType(), true, "" );
			}
			// A fresh two-row array of field names and values is handed down, and renderIDoc
			// returns whichever array is to be reused.
			renderIDoc( iDoc, new String[2][200], new AtomicInteger() );
			endTag( true );
		}
		else if ( iDocList != null ) {
			if ( iDocList.getNumDocuments() > 0 ) {
				String iDocTypeExtension = iDocList.getIDocTypeExtension();
				if ( iDocTypeExtension != null && iDocTypeExtension.length() > 0 ) {
					startTag( iDocTypeExtension, true, "" );
				}
				else {
					startTag( iDocList.getIDocType(), true, "" );
				}
				// For a list, the same name/value array and counter are carried from one document
				// to the next, so the array returned by each call is passed into the following
				// one.
				String[][] nameValueArray = new String[2][200];
				AtomicInteger returnedFields = new AtomicInteger();
				IDocDocumentIterator iterator = iDocList.iterator();
				while ( iterator.hasNext() ) {
					nameValueArray = renderIDoc( iterator.next(), nameValueArray, returnedFields );
				}
				endTag( true );
			}
			else {
				// An empty list still yields a well-formed document consisting of a single empty
				// root element.
				String iDocTypeExtension = iDocList.getIDocTypeExtension();
				if ( iDocTypeExtension != null && iDocTypeExtension.length() > 0 ) {
					emptyTag( iDocTypeExtension, true );
				}
				else {
					emptyTag( iDocList.getIDocType(), true );
				}
			}
		}
	}

	/**
	 * Indents with one TAB fewer than the stack size, because the element being closed is still on
	 * the stack: with [root, IDOC, segment] open, two TABs are written, the same as its start tag.
	 * Field end tags pass false because they follow the value on the same line.
	 */
	protected void endTag( boolean considerTabs )
	throws IOException
	{
		if ( considerTabs && ( options & RENDER_WITH_TABS ) != 0 ) {
			for ( int i = openTags.size() - 1 ; i > 0 ; i-- ) {
				writer.write( TAB );
			}
		}
		// removeLast throws if no tag is open, so every endTag needs an earlier startTag or
		// unfinished startTagBegin.
		writer.write( LTSL );
		writer.write( openTags.removeLast() );
		writer.write( GT );
		if ( ( options & 0x1 ) != 0 ) {
			writer.write( CR );
		}
		if ( ( options & 0x2 ) != 0 ) {
			writer.write( LF );
		}
	}

	/**
	 * Writes a complete "<name/>" element without touching openTags, so it is indented one level
	 * deeper than the current innermost element.
	 */
	protected void emptyTag( String tagname, boolean escape )
	throws IOException
	{
		if ( ( options & RENDER_WITH_TABS ) != 0 ) {
			for ( int i = openTags.size() ; i > 0 ; i-- ) {
				writer.write( TAB );
			}
		}
		writer.write( LT );
		writer.write( escape ? escapeTag( tagname ) : tagname );
		writer.write( SLGT );
		if ( ( options & 0x1 ) != 0 ) {
			writer.write( CR );
		}
		if ( ( options & 0x2 ) != 0 ) {
			writer.write( LF );
		}
	}

	/**
	 * The offending character is appended as four hex digits, the highest nibble first; for
	 * example U+001F appears as "001F".
	 */
	protected String errorMessageEscapeTag( String tagname, char c )
	{
		StringBuilder errMsg = new StringBuilder( 145 + tagname.length() )
										.append( "Segment type or field name \"" )
										.append( tagname )
										.append( "\" cannot be escaped to an IDoc-XML format version " )
										.append( format == IDocXMLFormat.SAP_RELEASE_46 ? "4.6" : "6.10" )
										.append( " compliant element tag because of the contained character U+" );
		for ( int i = 12 ; i >= 0 ; i-=4 ) {
			errMsg.append( HEX[ ( c >>> i ) & 0xF ] );
		}
		return errMsg.toString();
	}

	protected String errorMessageInvalidChar( String value, char c )
	{
		StringBuilder errMsg = new StringBuilder( 117 + value.length() )
										.append( "Field content \"" )
										.append( value )
										.append( "\" cannot be rendered to a well-formed XML version " )
										.append( ( options & 0x10 ) != 0 ? "1.0" : "1.1" )
										.append( " string because of the contained character U+" );
		for ( int i = 12 ; i >= 0 ; i-=4 ) {
			errMsg.append( HEX[ ( c >>> i ) & 0xF ] );
		}
		return errMsg.toString();
	}

	/**
	 * In the 4.6 format a leading '/' becomes '_' and any other '/' becomes '-', so "/ABC/X1"
	 * gives "_ABC-X1"; digits and '_' are allowed only after the first character. Bit 0x20000
	 * copies any other character unchanged; otherwise such a character throws
	 * IDocRuntimeException.
	 */
	protected String escapeTag( String tagname )
	{
		final int len = tagname.length();
		buffer.setLength( 0 );

		switch ( format ) {
		case SAP_RELEASE_46:
			for ( int i = 0 ; i < len ; i++ ) {
				char c = tagname.charAt( i );

				if ( XMLChar.isBasicLatinLetter( c ) ) {
					buffer.append( c );
				}
				else if ( i > 0 && ( XMLChar.isBasicLatinDigit( c ) || c == '_' ) ) {
					buffer.append( c );
				}
				else if ( c == '/' ) {
					buffer.append( i == 0 ? '_' : '-' );
				}
				else if ( ( options & 0x20000 ) != 0 ) {
					buffer.append( c );
				}
				else {
					throw new IDocRuntimeException( errorMessageEscapeTag( tagname, c ) );
				}
			}
			break;

		// In the 6.10 format every '/' becomes "_-", so "/ABC/X1" gives "_-ABC_-X1"; '_' may start
		// a name, while digits and '.' are copied directly only after the first position.
		default: // IDocXMLFormat.SAP_RELEASE_610
			for ( int i = 0 ; i < len ; i++ ) {
				char c = tagname.charAt( i );

				if ( XMLChar.isBasicLatinLetter( c ) || c == '_' ) {
					buffer.append( c );
				}
				else if ( i > 0 && ( XMLChar.isBasicLatinDigit( c ) || c == '.' ) ) {
					buffer.append( c );
				}
				else if ( c == '/' ) {
					buffer.append( ESC_SL );
				}
				else if ( ( ( options & 0x20000 ) != 0 ) ||
				          ( i == 0 && XMLChar.isBasicLatinDigit( c ) ) ||
				          ( c == ' ' || c == '!' || c == '#' || c == '$' || c == '%' || c == '&' || c == '(' || c == ')' || c == '*' || c == '.' || c == '<'
				            || c == '>' || c == '?' || c == '@' || c == '{' || c == '|' || c == '}' || c == '~'  ) ) {
					// Characters that reach this branch are copied if XMLChar accepts them at
					// their position; otherwise a character up to 255 is hex escaped, so 0x24 not
					// accepted here becomes "_--24", and a higher one is copied unchanged.
					if ( ( i > 0 && XMLChar.isNameChar( c ) ) || ( i == 0 && XMLChar.isNameStartChar( c ) ) ) {
						buffer.append( c );
					}
					else if ( c <= 255 ) {
						buffer.append( ESC_HEX );
						buffer.append( HEX[ ( c >> 4 ) & 0xF ] );
						buffer.append( HEX[ c & 0xF ] );
					}
					else {
						buffer.append( c );
					}
				}
				else {
					// Any other character, for example one not in the listed punctuation set while
					// bit 0x20000 is clear, cannot be expressed in the tag name and aborts
					// rendering.
					throw new IDocRuntimeException( errorMessageEscapeTag( tagname, c ) );
				}
			}
			break;
		}

		// Returns a String copy, since the shared buffer is overwritten by the next escapeTag
		// call.
		return buffer.toString();
	}

	/**
	 * Each document becomes an IDOC element holding the control record first and then the children
	 * of the root segment; the root segment itself gets no element.
	 */
	protected String[][] renderIDoc( IDocDocument idoc, String[][] nameValueArray, AtomicInteger returnedFields )
	throws IOException
	{
		startTag( IDOC_TAG, false, IDOC_ATTRIBS );

		renderIDocControlRecord( idoc );

		IDocSegmentIterator iterator = idoc.getRootSegment().getChildrenIterator();
		while ( iterator.hasNext() ) {
			nameValueArray = renderIDocSegment( iterator.next(), nameValueArray, returnedFields );
		}

		endTag( true );
		return nameValueArray;
	}

	protected void renderIDocControlRecord( IDocDocument idoc )
	throws IOException
	{
		startTag( CONTROL_TAG, false, CONTROL_ATTRIBS );

		try {
			// Bit 0x10000 keeps empty control fields as "<NAME/>"; without it they are left out
			// entirely.
			boolean renderEmptyTags = ( options & 0x10000 ) != 0;
			String value = null;
			for ( int i = 0, numFields = CONTROL_FIELDS.length ; i < numFields ; i++ ) {
				value = idoc.getString( CONTROL_FIELDS[i] );
				// The value is used without a null check, so getString must return a non-null
				// String for every listed field.
				if ( value.length() == 0 ) {
					if ( renderEmptyTags ) {
						emptyTag( CONTROL_FIELDS[i], false );
					}
				}
				else {
					// Control field names are fixed plain identifiers, so they are written without
					// escaping.
					startTag( CONTROL_FIELDS[i], false );
					value( value );
					endTag( false );
				}
			}
		}
		catch ( IDocFieldNotFoundException exc ) {
			throw new IDocRuntimeException( exc );
		}

		endTag( true );
	}

	protected String[][] renderIDocSegment( IDocSegment segment, String[][] nameValueArray, AtomicInteger returnedFields )
	throws IOException
	{
		// The segment start tag is left open without '>' until it is known whether the segment has
		// any fields or children; with neither it is closed as "<TYPE SEGMENT=\"1\"/>".
		startTagBegin( segment.getType(), true, SEGMENT_ATTRIBS );

		boolean startTagUnfinished = true;

		if ( ( options & 0x10000 ) == 0 ) {
			// Fills nameValueArray[0] with field names and nameValueArray[1] with values and
			// stores the count in returnedFields; only the first numFields entries are valid,
			// since the array is reused and may hold older entries.
			nameValueArray = segment.toFieldNameStringValueArray( nameValueArray, true, returnedFields );
			int numFields = returnedFields.get();
			if ( numFields > 0 ) {
				startTagFinish( false );
				startTagUnfinished = false;
				String[] names  = nameValueArray[0];
				String[] values = nameValueArray[1];
				for ( int i = 0 ; i < numFields ; i++ ) {
					startTag( names[i], true );
					value( values[i] );
					endTag( false );
				}
			}
		}
		else {
			nameValueArray = segment.toFieldNameStringValueArray( nameValueArray, false, returnedFields );
			int numFields = returnedFields.get();
			if ( numFields > 0 ) {
				startTagFinish( false );
				startTagUnfinished = false;
				String[] names  = nameValueArray[0];
				String[] values = nameValueArray[1];
				for ( int i = 0 ; i < numFields ; i++ ) {
					// With bit 0x10000 set, empty values are rendered as empty field elements
					// instead of an empty start and end tag pair.
					if ( values[i].length() == 0 ) {
						emptyTag( names[i], true );
					}
					else {
						startTag( names[i], true );
						value( values[i] );
						endTag( false );
					}
				}
			}
		}

		// A segment with children but no rendered fields still needs a finished start tag before
		// the nested segment elements are written.
		if ( segment.isParent() ) {
			if ( startTagUnfinished ) {
				startTagFinish( false );
				startTagUnfinished = false;
			}
			IDocSegmentIterator iterator = segment.getChildrenIterator();
			while ( iterator.hasNext() ) {
				nameValueArray = renderIDocSegment( iterator.next(), nameValueArray, returnedFields );
			}
		}

		// Either closes the childless, fieldless segment as an empty element, which also pops it
		// from openTags, or writes the matching end tag.
		if ( startTagUnfinished ) {
			startTagFinish( true );
		}
		else {
			endTag( true );
		}

		return nameValueArray;
	}

	/**
	 * Field start tag: no line break is written after '>', so the value and end tag follow on the
	 * same line.
	 */
	protected void startTag( String tagname, boolean escape )
	throws IOException
	{
		String tag = escape ? escapeTag( tagname ) : tagname;

		if ( ( options & RENDER_WITH_TABS ) != 0 ) {
			for ( int i = openTags.size() ; i > 0 ; i-- ) {
				writer.write( TAB );
			}
		}

		writer.write( LT );
		writer.write( tag );
		writer.write( GT );
		openTags.add( tag );
	}

	protected void startTag( String tagname, boolean escape, String attributes )
	throws IOException
	{
		startTagBegin( tagname, escape, attributes );
		startTagFinish( false );
	}

	protected void startTagBegin( String tagname, boolean escape, String attributes )
	throws IOException
	{
		String tag = escape ? escapeTag( tagname ) : tagname;

		if ( ( options & RENDER_WITH_TABS ) != 0 ) {
			for ( int i = openTags.size() ; i > 0 ; i-- ) {
				writer.write( TAB );
			}
		}

		writer.write( LT );
		writer.write( tag );
		writer.write( attributes );

		openTags.add( tag );
	}

	/**
	 * Passing true turns the half written start tag into an empty element and pops it from
	 * openTags, because no endTag call will follow.
	 */
	protected void startTagFinish( boolean asEmptyTag )
	throws IOException
	{
		if ( asEmptyTag ) {
			writer.write( SLGT );
			openTags.removeLast();
		}
		else {
			writer.write( GT );
		}

		if ( ( options & 0x1 ) != 0 ) {
			writer.write( CR );
		}
		if ( ( options & 0x2 ) != 0 ) {
			writer.write( LF );
		}
	}

	protected void value( String value )
	throws IOException
	{
		// An empty value writes nothing, so the field element is empty.
		final int len = value.length();

		switch ( format ) {

		// In the 4.6 format a first pass only sets flags: escape when the value holds '&', '<', a
		// "]]>" or an allowed restricted character, and substitute when an invalid character must
		// become '#'. Disallowed characters throw unless bit 0x80000 is set. The value is then
		// written in a single CDATA section, with '#' substitution, or unchanged.
		case SAP_RELEASE_46:
			{
				boolean escape = false;
				boolean substitute = false;

				for ( int i = 0 ; i < len ; i++ ) {
					char c = value.charAt( i );
					if ( c == AMP || c == LT || ( c == GT && i > 1 && value.charAt(i-1) == RSB && value.charAt(i-2) == RSB ) ) {
						escape = true;
					}
					else if ( XMLChar.isRestrictedChar( c ) ) {
						// A restricted character is allowed when the XML 1.1 bit or 0x40000 is
						// set, or under XML 1.0 when isValidV10 accepts it.
						if ( ( options & 0x20 ) == 0 &&
							   ( options & 0x40000 ) == 0 &&
							   ( ( options & 0x10 ) == 0 || ! XMLChar.isValidV10( c ) ) ) {
							if ( ( options & 0x80000 ) == 0 ) {
								throw new IDocRuntimeException( errorMessageInvalidChar( value, c ) );
							}
							else {
								substitute = true;
							}
						}
						else {
							escape = true;
						}
					}
					else if ( XMLChar.isInvalidIgnoreSurrogates( c ) ) {
						if ( ( options & 0x40000 ) != 0 ) {
							escape = true;
						}
						else if ( ( options & 0x80000 ) == 0 ) {
							throw new IDocRuntimeException( errorMessageInvalidChar( value, c ) );
						}
						else {
							substitute = true;
						}
					}
				}
				if ( escape ) {
					int offset = 0 , index = 0, length = 0;
					writer.write(CDATA_START);
					// Each "]]>" found splits the section: "x]]>y" is written as
					// "<![CDATA[x]]]]><![CDATA[>y]]>", and offset moves past the three matched
					// characters to the next chunk.
					while ( offset < len ) {
						index = value.indexOf( CDATA_END, offset );
						if ( index < 0 ) {
							length = len - offset;
							if ( ! substitute ) {
								writer.write( value, offset, length );
							}
							else {
								// In substitute mode the same character checks run again per
								// character, writing '#' for characters not allowed in the current
								// XML version and copying all others.
								for ( int i = offset ; i < offset + length ; i++ ) {
									char c = value.charAt( i );
									if ( XMLChar.isRestrictedChar( c ) ) {
										if ( ( options & 0x20 ) != 0 ||
										       ( ( options & 0x10 ) != 0 && XMLChar.isValidV10( c ) ) ) {
											writer.write( c );
										}
										else {
											writer.write( NUM );
										}
									}
									else if ( XMLChar.isInvalidIgnoreSurrogates( c ) ) {
										writer.write( NUM );
									}
									else {
										writer.write( c );
									}
								}
							}
							offset = len;
						}
						else {
							length = index - offset;
							if ( ! substitute ) {
								writer.write( value, offset, length );
							}
							else {
								for ( int i = offset ; i < offset + length ; i++ ) {
									char c = value.charAt( i );
									if ( XMLChar.isRestrictedChar( c ) ) {
										if ( ( options & 0x20 ) != 0 ||
										     ( ( options & 0x10 ) != 0 && XMLChar.isValidV10( c ) ) ) {
											writer.write( c );
										}
										else {
											writer.write( NUM );
										}
									}
									else if ( XMLChar.isInvalidIgnoreSurrogates( c ) ) {
										writer.write( NUM );
									}
									else {
										writer.write( c );
									}
								}
							}
							writer.write( ESC_CDATA_END );
							offset += length + CDATA_END.length();
						}
					}
					writer.write( CDATA_END );
				}
				else if ( substitute ) {
					for ( int i = 0 ; i < len ; i++ ) {
						char c = value.charAt( i );
						if ( XMLChar.isRestrictedChar( c ) || XMLChar.isInvalidIgnoreSurrogates( c ) ) {
							writer.write( NUM );
						}
						else {
							writer.write( c );
						}
					}
				}
				else {
					writer.write( value );
				}
			}
			break;

		// In the 6.10 format markup characters are written as decimal references, and '>' only
		// when preceded by "]]", so "a]]>b" becomes "a]]&#62;b" while a lone '>' stays literal.
		default: // IDocXMLFormat.SAP_RELEASE_610
			for ( int i = 0 ; i < len ; i++ ) {
				char c = value.charAt( i );
				if ( c == AMP ) {
					writer.write( ESC_AMP );
				}
				else if ( c == LT ) {
					writer.write( ESC_LT );
				}
				else if ( c == GT ) {
					if ( i > 1 && value.charAt(i-1) == RSB && value.charAt(i-2) == RSB ) {
						writer.write( ESC_GT );
					}
					else {
						writer.write( GT );
					}
				}
				else if ( XMLChar.isRestrictedChar( c ) ) {
					// Restricted characters not allowed by the version bits or 0x40000 throw, or
					// become '#' when bit 0x80000 is set.
					if ( ( options & 0x20 ) == 0 &&
							 ( options & 0x40000 ) == 0 &&
						   ( ( options & 0x10 ) == 0 || ! XMLChar.isValidV10( c ) ) ) {
						if ( ( options & 0x80000 ) == 0 ) {
							throw new IDocRuntimeException( errorMessageInvalidChar( value, c ) );
						}
						else {
							writer.write( NUM );
						}
					}
					else {
						// Allowed restricted characters are written as decimal character
						// references, so U+0001 becomes "&#1;".
						writer.write( AMPNUM );
						writer.write( Integer.toString( c ) );
						writer.write( SEM );
					}
				}
				else if ( XMLChar.isInvalidIgnoreSurrogates( c ) ) {
					// Characters that are invalid in both XML versions become character references
					// only with bit 0x40000; otherwise they throw, or become '#' under 0x80000.
					if ( ( options & 0x40000 ) != 0 ) {
						writer.write( AMPNUM );
						writer.write( Integer.toString( c ) );
						writer.write( SEM );
					}
					else if ( ( options & 0x80000 ) == 0 ) {
						throw new IDocRuntimeException( errorMessageInvalidChar( value, c ) );
					}
					else {
						writer.write( NUM );
					}
				}
				else {
					writer.write( c );
				}
			}
			break;
		}
	}

	protected void xmlDeclaration()
	throws IOException
	{
		// An explicit encoding takes precedence; otherwise the encoding of an OutputStreamWriter
		// is used, and any other writer without an explicit encoding gets no encoding attribute.
		String xmlEncoding = encoding;
		if ( ( xmlEncoding == null || xmlEncoding.length() == 0 ) && writer instanceof OutputStreamWriter ) {
			xmlEncoding = ( ( OutputStreamWriter ) writer ).getEncoding();
		}
		if ( xmlEncoding != null && xmlEncoding.length() > 0 ) {
			try {
				// Converts an alias to the charset's canonical name where Java knows it; for an
				// unknown or illegal name the exception is swallowed and the given name is written
				// as is.
				xmlEncoding = Charset.forName( xmlEncoding ).name();  // Java canonical name
			}
			catch ( RuntimeException re ) {
			}
		}

		writer.write( XMLDECL_START );
		if ( ( options & 0x10 ) != 0 ) {
			writer.write( XMLVERSIONINFO_10 );
		}
		else {
			writer.write( XMLVERSIONINFO_11 );
		}
		if ( xmlEncoding != null && xmlEncoding.length() > 0 ) {
			// Bit 0x200 always writes the encoding attribute, for example ' encoding="UTF-8"';
			// without it UTF-8, the UTF-16 forms and US-ASCII are left out.
			if ( ( options & 0x200 ) != 0 ) {
				writer.write( XMLENCODING_START );
				writer.write( xmlEncoding );
				writer.write( XMLENCODING_END );
			}
			else {
				String enc = xmlEncoding.toUpperCase( Locale.ENGLISH );
				if ( enc.equals("UTF-8") || enc.equals("UTF-16") || enc.equals("UTF-16BE") ||
					   enc.equals("UTF-16LE") || enc.equals("US-ASCII") ) {
					// do not write UTF-8/16/16LE/16BE or US-ASCII encoding to XML
				}
				else {
					writer.write( XMLENCODING_START );
					writer.write( xmlEncoding );
					writer.write( XMLENCODING_END );
				}
			}
		}
		writer.write( XMLDECL_END );

		if ( ( options & 0x1 ) != 0 ) {
			writer.write( CR );
		}
		if ( ( options & 0x2 ) != 0 ) {
			writer.write( LF );
		}
	}
}
