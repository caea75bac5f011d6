package com.sap.conn.jco.server;

/**
 * This interface defines methods for retrieving authentication data, a user
 * name, or a password for an RFC server.
 * <p>
 * <b>Functional Class: Classic Server</b>
 */
public interface JCoServerAuthenticationData {

	
	/**
	 * The type of the authentication data.
	 * <p>
	 * <b>Functional Class: Classic Server</b> 
	 */
	
	enum Type {
		/**
		 * Each Type selects which getters below carry data: partner and key, SSO ticket,
		 * certificate, or user and password.
		 */
		SNCAUTH,
		SSOTICKET,
		X509CERT,
		USERPWD
	}
	
	/**
	 * The mode of this server's authentication.
	 * 
	 * @deprecated This class is deprecated, use {@link JCoServerAuthenticationData.Type} instead
	 * <p>
	 * <b>Functional Class: Classic Server</b> 
	 */
	@Deprecated
	enum AuthenticationMode {

		/**
		 * SNC (Secure Network Communications) Mode.
		 */
		SNC,

		/**
		 * SSO Ticket Mode.
		 */
		SSO,
		
		/**
		 * X.509 Certificate Mode.
		 */
		X509,

		
		/**
		 * USERPWD Mode.
		 */
		USERPWD
	}

	/**
	 * The mode of this server's authentication.
	 * 
	 * @deprecated This method is deprecated, use {@link JCoServerAuthenticationData#getType()} instead 
	 * <p>
	 * <b>Functional Class: Classic Server</b> 
	 */
	@Deprecated
	public default AuthenticationMode getAuthenticationMode() {
		// Maps each Type one to one onto the deprecated AuthenticationMode.
		switch (getType()) {
			case SNCAUTH:
				return AuthenticationMode.SNC;
			case SSOTICKET:
				return AuthenticationMode.SSO;
			case X509CERT:
				return AuthenticationMode.X509;	
			case USERPWD:
				return AuthenticationMode.USERPWD;
		}
		
		// Every current Type has a case, so this is reached only for a Type constant without a
		// case. A null getType() throws NullPointerException at the switch instead of returning
		// null.
		return null;
	}

	/**
	 * Gets the type of this authentication data
	 */
	public Type getType();
	
	/**
	 * Gets the authenticated partner name in SNC mode.
	 * 
	 * @return the authentication partner
	 */
	public String getAuthenticationPartner();

	/**
	 * Gets the server's authentication key in SNC mode.
	 * 
	 * @return the authentication key
	 */
	public byte[] getAuthenticationKey();

	/**
	 * Gets the client's SSO2 ticket in SSO mode.
	 * 
	 * @return the SSO ticket
	 */
	public String getSSOTicket();

	/**
	 * Gets the server's X.509 Base64 encoded client certificate in X509 mode.
	 * 
	 * @return the X.509 client certificate
	 */
	public String getX509Certificate();


	
	/**
	 * Gets the user name in USERPWD mode.
	 * 
	 * @return the user name
	 */
	public String getUser();

	/**
	 * Gets the password in USERPWD mode.
	 * 
	 * @return the password
	 */
	public char[] getPassword();
}
