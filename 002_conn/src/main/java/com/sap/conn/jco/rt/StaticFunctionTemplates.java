/*
 * Builds the metadata for six fixed functions on demand: a metadata lookup, a timestamp check,
 * three bgRFC unit calls and a logon data check. Each getter is synchronized on the class and
 * fills its own static field on the first call, so later calls and other threads get the same
 * template. Each builder first assembles the record metadata for table lines, then the list
 * metadata for imports, exports or tables, and locks each record and list before it is passed to
 * an AbapFunctionTemplate. Two private helpers build the error table records and return a fresh
 * record on every call.
 */
package com.sap.conn.jco.rt;

/**
 * Function templates with a fixed interface that the runtime calls or serves itself, so they are
 * described here instead of being looked up in a repository. Each template is built once, on first
 * use, and then shared; the functions created from it are not.
 */
public final class StaticFunctionTemplates {

	/**
	 * Each field is null until its getter builds the template. The fields are read and written
	 * only inside the synchronized getters, so the class lock makes the stored template visible to
	 * every thread.
	 */
	private static AbapFunctionTemplate rfcMetadataGetTemplate;
	private static AbapFunctionTemplate rfcMetadataGetTimestampTemplate;
	private static AbapFunctionTemplate bgRfcCheckUnitStateServerTemplate;
	private static AbapFunctionTemplate bgRfcDestConfirmTemplate;
	private static AbapFunctionTemplate bgRfcDestShipTemplate;
	private static AbapFunctionTemplate susrCheckLogonDataTemplate;

	/**
	 * There are only static getters, so no instance is ever made.
	 */
	private StaticFunctionTemplates() {
	}

