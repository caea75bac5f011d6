/*
 * Describes one named RFC client destination built from a Properties set. setProperties normalizes
 * the pool and timeout settings and derives a connection type; a user identity and two cache keys,
 * a destination ID and a repository key, are then derived lazily from the same properties.
 * initialize() resolves the user, gets a client factory from the ConnectionManager and caches its
 * connection attributes. execute, ping, TID and unit calls initialize on demand, check the
 * configuration state, then borrow a connection from the runtime Context for the destination's
 * scope type and release it in a finally block. Per-scope clones share the parent's repository and
 * pick up the parent's CHANGED or DELETED state through isValid().
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.i18n.cp.ConvertXToC;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Default implementation of {@link JCoDestination}.
 */
public class RfcDestination extends InternalDestination implements JCoDestination, Cloneable {

	static final long serialVersionUID = 3001020130730L;

	
	/**
	 * Lifecycle of a destination's configuration. Only VALID lets calls proceed, and
	 * getStateErrorMessage turns each other state into an error text.
	 */
	static enum ConfigurationState {VALID, CHANGED, DELETED, CLONED};

	
	protected String name;
	/**
	 * Both key caches are reset to null by setUserId, because both keys can embed the derived user
	 * ID.
	 */
	private String destinationId = null;
	private String destinationRepositoryId = null;
	/**
	 * Set only at the end of a successful initialize(). Once it is true, setUserId throws.
	 * getAttributes resets it when the logon check is disabled.
	 */
	protected boolean isInitialized = false;
	protected Properties properties = null;
	protected ConnectionAttributes attributes = null;
	/**
	 * When this flag or the X.509 flag below is set, the next initialize() copies the current
	 * ticket or certificate into the factory's master properties and then clears the flag.
	 */
	protected transient boolean updateSSOTicket = false;
	protected transient boolean updateX509Certificate = false;
	protected transient BasicRepository repository = null;
	/**
	 * The pool and timeout values below are derived once in setProperties and are only read
	 * afterwards.
	 */
	protected int peakLimit;
	protected int capacity;
	protected long maxGetClientTime;
	protected long expirationTime;
	protected long expirationCheckPeriod;
	/**
	 * Null on a base destination. It is set on per-scope clones by getDestinationForScope and is
	 * passed to getRuntimeContext to pick the Context that hands out connections.
	 */
	String scopeType = null;
	RfcDestination parentDestination = null;
	InternalDestination repositoryDestination = null;
	/**
	 * Stays '?' until evaluateType runs. initialize() later overwrites it with the type held in
	 * the factory's master properties.
	 */
	char type = '?';
	private ConfigurationState state = ConfigurationState.VALID;
	boolean withCurrentUser = false;
	/**
	 * Volatile so the unlocked null check in getDestinationForScope sees a list published under
	 * the lock.
	 */
	volatile ArrayList<RfcDestination> scopeList = null;
	private transient RfcDestinationMonitor monitor = null;
	private transient RfcDestinationMonitor repoDestMonitor = null;
	
	
	/**
	 * setProperties runs before tracing so the trace shows the normalized properties, including
	 * the added destination name and provider.
	 */
	protected RfcDestination(String destName, Properties props, String propsProvider) {
		name = destName;
		setProperties(props, propsProvider);
		
		if (Trace.isOn(128)) {
			String strProps = Trace.bufferForConnectionProperties(properties).toString();
			Trace.fireTrace(128, new StringBuilder(45+strProps.length())
					.append("[JCoAPI] Create destination with properties: ").append(strProps).toString());
		}
	}

	
	protected RfcDestination(String destName, Properties props, String propsProvider, RfcDestination parent) {
		name = destName;
		setProperties(props, propsProvider);
		// A custom destination reuses the parent's repository object and scope type, so it
		// resolves function metadata and connections in the same scope.
		if (parent != null) {
			parentDestination = parent;
			repository = parent.repository;
			scopeType = parent.scopeType;
		}
		
		if (Trace.isOn(128)) {
			String strProps = Trace.bufferForConnectionProperties(properties).toString();
			Trace.fireTrace(128, new StringBuilder(56+strProps.length())
					.append("[JCoAPI] Create customized destination with properties: ").append(strProps).toString());
		}
	}

	
	/**
	 * The passed Properties object is kept and changed in place rather than copied. Example:
	 * pool_capacity unset and peak_limit unset both read as MIN_VALUE, giving capacity 1 and
	 * peakLimit MAX_VALUE. Capacity 5 with peak 3 raises peakLimit to 5. Capacity -2 is read into
	 * peakLimit as -2 before clamping, capacity becomes 0, peakLimit is raised to 0 and then
	 * becomes MAX_VALUE.
	 */
	final void setProperties(Properties props, String propertiesProvider) {
		if ("JRA".equals(propertiesProvider)) {
			// wrap the password as secure string unless it already looks like an encoded one
			String value = props.getProperty("jco.client.passwd");
			// Only values of at most 40 characters are wrapped, and a 24-character value whose
			// last two characters are '=' is left as it is.
			if (value != null && value.length() <= 40 && (value.length() != 24 || value.charAt(23) != '=' || value.charAt(22) != '=')) {
				props.put("jco.client.passwd", JCoRuntime.createSecureString(value));
			}
		}
		
		properties = props;
		expirationCheckPeriod = getLongProperty(properties, "jco.destination.expiration_check_period", 60000L);
		expirationTime = getLongProperty(properties, "jco.destination.expiration_time", 60000L);
		maxGetClientTime = getLongProperty(properties, "jco.destination.max_get_client_time", 30000L);
		// MIN_VALUE marks the setting as unset, so the peak_limit default below can follow the raw
		// capacity before it is clamped.
		capacity = getIntProperty(properties, "jco.destination.pool_capacity", Integer.MIN_VALUE);
		peakLimit = getIntProperty(properties, "jco.destination.peak_limit", capacity);

		if ( capacity == Integer.MIN_VALUE ) {
			capacity = 1;
		} else if ( capacity < 0 ) {
			capacity = 0;
		}

		if ( peakLimit != Integer.MIN_VALUE && peakLimit != 0 ) {

			if ( peakLimit < capacity ) {
				peakLimit = capacity;

				if ( peakLimit == 0 ) {
					peakLimit = Integer.MAX_VALUE;
				}
			}
		} else {
			peakLimit = Integer.MAX_VALUE;
		}

		// The name and provider are written into the same Properties, so they take part in equals,
		// hashCode and the masked getProperties output.
		properties.put("jco.client.destination", name);
		properties.put("propertiesProvider", propertiesProvider);
		
		// Drops any stale derived user ID. setUserId adds it back whenever a non-null ID is
		// determined.
		properties.remove("jco.destination.userid");
		
		evaluateType();
		
		withCurrentUser = "CURRENT_USER".equals(properties.get("jco.destination.auth_type"));
	}

	
	/**
	 * An explicit jco.client.type wins by its first character, except that 'E' without a tphost
	 * becomes 'R'. Otherwise the type is inferred from the first host key present, in the order
	 * mshost, ashost, tphost, tpname, and falls back to '3'. Example: with both mshost and ashost
	 * set and no type, the result is 'B'.
	 */
	protected void evaluateType() {
		String typeString = properties.getProperty("jco.client.type");
		if (typeString != null && typeString.length() > 0) {
			type = typeString.charAt(0);
			if (type == 'E' && !properties.containsKey("jco.client.tphost"))
				type = 'R';
			return;
		}
		if (properties.containsKey("jco.client.mshost"))
			type = 'B';
		else if (properties.containsKey("jco.client.ashost"))
			type = 'A';
		else if (properties.containsKey("jco.client.tphost"))
			type = 'E';
		else if (properties.containsKey("jco.client.tpname"))
			type = 'R';
		else
			type = '3';
	}

	
	/**
	 * Takes the first available identity in this order: user, alias_user, the SSO ticket's user,
	 * the certificate subject, external ID, the SNC marker, and "EXTERN" for 'R' or 'E' types. The
	 * result may be null. A ticket or certificate that cannot be parsed becomes a configuration
	 * JCoRuntimeException.
	 */
	protected void evaluateUserId() throws JCoRuntimeException {
		String userID;
		userID = properties.getProperty("jco.client.user");
		if (userID == null) {
			userID = properties.getProperty("jco.client.alias_user");
			if (userID == null) {
				
				userID = properties.getProperty("jco.client.mysapsso2");
				if (userID != null) {
					try {
						userID = getUserIdFromSSOTicket(userID);
					} catch (RuntimeException ex) {
						JCoRuntimeException jex = new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION",
							new StringBuilder("Invalid SSO ticket encountered at destination ")
							.append(getDestinationName()).toString(), ex);
						if (Trace.isOn(4))
							Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
						throw jex;
					}
				}
				if (userID == null) {
					
					userID = properties.getProperty("jco.client.x509cert");
					if (userID != null) {
						try {
							userID = getUserIdFromX509Certificate(userID);
						} catch (CertificateException ex) {
							JCoRuntimeException jex = new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION",
									new StringBuilder("Invalid X.509 certificate encountered at destination ")
									.append(getDestinationName()).append(" [").append(userID).append(']').toString(), ex);
							if (Trace.isOn(4))
								Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
							throw jex;
						} catch (RuntimeException ex) {
							JCoRuntimeException jex = new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION",
									new StringBuilder("Invalid X.509 certificate encountered at destination ")
									.append(getDestinationName()).append(" [").append(userID).append(']').toString(), ex);
							if (Trace.isOn(4))
								Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
							throw jex;
						}
					}
					if (userID == null) {
						
						String propval = properties.getProperty("jco.client.extid_type");
						if (propval != null) {
							userID = properties.getProperty("jco.client.extid_data");
							if (userID != null) {
								// An external ID of at most 40 characters is kept inline as
								// type=data. A longer one is replaced by "=#" plus its MD5 hash,
								// which bounds the ID length.
								if (userID.length() <= 40)
									userID = new StringBuilder(userID.length()+3).append(propval).append('=').append(userID).toString();
								else
									userID = new StringBuilder(44).append(propval).append("=#").append(Codecs.MD5.getMD5HashAsString(userID)).toString();
							}
						}
						if (userID == null) {
							propval = properties.getProperty("jco.client.snc_mode");
							// SNC mode "1" yields "SNCID" unless snc_sso is exactly "0"; an absent
							// snc_sso also yields "SNCID".
							if ("1".equals(propval)) {
								
								propval = properties.getProperty("jco.client.snc_sso");
								if (!"0".equals(propval))
									userID = "SNCID";
							}
							if (userID == null) {
								char destType = getType();
								if (destType == 'R' || destType == 'E') {
									
									userID = "EXTERN";
								}
							}
						}
					}
				}
			}
		}
		
		// A null result is stored too, which removes the userid property; setUserId throws if the
		// destination is already initialized.
		setUserId(userID);
	}

	
	/**
	 * Evaluation repeats on every call while the stored ID stays null, so a destination with no
	 * resolvable identity re-runs the whole chain each time.
	 */
	@Override
	String getUserId() throws JCoRuntimeException {
        if (super.getUserId() == null) {
            evaluateUserId();
        }
        return super.getUserId();
    }

	
	/**
	 * Resets both cached keys so the next getDestinationID or getRepositoryKey rebuilds them with
	 * the new ID.
	 */
	@Override
	void setUserId(String userID) {
		if (isInitialized)
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", 
					new StringBuilder(200).append("User ID \"").append(userID).append("\" cannot be set anymore after the destination with ID ")
					.append(destinationId).append(" has been initialized").toString());
		super.setUserId(userID);
		destinationId = null;
		destinationRepositoryId = null;
		if (userID != null)
			properties.put("jco.destination.userid", userID);
		else
			properties.remove("jco.destination.userid");
	}

	
	/**
	 * Decodes the Base64 ticket and reads four bytes at offset 1 as the code page name for the
	 * converter. From offset 5 it walks records of one id byte, a two-byte big-endian length and
	 * that many data bytes. Example: id 2 with length bytes 0x00 0x03 skips three bytes. The first
	 * record with id 1 is converted and its trailing blanks are cut. Reading past the array on a
	 * truncated ticket throws ArrayIndexOutOfBoundsException, which the caller wraps.
	 */
	private String getUserIdFromSSOTicket(String base64encodedTicket) {
		byte[] ticketBytes = Codecs.Base64.decode(base64encodedTicket);
		
        String cp = null;
		try {
	        cp = new String(ticketBytes, 1, 4, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
		}
		ConvertXToC conv = I18NConverters.getConvertXToC(cp);

		String userID = null;
		int id, len, idx;
		for (int off=5; off < ticketBytes.length;) {
			id = ticketBytes[off++];
	        len = ((ticketBytes[off++] & 0xFF) << 8) | (ticketBytes[off++] & 0xFF);
	        if (id != 1) {
		        off += len;
	        } else {
        		char[] buf = conv.ConvertArr(ticketBytes, off, off+len);
        		// The loop stops at index 0, so the first character is always kept.
        		for (idx=buf.length-1; idx>0; idx--) {
        			if (buf[idx] != ' ')
        				break;
        		}
        		userID = new String(buf, 0, idx+1);
	        	break;
	        }
		}
		
		// Null is returned when no id-1 record was found or the trimmed name is empty.
		if (userID == null || userID.length() == 0)
			return null;
		
		return userID;
	}

	
	/**
	 * The user ID is the certificate subject's distinguished name in the default String format of
	 * X500Principal.getName().
	 */
	private String getUserIdFromX509Certificate(String base64encodedCertificate) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bais = new ByteArrayInputStream(Codecs.Base64.decode(base64encodedCertificate));
		X509Certificate certificate = (X509Certificate)cf.generateCertificate(bais);
		String userID = certificate.getSubjectX500Principal().getName();
		
		if (userID == null || userID.length() == 0)
			return null;
		
		return userID;
	}

	
	/**
	 * Object.clone gives a shallow copy, so the clone shares the Properties, repository and
	 * monitor objects with this instance. The parent link always points to the root, and the clone
	 * starts with its own empty scope list. Its state is CLONED, so isValid() rejects it unless a
	 * caller such as getDestinationForScope sets the state afterwards.
	 */
	@Override
    public RfcDestination clone() {
		try {
			RfcDestination clone = (RfcDestination)super.clone();
			if (clone.parentDestination == null) 
				clone.parentDestination = this;
			clone.scopeList = null;
			clone.state = ConfigurationState.CLONED;
			return clone;
		} catch (CloneNotSupportedException cnse) {
			return null; 
		}
	}
	
	
	public String getDestinationName() {
		return name;
	}
	
	
	public char getType() {
		return type;
	}

	
	public String getSAPRouterString() {
		return properties.getProperty("jco.client.saprouter");
	}
	
	
	public String getApplicationServerHost() {
		return properties.getProperty("jco.client.ashost");
	}
	
	
	public String getGatewayHost() {
		return properties.getProperty("jco.client.gwhost");
	}
	
	
	public String getGatewayService() {
		return properties.getProperty("jco.client.gwserv");
	}
	
	
	public String getSystemNumber() {
		return properties.getProperty("jco.client.sysnr");
	}

	
	public String getLogonGroup() {
		return properties.getProperty("jco.client.group");
	}
	
	
	public String getMessageServerHost() {
		return properties.getProperty("jco.client.mshost");
	}
	
	
	public String getMessageServerService() {
		return properties.getProperty("jco.client.msserv");
	}
	
	
	public String getR3Name() {
		return properties.getProperty("jco.client.r3name");
	}

	
	public String getTPHost() {
		return properties.getProperty("jco.client.tphost");
	}

	
	public String getTPName() {
		return properties.getProperty("jco.client.tpname");
	}

	
	public String getSncLibrary() {
		return properties.getProperty("jco.client.snc_lib");
	}

	
	public String getSncMode() {
		return properties.getProperty("jco.client.snc_mode");
	}

	
	public String getSncMyName() {
		return properties.getProperty("jco.client.snc_myname");
	}

	
	public String getSncPartnerName() {
		return properties.getProperty("jco.client.snc_partnername");
	}

	
	public String getSncQOP() {
		return properties.getProperty("jco.client.snc_qop");
	}

	
	public String getSncSSO() {
		return properties.getProperty("jco.client.snc_sso");
	}

	
	public String getAliasUser() {
		return properties.getProperty("jco.client.alias_user");
	}

	
	public String getClient() {
		return properties.getProperty("jco.client.client");
	}

	
	public String getLanguage() {
		return properties.getProperty("jco.client.lang");
	}

	
	public String getUser() {
		return properties.getProperty("jco.client.user");
	}
	
	
	public String getAuthType() {
		return properties.getProperty("jco.destination.auth_type");
	}
	
	
	public String getRepositoryDestinationName() {
		return properties.getProperty("jco.destination.repository_destination");
	}
	
	
	/**
	 * Falls back from the repository user to user and then to alias_user. Unlike
	 * createDestinationRepositoryID, an empty repository user is returned as it is here.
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
	
	
	public String getLogonCheck() {
		return properties.getProperty("jco.client.lcheck");
	}

	
	public boolean usesSSOTicket() {
		return properties.containsKey("jco.client.mysapsso2");
	}

	
	public boolean usesX509Certificate() {
		return properties.containsKey("jco.client.x509cert");
	}

	
	public String getExternalIDData() {
		return properties.getProperty("jco.client.extid_data");
	}

	
	public String getExternalIDType() {
		return properties.getProperty("jco.client.extid_type");
	}

	
	public long getExpirationCheckPeriod() {
		return expirationCheckPeriod;
	}

	
	public long getExpirationTime() {
		return expirationTime;
	}

	
	public long getMaxGetClientTime() {
		return maxGetClientTime;
	}

	
	public int getPeakLimit() {
		return peakLimit;
	}

	
	public int getPoolCapacity() {
		return capacity;
	}

	
	/**
	 * Initializes on first use. When the partner release is missing and jco.client.lcheck is "0",
	 * the attributes are returned once but not kept, and isInitialized is reset so the next call
	 * initializes again.
	 */
	public ConnectionAttributes getAttributes() throws JCoException {
		if (attributes == null) {
			initialize();
			if (attributes.getPartnerRelease() == null && "0".equals(getLogonCheck())) {
				// attributes without logon check are incomplete and are not kept
				ConnectionAttributes returnAttributes = attributes;
				isInitialized = false;
				attributes = null;
				return returnAttributes;
			}
		}
		return attributes;
	}

	
	private static void appendUpper(StringBuilder buffer, String data) {
		int strlen = data.length();
		for (int i = 0; i < strlen; i++) {
			buffer.append(Character.toUpperCase(data.charAt(i)));
		}
	}

	/**
	 * Builds a key from the name and every property that shapes the logon session. Passwords are
	 * included only as an MD5 hash. Example: name ABC, client 001, user john, lang en and password
	 * p on an 'A' destination give "ABC|CONFIGURED_USER&001|JOHN|EN|" followed by the hash of p.
	 */
	private String createDestinationID() throws JCoRuntimeException {
		boolean isUserDefined = false;
		StringBuilder buffer = new StringBuilder(128);
		buffer.append(getDestinationName());
		
		buffer.append('|').append(withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");
		buffer.append('&');
		
		String tmp = properties.getProperty("jco.client.client");
		if (tmp != null)
			buffer.append(tmp);

		tmp = properties.getProperty("jco.client.user");
		if (tmp != null) {
			buffer.append('|');
			appendUpper(buffer, tmp);
			isUserDefined = true;
		}

		buffer.append('|');
		
		tmp = properties.getProperty("jco.client.lang");
		if (tmp != null)
			appendUpper(buffer, tmp);

		tmp = properties.getProperty("jco.client.alias_user");
		if (tmp != null) {
			buffer.append('|').append(tmp);
			isUserDefined = true;
		}

		// Registered and external server programs ('R', 'E') leave the password out of the key.
		char destType = getType();
		if (destType != 'R' && destType != 'E') {
			tmp = properties.getProperty("jco.client.passwd");
			if (tmp != null) {
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
			}
		}

		// Without an explicit user or alias, the derived identity and a marker for its source keep
		// destinations with different tickets or certificates apart.
		if (!isUserDefined) {
			
			tmp = getUserId();
			if (tmp != null)
				buffer.append('|').append(tmp);
			if (properties.containsKey("jco.client.mysapsso2")) {
				buffer.append("|SSO2");
			} else if (properties.containsKey("jco.client.x509cert")) {
				buffer.append("|X509");
			} else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
				buffer.append("|EXTID");
			}
		}
		
		// SNC settings enter the key only when snc_mode counts as true for JCoRuntime.toBoolean.
		if (JCoRuntime.toBoolean(properties.getProperty("jco.client.snc_mode"))) {
			buffer.append("|SNC");
			tmp = properties.getProperty("jco.client.snc_qop");
			if (tmp != null)
				buffer.append(tmp);
			buffer.append('|');
			
			tmp = properties.getProperty("jco.client.snc_partnername");
			if (tmp != null)
				buffer.append(tmp);
			
			tmp = properties.getProperty("jco.client.snc_myname");
			if (tmp != null)
				buffer.append('|').append(tmp);
			
			tmp = properties.getProperty("jco.client.snc_sso");
			if ("0".equals(tmp)) {
				buffer.append("|WOSSO");
			}
		}
		
		tmp = properties.getProperty("jco.client.codepage");
		if (tmp != null)
			buffer.append("|CP").append(tmp);
		
		tmp = properties.getProperty("jco.client.pcs");
		if (tmp != null)
			buffer.append("|PCS").append(tmp);
		
		tmp = properties.getProperty("jco.client.delta");
		if ("0".equals(tmp))
			buffer.append("|DM0");
		
		tmp = properties.getProperty("jco.client.use_sapgui");
		if (tmp != null && !tmp.equals("0"))
			buffer.append("|GUI").append(tmp);
		
		if (JCoRuntime.toBoolean(properties.getProperty("jco.client.abap_debug")))
			buffer.append("|DBG");
		
		if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
			buffer.append("|TRC");
		
		tmp = properties.getProperty("jco.client.cpic_trace");
		if ( tmp != null && !tmp.equals("-1") )
			buffer.append("|CPIC").append(tmp);
		
		return buffer.toString();
	}
	
	/**
	 * Follows createDestinationID, with these differences. A non-empty repository.user replaces
	 * user, alias and password with the repository user and password. repository.snc_mode
	 * overrides snc_mode. use_sapgui and abap_debug are left out. The key ends in "&REP", so it
	 * never equals a plain destination ID.
	 */
	private String createDestinationRepositoryID() throws JCoRuntimeException {
		boolean isUserDefined = false;
		StringBuilder buffer = new StringBuilder(128);
		buffer.append(getDestinationName());
		
		String repUser = properties.getProperty("jco.destination.repository.user");
		if (repUser != null && repUser.length() == 0)
			repUser = null;
		// CURRENT_USER applies only when no repository user is configured, because a repository
		// user is a fixed identity.
		buffer.append('|').append(repUser == null && withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");
		buffer.append('&');
		
		String tmp = properties.getProperty("jco.client.client");
		if (tmp != null)
			buffer.append(tmp);

		tmp = repUser != null ? repUser : properties.getProperty("jco.client.user");
		if (tmp != null) {
			buffer.append('|');
			appendUpper(buffer, tmp);
			isUserDefined = true;
		}

		buffer.append('|');
		
		tmp = properties.getProperty("jco.client.lang");
		if (tmp != null)
			appendUpper(buffer, tmp);

		if (repUser == null) {
			tmp = properties.getProperty("jco.client.alias_user");
			if (tmp != null) {
				buffer.append('|').append(tmp);
				isUserDefined = true;
			}
			
			tmp = properties.getProperty("jco.client.passwd");
			if (tmp != null) {
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
			}
			
			if (!isUserDefined) {
				
				tmp = getUserId();
				if (tmp != null)
					buffer.append('|').append(tmp);
				if (properties.containsKey("jco.client.mysapsso2")) {
					buffer.append("|SSO2");
				} else if (properties.containsKey("jco.client.x509cert")) {
					buffer.append("|X509");
				} else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
					buffer.append("|EXTID");
				}
			}
		} else {
			tmp = properties.getProperty("jco.destination.repository.passwd");
			if (tmp != null)
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
		}
		
		tmp = properties.getProperty("jco.destination.repository.snc_mode");
		if (tmp == null || tmp.length() == 0)
			tmp = properties.getProperty("jco.client.snc_mode");
		if (JCoRuntime.toBoolean(tmp)) {
			buffer.append("|SNC");
			tmp = properties.getProperty("jco.client.snc_qop");
			if (tmp != null)
				buffer.append(tmp);
			buffer.append('|');
			
			tmp = properties.getProperty("jco.client.snc_partnername");
			if (tmp != null)
				buffer.append(tmp);
			
			tmp = properties.getProperty("jco.client.snc_myname");
			if (tmp != null)
				buffer.append('|').append(tmp);
			
			tmp = properties.getProperty("jco.client.snc_sso");
			// A dedicated repository user always adds WOSSO, the same marker createDestinationID
			// adds when snc_sso is "0".
			if (repUser != null || "0".equals(tmp)) {
				buffer.append("|WOSSO");
			}
		}
		
		tmp = properties.getProperty("jco.client.codepage");
		if (tmp != null)
			buffer.append("|CP").append(tmp);
		
		tmp = properties.getProperty("jco.client.pcs");
		if (tmp != null)
			buffer.append("|PCS").append(tmp);
		
		tmp = properties.getProperty("jco.client.delta");
		if ("0".equals(tmp))
			buffer.append("|DM0");
		
		if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
			buffer.append("|TRC");
		
		tmp = properties.getProperty("jco.client.cpic_trace");
		if ( tmp != null && !tmp.equals("-1") )
			buffer.append("|CPIC").append(tmp);
		
		buffer.append("&REP");
		
		return buffer.toString();
	}
	
	/**
	 * Lazy and unsynchronized. Two threads may both build the key, but they get equal strings as
	 * long as the properties do not change.
	 */
	public String getDestinationID() {
		if (destinationId == null)
			destinationId = createDestinationID();
		return destinationId;
	}
	
	String getRepositoryKey() {
		if (destinationRepositoryId == null)
			destinationRepositoryId = createDestinationRepositoryID();
		return destinationRepositoryId;
	}
	
	String getScopeType() {
		return scopeType;
	}

	/**
	 * The steps run in order: resolve the user, get the factory and its attributes, take the type
	 * from the factory, push any pending ticket or certificate update, then set the flag. A
	 * failure at any step throws before the flag is set, so the next call retries from the start.
	 */
	protected void initialize() throws JCoException {
		if (isInitialized)
			return;

		try {
			// A null identity and a failure while deriving it both become a JCoException, and the
			// cached destination ID is dropped either way.
			if (getUserId() == null) {
				destinationId = null;
				JCoException jex = new JCoException(101, "JCO_ERROR_CONFIGURATION", 
						new StringBuilder(120).append("Initialization of destination ").append(getDestinationName()).append(" failed: ")
						.append(withCurrentUser? "No current user identity is provided" : "No user identity is configured").toString());
				if (Trace.isOn(2))
					Trace.fireTrace(2, jex);
				throw jex;
			}
		} catch (JCoRuntimeException ex) {
			destinationId = null;
			JCoException jex = new JCoException(101, "JCO_ERROR_CONFIGURATION", 
					new StringBuilder(130).append("Initialization of destination ").append(getDestinationName()).append(" failed: The")
					.append(withCurrentUser? " current " : ' ').append("user identity cannot be determined").toString());
			if (Trace.isOn(2))
				Trace.fireTrace(2, jex);
			throw jex;
		}

		ClientFactory factory = null;
		try {
			factory = ConnectionManager.getConnectionManager().getFactory(this, false, true);
			attributes = factory.getAttributes();
			// The factory's master type replaces the one from evaluateType, so getType() may
			// change after initialization.
			type = factory.master.properties.getProperty("jco.client.type").charAt(0);
        } catch (JCoException ex) {
            JCoException jex = new JCoException(ex.getGroup(), ex.getKey(), 
            		new StringBuilder(150).append("Initialization of destination ").append(getDestinationName()).append(" failed: ")
            		.append(ex.getMessage()).toString(), ex);
			if (Trace.isOn(2))
				Trace.fireTrace(2, jex);
            throw jex;
        }
		// The factory's master properties are used for its connections, so a changed ticket only
		// takes effect after it is copied there.
		if (updateSSOTicket) {
			String propval = properties.getProperty("jco.client.mysapsso2");
			if (propval != null)
				factory.master.properties.put("jco.client.mysapsso2", propval);
			else
				factory.master.properties.remove("jco.client.mysapsso2");
			updateSSOTicket = false;
		}
		if (updateX509Certificate) {
			String propval = properties.getProperty("jco.client.x509cert");
			if (propval != null)
				factory.master.properties.put("jco.client.x509cert", propval);
			else
				factory.master.properties.remove("jco.client.x509cert");
			updateX509Certificate = false;
		}
		isInitialized = true;
	}

	/**
	 * Runs under the instance lock. A child whose repository destination is unset or is its parent
	 * adopts the parent's repository. If that is still null, the repository is fetched from the
	 * repository manager, and it is written back to the parent only in the adopting case.
	 */
	private void initRepository() throws JCoException {
		synchronized (this) {
			if (repository == null) {
				boolean assignParentDestinationRepository = false;
				if (parentDestination != null && (repositoryDestination == null || repositoryDestination == parentDestination)) {
					repository = parentDestination.repository;
					assignParentDestinationRepository = true;
				}
				if (repository == null) {
					InternalDestination repDestination = getRepositoryDestination();
					if (repDestination != null) {
						repository = JCoRuntimeFactory.getRuntime().getRepositoryManager().getRepository(repDestination);
						if (assignParentDestinationRepository && repository != null)
							parentDestination.repository = repository;
					}
					if (Trace.isOn(128)) {
						StringBuilder buffer = new StringBuilder(200);
						buffer.append("[JCoAPI] RfcDestination.getRepository() on destination ").append(getDestinationName());
						if (repository != null) {
							buffer.append(" allocated repository ").append(repository.getName());
						} else {
							buffer.append(" failed to allocate a repository");
						}
						if (repDestination != null && repDestination != this)
							buffer.append(" from repository destination ").append(repDestination.getDestinationName());
						Trace.fireTrace(128, buffer.toString());
					}
				}
			}
		}
	}

	/**
	 * Uses a factory requested with the first flag true, unlike initialize. On failure the cached
	 * repository key is dropped so the next call rebuilds it.
	 */
	String getSystemID() throws JCoException {
		try {
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(this, true, true);
			return factory.getAttributes().getSystemID();
		} catch (JCoException ex) {
			destinationRepositoryId = null;
			JCoException jex = new JCoException(ex.getGroup(),  ex.getKey(),
					new StringBuilder(160).append("Initialization of repository destination ").append(getDestinationName())
					.append(" failed: ").append(ex.getMessage()).toString(), ex);
			if (Trace.isOn(2))
				Trace.fireTrace(2, jex);
			throw jex;
		}
	}

	
	/**
	 * Returns a masked copy. Passwords become "<secret>". A ticket or certificate of 25 characters
	 * or more keeps its first 16 and last 4 characters around an ellipsis; a 30-character ticket
	 * shows 16 + 1 + 4 = 21 characters. External ID data of 15 characters or more keeps its first
	 * 6 and last 4.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		props.putAll(properties);
		String value = props.getProperty("jco.client.passwd"); 
		if (value != null && value.length() > 0)
			props.put("jco.client.passwd", "<secret>");
		value = props.getProperty("jco.destination.repository.passwd"); 
		if (value != null && value.length() > 0)
			props.put("jco.destination.repository.passwd", "<secret>");
		value = props.getProperty("passwd"); 
		if (value != null && value.length() > 0)
			props.put("passwd", "<secret>");
		value = props.getProperty("PASSWD"); 
		if (value != null && value.length() > 0)
			props.put("PASSWD", "<secret>");
		value = props.getProperty("jco.client.mysapsso2"); 
		if (value != null && value.length() > 0)
			props.put("jco.client.mysapsso2", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16)).append('\u2026').append(value.substring(value.length() - 4)).toString());
		value = props.getProperty("jco.client.x509cert"); 
		if (value != null && value.length() > 0)
			props.put("jco.client.x509cert", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16)).append('\u2026').append(value.substring(value.length() - 4)).toString());
		value = props.getProperty("jco.client.extid_data"); 
		if (value != null && value.length() > 0) 
			props.put("jco.client.extid_data", value.length() < 15 ? "<secret>" : new StringBuilder(11).append(value.substring(0, 6)).append('\u2026').append(value.substring(value.length() - 4)).toString());
		
		return props;
	}

	
	/**
	 * Unmasked copy of the Properties, used when createCustomDestination builds a new destination
	 * from this configuration.
	 */
	Properties getAllProperties() {
		return (Properties)properties.clone();
	}

	
	/**
	 * The state is left out of the hash code but included in equals. Equal destinations still hash
	 * alike, because equality requires the same name and properties.
	 */
	@Override
    public int hashCode() {
		return name.hashCode() ^ properties.hashCode();
	}

	
	@Override
    public boolean equals(Object destination) {
		if (destination == this)
			return true;
		if (destination instanceof RfcDestination) {
			RfcDestination rfcDestination = (RfcDestination)destination;
			return name.equals(rfcDestination.name) && properties.equals(rfcDestination.properties) && state.equals(rfcDestination.state);
		}
		return false;
	}

	
	/**
	 * A destination that is not VALID fails before any repository lookup.
	 */
	public BasicRepository getRepository() throws JCoException {
		if (repository == null) {
			if (!isValid()) {
				throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());
			}
			initRepository();
		}
		return repository;
	}

	
	/**
	 * A named repository destination is looked up in the manager; it must be an
	 * InternalDestination and must not be of type 'R' or 'E'. Without a name, this destination
	 * serves as its own repository destination unless it is itself 'R' or 'E'. If the manager
	 * returns null, nothing is cached and the lookup repeats on the next call.
	 */
	InternalDestination getRepositoryDestination() throws JCoException {
		if (repositoryDestination == null) {
			String repDestinationName = properties.getProperty("jco.destination.repository_destination");
			if (repDestinationName != null) {
				JCoDestination dest = JCoDestinationManager.getDestination(repDestinationName);
				if (dest != null) {
					char destType = dest.getType();
					if (destType == 'R' || destType == 'E') {
						JCoException jex = new JCoException(101, "JCO_ERROR_CONFIGURATION", 
							new StringBuilder(250).append("Invalid configuration for destination ").append(name).append(". Its repository destination ")
								.append(repDestinationName).append(" refers to ").append(destType == 'R' ? "a registered" : "an external")
								.append(" RFC server program but needs to target an SAP AS ABAP system instead.").toString());
						if (Trace.isOn(4))
							Trace.fireTrace(4, jex);
						throw jex;
					}
					if (!(dest instanceof InternalDestination))
						throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
								"Unsupported class "+dest.getClass().getName()+" encountered when getting destination "+repDestinationName);
					repositoryDestination = (InternalDestination)dest;
				}
			} else {
				char destType = getType();
				if (destType == 'R' || destType == 'E') {
					JCoException jex = new JCoException(101, "JCO_ERROR_CONFIGURATION", 
							new StringBuilder(240).append("Invalid configuration for destination ").append(name).append(". The destination refers to ")
							.append(destType == 'R' ? "a registered" : "an external")
							 .append(" RFC server program and is lacking an additional repository destination property for targeting an SAP AS ABAP system.").toString());
					if (Trace.isOn(4))
						Trace.fireTrace(4, jex);
					throw jex;
				}
				repositoryDestination = this;
			}
		}
		return repositoryDestination;
	}

	
	@Override
    public String toString() {
		// Uses the masked copy, so secrets do not appear in the text.
		String strProps = getProperties().toString();
		return new StringBuilder(30+strProps.length()+(name != null ? name.length() : 4))
			.append("Destination ").append(name).append(" with properties: ").append(strProps).toString();
	}
	
	
	
	/**
	 * The custom destination is always named after the root destination, "custom_" plus its name.
	 * A per-scope clone passes its parent and its own scope type along.
	 */
	public RfcCustomDestination createCustomDestination() {
		if (isInPasswordChangeHandler()) {
			throw new JCoRuntimeException(136, "Not allowed to invoke createCustomDestination() while being in a PasswordHandler");
		}
		RfcCustomDestination dest = null;
		if (parentDestination == null) {
			dest = new RfcCustomDestination(new StringBuilder(name.length()+7).append("custom_").append(name).toString(), getAllProperties(), this);
		} else {
			dest = new RfcCustomDestination(new StringBuilder(parentDestination.name.length()+7).append("custom_").append(parentDestination.name).toString(),
					getAllProperties(), parentDestination, scopeType);
		}
		return dest;
	}
	
	
	
	public void confirmTID(String tid) throws JCoException {
		if (isInPasswordChangeHandler())
			throw new JCoException(136, "Not allowed to invoke confirmTID() while being in a PasswordHandler");
		if (!isInitialized)
			initialize();
		ClientConnection client = null;
		// The Context for this scope type hands out the connection. releaseConnection runs in the
		// finally block even when getConnection threw and client is still null.
		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.confirmTID(tid);
		} finally {
			ctx.releaseConnection(this, client);
		}
	}
	
	
	
	/**
	 * Follows the same initialize, connect and release sequence as confirmTID, but skips the
	 * isValid() check that ping and execute perform.
	 */
	public String createTID() throws JCoException {
		if (isInPasswordChangeHandler())
			throw new JCoException(136, "Not allowed to invoke createTID() while being in a PasswordHandler");
		if (!isInitialized)
			initialize();
		ClientConnection client = null;
		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		String tid = null;
		try {
			client = ctx.getConnection(this, false);
			tid = client.createTID();
		} finally {
			ctx.releaseConnection(this, client);
		}
		return tid;
	}


    public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
        if (isInPasswordChangeHandler())
			throw new JCoException(136, "Not allowed to invoke confirmFunctionUnit() while being in a PasswordHandler");
		if (!isInitialized)
			initialize();
		ClientConnection client = null;
		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.confirmUnitID(unitIdentifier);
		} finally {
			ctx.releaseConnection(this, client);
		}
	}

    
    /**
     * Calls the static function template through execute(), which performs the initialization,
     * state and password-handler checks.
     */
    public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
    	AbapFunctionTemplate getStateT = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate();
    	AbapFunction getState = getStateT.getFunction();
    	
    	getState.getImportParameterList().setValue("UNIT_ID", unitIdentifier.getIDAsBytes());        
        
		int unitKind = 1409196103; // unit kind for bgRFC units
    	if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T) {
    		unitKind = 1409196105; // unit kind for tRFC units
    	}
		getState.getImportParameterList().setValue("UNIT_KIND", unitKind);
        execute(getState);
        
        // ROLLED_BACK also covers any server state code not listed below.
        JCoFunctionUnitState unitState = JCoFunctionUnitState.ROLLED_BACK;        
        int srvState = getState.getExportParameterList().getInt("STATE");
        switch (srvState) {
            //BGRFC_UNIT_INPROCESS
            case 22201 : unitState = JCoFunctionUnitState.IN_PROCESS; break;
            //BGRFC_UNIT_COMMITTED
            case 22202 : unitState = JCoFunctionUnitState.COMMITTED; break;
            //BGRFC_UNIT_CONFIRMED   
            case 22203 : unitState = JCoFunctionUnitState.CONFIRMED; break;
            //BGRFC_UNIT_NOTFOUND
            case 22206 : unitState = JCoFunctionUnitState.NOT_FOUND; break;
            //BGRFC_UNIT_ROLLEDBACK
            default    : unitState = JCoFunctionUnitState.ROLLED_BACK; break;
        }

        return unitState;
	}

    
	/**
	 * Same sequence as execute: initialize, check the state, then borrow and release a connection
	 * of this scope.
	 */
	public void ping() throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136, "Not allowed to invoke ping() while being in a PasswordHandler");
		}
		if (!isInitialized)
			initialize();
		if (!isValid())
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());

		ClientConnection client = null;
		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.ping();
		} finally {
			ctx.releaseConnection(this, client);
		}
	}

	
	/**
	 * Reading the parent's state also stores it in this instance. Example: after the parent's
	 * markChanged(), the child's next isValid() sets the child to CHANGED and returns false, and
	 * the child stays in that state afterwards.
	 */
	public boolean isValid() {
		if (state != ConfigurationState.VALID) {
			return false;
		}
		if (parentDestination != null) {
			state = parentDestination.state;
			return state == ConfigurationState.VALID;
		}
		return true;
	}
	
	/**
	 * Returns the one clone per scope type, creating it on demand. The first scan runs without the
	 * lock and a second scan runs under the lock before a clone is added, so concurrent callers
	 * for the same scope get the same instance. The new clone's state is copied from this
	 * destination, replacing CLONED.
	 */
	RfcDestination getDestinationForScope(String aScopeType) {
		ArrayList<RfcDestination> localList = scopeList;
		RfcDestination destForScope = null;
		if (localList == null) {
			synchronized (this) {
				localList = scopeList;
				if (localList == null) {
					scopeList = new ArrayList<RfcDestination>();
				}
			}
		}
		RfcDestination dest = null;
		int len = scopeList.size();
		for (int i = 0; i < len; ++i) {
			dest = scopeList.get(i);
			if (dest != null && aScopeType.equals(dest.scopeType)) {
				destForScope = dest;
				break;
			}
		}
		if (destForScope == null) {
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
					destForScope = clone();
					destForScope.scopeType = aScopeType;
					destForScope.state = state;
					scopeList.add(destForScope);
				}
			}
		}
		return destForScope;
	}
	
	/**
	 * Clears the repository on this destination and on every per-scope clone, so the next
	 * getRepository() resolves it again.
	 */
	synchronized void resetRepository() {
		repository = null;
		repositoryDestination = null;
		if (scopeList != null) {
			for (RfcDestination dest: scopeList) {
				dest.repository = null;
				dest.repositoryDestination = null;
			}
		}
	}

	/**
	 * Cached monitors are told as well. Per-scope clones and children see the change through
	 * isValid(), which reads the parent's state.
	 */
	void markChanged() {
		state = ConfigurationState.CHANGED;
		if (monitor != null)
			monitor.markChanged();
		if (repoDestMonitor != null)
			repoDestMonitor.markChanged();
	}
	
	void markDeleted() {
		state = ConfigurationState.DELETED;
		if (monitor != null)
			monitor.markDeleted();
		if (repoDestMonitor != null)
			repoDestMonitor.markDeleted();
	}
	
	@Override
	void execute(AbapFunction fct) throws JCoException {
		execute(fct, null, null);
	}

	/**
	 * Fails fast inside a password handler, then initializes, checks the state and runs the
	 * function on a connection of this scope. The tid and queueName values are passed through to
	 * the connection.
	 */
	@Override
	void execute(AbapFunction fct, String tid, String queueName) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordHandler");
		}
		if (!isInitialized)
			initialize();
		if (!isValid())
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());

		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		// The destination ID in the trace forces getDestinationID() to build and cache the key.
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ").append(name).append(" destinationID=").append(getDestinationID())
				.append(" executes ").append(fct.getName()).append(" sessionID=").append(ctx.sessionID)
				.append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
			Trace.fireTrace(8, sb.toString());
		}

		ClientConnection conn = null;
		try {
			conn = ctx.getConnection(this, false);
			conn.execute(fct, tid, queueName, this);
		} finally {
			ctx.releaseConnection(this, conn);
		}
	}

	@Override
	void execute(AbapFunctionUnit unit) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordHandler");
		}
		if (!isInitialized)
			initialize();
		if (!isValid())
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());

		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		
		ClientConnection conn = null;
		try {
			conn = ctx.getConnection(this, false);
			conn.execute(unit, this);
		} finally {
			ctx.releaseConnection(this, conn);
		}
	}

	
	/**
	 * Requests the connection with the second flag true, unlike the other calls, and changes the
	 * password of the configured jco.client.user.
	 */
	public void changePassword(String oldPassword, String newPassword) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136, "Not allowed to invoke changePassword() while being in a PasswordHandler");
		}
		if (!isInitialized)
			initialize();
		if (!isValid())
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());
		Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ").append(name).append(" destinationID=").append(getDestinationID())
				.append(" executes changePassword() sessionID=").append(ctx.sessionID)
				.append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
				Trace.fireTrace(8, sb.toString());
		}

		ClientConnection conn = null;
		try {
			conn = ctx.getConnection(this, true);
			conn.changeBackendPassword(getUser(), oldPassword, newPassword);
		} finally {
			ctx.releaseConnection(this, conn);
		}
	}

	/**
	 * Mentions the parent only when its name differs from this one. Each message is also traced.
	 */
	String getStateErrorMessage() {
		StringBuilder buf = new StringBuilder(128).append("Destination ").append(name); 
		if (parentDestination != null && !parentDestination.name.equals(name))
			buf.append(" is invalid because destination ").append(parentDestination.name);
		switch (state) {
		case CHANGED:
			buf.append(" was changed. Refresh the destination instance with the JCoDestinationManager.");
			break;
		case DELETED:
			buf.append(" was removed. Check the destination configuration.");
			break;
		case CLONED:
			buf.append(" was cloned. This is not allowed.");
			break;
		case VALID:
			buf.append(" is illegally still valid. This is an internal error.");
			break;
		default:
			buf.append(" is invalid. It cannot be used anymore.");
		}
		String errorMessage = buf.toString();
		if (Trace.isOn(4))
			Trace.fireTrace(4, "[JCoAPI] "+errorMessage);
		return errorMessage;
	}
	
	/**
	 * Any parse failure returns the default; Integer.parseInt does not trim, so " 5" also yields
	 * the default.
	 */
	static int getIntProperty(Properties props, String key, int defvalue) {
		Object value = props.get(key);
		if (value == null)
			return defvalue;
		int result;
		try {
			result = Integer.parseInt(value.toString());
		} catch (Exception ex) {
			return defvalue;
		}
		return result;
	}
	
	static long getLongProperty(Properties props, String key, long defvalue) {
		Object value = props.get(key);
		if (value == null)
			return defvalue;
		long result;
		try {
			result = Long.parseLong(value.toString());
		} catch (Exception ex) {
			return defvalue;
		}
		return result;
	}
	
	
	/**
	 * Initializes and checks the state first, and reports any JCoException as a runtime resource
	 * error. It prefers the monitor the factory already holds and creates one only when the
	 * factory has none.
	 */
	public JCoDestinationMonitor getMonitor() {
		if (monitor == null) {
			ClientFactory factory = null;
			try {
				if (!isInitialized)
					initialize();
				if (!isValid())
					throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());
				factory = ConnectionManager.getConnectionManager().getFactory(this, false, true);
	        } catch (JCoException ex) {
				throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", 
						new StringBuilder(80).append("Initialization of destination ").append(getDestinationName()).append(" failed.").toString(), ex);
	        }
			monitor = factory.getDestinationMonitor();
			if (monitor == null)
				monitor = new RfcDestinationMonitor(factory);
		}
		return monitor;
	}
	
	
	
	/**
	 * Looks up an existing factory by repository key. The method returns null without caching when
	 * no factory exists yet, so a later call can still find one.
	 */
	public JCoDestinationMonitor getRepositoryDestinationMonitor() {
		if (repoDestMonitor == null) {
			if (!isValid())
				throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", getStateErrorMessage());
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(getRepositoryKey());
			if (factory == null)
				return null;
			repoDestMonitor = factory.getDestinationMonitor();
			if (repoDestMonitor == null)
				repoDestMonitor = new RfcDestinationMonitor(factory);
		}
		return repoDestMonitor;
	}

	Context getCurrentContext() {
		return JCoRuntimeFactory.getRuntime().getRuntimeContext(scopeType);
	}
	
	@Override
	Boolean supportsTurboRepository() {
		// Tri-state result: null when the property is unset, true only for "1", false for any
		// other value.
		String isSupported = properties.getProperty("jco.destination.repository_roundtrip_optimization");
		if (isSupported == null)
			return null;
		if (isSupported.equals("1"))
			return true;
		else
			return false;
	}
	
	/**
	 * Checks whether this destination can use cached attribute values instead of
	 * fetching {@link #getAttributes()} on demand.
	 * 
	 * Destinations connecting via an SAP Message Server or SAP Logon Group cannot.
	 * 
	 * @return <code>true</code> if cached values can be used
	 */
	@Override
	public boolean canUseCachedValues() {
		// Type 'B' is inferred from an mshost, so type '3' with a message server host arises only
		// from an explicit jco.client.type.
		return type != 'B' && type != 'b'  
			&& (type != '3' || getMessageServerHost() == null);
	}

	/**
	 * Reads the connection this destination holds in the current Context, looked up by destination
	 * ID, and returns "00000000" when there is none.
	 */
	@Override
	public String getConversationID() {
		Context ctx = getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				return destEntry.conn.getConversationID();
			}
		}
		return "00000000";
	}

	/**
	 * Same lookup as getConversationID, with "<unknown>" when no connection is held.
	 */
	@Override
	public String getInstanceNumber() {
		Context ctx = getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				return destEntry.conn.getInstanceNumber();
			}
		}
		return "<unknown>";
	}

	@Override
	public String getPartnerHost() {
		Context ctx = getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				return destEntry.conn.getPartnerHost();
			}
		}
		return "<unknown>";
	}
}
