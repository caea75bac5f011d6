/*
 * Turns a Properties set of 'jco.client.*' keys into typed connection settings, checks them
 * against the chosen connection type, and renders them as a KEY=value summary. Call setProperties
 * first. It stores the Properties, trims each value so that a blank value counts as null, and
 * fills the fields with defaults and derived values such as pcs. checkParameters then checks those
 * fields for the chosen type and may rewrite some of them: it pads the client and system number,
 * resolves '$$' from AbSysInfo, and defaults the group, user and language. It throws RfcException
 * on the first problem it finds. The getters return the fields as those two calls left them, while
 * getX509cert and getMysapsso2 read the stored Properties on every call.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 *	Internal.
 */
public final class RfcOptions {
	
	/**
	 * Source of every value; it is kept so getX509cert and getMysapsso2 can read the raw ticket
	 * and certificate later, because setProperties only records whether those keys exist.
	 */
	private Properties properties;
	
    /**
     * First character of 'jco.client.type'; it stays '?' until setProperties runs, and
     * checkParameters turns 'F' into 'A'.
     */
    private char type = '?';
	
	private String  destination = null;

    private int trace;

    /**
     * Set to -1 when 'jco.client.cpic_trace' is absent or not an integer; toString prints it only
     * when it is not -1.
     */
    private int cpicTrace;
    
	private boolean logonCheck = true;
    
    private byte allocationType;

	private String ashost = null;
	private String sysnr = null;

	private String gwhost = null;
	private String gwserv = null;

	private String saprouter = null;
	private boolean useSymbolicService = false;
	
	private String user = null;
	private String alias_user = null;
	private String client = null;
	private String language = null;
	/**
	 * Bytes decoded from the Base64 text of the right-trimmed 'jco.client.passwd'; checkLogonData
	 * sets it back to null for connection types or logon methods that carry no password.
	 */
	private byte[] password = null;
	/**
	 * Partner character size; checkParameters accepts only 1 or 2.
	 */
	private int pcs = 1;
	/**
	 * setProperties clamps this to the range 0..2.
	 */
	private int useSAPGui = 0;
	private boolean abapDebug = false;
	private String communication_cp = null;
	private boolean getsso2 = false;
	/**
	 * These are presence flags only; the ticket and certificate values are read from properties on
	 * demand and are never held in fields.
	 */
	private boolean containsMysapSSO2 = false;
	private boolean containsX509cert = false;
	private String extid_data = null;
	private String extid_type = null;
	
	private final static int RFC_SNC_MODE_OFF = 0;
	private final static int RFC_SNC_MODE_ON = 1;
	/**
	 * setProperties only ever assigns one of these two constants, and checkParameters resets any
	 * other value to off.
	 */
	private int snc_mode = RFC_SNC_MODE_OFF;
	/**
	 * Default used when 'jco.client.snc_qop' is absent; the 1..9 range is checked only while SNC
	 * is on.
	 */
	private int snc_qop = 8;
	private String snc_myname = null;
	private String snc_partnername = null;
	private String snc_lib = null;
    /**
     * True when 'jco.client.snc_sso' is absent; with SNC on and this flag true, a user and
     * password may be omitted.
     */
    private boolean sncUseSSO = true;
	
	/* Message server */
	private String r3name = null;
	private String group = null;
	private String mshost = null;
	private String msserv = null;
	
	/* external server programs */
	private String reg_name = null;
	private String reg_host = null;
    
    /**
     * Cleared when 'jco.client.delta' is "0", and cleared for types E and R by checkParameters
     * whatever that key says.
     */
    private boolean useDeltaManagement = true;
	
	/**
	 * Creates a new {@link RfcOptions} instance.
	 */
	public RfcOptions() {
		// Fixed initial allocation type; only setAllocationType changes it afterwards.
		allocationType = 3;
	}
    
    /**
     *  Checks whether 'client' is a valid SAP Client.
     */
    private void checkClient() throws RfcException {
        // setProperties has already turned a present but blank value into "XXX", so null here
        // means the key was missing entirely.
        if(client == null) {
            throw new RfcException(19,
                    "Parameter SAP client ('jco.client.client') is empty or missing at destination " + destination,
                    101, 0l, true);
        }
        boolean throwException = false;
        // Accepted forms are exactly "XXX", three digits, or one or two digits that are
        // left-padded: "7" becomes "007" and "42" becomes "042", while "1234" and "a1" fail.
        int len = client.length();
        /* Value is 'XXX' or has at most three digits */
        if(len == 3) {
            if(!client.equals("XXX") && !isNumericString(client, len)) {
                throwException = true;
            }
        /* Pad with zeros */
        } else if(len < 3) {
            char d1 = '0';
            char d2 = '0';
            if(len == 2) {
                d1 = client.charAt(0);
                d2 = client.charAt(1);
            } else if(len == 1) {
                d2 = client.charAt(0);
            }
            if(d1 >= '0' && d1 <= '9' && d2 >= '0' && d2 <= '9') {
                // Rewrites the field, so getClient and toString show the padded form after
                // checkParameters.
                client = new StringBuilder(3).append('0').append(d1).append(d2).toString();
            } else {
                throwException = true;
            }
        } else {
            throwException = true;
        }
        if(throwException) {
            // The message shows the value as given, because padding only happens when the value is
            // accepted.
            throw new RfcException(19,
                    "Parameter SAP client ('jco.client.client') needs to be a three digit number string instead of '" + client + "' at destination " + destination,
                    101, 0l, true);
        }

    }
    
