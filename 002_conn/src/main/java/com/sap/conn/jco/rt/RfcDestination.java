/*
 * Models one client connection target built from a Properties set. It normalizes pool and type
 * settings, works out a logon user ID from whichever credential the properties carry, and builds
 * string keys that identify the factories for calls and for metadata. initialize gets the call
 * factory from the ConnectionManager and caches its attributes. For ticket, certificate or token
 * logons it also runs a remote logon-data check, which the flags set during key building select.
 * Call methods check tenant, validity and initialization, then borrow a connection from the
 * session manager's runtime Context and release it in finally. Clones act as per-scope copies tied
 * to a root destination.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.i18n.cp.ConvertXToC;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

/**
 * Much of the state is computed lazily on first use: the user ID, both keys, the attributes and
 * the repository. setUserId refuses any change once initialize has succeeded, so the identity must
 * be settled before the first call.
 */
public class RfcDestination extends InternalDestination implements JCoDestination, Cloneable {

	static final long serialVersionUID = 311220241220L;

	/**
	 * Bit flags that choose which logon data initialize or getSystemID verify remotely. The key
	 * builders store combinations of them, for example VALIDATE_USERID | VALIDATE_SSOTICKET = 3
	 * for ticket logons.
	 */
	private static final byte VALIDATE_NOTHING = 0;
	private static final byte VALIDATE_USERID = 1;
	private static final byte VALIDATE_SSOTICKET = 2;
	private static final byte VALIDATE_TLSCLIENTCERT = 4;
	private static final byte VALIDATE_OIDCBEARERTOKEN = 8;
	private static final byte VALIDATE_X509CERT = 16;
	/**
	 * All seven low bits are set. This is the starting value of both flag fields, so until a key
	 * has been built every check guarded by a flag test or by a comparison above VALIDATE_USERID
	 * is active.
	 */
	private static final byte VALIDATE_ALL = 127;

	/*
	 * This member field contains the Session Manager that is responsible for providing
	 * the correct runtime context.
	 */
	private static AbstractSessionManager sessionManager = JCoRuntimeFactory.getRuntime().getSessionManager();


	/*
	 * Destination name
	 */
	protected String name;

	/*
	 * Destination ID, generated at first use
	 */
	private String destinationId = null;
	/**
	 * Repository factory key, built lazily. It is cleared like destinationId whenever the user ID
	 * changes or a repository initialization step fails.
	 */
	private String destinationRepositoryId = null;

	/*
	 * Initialization state of this destination
	 * <br>
	 * This state is not changed if this destination is changed or deleted from the destination manager
	 */
	protected boolean isInitialized = false;
	/**
	 * Check flags for the call factory. createDestinationID lowers them to VALIDATE_NOTHING when
	 * no remote check is needed: a password logon, a propagated principal, SNC single sign-on,
	 * external ID or an 'R'/'E' type.
	 */
	protected byte logonCheckFlags = VALIDATE_ALL;
	
	/*
	 * Logon data and other connection properties
	 */
	protected byte repLogonCheckFlags = VALIDATE_ALL;
	/**
	 * Live property set, assigned rather than copied by setProperties. It also holds derived
	 * entries such as "jco.client.destination", "propertiesProvider" and "jco.destination.userid".
	 */
	protected Properties properties = null;
	/**
	 * Filled from the factory by initialize. getAttributes may drop it again together with
	 * isInitialized when the partner release is unknown and the logon check is "0".
	 */
	protected ConnectionAttributes attributes = null;
	protected SSLContext sslContext = null;

	/*
	 * Whether the SSO ticket, X.509 certificate or OpenID Connect Bearer Token corresponding to connection properties
	 * "jco.client.mysapsso2", "jco.client.x509cert" and "jco.client.oidc_bearer_token" need (again) to be updated at the factory.
	 * <br>
	 * Transient -> not serialized
	 */
	protected transient boolean updateSSOTicket = false;
	/**
	 * Each of these three update flags has the same effect on the next initialize. It copies the
	 * current property value into the factory's master properties, or removes it there, and then
	 * resets itself.
	 */
	protected transient boolean updateX509Certificate = false;
	protected transient boolean updateOIDCBearerToken = false;

	/**
	 * Shared with the parent by the child constructor and by initRepository. It is dropped by
	 * resetRepository.
	 */
	protected transient BasicRepository repository = null;

	/**
	 * Normalized by setProperties to at least capacity. An unset or zero value means
	 * Integer.MAX_VALUE.
	 */
	protected int peakLimit;
	/**
	 * Normalized by setProperties: 1 when unset, 0 for negative values.
	 */
	protected int capacity;
	protected long maxGetClientTime;
	protected long expirationTime;
	protected boolean checkPooledConnection;
	protected long expirationCheckPeriod;
	/**
	 * Null for a root destination. It is set on the per-scope clones from getDestinationForScope
	 * and picks the runtime Context that call methods use.
	 */
	String scopeType = null;
	/**
	 * For a clone, this is the root destination whose state isValid follows and whose repository
	 * may be shared. clone() keeps an existing parent, so clones of clones still point at the
	 * root.
	 */
	RfcDestination parentDestination = null;
	/**
	 * Null until getRepositoryDestination resolves it. It then holds either this instance or the
	 * destination named by "jco.destination.repository_destination".
	 */
	InternalDestination repositoryDestination = null;
	/**
	 * Connection type letter, '?' until evaluateType runs inside setProperties. initialize later
	 * replaces it with the factory's type. 'R' and 'E' get no logon check and no system ID.
	 */
	char type = '?';
	/**
	 * True when "jco.destination.auth_type" is CURRENT_USER. The user ID is then read from
	 * "jco.client.principal_name", and the keys carry "CURRENT_USER" instead of "CONFIGURED_USER".
	 */
	boolean withCurrentUser = false;
	boolean withCurrentPassword = false;
	/**
	 * Read from "jco.client.sticky". It adds "|STICKY" to both keys and makes canUseCachedValues
	 * return true.
	 */
	boolean isSticky = false;
	/**
	 * Per-scope clones, created lazily under the lock in getDestinationForScope. The field is
	 * volatile so a list published under the lock is visible to readers that scan without it.
	 */
	volatile ArrayList<RfcDestination> scopeList = null;
	/**
	 * Cached monitors. markChanged and markDeleted pass the state change on to them.
	 */
	private transient RfcDestinationMonitor monitor = null;
	private transient RfcDestinationMonitor repoDestMonitor = null;
	/**
	 * Tenant the destination belongs to. checkTenantContext rejects any use while a different
	 * tenant context is current.
	 */
	TenantContext context;
	/**
	 * TLS client certificate, taken from the parent by the child constructor. When it is set and
	 * "jco.client.tls_client_certificate_logon" is true, its subject becomes the user ID.
	 */
	X509Certificate clientCert;

