/*
 * Mutable holder for the credentials a server connection presents, with the authentication type
 * fixed at construction and each credential kind stored by its own setter. Setters keep the given
 * references as they are, so the key bytes and password array stay shared with the caller, and any
 * credential never set reads as null.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthenticationData;

final class ServerAuthenticationData implements ServerAuthenticationDataInternal {

    private final JCoServerAuthenticationData.Type type;
    private byte[] sncKey;
    private String sncPartner;
    private String ssoTicket;
    private String X509Certificate;
    private String user;
    private char[] password;

    ServerAuthenticationData(final JCoServerAuthenticationData.Type type) {
        this.type = type;
    }

    @Override
    public void setSSOTicket(final String token) {
        ssoTicket = token;
    }

    @Override
    public void setX509Certificate(final String cert) {
        X509Certificate = cert;
    }

    @Override
    public void setUserAndPassword(final String user, final char[] password) {
        // User and password are set as a pair; a later call replaces both.
        this.user = user;
        this.password = password;
    }

    @Override
    public void setSNCData(final byte[] bytes, final String partner) {
        // Key bytes and partner name also come as a pair, read back through getAuthenticationKey
        // and getAuthenticationPartner.
        sncKey = bytes;
        sncPartner = partner;
    }

    @Override
    public JCoServerAuthenticationData.Type getType() {
        return type;
    }

    @Override
    public String getAuthenticationPartner() {
        return sncPartner;
    }

    @Override
    public byte[] getAuthenticationKey() {
        return sncKey;
    }

    @Override
    public String getSSOTicket() {
        return ssoTicket;
    }

    @Override
    public String getX509Certificate() {
        return X509Certificate;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public char[] getPassword() {
        return password;
    }
}