    /**
     * A null value is allowed and left as it is. A four-character value must be all digits, e.g.
     * "3300". A value starting with "sapgw" must be two digits with an optional trailing 's', or
     * "sapgw$$" or "sapgw$$s", where '$$' is replaced by AbSysInfo.systemNumber; with system
     * number "05", "sapgw$$s" becomes "sapgw05s". Any other value passes unchanged.
     */
    private void checkGatewayService() throws RfcException {
    	if( gwserv == null ) {
    		return;
    	}
    	
    	boolean throwException = false;
    	
    	int len = gwserv.length();
    	if( len == 4 ) {
    		if(!isNumericString(gwserv, 4)) {
    			throwException = true;
    		}
    	} else if( gwserv.startsWith("sapgw") ) {
    		// Matches exactly "sapgw$$" (length 7) or "sapgw$$s" (length 8); for example
    		// "sapgw$$x" falls to the digit branch below and fails there because '$' is not a
    		// digit.
    		if( len > 6 && gwserv.charAt(5) == '$' && gwserv.charAt(6) == '$' && 
    				( len == 7 || (len == 8 && gwserv.charAt(7) == 's') ) ) {
    			if(AbSysInfo.systemNumber == null || AbSysInfo.systemNumber.length() == 0) {
    				throw new RfcException(19, 
    						new StringBuilder("'").append(gwserv)
    						.append("' as value for '").append("jco.client.gwserv")
    						.append("' at destination ").append(destination)
    						.append(" requires SAPSYSTEM to be set in the environment").toString(),
                            101, 0l, true);
    			}
    			
    			// Under JStartup the '$$' form also needs an INSTANCE_NAME profile parameter whose
    			// first character is 'D'; outside JStartup this check is skipped.
    			if( Environment.inJStartup() ) {
    				String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
    				boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
    				if(!isDualStack) {
        				throw new RfcException(19, 
        						new StringBuilder("'").append(gwserv)
        						.append("' as value for '").append("jco.client.gwserv")
        						.append("' at destination ").append(destination)
        						.append(" is only valid in a dual stack environment").toString(),
                                101, 0l, true);
    				}
    			}
    			
    			// The resolved system number must itself be two digits; otherwise the generic
    			// format error below is raised.
    			if(AbSysInfo.systemNumber.length() == 2 && isNumericString(AbSysInfo.systemNumber, 2) ) {
    				if( len == 7 ) {
    					gwserv = new StringBuilder(7).append("sapgw").append(AbSysInfo.systemNumber).toString();
    				} else {
    					gwserv = new StringBuilder(8).append("sapgw").append(AbSysInfo.systemNumber).append('s').toString();
    				}
    			} else {
    				throwException = true;
    			}
    		} else if ( len >= 7 && len <= 8) {
    			char c = 0;
    			// Only positions 5 and 6 must be digits; position 7, if present, must be 's', so
    			// "sapgw12s" passes and "sapgw1xs" fails.
    			for(int i = 5; i < 7; i++) {
    				c = gwserv.charAt(i);
    				if(c < '0' || c > '9') {
    					throwException = true;
    					break;
    				}
    			}
    			if(len == 8 && gwserv.charAt(7) != 's') {
    				throwException = true;
    			}
    		} else {
    			throwException = true;
    		}
    	}
        if(throwException) {
            throw new RfcException(19,
                    "Parameter gateway service ('jco.client.gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + "' at destination " + destination,
                    101, 0l, true);
        }
    }
    
    /**
     *  Checks whether 'sysnr' is a valid SAP Sytem Number.
     */
    private void checkSystemNumber() throws RfcException {
        // Null means the key was absent or blank, or that type F found no system number in
        // AbSysInfo.
        if(sysnr == null) {
            throw new RfcException(19,
                    "Parameter ABAP system number ('jco.client.sysnr') is empty or missing at destination " + destination,
                    101, 0l, true);
        }
        // "$$" is resolved before the format check, so the resolved value is then padded or
        // rejected like any given value.
        if(sysnr.equals("$$")) {
        	sysnr = (AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0) ? AbSysInfo.systemNumber : null;
        	if(sysnr == null) {
        		throw new RfcException(19,
                        "'$$' as value for 'jco.client.sysnr' at destination " + destination
                        + " requires SAPSYSTEM to be set in the environment",
                        101, 0l, true);
        	}
        	if( Environment.inJStartup() ) {
				String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
				boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
				if(!isDualStack) {
	        		throw new RfcException(19,
	                        "'$$' as value for 'jco.client.sysnr' at destination " + destination
	                        + " is only valid in a dual stack environment",
	                        101, 0l, true);
				}
        	}
        }
        boolean throwException = false;
        int len = sysnr.length();
        // Two digits pass, a single digit is left-padded ("3" becomes "03"), an empty value
        // becomes "00", and three or more characters fail.
        if(len == 2) {
            if(!isNumericString(sysnr, len)) {
                throwException = true;
            }
        } else if(len < 2) {
            if(len == 1) {
                char c = sysnr.charAt(0);
                if(c >= '0' && c <= '9') {
                    sysnr = new StringBuilder(2).append('0').append(c).toString();
                } else {
                    throwException = true;
                }
            } else {
                sysnr = "00";
            }
        } else {
            throwException = true;
        }
        if(throwException) {
            throw new RfcException(19,
                    "Parameter ABAP system number ('jco.client.sysnr') needs to be a two digit number string instead of '" + sysnr + "' at destination " + destination,
                    101, 0l, true);
        }
    }