    /**
     * The caller's Properties object becomes the live set, and setProperties writes derived
     * entries into it, so the passed instance is modified.
     */
    protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider)
    {
    	this.context = context;
        name = destName;
        setProperties(props, propsProvider);
        if (Trace.isOn(128)) {
            String strProps = Trace.bufferForConnectionProperties(properties).toString();
            Trace.fireTrace(128,
             new StringBuilder(45 + strProps.length()).append("[JCoAPI] Create destination with properties: ").append(strProps).toString()); 
        }
    };

    /**
     * Used for child destinations. After the properties are normalized, the child takes over the
     * parent's TLS context, client certificate, repository and scope type, so it reuses the
     * parent's metadata and runtime Context.
     */
    protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider, RfcDestination parent)
    {
    	this.context = context;
        name = destName;
        setProperties(props, propsProvider);
        if(parent != null) {
        	parentDestination = parent;
        	sslContext = parent.getSslContext();
        	clientCert = parent.getClientCert();
        	this.repository = parent.repository;
        	scopeType = parent.scopeType;
        }
        if (Trace.isOn(128)) {
            String strProps = Trace.bufferForConnectionProperties(properties).toString();
            Trace.fireTrace(128,
             new StringBuilder(56 + strProps.length()).append("[JCoAPI] Create customized destination with properties: ").append(strProps).toString()); 
        }
    };

    /**
     * Reads the timing settings with defaults: 60000 ms for both expiration values and 30000 ms
     * for the client wait. It then normalizes capacity and peak limit, adds derived entries, and
     * finally works out type, current-user mode and stickiness. Unparsable numbers fall back to
     * the defaults.
     */
    final void setProperties(Properties props, String propertiesProvider)
    {
    	properties = props;
    	repositoryCheckInterval = getIntProperty(properties,
                "jco.destination.repository.check_interval", 0);
    	
        expirationCheckPeriod = getLongProperty(properties, "jco.destination.expiration_check_period", 60000L);
        expirationTime = getLongProperty(properties, "jco.destination.expiration_time", 60000L);
		maxGetClientTime = getLongProperty(properties, "jco.destination.max_get_client_time", 30000L);
		// Integer.MIN_VALUE marks "not configured", so the peak limit can default to the raw
		// capacity and unset values can be told apart from explicit ones.
		capacity = getIntProperty(properties, "jco.destination.pool_capacity", Integer.MIN_VALUE);
        peakLimit = getIntProperty(properties, "jco.destination.peak_limit", capacity);
        checkPooledConnection = JCoRuntime.toBoolean(properties.getProperty("jco.destination.pool_check_connection"));
        // Worked examples: no settings give capacity 1 and peak Integer.MAX_VALUE, and capacity 5
        // with peak 3 raises peak to 5. Capacity -2 without a peak gives capacity 0; the peak
        // keeps the raw -2, is raised to 0 and thus becomes Integer.MAX_VALUE.
        if (capacity == Integer.MIN_VALUE) {
        	capacity = 1;
        } else if (capacity < 0)
        	capacity = 0;
        if (peakLimit == Integer.MIN_VALUE || peakLimit == 0)
        	peakLimit = Integer.MAX_VALUE;
        else if (peakLimit < capacity) {
        	peakLimit = capacity;
        	if (peakLimit == 0)
        		peakLimit = Integer.MAX_VALUE;
        }
        // Derived entries go into the live set. Removing "jco.destination.userid" drops any value
        // the supplied set carried, because setUserId maintains that entry from now on.
        properties.put("jco.client.destination", name);
        properties.put("propertiesProvider", propertiesProvider);
        properties.remove("jco.destination.userid");
        // evaluateType must run after properties is assigned, because it reads the type and host
        // keys. withCurrentUser and isSticky later feed the keys.
        evaluateType();
        withCurrentUser = "CURRENT_USER".equals(properties.get("jco.destination.auth_type"));
        isSticky = JCoRuntime.toBoolean(properties.getProperty("jco.client.sticky"));
    }
    
    /**
     * Applies only the repository settings of a changed property set: the preload file and the
     * check interval. Exceptions from preloading are swallowed. A non-numeric interval falls back
     * to 0 and its entry is removed.
     */
    final void updateRepository(Properties props)
    {
    	try {
    		Object value = props.get("jco.destination.repository.preload_file");
    		if (value != null) {
    			String filename = value.toString();
    			properties.put("jco.destination.repository.preload_file", filename);
    			// Preloads only into an existing empty repository. It uses the resolved repository
    			// destination if there is one, otherwise this instance.
    			if (repository != null && repository.isEmpty())
    				RepositoryManager.preloadRepository(repository, filename, repositoryDestination != null ? repositoryDestination : this);
    		} else
    			properties.remove("jco.destination.repository.preload_file");
    	}
        catch (Exception ex) {
        }

    	try {
    		Object value = props.get("jco.destination.repository.check_interval");
    		if (value != null) {
    			String str = value.toString();
                repositoryCheckInterval = Integer.parseInt(str);
                properties.put("jco.destination.repository.check_interval", str);
    		} else {
    			repositoryCheckInterval = 0;
    			properties.remove("jco.destination.repository.check_interval");
    		}
        }
        catch (Exception ex) {
            repositoryCheckInterval = 0;
            try {
            properties.remove("jco.destination.repository.check_interval");
            } catch (Exception e) {
            	// no op
            }
        }
    	// The new interval reaches the repository object only when this destination serves its own
    	// repository. An AbapRepository receives the whole destination instead.
    	if (repositoryDestination == this && repository != null) {
    		if (repository instanceof AbapRepository) 
    			((AbapRepository) repository).updateDestination(this);
    		else
    			repository.checkInterval = repositoryCheckInterval;
    	}
    }

    /**
     * Only the first character of "jco.client.type" counts. For example, "3" with
     * "jco.client.mshost" resolves to 'B', and "E" without "jco.client.tphost" becomes 'R'. An
     * absent or empty type is inferred from the host keys.
     */
    protected void evaluateType()
    {
    	String typeString = properties.getProperty("jco.client.type");
    	if ((typeString != null) && (typeString.length() > 0)) {
        	type = typeString.charAt(0);
    		if (type == '3') { // type not yet specific
    			evaluateUnknownType();
    		} else if (type == 'E') { // external server program?
    			if (!properties.containsKey("jco.client.tphost"))
    				type = 'R';
    		}
    	} else
    		evaluateUnknownType();
    }

    /**
     * Keys are tested in a fixed order, so a set with both mshost and ashost yields 'B'. With none
     * of them the type stays '3'.
     */
    private void evaluateUnknownType()
    {
		if (properties.containsKey("jco.client.mshost"))
			type = 'B';
		else if (properties.containsKey("jco.client.ashost"))
			type = 'A';
		else if (properties.containsKey("jco.client.tphost"))
			type = 'E';
		else if (properties.containsKey("jco.client.tpname"))
			type = 'R';
        else if (properties.containsKey("jco.client.wshost"))
            type = 'W';
		else
			type = '3';
   }

    /**
     * Takes the user ID from the first source that yields one. The order is: propagated principal,
     * password user or alias, SSO ticket, TLS client certificate, bearer token, X.509 property,
     * external identity, configured user or alias, then "SNCID" or "EXTERN". Bad or empty
     * credentials throw JCoRuntimeException 101 after tracing. The result, possibly null, is
     * stored through setUserId.
     */
    protected void evaluateUserId()
    throws JCoRuntimeException
    {
		String userID = null;
		if (withCurrentUser)
			userID = properties.getProperty("jco.client.principal_name");
		if (userID == null) {
			// password present means password authentication
			if (properties.containsKey("jco.client.passwd")) {
				// A password key sends the search here even when the user is empty. An empty user
				// falls back to the alias user, and an empty alias continues with the SSO ticket.
				userID = properties.getProperty("jco.client.user");
				if ((userID == null) || (userID.length() == 0))
					userID = properties.getProperty("jco.client.alias_user");
			}

			if ((userID == null) || (userID.length() == 0)) {
				// SSO passwordless authentication
				userID = properties.getProperty("jco.client.mysapsso2");
				// Values of 200 or more characters are parsed as a full ticket carrying its own
				// user. Shorter non-empty values count as re-entrance tickets that need a
				// configured user or alias user, and an empty value throws.
				if (userID != null) {
	                
		            // check for valid SSO ticket, else for user reentrance ticket
					if (userID.length() >= 200) {
						try {
							userID = getUserIdFromSSOTicket(userID);
						}
						catch (RuntimeException ex) {
							JCoRuntimeException jex = new JCoRuntimeException(101,
									new StringBuilder("Invalid SSO ticket encountered at destination ")
									.append(getDestinationName())
									.toString(), ex);
							if (Trace.isOn(4))
								Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
							throw jex;
						}
	                    
						// check for user ID from SSO ticket
						if (userID == null) {
							// A full ticket without a user field falls back to the configured user
							// or alias user. It throws if neither is set.
							userID = properties.getProperty("jco.client.user");
							if ((userID == null) || (userID.length() == 0))
								userID = properties.getProperty("jco.client.alias_user");
							if ((userID == null) || (userID.length() == 0)) {
								JCoRuntimeException jex = new JCoRuntimeException(101,
										new StringBuilder("SSO ticket does not contain a user ID and also none is provided for it at destination ")
										.append(getDestinationName())
										.toString());
								if (Trace.isOn(4))
									Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
								throw jex;
							}
						}
					} else if (userID.length() > 0) {
	                    // SSO re-entrance ticket requires a configured user
						userID = properties.getProperty("jco.client.user");
						if ((userID == null) || (userID.length() == 0)) {
							userID = properties.getProperty("jco.client.alias_user");
							if ((userID == null) || (userID.length() == 0)) {
								JCoRuntimeException jex = new JCoRuntimeException(101,
										new StringBuilder("No user ID is provided for the SSO re-entrance ticket at destination ")
										.append(getDestinationName())
										.toString());
								if (Trace.isOn(4))
									Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
								throw jex;
							}
						}
					} else {
						JCoRuntimeException jex = new JCoRuntimeException(101,
								new StringBuilder("Invalid empty SSO ticket encountered at destination ")
								.append(getDestinationName()).toString());
						if (Trace.isOn(4))
							Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
						throw jex;
					}
				}
			}
			if (userID == null) {
	            // check whether the provided TLS client certificate is valid and get user ID from it
				if ((clientCert != null) && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
					// The certificate subject's distinguished name becomes the user ID. Parse
					// failures and an empty subject both throw 101.
					try {
						userID = getUserIdFromX509Certificate(clientCert);
					} catch (CertificateException | RuntimeException ex) { // if an internal error occurred
						JCoRuntimeException jex = new JCoRuntimeException(101,
								new StringBuilder("Invalid X.509 TLS client certificate encountered at destination ")
								.append(getDestinationName()).append(": [").append(clientCert.toString()).append(']')
								.toString(), ex);
						if (Trace.isOn(4))
							Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
						throw jex;
					}
					if (userID == null) {
						JCoRuntimeException jex = new JCoRuntimeException(101,
								new StringBuilder("Invalid X.509 TLS client certificate with empty subject encountered at destination ")
								.append(getDestinationName()).append(": [").append(clientCert.toString()).append(']')
								.toString());
						if (Trace.isOn(4))
							Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
						throw jex;
					}
				}
				if (userID == null) {
					userID = properties.getProperty("jco.client.oidc_bearer_token");
					if (userID != null) {
			            // check for valid OpenID Connect Bearer Token and get user ID from it
						if (userID.length() != 0) {
							try {
								userID = getUserIdFromOIDCBearerToken(userID);
							} catch (Exception ex) {
	                            JCoRuntimeException jex = new JCoRuntimeException(101,
	                                    new StringBuilder("Invalid OpenID Connect Bearer Token encountered at destination ")
	                                    .append(getDestinationName())
	                                    .toString(), ex);
	                            if (Trace.isOn(4))
	                                Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
	                            throw jex;
	                        }
						} else {
	                        JCoRuntimeException jex = new JCoRuntimeException(101,
	                                new StringBuilder("Invalid empty OpenID Connect Bearer Token encountered at destination ")
	                                .append(getDestinationName()).toString());
	                        if (Trace.isOn(4))
	                            Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
	                        throw jex;
						}
					}
	            	// The X.509 property is consulted only when no bearer token key exists, since
	            	// a present token either yielded an ID or threw.
	            	if (userID == null) {
					// check for valid X.509 certificate and get user ID from it
					userID = properties.getProperty("jco.client.x509cert");
					if (userID != null) {
						if (userID.length() != 0) {
							try {
								userID = getUserIdFromX509Certificate(userID);
							} catch (CertificateException | RuntimeException ex) {
	                            JCoRuntimeException jex = new JCoRuntimeException(101,
	                                    new StringBuilder("Invalid X.509 certificate encountered at destination ")
	                                    .append(getDestinationName()).append(": [").append(userID).append(']')
	                                    .toString(), ex);
	                            if (Trace.isOn(4))
	                                Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
	                            throw jex;
	                        }
						} else {
	                        JCoRuntimeException jex = new JCoRuntimeException(101,
	                                new StringBuilder("Invalid empty X.509 certificate encountered at destination ")
	                                .append(getDestinationName()).toString());
	                        if (Trace.isOn(4))
	                            Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
	                        throw jex;
						}
					}
	            	}
					if (userID == null) {
						// External user identity propagation
						String propval = properties.getProperty("jco.client.extid_type");
						if (propval != null) {
							userID = properties.getProperty("jco.client.extid_data");
							if (userID != null) {
								if (userID.length() != 0) {
									// Example: type "ID" with data "u1" gives "ID=u1". Data longer
									// than 43 characters is replaced by its Base64 SHA-256 hash
									// after "ID=#", which bounds the length.
									if (userID.length() <= 43)
										userID = (new StringBuilder(userID.length() + 3).append(propval).append('=')
												.append(userID)).toString();
									else
										userID = Codecs.SHA.appendSHA256HashAsBase64String(new StringBuilder(47)
												.append(propval).append("=#"), userID).toString();
								} else {
									// A type without any data key simply falls through to the
									// configured user. Only an empty data value is an error.
									JCoRuntimeException jex = new JCoRuntimeException(101,
											new StringBuilder("Invalid empty external identification user data").append(propval.length() > 0 ? " for type " : "")
											.append(propval).append(" encountered at destination ")
											.append(getDestinationName()).toString());
									if (Trace.isOn(4))
										Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
									throw jex;
								}
							}
						}
	                
						if ((userID == null)) {
							userID = properties.getProperty("jco.client.user");
							if ((userID == null) || (userID.length() == 0))
								userID = properties.getProperty("jco.client.alias_user");
							// Last resorts: SNC mode "1" with snc_sso other than "0", including
							// unset, yields "SNCID", and types 'R' and 'E' yield "EXTERN".
							// Otherwise the ID stays null, and initialize reports that no identity
							// is configured.
							if ((userID == null) || (userID.length() == 0)) {
								propval = properties.getProperty("jco.client.snc_mode");
								if ("1".equals(propval)) {
									propval = properties.getProperty("jco.client.snc_sso");
									if (!"0".equals(propval))
										userID = "SNCID";
								}
								if ((userID == null) || (userID.length() == 0)) {
									char destType = getType();
									if ((destType == 'R') || (destType == 'E'))
										userID = "EXTERN";
								}
							}
						}
					}
				}
			}
		}
		// Also clears both cached keys, since each may contain the user ID.
		setUserId(userID); // overwrites given value for SSO or anonymous connect
	}

	/**
	 * Runs the whole evaluation whenever the stored ID is null. A destination without any identity
	 * therefore repeats the search on every call.
	 */
	@Override
	String getUserId()
	throws JCoRuntimeException
	{
		if (super.getUserId() == null)
			evaluateUserId();
		return super.getUserId();
	}

	/**
	 * Refused with code 136 once initialized, because the factory and keys were built for the
	 * earlier identity. Otherwise it invalidates both keys and mirrors the ID into
	 * "jco.destination.userid".
	 */
	@Override
	void setUserId(String userID) {
		if (isInitialized)			
			throw new JCoRuntimeException(136,
					new StringBuilder(200).append("User ID \"").append(userID).append("\" cannot be set anymore after the destination with ID ")
					.append(destinationId).append(" has been initialized").toString()); 
		super.setUserId(userID);
		this.destinationId = null;
		this.destinationRepositoryId = null;
		if (userID != null)
			properties.put("jco.destination.userid", userID);
		else
			properties.remove("jco.destination.userid");
	}

    /**
     * Returns the repository user when it is non-empty, otherwise the call user. The fallback may
     * trigger evaluateUserId and its runtime exceptions.
     */
    String getRepositoryUserId()
    throws JCoRuntimeException
    {
    	String repUser = properties.getProperty("jco.destination.repository.user");
        if ((repUser != null) && (repUser.length() > 0))
            return repUser;
        return getUserId();
    }

    /*
     * Get the user ID from OpenID Connect Bearer Token
     */
    private static String getUserIdFromOIDCBearerToken(String oidcBearerToken) throws JCoException
    {
    	// Takes the segment between the first two dots and Base64-decodes it as UTF-8 JSON.
    	// Example: for "aaa.bbb.ccc" start becomes 4 and end 7, so "bbb" is decoded. A token with
    	// fewer than two dots leaves end at or below 0 and throws 108.
    	int end = 0;
    	int start = oidcBearerToken.indexOf('.');
    	if (start >= 0)
    		end = oidcBearerToken.indexOf('.', ++start);
    	if (end <= 0)
    		throw new JCoException(108,
    				(new StringBuilder(512)).append("OpenID Connect Bearer Token format is invalid").toString());
    	String jwtClaims = new String(Codecs.Base64.decode(oidcBearerToken.substring(start, end)), StandardCharsets.UTF_8);
    	end = 0;
    	start = -1;
    	// Each pass finds the next quoted "sub". After start += 4, start sits on its closing quote
    	// and start - 5 on the character before the opening quote, so an occurrence preceded by a
    	// backslash is skipped. A match not followed by ':' sets ch to 0, and the search
    	// continues.
    	while (true) {
    		start = jwtClaims.indexOf("\"sub\"", ++start);
    		if (start < 0)
    			throw new JCoException(108,
    					(new StringBuilder(256)).append("OpenID Connect Bearer Token does not contain mandatory JWT Claim \"sub\": ").append(jwtClaims).toString());
    		start += 4;
    		if ((start <= 4) || (jwtClaims.charAt(start - 5) != '\\')) {
    			char ch;
    			while ((ch = jwtClaims.charAt(++start)) == 0x20 || ch == '\t' || ch == '\n' || ch == '\r'); // ignore white space
    			if (ch == ':') { // found JWT Claim "sub"
    				while ((ch = jwtClaims.charAt(++start)) == 0x20 || ch == '\t' || ch == '\n' || ch == '\r'); // ignore white space
    				// For a string value, end is the next quote not preceded by a backslash. A
    				// non-string value leaves end at 0 and throws. Example: {"sub" : "u1"} yields
    				// "u1", and an empty string yields null.
    				if (ch == '"') {
    					end = jwtClaims.indexOf('"', ++start);
    					while ((end >= 0) && (jwtClaims.charAt(end - 1) == '\\')) // ignore escaped '"'
    						end = jwtClaims.indexOf('"', ++end);
    				}
    			} else
    				ch = 0; // invalid character received
    			if (ch != 0) { // found value for "sub" Claim?
    				if (end <= 0)
    	    			throw new JCoException(108,
    	    					(new StringBuilder(256)).append("Failed to read \"sub\" Claim value from OpenID Connect Bearer Token: ")
    	    					.append(jwtClaims).toString());
    				String userID = jwtClaims.substring(start, end);
    				if (userID.length() == 0)
    					return null;
    				// Only values containing a backslash go through unescaping.
    				if (userID.indexOf('\\') >= 0)
    					return unescapeJSONString(userID);
    				return userID;
    			}
    		}
    	}
    }

    /*
     * Remove escape characters from JSON String value
     */
    private static String unescapeJSONString(String value) throws JCoException
    {
    	int idx = -1;
    	char ch;
    	int len = value.length();
    	StringBuilder sb = new StringBuilder(len);
    	try {
	    	while (++idx < len) {
	    		if ((ch = value.charAt(idx)) == '\\') {
	    			if (++idx == len)
		    			throw new JCoException(108,
		    					(new StringBuilder(100)).append("Invalid escape character in JSON string \"").append(value)
		    					.append('"').toString());
	    			switch (ch = value.charAt(idx)) {
						case 'n':
					        ch = '\n';
							break;
						case 'r':
					        ch = '\r';
							break;
						case 't':
						    ch = '\t';
							break;
						case 'b':
						    ch = '\b';
							break;
						case 'f':
						    ch = '\f';
							break;
						case 'u':
							// With idx on 'u', the digits are at idx+1 through idx+4, hence the
							// idx + 4 < len test. ++idx runs before idx + 4 is evaluated. idx += 3
							// leaves idx on the last digit, and the loop's ++idx steps past it.
							if (idx + 4 < len)
								ch = (char) Integer.parseInt(value.substring(++idx, idx + 4), 16);
							else
				    			throw new JCoException(108,
				    					(new StringBuilder(100)).append("Invalid escape character sequence in JSON string \"").append(value)
				    					.append('"').toString());
							idx += 3;
							break;
						case '"':
						case '\\':
						case '/':
						    break;
						default:
			    			throw new JCoException(108,
			    					(new StringBuilder(100)).append("Invalid escape character sequence in JSON string \"").append(value)
			    					.append('"').toString());
	    			}
	    		}
	    		sb.append(ch);
	    	}
    	} catch (RuntimeException rex) {
			throw new JCoException(108,
					(new StringBuilder(100)).append("Invalid escape character sequence in JSON string \"").append(value)
					.append('"').toString(), rex);
    	}
    	return sb.toString();
    }

    /*
     * Get the SSO user ID
     */
    private static String getUserIdFromSSOTicket(String base64encodedTicket)
    {
        // Reads bytes 1 to 4 as the code page name for the converter, then walks fields from
        // offset 5. Each field is a one-byte ID, a two-byte big-endian length and the data. Field
        // 0x01 is converted and returned with trailing blanks trimmed; others are skipped.
        // Example: length bytes 0x00 0x0C give 12.
        byte[] ticketBytes = Codecs.Base64.decode(base64encodedTicket);
        String cp = new String(ticketBytes, 1, 4, StandardCharsets.UTF_8);
        ConvertXToC conv = I18NConverters.getConvertXToC(cp);

        int off = 5;
        String userID = null;

        int id = 0;
        int len = 0;

        while (off < ticketBytes.length) {
            id = ticketBytes[off++];
            len = ((ticketBytes[off++] & 0x00ff) << 8) | (ticketBytes[off++] & 0x00ff);

            if (id != 0x01) {
                off += len;
                continue;
            }

            char [] buf = conv.ConvertArr(ticketBytes, off, off+len);

            int idx = buf.length-1;
            while (idx >= 0) {
                if (buf[idx] != ' ')
                    break;
                idx--;
            }
            userID = new String(buf, 0, idx+1);
            break;
        }

        // A missing or all-blank user field gives null, which evaluateUserId treats as a ticket
        // without a user.
        if (userID == null || userID.length() == 0) {
            return null;
        } else {
            return userID;
        }
    }

    /*
     * Get the user ID from X509 certificate
     */
    private static String getUserIdFromX509Certificate(String base64encodedCertificate) throws CertificateException {
    	// Decodes the Base64 text and parses it with the standard X.509 CertificateFactory. Parse
    	// errors surface as CertificateException.
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	ByteArrayInputStream bais = new ByteArrayInputStream((Codecs.Base64.decode(base64encodedCertificate)));
		X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
		return getUserIdFromX509Certificate(certificate);
    }

    /*
     * Get the user ID from X509 certificate
     */
    private static String getUserIdFromX509Certificate(X509Certificate certificate) throws CertificateException {
    	// getName returns the subject in RFC 2253 form. An empty subject is reported as null.
    	String userID = certificate.getSubjectX500Principal().getName();
        if (userID == null || userID.length() == 0) {
            return null;
        } else {
            return userID;
        }
    }

    /**
     * The clone's parentDestination is set to this only when it has none, so every clone points at
     * the root. It gets no scope list of its own and starts in state CLONED. The unreachable
     * checked-exception path returns null.
     */
    public RfcDestination clone()
    {
        try {
            RfcDestination clone = (RfcDestination) super.clone();
            if (clone.parentDestination == null)
            	clone.parentDestination = this;
            clone.scopeList = null;
            clone.state = DestinationState.CLONED;
            return clone;
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    // generic destination attributes
    // ------------------------------

    public String getDestinationName()
    {
        // The name is also the first part of both keys and is written into
        // "jco.client.destination" by setProperties.
        return name;
    }

    /**
     * Returns the value set by evaluateType, or after initialize the first character of the
     * factory's "jco.client.type".
     */
    public char getType()
    {
    	return type;
    }

    /**
     * These getters read the live set on every call, so they return null for absent keys and
     * reflect later changes made through updateRepository or changeRepository.
     */
    public String getSAPRouterString()
    {
        return properties.getProperty("jco.client.saprouter");
    }

    public String getApplicationServerHost()
    {
        return properties.getProperty("jco.client.ashost");
    }

    public String getGatewayHost()
    {
        return properties.getProperty("jco.client.gwhost");
    }

    public String getGatewayService()
    {
        return properties.getProperty("jco.client.gwserv");
    }

    public String getSystemNumber()
    {
        return properties.getProperty("jco.client.sysnr");
    }

    public String getLogonGroup()
    {
        return properties.getProperty("jco.client.group");
    }

    public String getMessageServerHost()
    {
        return properties.getProperty("jco.client.mshost");
    }

    public String getMessageServerService()
    {
        return properties.getProperty("jco.client.msserv");
    }

    public String getR3Name()
    {
        return properties.getProperty("jco.client.r3name");
    }

    public String getTPHost()
    {
        return properties.getProperty("jco.client.tphost");
    }

    public String getTPName()
    {
        return properties.getProperty("jco.client.tpname");
    }

    public String getWebSocketHost()
    {
        return properties.getProperty("jco.client.wshost");
    }

    public String getWebSocketPort()
    {
        return properties.getProperty("jco.client.wsport");
    }

	public String getProxyHost() {
		return properties.getProperty("jco.client.proxy_host");
	}

	public String getProxyPort() {
		return properties.getProperty("jco.client.proxy_port");
	}

	public String getProxyUser() {
		return properties.getProperty("jco.client.proxy_user");
	}

    /**
     * Uses JCoRuntime.toBoolean, the same conversion applied to every boolean property in this
     * class.
     */
    public boolean usesTLS()
    {
    	return JCoRuntime.toBoolean(properties.getProperty("jco.client.use_tls"));
    }

    public boolean trustAllForTLS()
    {
    	return JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_trust_all"));
    }

    public String getP12FilePath()
    {
        return properties.getProperty("jco.client.tls_p12_file");
    }

    public String getPingCheckInterval()
    {
        return properties.getProperty("jco.destination.ws_ping_check_interval");
    }

    public String getSncMode()
    {
        return properties.getProperty("jco.client.snc_mode");
    }

    @Deprecated
    public String getSncLibrary()
    {
        return properties.getProperty("jco.client.snc_lib");
    }

    public String getSncMyName()
    {
        return properties.getProperty("jco.client.snc_myname");
    }

    public String getSncPartnerName()
    {
        return properties.getProperty("jco.client.snc_partnername");
    }

    public String getSncQOP()
    {
        return properties.getProperty("jco.client.snc_qop");
    }

    public String getSncSSO()
    {
        return properties.getProperty("jco.client.snc_sso");
    }

    public String getAliasUser()
    {
        return properties.getProperty("jco.client.alias_user");
    }

    public String getClient()
    {
        return properties.getProperty("jco.client.client");
    }

    public String getLanguage()
    {
        return properties.getProperty("jco.client.lang");
    }

    public String getUser()
    {
        return properties.getProperty("jco.client.user");
    }

    public String getRepositoryDestinationName() {
    	return properties.getProperty("jco.destination.repository_destination");
    }

    public String getRepositoryPreloadFilename()
    {
    	return properties.getProperty("jco.destination.repository.preload_file");
    }

    /**
     * Unlike getRepositoryUserId, an empty repository user is returned as is, and nothing is
     * evaluated. The order is repository user, then configured user, then alias user, all raw
     * property values.
     */
    public String getRepositoryUser() {
    	String repUser = properties.getProperty("jco.destination.repository.user");
        if (repUser != null)
            return repUser;
        repUser = properties.getProperty("jco.client.user");
        if (repUser != null)
            return repUser;
        return properties.getProperty("jco.client.alias_user");
    }

    // logon tuning attributes
    // -----------------------

    public String getLogonCheck()
    {
        return properties.getProperty("jco.client.lcheck");
    }

	public String getExternalIDData() {
        return properties.getProperty("jco.client.extid_data");
    }

	public String getExternalIDType() {
        return properties.getProperty("jco.client.extid_type");
    }

    // connection attributes
    // ---------------------

    public long getExpirationCheckPeriod()
    {
        // These getters return the values normalized once in setProperties, not the current
        // property text.
        return expirationCheckPeriod;
    }

    public long getExpirationTime()
    {
    	return expirationTime;
    }

	public long getMaxGetClientTime()
	{
		return maxGetClientTime;
	}

	public int getPeakLimit()
    {
        return peakLimit;
    }

	public int getPoolCapacity()
    {
        return capacity;
    }

	public boolean isPooledConnectionChecked()
	{
		return checkPooledConnection;
	}

    /**
     * Initializes on the first call. If the partner reports no release and the logon check is "0",
     * the attributes are returned but the destination is reset to uninitialized, so the next call
     * initializes again instead of caching them.
     */
    public ConnectionAttributes getAttributes()
    throws JCoException
    {
        if (this.attributes == null) {
        	initialize();
        	if (this.attributes.getPartnerRelease() == null && "0".equals(getLogonCheck())) {
                ConnectionAttributes returnAttributes = this.attributes;
                this.isInitialized = false;
                this.attributes = null;
                return returnAttributes;
        	}
        }
        return this.attributes;
    }

    /**
     * Upper-cases character by character, so the user and language parts of the keys ignore case:
     * "en" and "EN" give the same key.
     */
    private static void appendUpper(StringBuilder sb, String data) {
        int strlen = data.length();
        for(int i=0; i < strlen; i++)
            sb.append(Character.toUpperCase(data.charAt(i)));
    }

    /**
     * Builds the call factory key from name, stickiness, user mode, client, user, language, alias,
     * password hash, credential kind, SNC, TLS and format options; it is used as a factory lookup
     * key. As a side effect it sets logonCheckFlags. Example: D1, type 'A', client 100, user bob,
     * lang en and a password give "D1|CONFIGURED_USER&100|BOB|EN|" plus the password hash.
     */
    private String createDestinationID() throws JCoRuntimeException {
    	StringBuilder sb = new StringBuilder(128);
        // jco.client.destination|
        // jco.client.client&
        // [jco.client.user]|jco.client.lang
        // [jco.client.alias_user][jco.client.passwd]

        sb.append(getDestinationName());
        if (isSticky)
        	sb.append("|STICKY");
        sb.append('|');
        sb.append(withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");
        sb.append('&');

        String pwd = null; // detect configured logon
        char destType = getType();
        // Server-program types 'R' and 'E' ignore the password and switch the logon check off
        // entirely.
        if (destType != 'R' && destType != 'E') {
            pwd = properties.getProperty("jco.client.passwd"); // detect configured logon
        }
        else
            logonCheckFlags = VALIDATE_NOTHING; // no logon check

        String tmp = properties.getProperty("jco.client.client");
        if (tmp != null)
	        sb.append(tmp);

        // A password together with a user or alias means password logon, so no remote logon-data
        // check is needed.
        if (pwd != null) {
	        tmp = properties.getProperty("jco.client.user");
	        if (tmp != null) {
		        sb.append('|');
		        appendUpper(sb, tmp);
	            logonCheckFlags = VALIDATE_NOTHING; // no remote logon check
	        }
        }
        sb.append('|');

        tmp = properties.getProperty("jco.client.lang");
        if (tmp != null)
	        appendUpper(sb, tmp);

        if (pwd != null) {
	        tmp = properties.getProperty("jco.client.alias_user");
	        if (tmp != null) {
	        	sb.append('|').append(tmp);
	            logonCheckFlags = VALIDATE_NOTHING; // no remote logon check
	        }
	        // Only the Base64 SHA-256 hash of the password enters the key. A changed password
	        // still gives a different key, and the traced key shows no plain password.
	        Codecs.SHA.appendSHA256HashAsBase64String(sb.append('|'), pwd);
        }

       	// With principal propagation, or while a check is still required, the evaluated user ID
       	// and a marker for the credential kind are appended. The flags then pick what initialize
       	// verifies: a ticket means user plus ticket, certificate and token kinds get their own
       	// bit, and propagation or external ID means nothing. If no kind matches, the flags keep
       	// their previous value.
       	boolean withPropagation = withCurrentUser && properties.containsKey("jco.client.principal_name");
    	if (withPropagation || logonCheckFlags != VALIDATE_NOTHING) {
	        tmp = getUserId();
	        if (tmp != null) {
	        	sb.append('|').append(tmp);
	        }
			if (withPropagation) {
				sb.append("|PP");
				logonCheckFlags = VALIDATE_NOTHING;
			} else
			if (properties.containsKey("jco.client.mysapsso2")) {
				sb.append("|SSO2");
		        // SSO logon check
				logonCheckFlags = VALIDATE_USERID | VALIDATE_SSOTICKET;
			} else if ((clientCert != null) && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
				sb.append("|TLSCERT");
	            // TLS client certificate logon check
				logonCheckFlags = VALIDATE_TLSCLIENTCERT;
	        } else if (properties.containsKey("jco.client.oidc_bearer_token")) {
				sb.append("|OIDC");
	            // OpenID Connect Bearer Token logon check
				logonCheckFlags = VALIDATE_OIDCBEARERTOKEN;
	        } else if (properties.containsKey("jco.client.x509cert")) {
				sb.append("|X509");
	            // X509 certificate logon check
				logonCheckFlags = VALIDATE_X509CERT;
			} else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
				sb.append("|EXTID");
				logonCheckFlags = VALIDATE_NOTHING;
			}
    	}

        // The SNC settings join the key. Unless snc_sso is "0", SNC single sign-on replaces the
        // remote logon check.
        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.snc_mode"))) {
            sb.append("|SNC");
            tmp = properties.getProperty("jco.client.snc_qop");
            if (tmp != null)
                sb.append(tmp);
            sb.append('|');
            tmp = properties.getProperty("jco.client.snc_partnername");
            if (tmp != null)
            	sb.append(tmp);
            tmp = properties.getProperty("jco.client.snc_myname");
            if (tmp != null)
            	sb.append('|').append(tmp);
            tmp = properties.getProperty("jco.client.snc_sso");
            if ("0".equals(tmp))
            	sb.append("|WOSSO");
            else
            	logonCheckFlags = VALIDATE_NOTHING; // no remote logon check
        }

        // For WebSocket type 'W', TLS is on unless use_tls is exactly "0". Trust-all appends
        // "TRUSTALL" directly after "|TLS".
        if (destType == 'W') {
        	tmp = properties.getProperty("jco.client.use_tls");
        	if ("0".equals(tmp))
        		sb.append("|NOTLS");
        	else {
        		sb.append("|TLS");
        		tmp = properties.getProperty("jco.client.tls_trust_all");
        		if (JCoRuntime.toBoolean(tmp))
        		    sb.append("TRUSTALL");
        	}
        }

        // Codepage, PCS, delta, BasXML, format, network, debug, trace and GUI settings each add a
        // marker. Destinations that differ only in these settings therefore get different keys.
        tmp = properties.getProperty("jco.client.codepage");
        if (tmp != null)
            sb.append("|CP").append(tmp);

        tmp = properties.getProperty("jco.client.pcs");
        if (tmp != null)
            sb.append("|PCS").append(tmp);

        tmp = properties.getProperty("jco.client.delta");
        if ("0".equals(tmp))
            sb.append("|DM0");

        tmp = properties.getProperty("jco.client.use_basxml");
        if ("0".equals(tmp))
            sb.append("|BXML0");

        tmp = properties.getProperty("jco.client.serialization_format");
        if (tmp != null && tmp.equalsIgnoreCase("columnBased")) {
                sb.append("|COL");
                tmp = properties.getProperty("jco.client.network");
                if (tmp != null && !tmp.equalsIgnoreCase("lan")) {
                	sb.append('|');
                    appendUpper(sb, tmp);
                }
        }

        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.abap_debug")))
            sb.append("|DBG");

        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
            sb.append("|TRC");

        tmp = properties.getProperty("jco.client.use_sapgui");
        if (tmp != null && !tmp.equals("0"))
            sb.append("|GUI").append(tmp);

        return sb.toString();
    }

    /**
     * Same layout as the call key, but keyed on the repository user and its password when one is
     * set. It omits the debug and GUI markers, ends with "&REP", and sets repLogonCheckFlags.
     * Example: D1, client 100, repository user rep with a repository password and lang en give
     * "D1|CONFIGURED_USER&100|REP|EN|" plus the hash and "&REP".
     */
    private String createDestinationRepositoryID() throws JCoRuntimeException {
    	boolean isUserDefined = false;
    	StringBuilder sb = new StringBuilder(128);
        // jco.client.destination|
        // jco.client.client&
        // [jco.destination.repository.user|][jco.client.user]|jco.client.lang
        // [jco.client.alias_user][jco.destination.repository.passwd|jco.client.passwd]

        sb.append(getDestinationName());
        if (isSticky)
        	sb.append("|STICKY");

    	String repUser = properties.getProperty("jco.destination.repository.user");
        if ((repUser != null) && (repUser.length() == 0))
        	repUser = null;
        sb.append('|');
        // A repository user forces CONFIGURED_USER even in current-user mode.
        sb.append(repUser == null && withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");
        sb.append('&');

        String tmp = properties.getProperty("jco.client.client");
        if (tmp != null)
	        sb.append(tmp);

        // Without a repository user, the call user counts only when a password is configured.
        tmp = repUser != null ? repUser : properties.containsKey("jco.client.passwd") ? properties.getProperty("jco.client.user") : null;
        if (tmp != null) {
	        sb.append('|');
	        appendUpper(sb, tmp);
	        isUserDefined = true;
        }
        sb.append('|');

        tmp = properties.getProperty("jco.client.lang");
        if (tmp != null)
	        appendUpper(sb, tmp);

        if (repUser == null) {
	        String pwd = properties.getProperty("jco.client.passwd");
	        if (pwd != null) {
				tmp = properties.getProperty("jco.client.alias_user");
				if (tmp != null) {
					sb.append('|').append(tmp);
					isUserDefined = true;
				}
		        Codecs.SHA.appendSHA256HashAsBase64String(sb.append('|'), pwd);
				// A user or alias with a password switches the repository check off. Otherwise the
				// evaluated user and a credential-kind marker follow, exactly as in
				// createDestinationID.
				if (isUserDefined)
					repLogonCheckFlags = VALIDATE_NOTHING;
	        }
        	boolean withPropagation = withCurrentUser && properties.containsKey("jco.client.principal_name");
            if (withPropagation || !isUserDefined) {
	            tmp = getUserId();
	            if (tmp != null) {
	            	sb.append('|').append(tmp);
	            }
				if (withPropagation) {
					sb.append("|PP");
					repLogonCheckFlags = VALIDATE_NOTHING;
				} else
				if (properties.containsKey("jco.client.mysapsso2")) {
					sb.append("|SSO2");
		            // SSO logon check
					repLogonCheckFlags = VALIDATE_USERID | VALIDATE_SSOTICKET;
				} else if ((clientCert != null) && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
					sb.append("|TLSCERT");
		            // TLS client certificate logon check
					repLogonCheckFlags = VALIDATE_TLSCLIENTCERT;
		        } else if (properties.containsKey("jco.client.oidc_bearer_token")) {
					sb.append("|OIDC");
		            // OpenID Connect Bearer Token logon check
					repLogonCheckFlags = VALIDATE_OIDCBEARERTOKEN;
				} else if (properties.containsKey("jco.client.x509cert")) {
					sb.append("|X509");
		            // X509 certificate logon check
					repLogonCheckFlags = VALIDATE_X509CERT;
				} else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
					sb.append("|EXTID");
					repLogonCheckFlags = VALIDATE_NOTHING;
				}
	        }
        } else {
            // With a repository user, only its own password is hashed and switches the check off.
            // Without that password the flags keep their previous value.
            tmp = properties.getProperty("jco.destination.repository.passwd");
            if (tmp != null) {
                Codecs.SHA.appendSHA256HashAsBase64String(sb.append('|'), tmp);
				repLogonCheckFlags = VALIDATE_NOTHING;
            }
        }

        // A non-empty repository-specific SNC mode takes precedence over the call SNC mode. SNC
        // single sign-on disables the check only when there is no repository user; otherwise
        // "|WOSSO" is added.
        tmp = properties.getProperty("jco.destination.repository.snc_mode");
        if (tmp == null || tmp.length() == 0)
        	tmp = properties.getProperty("jco.client.snc_mode");
        if (JCoRuntime.toBoolean(tmp)) {
            sb.append("|SNC");
            tmp = properties.getProperty("jco.client.snc_qop");
            if (tmp != null)
                sb.append(tmp);
            sb.append('|');
            tmp = properties.getProperty("jco.client.snc_partnername");
            if (tmp != null)
            	sb.append(tmp);
            tmp = properties.getProperty("jco.client.snc_myname");
            if (tmp != null)
            	sb.append('|').append(tmp);
            if ((repUser == null) && !"0".equals(properties.getProperty("jco.client.snc_sso")))
            	repLogonCheckFlags = VALIDATE_NOTHING;
            else
            	sb.append("|WOSSO");
        }

        if (getType() == 'W') {
        	tmp = properties.getProperty("jco.client.use_tls");
        	if ("0".equals(tmp))
        		sb.append("|NOTLS");
        	else {
        		sb.append("|TLS");
        		tmp = properties.getProperty("jco.client.tls_trust_all");
        		if (JCoRuntime.toBoolean(tmp))
        		    sb.append("TRUSTALL");
        	}
        }

        tmp = properties.getProperty("jco.client.codepage");
        if (tmp != null)
            sb.append("|CP").append(tmp);

        tmp = properties.getProperty("jco.client.pcs");
        if (tmp != null)
            sb.append("|PCS").append(tmp);

        tmp = properties.getProperty("jco.client.delta");
        if ("0".equals(tmp))
            sb.append("|DM0");

        tmp = properties.getProperty("jco.client.use_basxml");
        if ("0".equals(tmp))
            sb.append("|BXML0");

        tmp = properties.getProperty("jco.client.serialization_format");
        if (tmp != null && tmp.equalsIgnoreCase("columnBased")) {
                sb.append("|COL");
                tmp = properties.getProperty("jco.client.network");
                if (tmp != null && !tmp.equalsIgnoreCase("lan")) {
                	sb.append('|');
                    appendUpper(sb, tmp);
                }
        }

        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
            sb.append("|TRC");

        sb.append("&REP");
        return sb.toString();
    }

    /**
     * Cached after the first build. setUserId and failed initializations clear it, so the next
     * call rebuilds both the key and logonCheckFlags.
     */
    public String getDestinationID() {
        if (destinationId == null)
            destinationId = createDestinationID();
        return destinationId;
    };

    /**
     * Cached like getDestinationID. getSystemID and validateUserLogonData clear it on failure.
     */
    String getRepositoryKey() {
        if (destinationRepositoryId == null)
            destinationRepositoryId = createDestinationRepositoryID();
        return destinationRepositoryId;
    }
        
    String getScopeType() {
		return scopeType;
	}

    /**
     * The steps run in order. It requires a user ID, gets or creates the call factory, and caches
     * the factory's attributes and type. It then compares the logged-on user on a new factory,
     * pushes refreshed credentials, and validates logon data on a reused factory. Only a complete
     * pass sets isInitialized. Each failure is traced and thrown as JCoException, mostly after
     * clearing destinationId.
     */
    protected void initialize() throws JCoException
    {
        if (isInitialized)
            return;
        // A runtime failure from evaluateUserId is turned into checked exception 101, which states
        // that the identity cannot be determined.
        try {
        	if (getUserId() == null) {
	            destinationId = null;
                StringBuilder sb = new StringBuilder(120);
	            JCoException jex = new JCoException(101,
	            		sb.append("Initialization of destination ").append(getDestinationName())
	            		.append(" failed: ").append(withCurrentUser ? "No current user identity is provided" : "No user identity is configured").toString());
	            if (Trace.isOn(2))
	                Trace.fireTrace(2, jex);
	            throw jex;
        	}
        }
        catch (JCoRuntimeException ex) {
            destinationId = null;
            JCoException jex = new JCoException(101,
            		new StringBuilder(130).append("Initialization of destination ").append(getDestinationName()).append(" failed: The")
            		.append(withCurrentUser ? " current " : ' ').append("user identity cannot be determined").toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }

        ClientFactory factory = null;
        AtomicBoolean wasFactoryCreated = new AtomicBoolean(false);
        try {
            // wasFactoryCreated reports whether this call created the factory. That decides
            // between comparing the logged-on user (new factory) and a remote logon-data check
            // (existing factory).
            factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true, wasFactoryCreated);
            attributes = factory.getAttributes();
            type = factory.master.properties.getProperty("jco.client.type").charAt(0);
        }
        catch (JCoException ex) {
        	String message = ex.getMessage();
            // Only for a Properties subclass: when the message has "word decr" at offset 4,
            // DefaultDestinationManager.checkPropertiesImplementation is called for the password
            // key before the wrapped exception is thrown.
            if (!properties.getClass().equals(Properties.class)) {
                if ((message != null) && message.startsWith("word decr", 4))
                    DefaultDestinationManager.checkPropertiesImplementation(properties, "jco.client.passwd",
                    withCurrentUser, properties.getProperty("propertiesProvider"), getDestinationName());
            }
            JCoException jex = new JCoException(ex.getGroup(), ex.getKey(), 
            		new StringBuilder(150).append("Initialization of destination ").append(getDestinationName()).append(" failed: ")
            		.append(message).toString(), ex);
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }

        // check for user identity change at factory
        if (((logonCheckFlags & VALIDATE_USERID) != 0) && wasFactoryCreated.get() &&
            (attributes.partner_type == '3') && !getUserId().equalsIgnoreCase(attributes.user)) {
        	// When partner type '3' logged on as a user other than the expected one (ignoring
        	// case), the new factory is removed and cleared so this key does not reuse it.
        	ConnectionManager.getConnectionManager().removeAndClearFactory(context, factory);
        	destinationId = null;
        	JCoException jex = new JCoException(101,
            		new StringBuilder(190).append("Initialization of destination ").append(getDestinationName()).append(" failed: The ")
        			.append(withCurrentUser ? "provided current" : "configured").append(" user identity \"")
        			.append(getUserId()).append("\" does not match the logged on user identity \"").append(attributes.user).append('"')
        			.toString());
        	if (Trace.isOn(2))
        		Trace.fireTrace(2, jex);
        	throw jex;
        }
        
        // check and refresh SSO ticket?
        if (this.updateSSOTicket) {
        	// Copies the destination's current ticket into the existing factory, or removes it
        	// there, so a refreshed value reaches connections created later. The certificate and
        	// token blocks below work the same way.
        	String propval = properties.getProperty("jco.client.mysapsso2");
	        if (propval != null)
	        	factory.master.properties.put("jco.client.mysapsso2", propval);
	        else
	        	factory.master.properties.remove("jco.client.mysapsso2");
	        this.updateSSOTicket = false;
        }

        // check and refresh X.509 certificate?
        if (this.updateX509Certificate) {
        	String propval = properties.getProperty("jco.client.x509cert");
	        if (propval != null)
	        	factory.master.properties.put("jco.client.x509cert", propval);
	        else
	        	factory.master.properties.remove("jco.client.x509cert");
	        this.updateX509Certificate = false;
        }

        // check and refresh OpenID Connect Bearer Token?
        if (this.updateOIDCBearerToken) {
        	String propval = properties.getProperty("jco.client.oidc_bearer_token");
	        if (propval != null)
	        	factory.master.properties.put("jco.client.oidc_bearer_token", propval);
	        else
	        	factory.master.properties.remove("jco.client.oidc_bearer_token");
	        this.updateOIDCBearerToken = false;
        }

        // A value above VALIDATE_USERID means a credential bit is set, for example 3 for tickets,
        // or VALIDATE_ALL before any key was built. A new factory is covered by the user
        // comparison above instead.
        if (logonCheckFlags > VALIDATE_USERID && !wasFactoryCreated.get() && (attributes.partner_type == '3' || attributes.partner_type == 'W'))
            validateUserLogonData(factory, false);

        this.isInitialized = true;
    }

    /**
     * The check and the assignment happen under this object's lock, so concurrent callers allocate
     * one repository. A child without its own repository destination takes the parent's
     * repository; otherwise the repository manager allocates one, and it is stored on the parent
     * when the child checked there first.
     */
    private void initRepository()
    throws JCoException
    {
        synchronized(this) {
            if (repository == null) {
            	boolean assignParentDestinationRepository = false;
				if (parentDestination != null
						&& (repositoryDestination == null || repositoryDestination == parentDestination)) {
					repository = parentDestination.repository;
					assignParentDestinationRepository = true;
				}
				if (repository == null) {
	            	InternalDestination repDestination = getRepositoryDestination();
                    if (repDestination != null) {
	            	repository = context.getRepositoryManager().getRepository(repDestination);
	            	if (assignParentDestinationRepository && repository != null)
	            		parentDestination.repository = repository;
                    }
	                if (Trace.isOn(128)) {
	                    StringBuilder sb = new StringBuilder(200);
	                    sb.append("[JCoAPI] RfcDestination.getRepository() on destination ").append(getDestinationName());
	                    if (repository != null)
	                    	sb.append(" allocated repository ").append(repository.getName());
	                    else
	                    	sb.append(" failed to allocate a repository");
	                    if (repDestination != null && repDestination != this)
	                  		sb.append(" from repository destination ").append(repDestination.getDestinationName());
	                  	Trace.fireTrace(128, sb.toString()); 
	                }
	            }
            }
        }
    }


    /**
     * Mirrors initialize for the repository factory and repLogonCheckFlags, and returns the
     * partner's system ID. Types 'R' and 'E' return null and drop the repository destination. Each
     * failure clears destinationRepositoryId before throwing.
     */
    String getSystemID()
    throws JCoException
    {
        checkTenantContext();
        if (type == 'R' || type == 'E') {
          destinationRepositoryId = null;
 		  repositoryDestination = null;
          return null;
        }
        try {
        	if (getRepositoryUserId() == null) {
        		destinationRepositoryId = null;
                StringBuilder sb = new StringBuilder(130);
        		JCoException jex = new JCoException(101,
        							sb.append("Initialization of repository destination ").append(getDestinationName())
        							.append(" failed: ").append(withCurrentUser ? "No current user identity is provided" : "No user identity is configured").toString());
        		if (Trace.isOn(2))
        			Trace.fireTrace(2, jex);
        		throw jex;
        	}
        }
        catch (JCoRuntimeException ex) {
            destinationRepositoryId = null;
            JCoException jex = new JCoException(101,
            		new StringBuilder(140).append("Initialization of repository destination ").append(getDestinationName()).append(" failed: The")
            		.append(withCurrentUser ? " current " : ' ').append("user identity cannot be determined").toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }

        ClientFactory factory = null;
        AtomicBoolean wasFactoryCreated = new AtomicBoolean(false);
        ConnectionAttributes connAttributes = null;
        try {
            factory = ConnectionManager.getConnectionManager().getFactory(context, this, true, true, wasFactoryCreated);
            connAttributes = factory.getAttributes();
        }
        catch (JCoException ex) {
        	destinationRepositoryId = null;
        	String message = ex.getMessage();
            if (!properties.getClass().equals(Properties.class)) {
                if ((message != null) && message.startsWith("word decr", 4))
                    DefaultDestinationManager.checkPropertiesImplementation(properties, "jco.client.passwd",
                    withCurrentUser, properties.getProperty("propertiesProvider"), getDestinationName());
            }
            JCoException jex = new JCoException(ex.getGroup(), ex.getKey(), 
            		new StringBuilder(160).append("Initialization of repository destination ").append(getDestinationName()).append(" failed: ")
            		.append(message).toString(), ex);
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }
        char partnerType = connAttributes.getPartnerType();
        // Partner types other than '3' and '2' cannot serve repository queries, so the repository
        // destination is dropped. A WebSocket partner 'W' without a preload file is an error.
        if (partnerType != '3' && partnerType != '2') {
        	destinationRepositoryId = null;
			repositoryDestination = null;
			if (partnerType == 'W' && getRepositoryPreloadFilename() == null) {
				JCoException jex = new JCoException(101,
						new StringBuilder(300)
								.append("Initialization of repository destination ").append(getDestinationName())
								.append(" failed: The destination refers to an external WebSocket RFC server program and cannot be used for repository queries.")
								.append(" An additional repository destination property with targeting an SAP AS ABAP system is required.").toString());
				if (Trace.isOn(2))
					Trace.fireTrace(2, jex);
				throw jex;
			}
		}
        // check for user identity change at factory
        if (repLogonCheckFlags != VALIDATE_NOTHING && connAttributes.getPartnerType() == '3') {
            // A new factory compares the user it logged on with. A reused one runs
            // validateUserLogonData when a credential bit above VALIDATE_USERID is set.
            if (wasFactoryCreated.get()) {
                if (((repLogonCheckFlags & VALIDATE_USERID) != 0) && !getUserId().equalsIgnoreCase(connAttributes.getUser())) {
                	ConnectionManager.getConnectionManager().removeAndClearFactory(context, factory);
                	destinationRepositoryId = null;
                	JCoException jex = new JCoException(101,
                    		new StringBuilder(200).append("Initialization of repository destination ").append(getDestinationName()).append(" failed: The ")
                			.append(withCurrentUser ? "provided current" : "configured").append(" user identity \"")
                			.append(getUserId()).append("\" does not match the logged on user identity \"").append(connAttributes.getUser()).append('"')
                			.toString());
                	if (Trace.isOn(2))
                		Trace.fireTrace(2, jex);
                	throw jex;
                }
            } else if (repLogonCheckFlags > VALIDATE_USERID)
            	validateUserLogonData(factory, true);
        }
        String sysID = connAttributes.getSystemID();
        return sysID;
    }

    /**
     * Compares by identity with the tenant manager's current context. A mismatch throws 136 naming
     * both tenants.
     */
    private void checkTenantContext() throws JCoException
    {
    	TenantContext currentTenant = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
    	if (context != currentTenant) {
    		StringBuilder message = new StringBuilder(140);
    		message.append("Destination ").append(this.getDestinationName())
            	.append(" belonging to tenant ").append(context.getTenant())
            	.append(" is wrongly used in tenant ").append(currentTenant.getTenant());
    		throw new JCoException(136, message.toString());
    	}
	}

	/**
	 * Picks one credential by flag priority: ticket, X.509 property, TLS client certificate,
	 * bearer token. It returns at once when none is flagged. The check fails, clearing the
	 * affected key, on a missing credential, a failed call, or a returned user that differs
	 * ignoring case when VALIDATE_USERID is set.
	 */
	private void validateUserLogonData(ClientFactory factory, boolean forRepository) throws JCoException
    {
    	char authMethod;
    	String authData = null;
    	byte checkFlags = forRepository ? repLogonCheckFlags : logonCheckFlags;
    	if ((checkFlags & VALIDATE_SSOTICKET) != 0) {
    		authMethod = 'T';
    		authData = properties.getProperty("jco.client.mysapsso2");
    	} else if ((checkFlags & VALIDATE_X509CERT) != 0) {
			authMethod = 'X';
    		authData = properties.getProperty("jco.client.x509cert");
    	} else if ((checkFlags & VALIDATE_TLSCLIENTCERT) != 0) {
    		authMethod = 'X';
    		try {
    			// An encoding failure is only traced. authData stays null, so the
    			// missing-credential error below is raised.
    			authData = Codecs.Base64.encode(clientCert.getEncoded());
    		} catch (CertificateEncodingException | RuntimeException ex) {
    			if (Trace.isOn(1, true))
    				Trace.fireTrace(1, "[JCoAPI] Internal exception occurred at transforming the provided TLS client certificate:", ex);
    		}
    	} else if ((checkFlags & VALIDATE_OIDCBEARERTOKEN) != 0) {
    		authMethod = 'd';
    		authData = properties.getProperty("jco.client.oidc_bearer_token");
		} else
			return;
		if (authData == null) {
			if (forRepository)
				destinationRepositoryId = null;
			else
				destinationId = null;
			JCoException jex = new JCoException(108,
					new StringBuilder(210).append("Initialization of").append(forRepository ? " repository " : ' ').append("destination ")
					.append(getDestinationName()).append(" failed: No ")
					.append((checkFlags & VALIDATE_SSOTICKET) != 0 ? "SSO ticket" : (checkFlags & VALIDATE_OIDCBEARERTOKEN) != 0 ? "OpenID Connect Bearer Token" :  "X.509 certificate")
					.append(" is available for validating the logon data for the ").append(withCurrentUser ? "current" : "configured")
					.append(" user identity \"").append(getUserId()).append('"').toString());
			if (Trace.isOn(1, true))
				Trace.fireTrace(1, "[JCoAPI] Internal exception occurred:", jex);
			throw jex;
		}
        JCoFunction function = StaticFunctionTemplates.getSUSR_CHECK_LOGON_DATATemplate().getFunction();
        JCoParameterList imp = function.getImportParameterList();
        JCoParameterList exp = function.getExportParameterList();
        // Parameters are set by position: 0 is the method letter, 4 the credential, and 8 the
        // connection's logon category for tokens. The TICKET export is switched off.
        imp.setValue(0, authMethod);
        imp.setValue(4, authData);
        exp.setActive("TICKET", false); // deactivate TICKET field in export parameters
    	ClientConnection conn = null;
		try {
			// The connection comes directly from the factory, not from a session Context. It is
			// released in finally, and release errors are ignored.
			conn = factory.getClient();
            if (authMethod == 'd' && conn.rfcHandle != null)
            	imp.setValue(8, conn.rfcHandle.logon_category); // pass the logon category of the connection
			conn.execute(function, null);
		}
		catch (Exception ex) {
			if (forRepository)
				destinationRepositoryId = null;
			else
				destinationId = null;
			JCoException jex = new JCoException(101,
					new StringBuilder(220).append("Initialization of").append(forRepository ? " repository " : ' ').append("destination ")
					.append(getDestinationName()).append(" failed: An exception occurred at validating the provided ")
					.append(authMethod == 'T' ? "SSO ticket" : (authMethod == 'X' ? "X.509 certificate" : "OpenID Connect Bearer Token"))
					.append(" for the ").append(withCurrentUser ? "current" : "configured")
					.append(" user identity \"").append(getUserId()).append('"').toString(), ex);
			if (Trace.isOn(2))
				Trace.fireTrace(2, jex);
			throw jex;
		}
		finally {
			if (conn != null) {
				try {
					factory.releaseClient(conn);
				} catch (JCoException e) {
				}
			}
		}
		if ((checkFlags & VALIDATE_USERID) != 0) {
	        String realUserId = exp.getString(1);
	        if (!realUserId.equalsIgnoreCase(getUserId())) {
				if (forRepository)
					destinationRepositoryId = null;
				else
					destinationId = null;
				JCoException jex = new JCoException(101,
						new StringBuilder(200).append("Initialization of").append(forRepository ? " repository " : ' ').append("destination ")
	        			.append(getDestinationName()).append(" failed: The ").append(withCurrentUser ? "provided current" : "configured")
	        			.append(" user identity \"").append(getUserId()).append("\" does not match the logged on user identity \"")
	        			.append(realUserId).append('"').toString());
				if (Trace.isOn(2))
					Trace.fireTrace(2, jex);
				throw jex;
	        }
		}

    }

    /**
     * Returns a copy with secrets masked. Passwords become "<secret>". Tickets and certificates of
     * 25 or more characters keep their first 16 and last 4 characters around an ellipsis, and
     * external ID data of 15 or more keeps 6 and 4. Example: a 40-character ticket shows 16
     * characters, "…", and 4 characters.
     */
    public Properties getProperties()
    {
        Properties props = new Properties();
        String value;
        props.putAll(properties);

        value = props.getProperty("jco.client.passwd");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.passwd", "<secret>");

        value = props.getProperty("jco.destination.repository.passwd");
        if ((value != null) && (value.length() > 0))
            props.put("jco.destination.repository.passwd", "<secret>");

        value = props.getProperty("jco.client.proxy_passwd");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.proxy_passwd", "<secret>");

        value = props.getProperty("jco.client.tls_p12_passwd");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.tls_p12_passwd", "<secret>");

        value = props.getProperty("jco.server.tls_p12_passwd");
        if ((value != null) && (value.length() > 0))
            props.put("jco.server.tls_p12_passwd", "<secret>");

        value = props.getProperty("jco.client.mysapsso2");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.mysapsso2", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16))
            		.append('\u2026').append(value.substring(value.length() - 4)).toString());

        value = props.getProperty("jco.client.oidc_bearer_token");
        if ((value != null) && (value.length() > 0)) {
        	// idx is one past the first dot, or 0 without a dot, and shorter values are fully
        	// masked. If idx exceeds 24, the result is the first 24 characters, an ellipsis and 48
        	// characters from idx; otherwise it is everything up to idx + 48. Both forms end with
        	// an ellipsis and the last 4 characters.
        	int idx = value.indexOf('.') + 1;
            props.put("jco.client.oidc_bearer_token", value.length() < idx + 65 ? "<secret>" : new StringBuilder(78)
            		.append(idx > 24 ? value.substring(0, 24) : "").append(idx > 24 ? '\u2026' : "")
            		.append(value.substring(idx > 24 ? idx : 0, idx + 48))
            		.append('\u2026').append(value.substring(value.length() - 4)).toString());
        }

        value = props.getProperty("jco.client.x509cert");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.x509cert", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16))
            		.append('\u2026').append(value.substring(value.length() - 4)).toString());

        value = props.getProperty("jco.client.extid_data");
        if ((value != null) && (value.length() > 0))
            props.put("jco.client.extid_data", value.length() < 15 ? "<secret>" : new StringBuilder(11).append(value.substring(0, 6))
            		.append('\u2026').append(value.substring(value.length() - 4)).toString());

        return props;
    }

    /**
     * Unmasked copy that includes passwords. It is used to seed custom destinations.
     */
    Properties getAllProperties()
    {
        return (Properties) properties.clone();
    }

    /**
     * Uses only name and properties, a subset of what equals compares, so equal objects still get
     * equal hashes.
     */
    public int hashCode()
    {
        return name.hashCode() ^ properties.hashCode();
    }

    public boolean equals(Object destination)
    {
        if(destination == this) {
            return true;
        } else if (destination instanceof RfcDestination) {
            RfcDestination dest = (RfcDestination) destination;
            // State is part of equality, so a clone or a changed destination differs from a valid
            // one with identical properties.
            return name.equals(dest.name) &&
                   properties.equals(dest.properties) &&
				   state.equals(dest.state);
        } else {
            return false;
        }
    }

    /**
     * Lazily allocated. An invalid destination throws 180 with its state text before any
     * repository work is done.
     */
    public BasicRepository getRepository()
    throws JCoException
    {
        if (repository == null) {
            if (!this.isValid())
                throw new JCoException(180, this.describeState());
			initRepository();
        }
        return repository;
    }
    
    /**
     * Resolves the repository destination once and caches it: either the named destination from
     * JCoDestinationManager or this instance. Types 'R' and 'E' are accepted only with a preload
     * file. If the manager returns null for the named destination, the field stays null.
     */
    InternalDestination getRepositoryDestination() throws JCoException
    {
    	if (repositoryDestination == null) {
            String repDestinationName = properties.getProperty("jco.destination.repository_destination");
            if (repDestinationName != null) {
        		JCoDestination dest = JCoDestinationManager.getDestination(repDestinationName);
        		if (dest != null) {
        			if (!(dest instanceof InternalDestination))
        				throw new JCoRuntimeException(131,
        						"Unsupported class " + dest.getClass().getName() + " encountered when getting destination " + repDestinationName);
        			char destType = dest.getType();
        			if ((destType == 'R' || destType == 'E') && dest.getRepositoryPreloadFilename() == null) {
        				JCoException jex = new JCoException(101,
        						new StringBuilder(250).append("Invalid configuration for destination ").append(getDestinationName())
        						.append(". Its repository destination ").append(repDestinationName)
        						.append(" refers to ").append(destType == 'R' ? "a registered" : "an external")
        						.append(" RFC server program but needs to target an SAP AS ABAP system instead.").toString());
        				if (Trace.isOn(2))
        					Trace.fireTrace(2, jex);
        				throw jex;
        			}
                	repositoryDestination = (InternalDestination) dest;
        		}
            } else {
            	char destType = getType();
    			if ((destType == 'R' || destType == 'E') && getRepositoryPreloadFilename() == null) {
    				JCoException jex = new JCoException(101,
    						new StringBuilder(240).append("Invalid configuration for destination ").append(getDestinationName())
    						.append(". The destination refers to ").append(destType == 'R' ? "a registered" : "an external")
    	   							.append(" RFC server program and is lacking an additional repository destination property for targeting an SAP AS ABAP system.").toString());
    				if (Trace.isOn(2))
    					Trace.fireTrace(2, jex);
    				throw jex;
    			}
            	repositoryDestination = this; // itself, but m.b. overwritten for custom destinations
            }
        }
        return repositoryDestination;
    }

    /**
     * Built from getProperties, so secrets appear masked.
     */
    public String toString()
    {
        final String strProps = getProperties().toString();
        return new StringBuilder(30 + strProps.length() + (name != null ? name.length() : 4))
        	.append("Destination ").append(name).append(" with properties: ").append(strProps).toString();
    }
    
    /**
     * Refused inside a password change handler. The name is "custom_" plus the root's name, and
     * the destination receives an unmasked property copy. A scope clone also passes its root and
     * scope type, so the custom destination uses the same Context.
     */
    @Override
    public RfcCustomDestination createCustomDestination() {
		if (isInPasswordChangeHandler())
			throw new JCoRuntimeException(136, "Not allowed to invoke createCustomDestination() while being in a PasswordChangeHandler");

		RfcCustomDestination dest = null;
		if(this.parentDestination == null) {
			dest = new RfcCustomDestination(this.context,
					new StringBuilder(name.length() + 7).append("custom_").append(name).toString(),
					this.getAllProperties(), this);
		} else {
			dest = new RfcCustomDestination(this.context,
					new StringBuilder(parentDestination.name.length() + 7).append("custom_").append(parentDestination.name).toString(),
					this.getAllProperties(), this.parentDestination, this.scopeType);
		}
		return dest;
	}
    
    // backend transaction methods
    // ---------------------------

    public void confirmTID(String tid) throws JCoException
    {
	// Follows the pattern of the call methods: refused in a password change handler, tenant
	// checked, initialized on demand, then a connection from the scope's Context is used and
	// released in finally.
	if (isInPasswordChangeHandler())
		throw new JCoException(136, "Not allowed to invoke confirmTID() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
        if (!isInitialized) {
           initialize();
        }
        
        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
        	client.confirmTID(tid);
        } finally {
        	ctx.releaseConnection(this, client);
        }
    }


    /**
     * The TID is read from the connection before the connection is released. A failure propagates
     * after release.
     */
    public String createTID() throws JCoException
    {
    	if (isInPasswordChangeHandler())
		throw new JCoException(136, "Not allowed to invoke createTID() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
        if (!isInitialized) {
           initialize();
        }
        
        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        String tid = null;
        try {
        	tid = client.createTID();
        } finally {
        	ctx.releaseConnection(this, client);
        }
        return tid;
    }

    // unit methods
    // ------------------

    public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException
    {
	// Same connection handling as confirmTID, confirming by unit identifier instead of TID.
	if (isInPasswordChangeHandler())
		throw new JCoException(136, "Not allowed to invoke confirmFunctionUnit() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
        if (!isInitialized) {
           initialize();
        }
        
        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
        	client.confirmUnitID(unitIdentifier);
        } finally {
        	ctx.releaseConnection(this, client);
        }
    }

    public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException
    {
        // Queries through execute, so the usual checks apply, and TYPE_T units send a different
        // unit kind. Server states 22201, 22202, 22203 and 22206 map to IN_PROCESS, COMMITTED,
        // CONFIRMED and NOT_FOUND; any other value gives ROLLED_BACK.
        AbapFunctionTemplate getStateT = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate();
        AbapFunction getState = getStateT.getFunction();
    	getState.getImportParameterList().setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
    	int unitKind = 1409196103; // unit kind for execution
    	if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T)
    		unitKind = 1409196105; // unit kind for transaction
    	getState.getImportParameterList().setValue("UNIT_KIND",  unitKind);
        this.execute(getState);
    	JCoFunctionUnitState unitState = JCoFunctionUnitState.ROLLED_BACK;
        int srvState = getState.getExportParameterList().getInt("STATE");
        switch(srvState) {
        	case 22201: // in process
        		unitState = JCoFunctionUnitState.IN_PROCESS;
        	break;
        	case 22202: // committed
        		unitState = JCoFunctionUnitState.COMMITTED;
        	break;
        	case 22203: // confirmed
        		unitState = JCoFunctionUnitState.CONFIRMED;
        	break;
        	case 22206: // not found
        		unitState = JCoFunctionUnitState.NOT_FOUND;
        	break;
        	default:
        		unitState = JCoFunctionUnitState.ROLLED_BACK;
        	break;
        }
        return unitState;
    }
    
    // request processing and validation methods
    // -----------------------------------------

    public void ping() throws JCoException
    {
    	// Unlike the TID methods, ping also rejects destinations that are not valid, with code
    	// 180.
    	if (isInPasswordChangeHandler())
    		throw new JCoException(136, "Not allowed to invoke ping() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
    	if (!this.isValid())
    		throw new JCoException(180, this.describeState());
		if (!isInitialized)
			initialize();
        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
            client.ping();
        } finally {
            ctx.releaseConnection(this, client);
        }
    }

	/**
	 * A clone whose own state is VALID adopts the parent's state on each call. Once the root is
	 * changed or deleted, the clone's stored state is no longer VALID, and it stays invalid
	 * afterwards.
	 */
	public boolean isValid()
	{
		if (state != DestinationState.VALID) {
			return false;
		}
		if (parentDestination != null) {
			state = parentDestination.state;
			return state == DestinationState.VALID;
		}
		return true;
	}

	/**
	 * Returns the clone for the scope, creating it when absent. The list is created with
	 * double-checked locking. The lock-free scan is repeated under the lock, so two threads cannot
	 * add clones for the same scope. A new clone copies this destination's current state.
	 */
	RfcDestination getDestinationForScope(String aScopeType) 
	{
		ArrayList<RfcDestination> localList = scopeList;
		if (localList == null) {
			synchronized (this) {
				localList = scopeList;
				if (localList == null) {
					localList = new ArrayList<RfcDestination>();
					scopeList = localList;
				}
			}
		}

		RfcDestination destForScope = null;		
		RfcDestination dest = null;
		int len = scopeList.size();
		
		for (int i = 0; i < len; ++i) {
			dest = scopeList.get(i);
			if (dest != null && aScopeType.equals(dest.scopeType)) {
				destForScope = dest;
				break;
			}
		}

		if (destForScope==null) {	
			synchronized (this) {		
				len = scopeList.size();
	
				for (int i = 0; i < len; ++i) {
					dest = scopeList.get(i);
					if (aScopeType.equals(dest.scopeType)) {
						destForScope = dest;
						break;
					}
				}
				
				if (destForScope == null) {
					destForScope = this.clone();
					destForScope.scopeType = aScopeType;
					destForScope.state = state;
					scopeList.add(destForScope);
				}
				
				return destForScope;
			}
		}
		
		return destForScope;
	}

	/**
	 * Drops the repository and the repository destination here and on every scope clone, so the
	 * next getRepository resolves both again.
	 */
	synchronized void resetRepository()
	{
		repository = null;
		repositoryDestination = null;
		if (scopeList != null)
			for (RfcDestination dest:scopeList) {
				dest.repository = null;
				dest.repositoryDestination = null;
			}
	}
	
	/**
	 * An empty name counts as absent. Nothing is reset when the stored value is unchanged, which
	 * is detected from the previous value that remove or put returns.
	 */
	synchronized void changeRepository(Properties props)
	{
		String repDestinationName = props.getProperty("jco.destination.repository_destination");
		if (repDestinationName != null && repDestinationName.length() == 0)
			repDestinationName = null;
        if (repDestinationName == null) {
        	if(properties.remove("jco.destination.repository_destination") == null)
        		return;
        } else {
        	if (repDestinationName.equals(properties.put("jco.destination.repository_destination", repDestinationName)))
        		return;
        }
		resetRepository();
	}

	/**
	 * Changed and deleted destinations fail isValid. Monitors created earlier are told as well.
	 */
	void markChanged()
	{
		state = DestinationState.CHANGED;
		if (monitor != null) {
			monitor.markChanged();
		}
		if (repoDestMonitor != null) {
			repoDestMonitor.markChanged();
		}
	}

	void markDeleted()
	{
		state = DestinationState.DELETED;
		if (monitor != null) {
			monitor.markDeleted();
		}
		if (repoDestMonitor != null) {
			repoDestMonitor.markDeleted();
		}
	}

	/**
	 * Plain call without TID or queue name.
	 */
	void execute(AbapFunction fct) throws JCoException
	{
		execute(fct, null, null);
	}

  	
	/**
	 * Checks the password-change handler, tenant, validity and initialization in that order, then
	 * executes on a connection from the scope's Context. The connection is released even when
	 * execution fails.
	 */
	void execute(AbapFunction fct, String tid, String queueName) throws JCoException
  	{
    	if (isInPasswordChangeHandler())
    		throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
  		if (!this.isValid())
  			throw new JCoException(180, this.describeState());
  		if (!isInitialized)
    		initialize();
  		
  		Context ctx = sessionManager.getRuntimeContext(scopeType);

		// The trace carries the destination key, session and thread. It includes the tenant only
		// for a non-default context.
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ")
				.append(getDestinationName()).append(" with destinationID=").append(getDestinationID())
				.append(" executes ").append(fct.getName()).append(" in sessionID=")
				.append(ctx.sessionID).append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
        	if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(this.context))
         		sb.append(", tenant=").append(context.getTenant());

			Trace.fireTrace(8, sb.toString());
		}

  		ClientConnection conn = ctx.getConnection(this, false);
  		try { 
  			conn.execute(fct, tid, queueName, this);
  		} finally {
  			ctx.releaseConnection(this, conn);
  		}
  	}

  	/**
  	 * Same checks and connection handling as the function variant, for a function unit.
  	 */
  	void execute(AbapFunctionUnit unit) throws JCoException
  	{
    	if (isInPasswordChangeHandler())
    		throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordChangeHandler");
        
    	checkTenantContext();
  		if (!this.isValid())
  			throw new JCoException(180, this.describeState());
		if (!isInitialized)
			initialize();
  		
  		Context ctx = sessionManager.getRuntimeContext(scopeType);
  		ClientConnection conn = ctx.getConnection(this, false);
  		try { 
  			conn.execute(unit, this);
  		} finally {
  			ctx.releaseConnection(this, conn);
  		}
  	}
  	
	// reset/change password method
	// ------------------

	public void changePassword(String oldPassword, String newPassword) throws JCoException {

		// The user is taken from the logged-on attributes, else from the configured user; without
		// either it throws 136. The connection is requested with true as its second argument,
		// unlike the other call methods.
		if (isInPasswordChangeHandler())
			throw new JCoException(136,
					"Not allowed to invoke changePassword() while being in a PasswordChangeHandler");

		if (!this.isValid()) {
			throw new JCoException(180, this.describeState());
		}
		if (!isInitialized) {
			initialize();
		}

		String user = null;

		if (attributes != null) {
			user = attributes.getUser();
		}

		if (user == null || user.isEmpty()) {
			user = getUser();
		}

		if (user != null && !user.isEmpty()) {

			Context ctx = sessionManager.getRuntimeContext(scopeType);
			if(Trace.isOn(8)) {
				StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ").append(getDestinationName())
					.append(" with destinationID=").append(getDestinationID())
					.append(" executes changePassword()").append(" in sessionID=").append(ctx.sessionID)
					.append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));

					 if(!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(this.context)) {
						 sb.append(", tenant=").append(context.getTenant());
					 }
				
				Trace.fireTrace(8, sb.toString());
			}

			ClientConnection conn = ctx.getConnection(this, true);
			try {
				conn.changeBackendPassword(user, oldPassword, newPassword);
			} finally {
				ctx.releaseConnection(this, conn);
			}

		} else {
			throw new JCoException(136,
					"Not allowed to invoke changePassword() if no user is associated to the destination");
		}
	}

	/**
	 * Names the parent only when its name differs. It then appends the state description and
	 * traces the text.
	 */
	String describeState()
	{
        StringBuilder sb = new StringBuilder(128);
		sb.append("Destination ").append(name);
		if (parentDestination != null && !parentDestination.name.equals(name))
			sb.append(" is invalid because destination ").append(parentDestination.name);
		sb.append(state.describe());
		String errorMessage = sb.toString();
        if (Trace.isOn(4))
            Trace.fireTrace(4,"[JCoAPI] " + errorMessage);
        return errorMessage;
	}

    /**
     * Parses the value's toString. Null or unparsable input gives the default; for example, "abc"
     * for pool_capacity yields Integer.MIN_VALUE and therefore capacity 1.
     */
    static int getIntProperty(Properties props, String key, int defvalue)
    {
        Object value = props.get(key);
        if (value == null)
            return defvalue;
        try {
            return Integer.parseInt(value.toString());
        }
        catch (Exception ex) {
            return defvalue;
        }
    }

    /**
     * Long counterpart of getIntProperty with the same fallback rules.
     */
    static long getLongProperty(Properties props, String key, long defvalue)
    {
        Object value = props.get(key);
        if (value == null)
        	return defvalue;
        try {
            return Long.parseLong(value.toString());
        }
        catch (Exception ex) {
            return defvalue;
        }
    }

	/**
	 * Created once, after the tenant check, the validity check and initialization. A monitor held
	 * by the factory is preferred; otherwise a new RfcDestinationMonitor wraps the factory.
	 * Checked failures become JCoRuntimeException 106.
	 */
	public JCoDestinationMonitor getMonitor() {
		if (monitor == null) {
			ClientFactory factory = null;
			try {
				this.checkTenantContext();
				if (!this.isValid())
					throw new JCoRuntimeException(180, this.describeState());
				if (!isInitialized)
					initialize();
				factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true);
			} catch (JCoException ex) {
	            throw new JCoRuntimeException(106,
	            		new StringBuilder(80).append("Initialization of destination ").append(getDestinationName())
	            		.append(" failed.").toString(), ex);

			}
			monitor = factory.getDestinationMonitor();
			if (monitor == null)
				monitor = new RfcDestinationMonitor(factory);
		}
		return monitor;
	}

	/**
	 * Looks up the factory by repository key and returns null while none exists. Computing the key
	 * may set repLogonCheckFlags.
	 */
	public JCoDestinationMonitor getRepositoryDestinationMonitor() {
		if (repoDestMonitor == null) {
			if (!this.isValid())
				throw new JCoRuntimeException(180, this.describeState());
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context,
					this.getRepositoryKey());
			if (factory == null)
				return null;
			repoDestMonitor = factory.getDestinationMonitor();
			if (repoDestMonitor == null)
				repoDestMonitor = new RfcDestinationMonitor(factory);
		}
		return repoDestMonitor;
	}
	
	Context getCurrentContext()
	{
		return sessionManager.getRuntimeContext(scopeType);
	}

	/**
	 * Three-valued result: -1 when the property is unset, 1 for "1", and 0 for any other text.
	 */
	byte hasEntryAndSupportsTurboRepository()
    {
				final String isSupported = properties.getProperty("jco.destination.repository_roundtrip_optimization"); 
				if  (isSupported == null) 
					return -1;
				if (isSupported.equals("1"))
					return 1;
				return 0;
    }

    /**
     * Determine if cached values like <em>userId</em> or <em>systemID</em> can be assumed to be correct for
     * this destination or if every required value has to be read from the backend via a remote call.
     * 
     * @return <em>true</em> if the session is assumed to stay with the same backend system,<em>false</em> otherwise
     */
    @Override
    public boolean canUseCachedValues() {
    	// Sticky destinations always may use cached values. Otherwise types 'B' and 'b', and types
    	// '3' or 'N' with a message server host, return false. Example: a non-sticky type 'A'
    	// returns true.
    	return isSticky 
    			|| !(this.type == 'B' || this.type == 'b' || 
    					((this.type == '3' || this.type == 'N') && getMessageServerHost() != null));
    }

    @Override
	public String getConversationID()
	{
    	// Uses the connection the current Context holds under this destination's key. Without one,
    	// the placeholder "00000000" is returned.
    	Context ctx = getCurrentContext();
    	if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
        	if (destEntry != null) {
        		if (destEntry.conn != null)
        			return destEntry.conn.getConversationID();
        	}
    	}
		return "00000000";
	}

	@Override
	public String getInstanceNumber()
	{
    	// Same lookup as getConversationID, falling back to "<unknown>".
    	Context ctx = getCurrentContext();
    	if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
        	if (destEntry != null) {
        		if (destEntry.conn != null)
        			return destEntry.conn.getInstanceNumber();
        	}
    	}
		return "<unknown>";
	}

	@Override
	public String getPartnerHost()
	{
    	// Same lookup, falling back to "<unknown>".
    	Context ctx = getCurrentContext();
    	if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
        	if (destEntry != null) {
        		if (destEntry.conn != null)
        			return destEntry.conn.getPartnerHost();
        	}
    	}
		return "<unknown>";
	}

	@Override
	public InetAddress getPartnerInetAdress()
	{
        // Same lookup, but the fallback here is null.
        Context ctx = getCurrentContext();
        if(ctx != null) {
            Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
            if(destEntry != null) {
                if(destEntry.conn != null) {
                    return destEntry.conn.getPartnerInetAdress();
                }
            }
        }
        return null;
	}

	@Override
	public TenantContext getTenantContext() {
		return context;
	}

	SSLContext getSslContext() {
		return sslContext;
	}

	X509Certificate getClientCert() {
		return clientCert;
	}

	/**
	 * Returns the toString of any stored value, including non-String ones, and the default when
	 * the key is absent.
	 */
	static String getProperty(Properties props, String key, String defaultValue) {
		Object value = props.get(key);
		if (value != null) {
			return value.toString();
		} else {
			return defaultValue;
		}
	}

	static String getProperty(Properties props, String key) {
		Object value = props.get(key);
		if (value != null) {
			return value.toString();
		}
		return null;
	}
}
