/*
 * Holds the attributes of one RFC connection in package-visible fields that other runtime code
 * fills in, and returns them through the JCoAttributes getters. Partner host and system number
 * come from the AttributesProvider instead of the cached fields whenever it says cached values
 * cannot be used, and the conversation ID is always fetched from it. Release strings are turned
 * into numbers only when first asked for, and cached in the two *_rel_number fields. clear()
 * resets every field, after which isInitial() is true again because rfc_role is blank once more.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;

public final class ConnectionAttributes implements JCoAttributes {

	static final long serialVersionUID = 3001220141007L;
	
    String dest;
    String own_host;
    String partner_host;
    String systnr;
    String sysid;
    String client;
    String user;
    String language;
    String iso_language;
    String own_codepage;
    String partner_codepage;
    String own_charset;
	String partner_charset;
	String own_encoding;
	String partner_encoding;
    byte own_bytes_per_char;
    byte partner_bytes_per_char;
    String own_rel;
    String partner_rel;
    String kernel_rel;
    char partner_type;
    char trace;    
    char rfc_role = ' '; // initial (no connection open so far)
    char own_type;
    String sso_ticket;
    
    /**
     * -1 means the number has not yet been derived from partner_rel or kernel_rel; the matching
     * getter stores it on the first successful parse and clear() puts -1 back.
     */
    int partner_rel_number = -1;
    int kernel_rel_number = -1;
    
    /**
     * Source of live values; getPartnerHost, getSystemNumber, getCPICConversationID and toString
     * dereference it, so it must be non-null before they are called.
     */
    AttributesProvider attributesProvider = null;
    
    ConnectionAttributes(AttributesProvider attribProvider) {
    	attributesProvider = attribProvider;
    }

    public final String getDestination() {
        return dest;
    }

    public final String getHost() {
        return own_host;
    }

    public final String getPartnerHost() {
    	// The cached partner_host is used only while the provider allows cached values; otherwise
    	// the provider is asked on every call.
    	return attributesProvider.canUseCachedValues() ? partner_host : attributesProvider.getPartnerHost();
    }

    public final String getSystemID() {
        return sysid;
    }

    public final String getSystemNumber() {
    	return attributesProvider.canUseCachedValues() ? systnr : attributesProvider.getInstanceNumber();
    }

    public final String getClient() {
        return client;
    }

    public final String getUser() {
        return user;
    }

    public final String getLanguage() {
        return language;
    }

	public final String getISOLanguage() {
		return iso_language;
	}
    
    public final String getOwnCodepage() {
        return own_codepage;
    }
    
	public final String getOwnCharset() {
		return own_charset;
	}

    public final String getOwnEncoding() {
        return own_encoding;
    }
    
	public final int getOwnBytesPerChar() {
		return own_bytes_per_char;
	}
    
    public final String getPartnerCodepage() {
        return partner_codepage;
    }
    
	public final String getPartnerCharset() {
		return partner_charset;
	}

    public final String getPartnerEncoding() {
        return partner_encoding;
    }
    
	public final int getPartnerBytesPerChar() {
		return partner_bytes_per_char;
	}

    public final String getRelease() {
        return own_rel;
    }

	public final String getPartnerRelease() {
		return partner_rel;
	}

    public final String getKernelRelease() {
        return kernel_rel;
    }

    public final char getPartnerType() {
        return partner_type;
    }

    public final boolean getTrace() {
        // Lowercase 'x' counts the same as 'X'; any other value, including the blank set by
        // clear(), means false.
        return trace == 'X' || trace == 'x';
    }

    public final char getRfcRole() {
        return rfc_role;
    }

    public final char getType() {
        return own_type;
    }

    public final String getCPICConversationID() {
    	// Never cached: each call goes to the provider.
    	return attributesProvider.getConversationID();
    }

    public final String getSSOTicket() {
        return sso_ticket;
    }
    
    public final int getPartnerReleaseNumber() {
    	// Once a positive number is cached this returns without locking; the second check inside
    	// the lock keeps two threads from both parsing and writing the field.
    	if (partner_rel_number < 0) {
    		synchronized (this) {
    			if (partner_rel_number < 0) {
    				int relNumber = determineReleaseNumber(partner_rel);
    				// A result of 0, as for a null or empty release string, is returned but not
    				// stored, so the field stays -1 and the next call parses again.
    				if (relNumber <= 0) {
    					return 0;
    				}
					partner_rel_number = relNumber;
    			}
			}
    	}
		return partner_rel_number;
    }
    
    public final int getKernelReleaseNumber() {
    	// Same lazy, lock-guarded caching as getPartnerReleaseNumber, applied to kernel_rel.
    	if (kernel_rel_number < 0) {
    		synchronized (this) {
    			if (kernel_rel_number < 0) {
    				int relNumber = determineReleaseNumber(kernel_rel);
    				if (relNumber <= 0) {
    					return 0;
    				}
					kernel_rel_number = relNumber;
    			}
			}
    	}
		return kernel_rel_number;
    }
    
    /**
     * Returns the release number based on the string representation of the
     * release. For numeric releases the return value is the numeric value,
     * for example "640" results in 640. For alpha-numeric releases the return value is
     * also a numeric value. A letter in the third position counts as follows:
     * A=0, B=1, C=2, ... So, for example "49B" returns 491
     * 
     * @param releaseString the release as string, may be null
     * @return the release number, 0 for a null or empty string
     */
	private int determineReleaseNumber(String releaseString) {
		
		int releaseNumber = 0;
		
		if (releaseString != null && releaseString.length() > 0) {
			
			// Each digit's value is its char minus '0', weighted by position: "640" gives 6*100 +
			// 4*10 + 0 = 640.
			releaseNumber =  (releaseString.charAt(0) - '0') * 100;
			releaseNumber += (releaseString.charAt(1) - '0') * 10;
			
			//3rd position may be a digit or a letter
			if (Character.isDigit(releaseString.charAt(2))) {
				releaseNumber += releaseString.charAt(2) - '0';
			}
			else {
				// A letter counts from 'A', so "46C" gives 400 + 60 + 2 = 462.
				releaseNumber += releaseString.charAt(2) - 'A';
			}
		}
		
		return releaseNumber;
	}

    public final String toString() {
        StringBuilder sb = new StringBuilder(800);
        sb.append("DEST:                   ").append(dest).append(JCoRuntime.CRLF);
        sb.append("OWN_HOST:               ").append(own_host).append(JCoRuntime.CRLF);
        // Goes through the getters so the dump shows the same provider-backed values a caller
        // would get.
        sb.append("PARTNER_HOST:           ").append(getPartnerHost()).append(JCoRuntime.CRLF);
        sb.append("SYSTNR:                 ").append(getSystemNumber()).append(JCoRuntime.CRLF);
        sb.append("SYSID:                  ").append(sysid).append(JCoRuntime.CRLF);
        sb.append("CLIENT:                 ").append(client).append(JCoRuntime.CRLF);
        sb.append("USER:                   ").append(user).append(JCoRuntime.CRLF);
        sb.append("LANGUAGE:               ").append(language).append(JCoRuntime.CRLF);        
        sb.append("ISO_LANGUAGE:           ").append(iso_language).append(JCoRuntime.CRLF);
        sb.append("OWN_CODEPAGE:           ").append(own_codepage).append(JCoRuntime.CRLF);
        sb.append("OWN_CHARSET:            ").append(own_charset).append(JCoRuntime.CRLF);
        sb.append("OWN_ENCODING:           ").append(own_encoding).append(JCoRuntime.CRLF);
        sb.append("OWN_BYTES_PER_CHAR:     ").append(own_bytes_per_char).append(JCoRuntime.CRLF);
        sb.append("PARTNER_CODEPAGE:       ").append(partner_codepage).append(JCoRuntime.CRLF);
        sb.append("PARTNER_CHARSET:        ").append(partner_charset).append(JCoRuntime.CRLF);
        sb.append("PARTNER_ENCODING:       ").append(partner_encoding).append(JCoRuntime.CRLF);
        sb.append("PARTNER_BYTES_PER_CHAR: ").append(partner_bytes_per_char).append(JCoRuntime.CRLF);
        sb.append("OWN_REL:                ").append(own_rel).append(JCoRuntime.CRLF);
        sb.append("PARTNER_REL:            ").append(partner_rel).append(JCoRuntime.CRLF);
        sb.append("PARTNER_TYPE:           ").append(partner_type).append(JCoRuntime.CRLF);
        sb.append("KERNEL_REL:             ").append(kernel_rel).append(JCoRuntime.CRLF);
        sb.append("TRACE:                  ").append(trace).append(JCoRuntime.CRLF);
        sb.append("RFC_ROLE:               ").append(rfc_role).append(JCoRuntime.CRLF);
        sb.append("OWN_TYPE:               ").append(own_type).append(JCoRuntime.CRLF);
        sb.append("CPIC_CONVID:            ").append(getCPICConversationID()).append(JCoRuntime.CRLF);
        if (sso_ticket != null) {
            // Only the first 10 characters of the ticket are printed, followed by "...", so the
            // full ticket does not end up in the text.
            sb.append("SSOTICKET:              ").append(sso_ticket.substring(0, 10)).append("...").append(JCoRuntime.CRLF);
        }
        return sb.toString();
    }

	/**
	 * Brings every field back to the state of a fresh instance, including -1 for both cached
	 * release numbers so they are parsed again; attributesProvider is kept.
	 */
	protected void clear() {

		dest = null;
		own_host = null;
		partner_host = null;
		systnr = null;
		sysid = null;
		client = null;
		user = null;
		language = null;
		iso_language = null;
		own_codepage = null;
		partner_codepage = null;
		own_charset = null;
		partner_charset = null;
		own_encoding = null;
		partner_encoding = null;
		own_bytes_per_char = 0;
		partner_bytes_per_char = 0;
		own_rel = null;
		partner_rel = null;
		kernel_rel = null;
		partner_type = ' ';
		trace = ' ';    
		rfc_role = ' '; // initial (no connection open so far)
		own_type = ' ';
		sso_ticket = null;
		
		partner_rel_number = -1;
		kernel_rel_number = -1;
	}

	protected boolean isInitial() {
		// A blank role is set by the field initializer and by clear(), so this stays true until a
		// role has been stored.
		return rfc_role == ' ';
	}
	
	/**
	 * Implemented by the owner of the attributes to supply values that may change after caching;
	 * canUseCachedValues decides whether the cached fields or these methods answer getPartnerHost
	 * and getSystemNumber.
	 */
	interface AttributesProvider {

		final static String STR_UNKNOWN = "<unknown>";
		
		String getPartnerHost();
		String getInstanceNumber();
		String getConversationID();
		boolean canUseCachedValues();
	}
}