    /**
     *  Checks whether 'user', 'password', 'language' are the
     *  necessary logon data parameters depending on the type of the (R/3) connection. 
     */
    private void checkLogonData() throws RfcException {
    	// Called from checkParameters after the type switch, so the type is already valid and 'F'
    	// is already 'A'.
    	if( type == 'V' ) {
    		/*
    		 * No password is passed for type V
    		 */
    		password = null;
    		return; 
    	}
    	if( type == 'E' || type == 'R' ) {
    		/*
    		 * For external programs and registered external programs:
    		 * user and language are optional
    		 */
    		password = null;
    		// Inside JTS a missing user and language stay null; elsewhere they default to "EXTERN"
    		// and "E".
    		if( !Environment.inJTS() ) {
    			if(user == null) {
        			user = "EXTERN";
        		}
        		if(language == null) {
        			language = "E";
        		}
    		}
    		return;
    	} 
    	
    	// Only types A and B reach this point, so the client is validated only for them.
    	checkClient();
        // A user or alias needs a password unless SNC is on with SSO; for example a user with no
        // password, snc_mode on and 'jco.client.snc_sso' absent is accepted.
        if(user != null || alias_user != null) {
        	if( password == null ) {
        		if(snc_mode == RFC_SNC_MODE_OFF ||
        			snc_mode == RFC_SNC_MODE_ON && !sncUseSSO) {
        			throw new RfcException(19,
                            "Parameter password ('jco.client.passwd') is empty or missing at destination " + destination,
                            101, 0l, true);
        		}
        	}
        } else {
        	// Without a user or alias, another identity is required: an SSO ticket, an X.509
        	// certificate, both external ID fields together, or SNC with SSO.
        	if(!(containsMysapSSO2 || containsX509cert || (extid_type != null && extid_data != null))) {
	        	if(snc_mode == RFC_SNC_MODE_OFF ||
	    			snc_mode == RFC_SNC_MODE_ON && !sncUseSSO) {
		            throw new RfcException(19,
		                    "Parameter containing a user ID is missing: neither user nor user alias nor external ID nor SSO ticket nor X.509 certificate has been specified at destination " + destination,
		                    101, 0l, true);
	        	}
        	}
    		// A password given without a user or alias is dropped.
    		password = null;
        }
        
    }

    /**
     *  Checks the correctness of the mandatory parameters depending on the type of the (R/3) connection.
     */
    public void checkParameters() throws RfcException {
    	// Requires setProperties first. The checks run in this order: type-specific fields, logon
    	// data, SNC, pcs, codepage. The first failure throws RfcException and skips the later
    	// checks, but fields already rewritten by earlier steps stay rewritten.
    	switch(type) {
    	case 'F': /* fixed target */
    		/* mandatory parameters: ashost, sysnr, user, passwd, client, type */
    		ashost = "localhost";
    		// A null system number here makes checkSystemNumber throw its missing-parameter error.
    		sysnr = (AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0) ? AbSysInfo.systemNumber : null;
    		// Rewritten so that the later checks, toString and getType all see 'A'.
    		type = 'A';
    		/* no break */
    	case 'A':
    		if(ashost == null) {
    			throw new RfcException(19,
    					"Parameter ABAP application server host ('jco.client.ashost') is empty or missing at destination " + destination,
    					101, 0l, true);
    		}
    		checkSystemNumber();
    		checkGatewayService();
    		break;
    	case 'B':
    		if(mshost == null) {
    			throw new RfcException(19,
    					"Parameter message server host ('jco.client.mshost') is empty or missing at destination " + destination,
    					101, 0l, true);
    		}
    		// Either the system ID or the message server service is enough on its own.
    		if(r3name == null && msserv == null) {
    			throw new RfcException(19,
    					"Either parameter ABAP system ID ('jco.client.r3name') or message server service ('jco.client.msserv') is empty or missing at destination " + destination,
    					101, 0l, true);
    		}
    		if(group == null) {
    			group = "PUBLIC";
    		}
    		break;
    	case 'E':
        	/* no break */
    	case 'R':
        	// Cleared for both E and R, which overrides the value taken from 'jco.client.delta'.
        	useDeltaManagement = false;
    		if(type == 'E' && reg_host == null) {
    			throw new RfcException(19,
    					"Parameter external server program host ('jco.client.tphost') is empty or missing at destination " + destination,
    					101, 0l, true);
    		}
    		if(type == 'R' && gwhost == null) {
    			// In DW the gateway host may be left out.
    			if( !Environment.inDW() ) {
    				throw new RfcException(19,
    						"Parameter gateway host ('jco.client.gwhost') is empty or missing at destination " + destination,
    						101, 0l, true);
    			}
    		}
    		if(reg_name == null) {
				if( type == 'R' ) {
					throw new RfcException(19,
							"Parameter registered server program ID ('jco.client.tpname') is empty or missing at destination " + destination,
							101, 0l, true);
				} else {
					throw new RfcException(19,
							"Parameter external server program path and name ('jco.client.tpname') is empty or missing at destination " + destination,
							101, 0l, true);
				}
    		}
    		// With no gwserv, a given sysnr is validated instead; when both are missing, the only
    		// error is a gateway host set outside DW.
    		if(gwserv == null) {
    			if( sysnr == null ) {
    				if( gwhost != null ) {
    					if( !Environment.inDW() ) {
    						throw new RfcException(19,
    								"Parameter gateway service ('jco.client.gwserv') is empty or missing at destination " + destination,
    								101, 0l, true);
    					}
    				}
    			} else {
    				checkSystemNumber();
    			}
    		} else {
    			checkGatewayService();
    		}
    		break;
        case '2':
            throw new RfcException(19,
                    "Parameter connection type ('jco.client.type') value '2' is not supported at destination " + destination,
                    101, 0l, true);
        case 'V':
    		if(!Environment.inDW()) {
        	   throw new RfcException(19,
                       "Parameter connection type ('jco.client.type') value 'V' is not supported at destination " + destination,
                       101, 0l, true);
    		}
    		break;
    	default:
            throw new RfcException(19,
                    "Parameter connection type ('jco.client.type') value '" + type + "' is invalid at destination " + destination,
                    101, 0l, true);
    	}
    	checkLogonData();
    	switch(snc_mode) {
    	case RFC_SNC_MODE_OFF:
    		break;
    	case RFC_SNC_MODE_ON:
    		// The quality-of-protection range is checked only with SNC on, so a value outside 1..9
    		// passes while SNC is off; the partner name is required for every type except B.
    		if(snc_qop < 1 || snc_qop > 9) {
    			throw new RfcException(19,
                        "Parameter SNC quality of protection ('jco.client.snc_qop') value '" + snc_qop + "' is invalid at destination " + destination,
                        101, 0l, true);
    		}
    		/* snc available - checking parameters */
    		if(snc_partnername == null && type != 'B') {
    	        throw new RfcException(19,
    	                "Parameter SNC partner name ('jco.client.snc_partnername') is empty or missing at destination " + destination,
    	                101, 0l, true);
    		
    		}
    		// Empty strings replace null so callers of the SNC getters need no null check.
    		if(snc_myname == null) {
    			snc_myname = "";
    		}
    		if(snc_lib == null) {
    			snc_lib = "";
    		}
    		break;
    	default:
    		snc_mode = RFC_SNC_MODE_OFF;
    		break;
    	}
    	// Runs after setProperties has combined the language, codepage and explicit pcs; for
    	// example 'jco.client.pcs' = "3" parses there but fails here.
    	if(pcs < 1 || pcs > 2) {
			throw new RfcException(19,
					"Parameter partner's character size ('jco.client.pcs') value '" + pcs + "' is invalid at destination " + destination,
                    101, 0l, true );
    	}
    	// The codepage must be exactly four digits: "1100" passes, while "11a0" and "110" fail.
    	if(communication_cp != null && (communication_cp.length() != 4 || !isNumericString(communication_cp, 4)) ) {
    		throw new RfcException(19,
                        "Parameter logon codepage ('jco.client.codepage') needs to be a 4 digit number string instead of '" + communication_cp + "' at destination " + destination,
                        101, 0l, true);
    	}
    }
    
