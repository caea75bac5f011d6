/*
 * Holds the authorization details of one incoming server call: an SSO ticket and SNC data made of
 * a mode, a key and a partner name. The runtime fills it through the protected setters and clears
 * it with reset. The two boolean queries are derived only from whether the ticket or the key is
 * null.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthorizationData;

/**
 * The server object implements the JCoServerAuthorizationData interface.
 */
public class ServerAuthorizationData implements JCoServerAuthorizationData, ServerAuthorizationDataInternal {

    protected String ssoTicket = null;
    protected int authorizationMode;
    protected byte[] authorizationKey = null;
    protected String authorizationPartner;

    protected ServerAuthorizationData() {
    }
  
	protected void setSSOTicket(String ssoTicket) {
    	this.ssoTicket = ssoTicket;
    }
    	
    protected void setAuthorizationData(int authorizationMode, byte[] authorizationKey, String authorizationPartner) {
        this.authorizationMode= authorizationMode;
        // The key array is stored as given and getAuthorizationKey returns the same reference, so
        // changes made by a caller are seen here.
        this.authorizationKey= authorizationKey;
        this.authorizationPartner= authorizationPartner;
    }

    /**
     * Puts the object back to its constructed state, with mode 0 and all references null, so both
     * isSNCEnabled and isSSOBased then return false.
     */
    protected void reset(){
        this.ssoTicket= null;
        this.authorizationMode = 0;
        this.authorizationKey = null;
        this.authorizationPartner = null;
    }

    public byte[] getAuthorizationKey() {
        return authorizationKey;
    }

    public int getAuthorizationMode() {
        return authorizationMode;
    }

    public String getAuthorizationPartner() {
        return authorizationPartner;
    }

    public String getSSOTicket() {
        return ssoTicket;
    }

    public boolean isSNCEnabled() {
        // SNC is reported as enabled whenever a key is present, whatever the stored mode is.
        return authorizationKey != null;
    }

    public boolean isSSOBased() {
        return ssoTicket != null;
    }
    
}