	/**
	 * The interface is described here instead of being looked up, because this is the call that
	 * looks up other metadata.
	 */
	public static synchronized AbapFunctionTemplate getRFC_METADATA_GETTemplate()
	{
		// The null check and the final assignment both run under the class lock, so two first
		// callers cannot build two templates. If building throws, the field stays null and the
		// next call starts over.
		if (rfcMetadataGetTemplate == null)
		{
		    DefaultRecordMetaData RFCFUNCTIONNAME = new DefaultRecordMetaData("RFCFUNCTIONNAME", 4); 
		    RFCFUNCTIONNAME.add("FUNCTIONNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFCFUNCTIONNAME.add("BASXML_SUPPORTED", 0, 1, 30, 2, 60, 0, null, null, null);
		    RFCFUNCTIONNAME.add("UDAT", 1, 8, 31, 16, 62, 0, null, null, null);
		    RFCFUNCTIONNAME.add("UTIME", 3, 6, 39, 12, 78, 0, null, null, null);
		    // 45 is 30+1+8+6, the sum of the second arguments of the four fields, and 90 is
		    // 60+2+16+12, the sum of the fourth. The third and fifth arguments are the running
		    // sums of these: 0, 30, 31, 39 and 0, 60, 62, 78.
		    RFCFUNCTIONNAME.setRecordLength(45,90);
		    RFCFUNCTIONNAME.lock();
		    DefaultRecordMetaData RFC_MD_DDIC_NAME = new DefaultRecordMetaData("RFC_MD_DDIC_NAME", 2); 
		    RFC_MD_DDIC_NAME.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_MD_DDIC_NAME.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_MD_DDIC_NAME.setRecordLength(60,120);
		    RFC_MD_DDIC_NAME.lock();
		    DefaultRecordMetaData RFC_METADATA_PARAMS = new DefaultRecordMetaData("RFC_METADATA_PARAMS", 13); 
		    RFC_METADATA_PARAMS.add("FUNCNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMCLASS", 0, 1, 32, 2, 60, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMETER", 0, 30, 33, 60, 62, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("TABNAME", 0, 30, 63, 60, 122, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("FIELDNAME", 0, 30, 93, 60, 182, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("EXID", 0, 1, 123, 2, 242, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("POSITION", 8, 4, 124, 4, 244, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("OFFSET", 8, 4, 128, 4, 248, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("INTLENGTH", 8, 4, 132, 4, 252, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("DECIMALS", 8, 4, 136, 4, 256, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("DEFAULT", 0, 21, 140, 42, 260, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMTEXT", 0, 79, 161, 158, 302, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("OPTIONAL", 0, 1, 240, 2, 460, 0, null, null, null);
		    RFC_METADATA_PARAMS.setRecordLength(244,464);
		    RFC_METADATA_PARAMS.lock();
		    DefaultRecordMetaData RFC_METADATA_DDIC = new DefaultRecordMetaData("RFC_METADATA_DDIC", 15); 
		    RFC_METADATA_DDIC.add("TYPENAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_DDIC.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_METADATA_DDIC.add("COMPTYPE", 0, 1, 60, 2, 120, 0, null, null, null);
		    RFC_METADATA_DDIC.add("FIELDTYPE", 0, 30, 61, 60, 122, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DATATYPE", 0, 4, 91, 8, 182, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TABLENGTH", 6, 6, 95, 12, 190, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TABLENGTH_UC", 6, 6, 101, 12, 202, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DESCRIPTION", 0, 60, 107, 120, 214, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DECIMALS", 6, 6, 167, 12, 334, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTTYPE", 0, 1, 173, 2, 346, 0, null, null, null);
		    RFC_METADATA_DDIC.add("OFFSET", 0, 6, 174, 12, 348, 0, null, null, null);
		    RFC_METADATA_DDIC.add("OFFSET_UC", 0, 6, 180, 12, 360, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTLEN", 0, 6, 186, 12, 372, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTLEN_UC", 0, 6, 192, 12, 384, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TIMESTAMP", 0, 14, 198, 28, 396, 0, null, null, null);
		    // Both totals are the last field's start plus its length: 198+14 gives 212, and 396+28
		    // gives 424.
		    RFC_METADATA_DDIC.setRecordLength(212,424);
		    RFC_METADATA_DDIC.lock();
		    DefaultRecordMetaData RFC_METADATA_DDIC_INDIRECT = new DefaultRecordMetaData("RFC_METADATA_DDIC_INDIRECT", 3); 
		    RFC_METADATA_DDIC_INDIRECT.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_DDIC_INDIRECT.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_METADATA_DDIC_INDIRECT.add("FIELDTYPE", 0, 30, 60, 60, 120, 0, null, null, null);
		    // Three fields of 30 and 60 give totals of 90 and 180.
		    RFC_METADATA_DDIC_INDIRECT.setRecordLength(90,180);
		    RFC_METADATA_DDIC_INDIRECT.lock();
		    DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 4); 
		    // Flags 3 combine the import bit 2 with the optional bit 1, so every one of these
		    // imports may be left out.
		    imports.add("DEEP", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("EVALUATE_LINKS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("LANGUAGE", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("GET_CLIENT_DEP_FIELDS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("GET_TIMESTAMPS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("DO_NOT_RESOLVE_SIMPLE_TYPES", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.lock();
		    DefaultListMetaData tables = new DefaultListMetaData("TABLES", 8); 
		    // Each table refers to the record that lays out one of its lines. DATATYPES and
		    // KNOWN_DATATYPES share the single RFC_MD_DDIC_NAME object built above.
		    tables.add("FUNCTIONNAMES", 17, 0, 0, 0, null, null, 0, RFCFUNCTIONNAME, null);
		    tables.add("DATATYPES", 17, 0, 0, 0, null, null, 0, RFC_MD_DDIC_NAME, null);
		    tables.add("KNOWN_DATATYPES", 17, 0, 0, 0, null, null, 0, RFC_MD_DDIC_NAME, null);
		    tables.add("PARAMETERS", 17, 0, 0, 0, null, null, 0, RFC_METADATA_PARAMS, null);
		    tables.add("DATATYPESCONT", 17, 0, 0, 0, null, null, 0, RFC_METADATA_DDIC, null);
		    tables.add("INDIRECTTYPES", 17, 0, 0, 0, null, null, 0, RFC_METADATA_DDIC_INDIRECT, null); 
		    // The two error records come from the helpers below. This template therefore holds its
		    // own objects, separate from those of the timestamp template.
		    tables.add("FUNC_ERRORS", 17, 0, 0, 0, null, null, 0, getRfcFuncErrorMetaData(), null);
		    tables.add("DD_ERRORS", 17, 0, 0, 0, null, null, 0, getRfcDdErrorMetaData(), null);
		    tables.lock();

		    
		    // The template is stored only after every record and list has been built and locked,
		    // so no caller can get a half-filled template.
		    rfcMetadataGetTemplate = new AbapFunctionTemplate("RFC_METADATA_GET",
        		imports,
        		null,
        		null,
				tables,
				new AbapExceptionModel[] { 
					new AbapExceptionModel("INVALID_MODE", null),
					new AbapExceptionModel("INTERNAL_ERROR", null),
				},
				false);
		}
		return rfcMetadataGetTemplate;
	}

	/**
	 * Tables only: FUNCTION_TIMESTAMPS (name, date, time of the last change) and DDIC_TIMESTAMPS
	 * (name, timestamp yyyyMMddHHmmss) are sent with the names filled and come back with the
	 * timestamps; FUNC_ERRORS and DD_ERRORS report the names that could not be checked.
	 */
	public static synchronized AbapFunctionTemplate getRFC_METADATA_GET_TIMESTAMPTemplate()
	{
		// This uses the same lazy build under the class lock. A failed build leaves the field null
		// for the next call.
		if (rfcMetadataGetTimestampTemplate == null)
		{
			DefaultRecordMetaData RFC_FUNCTION_TIMESTAMP = new DefaultRecordMetaData("RFC_FUNCTION_TIMESTAMP", 3);
			RFC_FUNCTION_TIMESTAMP.add("FUNCNAME", 0, 30, 0, 60, 0, 0, null, null, null);
			RFC_FUNCTION_TIMESTAMP.add("UDAT", 0, 8, 30, 16, 60, 0, null, null, null);
			RFC_FUNCTION_TIMESTAMP.add("UTIME", 0, 6, 38, 12, 76, 0, null, null, null);
			// 44 is 30+8+6 and 88 is 60+16+12, the sums of the second and fourth arguments.
			RFC_FUNCTION_TIMESTAMP.setRecordLength(44, 88);
			RFC_FUNCTION_TIMESTAMP.lock();
			DefaultRecordMetaData RFC_DDIC_TIMESTAMP = new DefaultRecordMetaData("RFC_DDIC_TIMESTAMP", 2);
			RFC_DDIC_TIMESTAMP.add("TYPENAME", 0, 30, 0, 60, 0, 0, null, null, null);
			RFC_DDIC_TIMESTAMP.add("TIMESTAMP", 0, 14, 30, 28, 60, 0, null, null, null);
			// The totals match the function record's, since 30+14 is 44 and 60+28 is 88.
			RFC_DDIC_TIMESTAMP.setRecordLength(44, 88);
			RFC_DDIC_TIMESTAMP.lock();
			DefaultListMetaData tables = new DefaultListMetaData("TABLES", 4);
			tables.add("FUNCTION_TIMESTAMPS", 17, 0, 0, 0, null, null, 0, RFC_FUNCTION_TIMESTAMP, null);
			tables.add("DDIC_TIMESTAMPS", 17, 0, 0, 0, null, null, 0, RFC_DDIC_TIMESTAMP, null);
			tables.add("FUNC_ERRORS", 17, 0, 0, 0, null, null, 0, getRfcFuncErrorMetaData(), null);
			tables.add("DD_ERRORS", 17, 0, 0, 0, null, null, 0, getRfcDdErrorMetaData(), null);
			tables.lock();

			// Only the tables are given; the import, export and exception places stay null, so all
			// data travels in the four tables.
			rfcMetadataGetTimestampTemplate = new AbapFunctionTemplate("RFC_METADATA_GET_TIMESTAMP", null, null, null,
				tables, null, false);
		}
		return rfcMetadataGetTimestampTemplate;
	}

	/**
	 * Import UNIT_ID (the 16 byte unit ID) and UNIT_KIND; export STATE, the state code of the unit.
	 */
	static synchronized AbapFunctionTemplate getBGRFC_CHECK_UNIT_STATE_SERVERTemplate()
	{
		// This is the same lazy, locked build as the other getters.
		if (bgRfcCheckUnitStateServerTemplate == null)
		{
			DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 2);
			// Both imports carry flag 2, which is the import bit named in the RFC_METADATA_GET
			// builder without the optional bit, so both must be set.
			imports.add("UNIT_ID", 4, 16, 16, 2);
			imports.add("UNIT_KIND", 8, 4, 4, 2);
			imports.lock();
			DefaultListMetaData exports = new DefaultListMetaData("EXPORTS", 1);
			// STATE is the only export, so nothing else comes back from the call.
			exports.add("STATE", 8, 4, 4, 4);
			exports.lock();

			// Only imports and exports are given; no tables or exceptions are declared.
			bgRfcCheckUnitStateServerTemplate = new AbapFunctionTemplate("BGRFC_CHECK_UNIT_STATE_SERVER", imports,
				exports, null, null, null, false);
		}
		return bgRfcCheckUnitStateServerTemplate;
	}

	/**
	 * Import UNIT_ID (the 16 byte unit ID) and UNIT_KIND of the unit to confirm.
	 */
	static synchronized AbapFunctionTemplate getBGRFC_DEST_CONFIRMTemplate()
	{
		if (bgRfcDestConfirmTemplate == null)
		{
			DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 2);
			// These are the same two required imports as in the state check. They are built as new
			// list objects, so the two templates share no metadata.
			imports.add("UNIT_ID", 4, 16, 16, 2);
			imports.add("UNIT_KIND", 8, 4, 4, 2);
			imports.lock();

			// The template declares imports only.
			bgRfcDestConfirmTemplate = new AbapFunctionTemplate("BGRFC_DEST_CONFIRM", imports, null, null, null, null,
				false);
		}
		return bgRfcDestConfirmTemplate;
	}

	/**
	 * Import UNIT, the XSTRING that carries a whole bgRFC unit (see BgRfcUnit).
	 */
	public static synchronized AbapFunctionTemplate getBGRFC_DEST_SHIPTemplate()
	{
		if (bgRfcDestShipTemplate == null)
		{
			DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 1);
			// UNIT carries flag 2, so this single import is required.
			imports.add("UNIT", 30, 8, 8, 2);
			imports.lock();

			bgRfcDestShipTemplate = new AbapFunctionTemplate("BGRFC_DEST_SHIP", imports, null, null, null, null, false);
		}
		return bgRfcDestShipTemplate;
	}

	/**
	 * The callers use the imports by position: 0 the authentication method, 4 the credential
	 * (ticket, certificate or token) and 8 the logon category; the others stay optional. Export 1
	 * is the user the backend resolved from the credential, and export TICKET is not requested.
	 */
	static synchronized AbapFunctionTemplate getSUSR_CHECK_LOGON_DATATemplate()
	{
		if (susrCheckLogonDataTemplate == null)
		{
			// The flags follow the rule stated in the RFC_METADATA_GET builder. AUTH_METHOD and
			// AUTH_DATA carry 2 and are required; the other seven imports carry 3 and may be left
			// out.
			DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 9);
			imports.add("AUTH_METHOD", 0, 1, 2, 2);
			imports.add("USERID", 0, 12, 24, 3);
			imports.add("CLIENT", 0, 3, 6, 3);
			imports.add("LANGUAGE", 0, 1, 2, 3);
			imports.add("AUTH_DATA", 29, 8, 8, 2);
			imports.add("SYSID", 0, 8, 16, 3);
			imports.add("HOST", 0, 32, 64, 3);
			imports.add("PROGRAM", 0, 40, 80, 3);
			imports.add("LOGON_CATEGORY", 0, 1, 2, 3);
			imports.lock();
			// These exports carry flag 5, where STATE of the bgRFC check carries 4. The two values
			// differ by the bit that the import comment calls optional.
			DefaultListMetaData exports = new DefaultListMetaData("EXPORTS", 3);
			exports.add("CLIENT", 0, 3, 6, 5);
			exports.add("USERID", 0, 12, 24, 5);
			exports.add("TICKET", 29, 8, 8, 5);
			exports.lock();

			// Imports and exports only; no tables or exceptions are declared.
			susrCheckLogonDataTemplate = new AbapFunctionTemplate("SUSR_CHECK_LOGON_DATA", imports, exports, null, null,
				null, false);
		}
		return susrCheckLogonDataTemplate;
	}

	/**
	 * A new record is built and locked on each call, so every template that calls this helper owns
	 * a separate object. 315 is 30+30+255 and 630 is 60+60+510.
	 */
	private static DefaultRecordMetaData getRfcFuncErrorMetaData()
	{
	    DefaultRecordMetaData RFC_FUNC_ERROR = new DefaultRecordMetaData("RFC_FUNC_ERROR", 3); 
	    RFC_FUNC_ERROR.add("FUNCNAME", 0, 30, 0, 60, 0, 0, null, null, null);
	    RFC_FUNC_ERROR.add("EXCEPTION", 0, 30, 30, 60, 60, 0, null, null, null);
	    RFC_FUNC_ERROR.add("EXCEPTION_TEXT", 0, 255, 60, 510, 120, 0, null, null, null);
	    RFC_FUNC_ERROR.setRecordLength(315,630);
	    RFC_FUNC_ERROR.lock();
	    return RFC_FUNC_ERROR;
	}

	/**
	 * This record has one more field of 30 and 60 than the function error record, so its totals
	 * grow to 345 (30+30+30+255) and 690 (60+60+60+510).
	 */
	private static DefaultRecordMetaData getRfcDdErrorMetaData()
	{
	    DefaultRecordMetaData RFC_DD_ERROR = new DefaultRecordMetaData("RFC_DD_ERROR", 4); 
	    RFC_DD_ERROR.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
	    RFC_DD_ERROR.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
	    RFC_DD_ERROR.add("EXCEPTION", 0, 30, 60, 60, 120, 0, null, null, null);
	    RFC_DD_ERROR.add("EXCEPTION_TEXT", 0, 255, 90, 510, 180, 0, null, null, null);
	    RFC_DD_ERROR.setRecordLength(345,690);
	    RFC_DD_ERROR.lock();
	    return RFC_DD_ERROR;
	}
}