    /**
     * Returns whether all characters are digits or not.
     * If {@link Boolean#TRUE} if all are digits and {@link Boolean#FALSE} if not.
     * 
     * @param str Checked string
     * @param len Lengths of checked string
     * @return {@link Boolean#TRUE} if all characters are digits, {@link Boolean#FALSE} if not
     */
    private static boolean isNumericString(String str, int len) {
    	char c;
    	// Checks only the first len characters, scanning backwards; every caller passes a len no
    	// larger than the string's length, since a larger one would throw
    	// StringIndexOutOfBoundsException.
    	for(int i = len -1; i>=0; i--) {
    		c = str.charAt(i);
    		if( c < '0' || c > '9' )
    			return false;
    	}
    	return true;
    }

    /**
     *  Sets the properties.
     */
    public void setProperties(Properties props) throws RfcException {
    	// Keeps the caller's object itself, so the default destination set below is also written
    	// into the caller's Properties.
    	properties = props;

    	// Read first because every error message that follows names the destination.
    	destination = getTrimmedProperty("jco.client.destination");
    	if(destination == null) {
    		destination = "<Java Rfc client>";
    		properties.setProperty("jco.client.destination", destination);
    	}

    	String reader = getTrimmedProperty("jco.client.trace");

    	// Only the exact value "1" turns tracing on; "2" or "true" leave it off.
    	if ("1".equals(reader)) {
    		trace = 1;
    	} else {
    		trace = 0;
    	}

        cpicTrace = -1;
    	reader = getTrimmedProperty("jco.client.cpic_trace");
    	if (reader != null) {
			try {
				cpicTrace = Integer.parseInt(reader);
			} catch (final NumberFormatException e) {
				cpicTrace = -1;
			}
    	}

    	reader = getTrimmedProperty("jco.client.type");
    	if (reader != null) {
    		// Only the first character counts, so "Axyz" is read as type 'A'; checkParameters
    		// validates it later.
    		type = reader.charAt(0);
    	} else {
    		type = '?';
    	}

    	sysnr = getTrimmedProperty("jco.client.sysnr");
		ashost = getTrimmedProperty("jco.client.ashost");

		gwhost = getTrimmedProperty("jco.client.gwhost");
		gwserv = getTrimmedProperty("jco.client.gwserv");

    	useSymbolicService = JCoRuntime.toBoolean(getTrimmedProperty("jco.client.use_symbolic_service"));
    	saprouter = getTrimmedProperty("jco.client.saprouter");

    	reader = getTrimmedProperty("jco.client.lcheck");
    	// The logon check stays on when the key is absent.
    	logonCheck = ( reader == null ) ? true : JCoRuntime.toBoolean(reader);

    	containsMysapSSO2 = containsProperty("jco.client.mysapsso2");
    	containsX509cert = containsProperty("jco.client.x509cert");

    	// Only trailing blanks are removed, so leading blanks survive and the rest is uppercased
    	// per character, e.g. " abc " becomes " ABC".
    	user = getRightTrimmedProperty("jco.client.user");
		if(user != null) {
			/* International uppercase */
			int strlen = user.length();
			StringBuilder sb = new StringBuilder(strlen);
			for(int i = 0; i < strlen; i++) {
				sb.append(Character.toUpperCase(user.charAt(i)));
			}
			user = sb.toString();
		}
		alias_user = getTrimmedProperty("jco.client.alias_user");

		// A blank password value leaves the field unchanged, which is null on a new instance.
		if( containsProperty("jco.client.passwd") ) {
    		reader = getRightTrimmedProperty("jco.client.passwd");
    		if(reader != null) {
    			password = Codecs.Base64.decode(reader);
    		}
    	}

		/*
		 * An empty value of a contained 'client' parameter is replaced with XXX.
		 */
		client = getTrimmedProperty("jco.client.client");
		if( client == null && containsProperty("jco.client.client") ) {
			client = "XXX";
		}
		
		reader = getTrimmedProperty("jco.client.lang");
		if (reader != null) {
			// Language.getSAPLanguage converts the given code; null means the code is unknown and
			// fails at once.
			language = Language.getSAPLanguage(reader);

			if(language == null) {
				throw new RfcException(19,
						"Parameter logon language ('jco.client.lang') code '" + reader + "' is invalid at destination " + destination,
						101, 0l, true);
			}

			/*
			 * pcs value has to be assigned depending on language. If a pcs value is specified
			 * by user explicitly then it is over-written further in the code.
			 */
			if( language.charAt(0) > 0xAC00 ) {
				/* Non-latin language */
				pcs = 2;
			} else {
				/* Latin */
				pcs = 1;
			}
		} else {
			/* null represents initial language */
			language = null;
			pcs = 1;
		}
		
		// A codepage overrides the pcs derived from the language; for example a language giving
		// pcs 2 together with codepage "1100" ends with pcs 1.
		communication_cp = getTrimmedProperty("jco.client.codepage");
		if(communication_cp != null) {
			/*
			 * Codepages 410x use two bytes per character, all others one
			 */
			if( communication_cp.length() == 4 && 
				communication_cp.charAt(0) == '4' && communication_cp.charAt(1) == '1' && communication_cp.charAt(2) == '0' ) {
				// Unicode
				pcs = 2;
			} else {
				pcs = 1;
			}
		}

		/*
		 * pcs value explicitly specified by user. It will over-write
		 * pcs value derived from language.
		 */
		reader = getTrimmedProperty("jco.client.pcs");
		// A non-integer throws here, while a parsed value outside 1..2 is rejected only later by
		// checkParameters.
		if(reader != null) {
			try {
				pcs = Integer.parseInt(reader);
			} catch(final NumberFormatException nfe) {
				throw new RfcException(19,
                        "Parameter partner's character size ('jco.client.pcs') value '" + reader + "' is invalid at destination " + destination,
                        101, 0l, true);
			}
		}

		// Outside standalone use, useSAPGui and abapDebug are not touched and keep their earlier
		// values.
		if( Environment.inStandalone() ) {
			if( type == 'A' || type == 'B' ) {

				/* Not supported for external clients! */
				reader = getTrimmedProperty("jco.client.use_sapgui");
				if(reader != null) {
					try {
						// Clamped to 0..2: "5" gives 2, "-1" gives 0, and a non-numeric value
						// gives 0.
						useSAPGui = Integer.parseInt(reader);
						if(useSAPGui < 0) {
							useSAPGui = 0;
						} else if(useSAPGui > 2) {
							useSAPGui = 2;
						}
					} catch(final NumberFormatException nfe) {
						useSAPGui = 0;
					}
				} else {
					useSAPGui = 0;
				}

				reader = getTrimmedProperty("jco.client.abap_debug");

				if ("1".equals(reader)) {
					abapDebug = true;
					// Debugging forces useSAPGui to 1, whatever 'jco.client.use_sapgui' said.
					useSAPGui = 1;
				} else {
					abapDebug = false;
				}
			} else {
				useSAPGui = 0;
				abapDebug = false;
			}
		}

    	getsso2 = JCoRuntime.toBoolean(getTrimmedProperty("jco.client.getsso2"));

    	extid_data = getTrimmedProperty("jco.client.extid_data");
    	extid_type = getTrimmedProperty("jco.client.extid_type");

    	/* SNC */
    	snc_mode = JCoRuntime.toBoolean(getTrimmedProperty("jco.client.snc_mode")) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;

    	// Only a non-integer fails here; the range is checked in checkParameters.
    	reader = getTrimmedProperty("jco.client.snc_qop");
    	if (reader != null) {
    		try {
    			snc_qop = Integer.parseInt(reader);
    		} catch(final NumberFormatException nfe) {
    			throw new RfcException(19,
                        "Parameter SNC quality of protection ('jco.client.snc_qop') value '" + reader + "' is invalid at destination " + destination,
                        101, 0l, true);
    		}
    	} else {
    		snc_qop = 8;
    	}

    	snc_myname = getTrimmedProperty("jco.client.snc_myname");
    	snc_partnername = getTrimmedProperty("jco.client.snc_partnername");
    	snc_lib = getTrimmedProperty("jco.client.snc_lib");
        reader = getTrimmedProperty("jco.client.snc_sso");
        // Follows the same rule as the logon check: absent means true.
        sncUseSSO = ( reader == null ) ? true : JCoRuntime.toBoolean(reader);

        /* Message server / external server programs */
    	r3name = getTrimmedProperty("jco.client.r3name");
    	group = getTrimmedProperty("jco.client.group");
    	mshost = getTrimmedProperty("jco.client.mshost");
    	msserv = getTrimmedProperty("jco.client.msserv");
    	reg_name = getTrimmedProperty("jco.client.tpname");
    	reg_host = getTrimmedProperty("jco.client.tphost");
        reader = getTrimmedProperty("jco.client.delta");
        // Only the exact string "0" turns delta management off.
        if ( "0".equals(reader) ) {
	    	useDeltaManagement = false;
	    } else {
	    	useDeltaManagement = true;
	    }
    }

    @Override
    public String toString() {
    	// The full form includes logon and trace details; password, SSO ticket and certificate
    	// values are never printed, only masked markers.
    	return toString(false);
    }

    /**
     *  Returns the connection parameters as a string of KEY=value pairs.
     */
    public String toString(boolean onlyConnectionInfo) {
        final StringBuilder sb = new StringBuilder(256);

        sb.append("TYPE").append('=').append(type);
		// Destination is null only before setProperties has run; a value containing a space is
		// wrapped in double quotes, e.g. DESTINATION="my dest".
		if( destination != null ) {
		    /* Values with spaces must be quoted */
			if( destination.indexOf(' ') < 0 ) {
			    sb.append(' ').append("DESTINATION").append('=').append(destination);
			} else {
				sb.append(' ').append("DESTINATION").append('=').append('"').append(destination).append('"');
			}
	    }

	    // With onlyConnectionInfo true, the output drops client, user, alias, password, language
	    // and the later trace, SSO and external ID block, while keeping type, address, router,
	    // SNC, codepage and pcs.
	    if(!onlyConnectionInfo) {
            if(client != null) {
                if (client.indexOf(' ') < 0) {
                    sb.append(' ').append("CLIENT").append('=').append(client);
                } else {
                    sb.append(' ').append("CLIENT").append('=').append('"').append(client).append('"');
                }
            }
            if(user != null) {
                if (user.indexOf(' ') < 0) {
                    sb.append(' ').append("USER").append('=').append(user);
                } else {
                    sb.append(' ').append("USER").append('=').append('"').append(user).append('"');
                }
            }
			if(alias_user != null) {
				if (alias_user.indexOf(' ') < 0) {
                    sb.append(' ').append("ALIAS_USER").append('=').append(alias_user);
                } else {
                    sb.append(' ').append("ALIAS_USER").append('=').append('"').append(alias_user).append('"');
                }
	        }
            if(password != null) {
                sb.append(' ').append("PASSWD").append("=<secret>");
            }
            if(language != null) {
                // The stored language code is converted back to its ISO form for display.
                sb.append(' ').append("LANG").append('=').append(Language.getISOLanguage(language));
            }
	    }


		// Types other than A, B, E and R, such as V, add no address fields.
		switch(type) {
			case 'A':
		        if(ashost != null) {
    				sb.append(' ').append("ASHOST").append('=').append(ashost);
    			} else {
    				sb.append(' ').append("ASHOST").append("=<null>");
    			}
    			if(sysnr != null) {
    				sb.append(' ').append("SYSNR").append('=').append(sysnr);
    			} else {
    				sb.append(' ').append("SYSNR").append("=<null>");
    			}
    			if(gwhost != null) {
    				sb.append(' ').append("GWHOST").append('=').append(gwhost);
    			}
    			if(gwserv != null) {
    				sb.append(' ').append("GWSERV").append('=').append(gwserv);
    			}
    			break;
            case 'B':
    		    if(mshost != null) {
	  				sb.append(' ').append("MSHOST").append('=').append(mshost);
	  			} else {
					sb.append(' ').append("MSHOST").append("=<null>");
	  			}
    			if(msserv != null) {
	  				sb.append(' ').append("MSSERV").append('=').append(msserv);
	  			}
	  			if(r3name != null) {
                    if (r3name.indexOf(' ') < 0) {
                        sb.append(' ').append("R3NAME").append('=').append(r3name);
                    } else {
                        sb.append(' ').append("R3NAME").append('=').append('"').append(r3name).append('"');
                    }
	  			}
	  			if(group != null) {
                    if(group.indexOf(' ') < 0) {
                        sb.append(' ').append("GROUP").append('=').append(group);
                    } else {
                        sb.append(' ').append("GROUP").append('=').append('"').append(group).append('"');
                    }
	  			}
	  			break;
    		// E falls through into R, so an E connection prints TPHOST followed by TPNAME, GWHOST
    		// and GWSERV.
    		case 'E':
    			if(reg_host == null) {
    				sb.append(' ').append("TPHOST").append("=<null>");
    			} else if(reg_host.indexOf(' ') < 0) {
    				sb.append(' ').append("TPHOST").append('=').append(reg_host);
    			} else {
    				sb.append(' ').append("TPHOST").append('=').append('"').append(reg_host).append('"');
    			}
    			/* continue with R */
    		case 'R':
    			if(reg_name == null) {
    				sb.append(' ').append("TPNAME").append("=<null>");
    			} else if(reg_name.indexOf(' ') < 0) {
    				sb.append(' ').append("TPNAME").append('=').append(reg_name);
    			} else {
    				sb.append(' ').append("TPNAME").append('=').append('"').append(reg_name).append('"');
    			}
    			if(gwhost != null) {
    				sb.append(' ').append("GWHOST").append('=').append(gwhost);
    			}
    			if(gwserv != null) {
    				sb.append(' ').append("GWSERV").append('=').append(gwserv);
    			}
    			break;
		}

		if( saprouter != null ) {
            if (saprouter.indexOf(' ') < 0) {
                sb.append(' ').append("SAPROUTER").append('=').append(saprouter);
            } else {
                sb.append(' ').append("SAPROUTER").append('=').append('"').append(saprouter).append('"');
            }
		}

		// For example, SNC on with qop 8, partner "p:CN=X" and SSO on gives " SNC_MODE=1 SNC_QOP=8
		// SNC_PARTNERNAME=p:CN=X"; SNC_MYNAME is skipped when it is empty, which checkParameters
		// sets for null.
		if( snc_mode == RFC_SNC_MODE_ON ) {
			sb.append(' ').append("SNC_MODE").append('=').append("1");
			sb.append(' ').append("SNC_QOP").append('=').append(Integer.toString(snc_qop));

			// The partner name is left out for type B, matching checkParameters, which does not
			// require it there.
			if( snc_partnername != null && type != 'B' ) {
                if (snc_partnername.indexOf(' ') < 0) {
                    sb.append(' ').append("SNC_PARTNERNAME").append('=').append(snc_partnername);
                } else {
                    sb.append(' ').append("SNC_PARTNERNAME").append('=').append('"').append(snc_partnername).append('"');
                }
			}
			if( snc_myname != null && snc_myname.length() > 0 ) {
                if (snc_myname.indexOf(' ') < 0) {
                    sb.append(' ').append("SNC_MYNAME").append('=').append(snc_myname);
                } else {
                    sb.append(' ').append("SNC_MYNAME").append('=').append('"').append(snc_myname).append('"');
                }
			}
			if( !sncUseSSO ) {
				sb.append(' ').append("SNC_SSO").append("=0");
			}
		}

		if(!onlyConnectionInfo) {
			if(trace != 0) {
	    		sb.append(' ').append("TRACE").append('=').append(trace);
    		}
			if(cpicTrace != -1) {
				sb.append(' ').append("CPIC_TRACE").append('=').append(cpicTrace);
				
			}
			
	    	if( getsso2 ) {
	    		sb.append(' ').append("GETSSO2").append("=1");
	    	}
	    	if( containsMysapSSO2 ) {
	    		// DO NOT give away the SSO ticket here !!
	    		sb.append(' ').append("MYSAPSSO2").append("=<used>");
	    	}
	    	if( containsX509cert ) {
	    		// DO NOT give away the certificate here !!
	    		sb.append(' ').append("X509CERT").append("=<used>");
	    	}
	    	if( extid_type != null ) {
	    		/* Values with spaces must be quoted */
				if( extid_type.indexOf(' ') < 0 ) {
					sb.append(' ').append("EXTIDTYPE").append('=').append(extid_type);
				} else {
					sb.append(' ').append("EXTIDTYPE").append('=').append('"').append(extid_type).append('"');
				}
	    	}
	    	// External ID data of up to 40 characters is printed; longer data appears only as
	    	// <used>.
	    	if( extid_data != null ) {
	    		// only short external IDs are shown
	    		if( extid_data.length() <= 40 ) {
	    			// token is OK
		    		/* Values with spaces must be quoted */
					if( extid_data.indexOf(' ') < 0 ) {
						sb.append(' ').append("EXTIDDATA").append('=').append(extid_data);
					} else {
						sb.append(' ').append("EXTIDDATA").append('=').append('"').append(extid_data).append('"');
					}
	    		} else {
	    			// the user has provided some other data, we consider this secret
	    			sb.append(' ').append("EXTIDDATA").append("=<used>");
	    		}
	    	}
		}
    	
    	if(communication_cp != null) {
    		sb.append(' ').append("CODEPAGE").append('=').append(communication_cp);
    	}

    	// PCS is always printed, DELTA only when it is off, and the debug and GUI flags only when
    	// set.
    	sb.append(' ').append("PCS").append('=').append(pcs);

    	if(!useDeltaManagement) {
    		// only displayed if delta management is off
    		sb.append(' ').append("DELTA").append("=0");
    	}
    	if(abapDebug) {
	    	sb.append(' ').append("ABAP_DEBUG").append("=1");
	    }

	    if(useSAPGui > 0) {
	    	sb.append(' ').append("USE_SAPGUI").append('=').append(useSAPGui);
	    }

	    return sb.toString();
    }
    
    /**
	 * Returns the destination name.
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Returns the system number.
	 */
	public String getSysnr() {
		// After checkParameters this is two digits, either padded ("3" becomes "03") or resolved
		// from '$$'; for type F it comes from AbSysInfo.
		return sysnr;
	}

	/**
	 * Returns the ABAP Application server host.
	 */
	public String getAshost() {
		return ashost;
	}

	/**
	 * Sets a new ABAP Application server host.
	 */
	public void setAshost(String host) {
        // The new host is not validated here; a later checkParameters only tests it for null.
        ashost = host;
    }

	/**
	 * Returns the traceFlag.
	 * @return int
	 */
	public int isTrace() {
		// Returns 1 only when 'jco.client.trace' was "1", otherwise 0.
		return trace;
	}
	
	/**
	 * Returns the CPIC trace level.
	 * @return int
	 */
	public int getCpicTrace() {
		return cpicTrace;
	}

	/**
	 * Returns the gwhost.
	 * @return String
	 */
	public String getGwhost() {
		return gwhost;
	}

	/**
	 * Returns the gwserv.
	 * @return String
	 */
	public String getGwserv() {
		// May have been rewritten by checkParameters from the "sapgw$$" form into concrete digits.
		return gwserv;
	}

	/**
	 * Returns whether to use symbolic service names or not.
	 * @return  boolean
	 */
	public boolean useSymbolicService() {
		return useSymbolicService;
	}

	/**
	 * Returns the saprouter address.
	 * @return String
	 */
	public String getSaprouter() {
		return saprouter;
	}

	/**
	 * Returns the user.
	 * @return String
	 */
	public String getUser() {
		// Uppercased in setProperties; for types E and R outside JTS it becomes "EXTERN" when none
		// was given.
		return user;
	}

	/**
	 * Returns the getsso2 flag.
	 * @return boolean
	 */
	public boolean isGetsso2() {
		return getsso2;
	}

	/**
	 * Returns the External Id.
	 * @return String
	 */
	public String getExtid_data() {
		return extid_data;
	}

	/**
	 * Returns the extid_type.
	 * @return String
	 */
	public String getExtid_type() {
		return extid_type;
	}

	/**
	 * Returns the X509 certificate.
	 * @return String
	 */
	public String getX509cert() throws RfcException {
		// Read from properties on each call rather than taken from a field.
		return getTrimmedProperty("jco.client.x509cert");
	}

	/**
	 * Returns the SNC mode.
	 * @return int
	 */
	public int getSnc_mode() {
		// RFC_SNC_MODE_OFF (0) or RFC_SNC_MODE_ON (1) once setProperties has run.
		return snc_mode;
	}

	/**
	 * Returns the SNC name.
	 * @return String
	 */
	public String getSnc_myname() {
		// An empty string, not null, after checkParameters with SNC on and no name given.
		return snc_myname;
	}

	/**
	 * Returns the SNC QOP.
	 * @return int
	 */
	public int getSnc_qop() {
		return snc_qop;
	}

	/**
	 * Returns the SNC partner name.
	 * @return String
	 */
	public String getSnc_partnername() {
		return snc_partnername;
	}

	public void setSnc_partnername(String sncPartnerName) {
		// Not validated here; a later checkParameters checks it only when SNC is on and the type
		// is not B.
		snc_partnername = sncPartnerName;
	}

	/**
	 * Returns the SNC library.
	 * @return String
	 */
	public String getSnc_lib() {
		return snc_lib;
	}

	/**
	 * Returns the r3name.
	 * @return String
	 */
	public String getR3name() {
		return r3name;
	}

	/**
	 * Returns the group.
	 * @return String
	 */
	public String getGroup() {
		// "PUBLIC" when the key was absent, for type B after checkParameters.
		return group;
	}

	/**
	 * Returns the mshost.
	 * @return String
	 */
	public String getMshost() {
		return mshost;
	}

	/**
	 * Returns the msserv.
	 * @return String
	 */
	public String getMsserv() {
		return msserv;
	}
	
	/**
	 * Returns the name of the registered external server program.
	 * @return String
	 */
	public String getReg_name() {
		return reg_name;
	}
	
	/**
	 * Returns the host name of the external server program.
	 * @return String
	 */
	public String getReg_host() {
		return reg_host;
	}

    /**
     * Returns the type.
     */
    public char getType() {
        return type;
    }

    public String getMysapsso2() throws RfcException {
        // Read from properties on each call; only the presence flag is stored.
        return getTrimmedProperty("jco.client.mysapsso2");
    }

    /**
     * Returns the client.
     */
    public String getClient() {
        // Null, "XXX", or three digits after checkParameters.
        return client;
    }

    /**
     * Returns the language.
     */
    public String getLanguage() {
        // Null stands for the initial language; for E and R outside JTS it defaults to "E".
        return language;
    }

    /**
     * Returns the logon password.
     */
    public byte[] getPassword() {
        // Returns the field's array itself; after checkParameters it is null for types V, E and R
        // and when no user or alias was given.
        return password;
    }

    /**
     * Returns the character size (in bytes) the partner can handle in string fields.
     */
    public int getPcs() {
        // 1 or 2 once checkParameters has succeeded.
        return pcs;
    }

    /**
     * Returns filter for SAPlogon integration.
     */
    public int getUseSAPGui() {
        // A value from 0 to 2; 1 is forced when debugging was requested.
        return useSAPGui;
    }

    /**
     * Returns if it is possible to use the ABAP debugger.
     */
    public boolean usesAbapDebug() {
        return abapDebug;
    }

	/**
     * Returns if a logon check shall be executed upon RFC connection setup.
     * @return boolean
     */
	public boolean executeLogonCheck() {
		// True unless 'jco.client.lcheck' holds a value that JCoRuntime.toBoolean reads as false.
		return logonCheck;
	}

	/**
	 * Returns the allocationType.
	 * @return byte
	 */
	public byte getAllocationType() {
		return allocationType;
	}

	/**
	 * Sets the allocationType.
	 * @param allocType The allocationType to set
	 */
	public void setAllocationType(byte allocType) {
		// No range check is applied to the new value.
		this.allocationType = allocType;
	}

	/**
	 * Returns the alias_user.
	 * @return String
	 */
	public String getAlias() {
		return alias_user;
	}

	/**
	 * Check that key is available in this Properties instance.
	 */
	private boolean containsProperty(String key) throws RfcException {
		try {
			// Any Throwable from the Properties implementation is wrapped in an RfcException that
			// names the key and the Properties class.
			return properties.containsKey(key);
		} catch(final Throwable th) {
			throw new RfcException(19,
					th.getClass().getName() + " occurred while checking the key existence for parameter '" 
					+ key + "' in Properties instance of class " + properties.getClass().getName() + " at destination " 
					+ destination, 101, 0l, true, th);
		}
	}

	/**
	 * Get right-trimmed property. If the trimed value is an empty string then null is returned.
	 */
	private String getRightTrimmedProperty(String key) throws RfcException {
    	try {
    		String value = properties.getProperty(key);
    		if(value != null) {
    			// Only trailing whitespace is removed, which matters for user and password, where
    			// leading spaces are kept.
    			value = StringUtil.rightTrim(value);
    			if(value.length() == 0) {
    				value = null;
    			}
    		}
    		return value;
		} catch(final Throwable th) {
			throw new RfcException(19,
					th.getClass().getName() + " occurred while getting the value for parameter '" 
					+ key + "' from Properties instance of class " + properties.getClass().getName() + " at destination " 
					+ destination, 101, 0l, true, th);
		}
    }

	/**
    * Get trimmed property. If the trimed value is an empty string then null is returned.
    */
    private String getTrimmedProperty(String key) throws RfcException {
    	try {
    		String value = properties.getProperty(key);
    		if(value != null) {
    			// Trims both ends; an all-blank value becomes null, so callers treat a blank key
    			// the same as an absent one.
    			value = value.trim();
    			if(value.length() == 0) {
    				value = null;
    			}
    		}
    		return value;
    	} catch(final Throwable th) {
			throw new RfcException(19,
					th.getClass().getName() + " occurred while getting the value for parameter '" 
					+ key + "' from Properties instance of class " + properties.getClass().getName() + " at destination " 
					+ destination, 101, 0l, true, th);
		}
    }

	/**
	 * Returns the communication codepage.
	 * @return String
	 */
	public String getCommunication_cp() {
		return communication_cp;
	}

    /**
     * Is delta management desired?
     * @return use of delta management
     */
	public boolean isDeltaManagementOn() {
		// False after 'jco.client.delta' is "0", or after checkParameters for types E and R.
		return this.useDeltaManagement;
	}
    
	public boolean useSncWithoutSSO() {
		// The same condition checkLogonData uses to keep demanding a password or another identity
		// while SNC is on.
		return snc_mode == RFC_SNC_MODE_ON && !sncUseSSO;
	}

}
