/*
 * Represents one configured client destination: it reads pool, type and identity settings from a
 * Properties object, builds cache keys from them, and sends calls to the backend through the
 * shared session manager. Initialization is lazy: it resolves the user identity, gets a client
 * factory from the connection manager and stores that factory's connection attributes. Each
 * execute, ping, TID or unit call first initializes, then borrows a connection from the runtime
 * context of its scope and releases it in a finally block. Scoped and custom copies point to a
 * parent whose state and repository they take over, and the repository is resolved lazily through
 * a separate repository destination.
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
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Cloneable so that getDestinationForScope can make per-scope copies; clone() gives each copy its
 * own scope list and the CLONED state.
 */
public class RfcDestination extends InternalDestination implements JCoDestination, Cloneable {

	static final long serialVersionUID = 3001020130730L;

	/**
	 * Shared by every instance; each method that uses a connection asks it for the runtime Context
	 * of this destination's scopeType.
	 */
	private static AbstractSessionManager sessionManager = JCoRuntimeFactory.getRuntime().getSessionManager();

	protected String name;

	// Derived from the properties and cached; reset whenever the user ID is set
	private String destinationId = null;

	// Derived from the properties and cached; reset whenever the user ID is set
	private String destinationRepositoryId = null;

	/**
	 * Set only at the end of a successful initialize(). While it is true, setUserId throws and the
	 * public calls skip initialization; getAttributes may clear it again.
	 */
	protected boolean isInitialized = false;

	protected Properties properties = null;

	protected ConnectionAttributes attributes = null;

	/**
	 * Pending flags read by initialize(). When one is set, the current SSO ticket or certificate
	 * property is copied into the factory's master properties, or removed there if absent, and the
	 * flag is cleared.
	 */
	protected transient boolean updateSSOTicket = false;

	protected transient boolean updateX509Certificate = false;

	protected transient BasicRepository repository = null;

	/**
	 * Normalized by setProperties: capacity ends at 0 or more, and peakLimit ends no lower than
	 * capacity, or at Integer.MAX_VALUE when it is unlimited.
	 */
	protected int peakLimit;

	protected int capacity;

	protected long maxGetClientTime;

	protected long expirationTime;

	protected boolean checkPooledConnection;

	protected long expirationCheckPeriod;

	// destination extensions for scoping
	String scopeType = null;

	/**
	 * Set for scoped and custom copies. isValid copies its state, initRepository may share its
	 * repository, and describeState names it when the names differ.
	 */
	RfcDestination parentDestination = null;

	/**
	 * Cached result of getRepositoryDestination; resetRepository clears it, so the next lookup
	 * resolves the name again.
	 */
	InternalDestination repositoryDestination = null;

	/**
	 * '?' until evaluateType runs from setProperties; initialize later overwrites it with the
	 * first character of the factory's jco.client.type.
	 */
	char type = '?';

	boolean withCurrentUser = false;

	boolean isSticky = false;

	/**
	 * Volatile so that the unsynchronized first read in getDestinationForScope sees a fully
	 * published list; entries are added only under the instance lock.
	 */
	volatile ArrayList<RfcDestination> scopeList = null;

	private transient RfcDestinationMonitor monitor = null;

	private transient RfcDestinationMonitor repoDestMonitor = null;

	TenantContext context;

	/**
	 * Stores the property object, derives pool limits, type and flags from it, then traces the
	 * properties at level 16 through Trace's formatting helper.
	 */
	protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider) {
		this.context = context;
		name = destName;
		setProperties(props, propsProvider);

		if (Trace.isOn(16)) {
			String strProps = Trace.bufferForConnectionProperties(this.properties).toString();
			StringBuilder builder = new StringBuilder(45 + strProps.length())
					.append("[JCoAPI] Create destination with properties: ").append(strProps);
			Trace.fireTrace(16, builder.toString());
		}
	}

	/**
	 * Works like the other constructor, but a non-null parent is recorded and its current
	 * repository and scopeType are taken over, so the copy shares the parent's metadata and
	 * runtime scope. A null parent gives an unparented destination.
	 */
	protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider,
			RfcDestination parent) {
		this.context = context;
		name = destName;
		setProperties(props, propsProvider);

		if (parent != null) {
			this.parentDestination = parent;
			this.repository = parent.repository;
			this.scopeType = parent.scopeType;
		}

		if (Trace.isOn(16)) {
			String strProps = Trace.bufferForConnectionProperties(this.properties).toString();
			StringBuilder builder = new StringBuilder(56 + strProps.length())
					.append("[JCoAPI] Create customized destination with properties: ").append(strProps);
			Trace.fireTrace(16, builder.toString());
		}
	}

	/**
	 * The Properties object is kept by reference, not copied, and this method changes it: the
	 * destination name and provider are stored in it, and any earlier derived user ID is removed.
	 */
	final void setProperties(Properties props, String propertiesProvider) {
		// set value from properties (with defaults if necessary)
		properties = props;
		// The long and int lookups fall back to the default when the key is absent or the value
		// does not parse, so a malformed value behaves like a missing one.
		expirationCheckPeriod = getLongProperty(properties, "jco.destination.expiration_check_period",
				60000);
		expirationTime = getLongProperty(properties, "jco.destination.expiration_time", 60000);
		maxGetClientTime = getLongProperty(properties, "jco.destination.max_get_client_time", 30000);
		// Integer.MIN_VALUE marks a value that is not configured. peakLimit defaults to this raw
		// value, read before capacity is normalized below.
		capacity = getIntProperty(properties, "jco.destination.pool_capacity", Integer.MIN_VALUE);
		peakLimit = getIntProperty(properties, "jco.destination.peak_limit", capacity);
		checkPooledConnection = JCoRuntime
				.toBoolean(getProperty(properties, "jco.destination.pool_check_connection"));

		// checks for pool size parameters
		if (capacity == Integer.MIN_VALUE) {
			capacity = 1;
		} else if (capacity < 0) {
			capacity = 0;
		}
		if (peakLimit != Integer.MIN_VALUE && peakLimit != 0) {
			if (peakLimit < capacity) {
				peakLimit = capacity;
				if (peakLimit == 0) {
					peakLimit = Integer.MAX_VALUE;
				}
			}
		} else {
			peakLimit = Integer.MAX_VALUE;
		}
		properties.put("jco.client.destination", name);
		properties.put("propertiesProvider", propertiesProvider);
		// Drops a user ID derived earlier, so evaluateUserId computes it again from the new
		// properties.
		properties.remove("jco.destination.userid");

		// Must run after the properties are stored, because the host and program getters that
		// evaluateType uses read them.
		evaluateType();

		// The CURRENT_USER auth type lets evaluateUserId use the principal name, and it changes
		// the mode tag in both cache keys.
		withCurrentUser = "CURRENT_USER"
				.equals(properties.get("jco.destination.auth_type"));

		// Compared as a string, so only exactly 1 makes the destination sticky. Stickiness enters
		// both keys and canUseCachedValues.
		isSticky = "1".equals(props.getProperty("jco.client.sticky"));
	}

	/**
	 * An explicit jco.client.type wins by its first character. Otherwise the first configured of
	 * message server host, application server host, TP host and TP name gives 'B', 'A', 'E' or
	 * 'R', and '3' is used when none is set. Example: with only ashost and tpname set, the type is
	 * 'A'.
	 */
	protected void evaluateType() {
		String typeString = JCoRuntime.findProperty("jco.client.type", properties);
		if (typeString != null && typeString.length() > 0) {
			type = typeString.charAt(0);
			if (type == 'E' && getTPHost() == null) {
				// without a TP host the external type falls back to a registered server
				type = 'R';
			}
		} else {
			if (getMessageServerHost() != null) {
				type = 'B';
			} else if (getApplicationServerHost() != null) {
				type = 'A';
			} else if (getTPHost() != null) {
				type = 'E';
			} else if (getTPName() != null) {
				type = 'R';
			} else {
				type = '3';
			}
		}
	}

	/**
	 * Resolves the user identity in a fixed order: user, alias user, the ID inside the SSO ticket,
	 * the certificate subject, the external ID, the principal name for CURRENT_USER, SNCID for SNC
	 * with SSO, and EXTERN for types 'R' and 'E'. The first non-null result is stored through
	 * setUserId, which also stores null when nothing matches.
	 */
	protected void evaluateUserId() throws JCoRuntimeException {
		String userID = properties.getProperty("jco.client.user");
		if (userID == null) {
			userID = properties.getProperty("jco.client.alias_user");
			if (userID == null) {
				userID = properties.getProperty("jco.client.mysapsso2");
				if (userID != null) {
					try {
						userID = getUserIdFromSSOTicket(userID);
					} catch (RuntimeException ex) {
						JCoRuntimeException jex = new JCoRuntimeException(101,
								"JCO_ERROR_CONFIGURATION", "Invalid SSO ticket encountered at destination "
										+ getDestinationName(),
								ex);
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
						}
						throw jex;
					}
				}
				if (userID == null) {
					userID = properties.getProperty("jco.client.x509cert");
					if (userID != null) {
						try {
							userID = getUserIdFromX509Certificate(userID);
						} catch (CertificateException ex) {
							JCoRuntimeException jex = new JCoRuntimeException(101,
									"JCO_ERROR_CONFIGURATION", "Invalid X.509 certificate encountered at destination "
											+ getDestinationName() + " [" + userID + ']',
									ex);
							if (Trace.isOn(4)) {
								Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
							}
							throw jex;
						} catch (RuntimeException ex) {
							JCoRuntimeException jex = new JCoRuntimeException(101,
									"JCO_ERROR_CONFIGURATION", "Invalid X.509 certificate encountered at destination "
											+ getDestinationName() + " [" + userID + ']',
									ex);
							if (Trace.isOn(4)) {
								Trace.fireTrace(4, "[JCoAPI] " + jex.getMessage(), jex);
							}
							throw jex;
						}
					}
					if (userID == null) {
						String prop = properties.getProperty("jco.client.extid_type");
						if (prop != null) {
							userID = properties.getProperty("jco.client.extid_data");
							if (userID != null) {
								// Short data is used as is and longer data is replaced by its MD5
								// hash. Example: type X with 12 characters of data gives X=data,
								// while 50 characters give X=# followed by the hash string.
								if (userID.length() <= 40) {
									userID = new StringBuilder(userID.length() + 3).append(prop).append('=')
											.append(userID).toString();
								} else {
									userID = new StringBuilder(44).append(prop).append("=#")
											.append(Codecs.MD5.getMD5HashAsString(userID)).toString();
								}
							}
						}
						if (userID == null) {
							if (withCurrentUser) {
								userID = properties.getProperty("jco.client.principal_name");
							}
							if (userID == null) {
								prop = properties.getProperty("jco.client.snc_mode");
								if ("1".equals(prop)) {
									prop = properties.getProperty("jco.client.snc_sso");
									// Any snc_sso value other than the string 0, including an
									// absent one, counts as SSO being on.
									if (!"0".equals(prop)) {
										userID = "SNCID";
									}
								}
								if (userID == null) {
									char destType = getType();
									// EXTERN is the last resort and applies only to types 'R' and
									// 'E'. Other types keep null, which initialize reports as a
									// configuration error.
									if (destType == 'R' || destType == 'E') {
										userID = "EXTERN";
									}
								}
							}
						}
					}
				}
			}
		}
		setUserId(userID);
	}

	/**
	 * Evaluates on first use. A null result is evaluated again on every call, because only a
	 * non-null value stays cached.
	 */
	@Override
	String getUserId() throws JCoRuntimeException {
		if (super.getUserId() == null) {
			evaluateUserId();
		}
		return super.getUserId();
	}

	/**
	 * Refuses changes once initialized. Otherwise it clears both cached keys, which
	 * getDestinationID and getRepositoryKey then rebuild, since either key can embed the user ID.
	 */
	@Override
	void setUserId(String userID) {
		if (isInitialized) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					new StringBuilder(200).append("User ID \"").append(userID)
							.append("\" cannot be set anymore after the destination with ID ").append(destinationId)
							.append(" has been initialized").toString());
		}
		super.setUserId(userID);
		this.destinationId = null; // invalidate
		this.destinationRepositoryId = null;
		if (userID != null) {
			// The derived ID is mirrored into the properties, so it takes part in equals, hashCode
			// and the property copies.
			properties.put("jco.destination.userid", userID);
		} else {
			properties.remove("jco.destination.userid");
		}
	}

	/**
	 * Parses the decoded ticket. Bytes 1 to 4 name the code page, and from offset 5 come records
	 * made of a one-byte ID, a two-byte big-endian length and the payload. Records with other IDs
	 * are skipped by their length; the first record with ID 1 is converted with the code page and
	 * its trailing blanks are cut. Example: length bytes 0x00 0x0C mean 12 payload bytes.
	 */
	private String getUserIdFromSSOTicket(String base64encodedTicket) {
		byte[] ticketBytes = Codecs.Base64.decode(base64encodedTicket);

		String cp = null;
		try {
			cp = new String(ticketBytes, 1, 4, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// Should not happen with UTF-8 ...
		}
		ConvertXToC conv = I18NConverters.getConvertXToC(cp);
		String userID = null;
		int id = 0, len = 0, off = 5;
		while (off < ticketBytes.length) {
			id = ticketBytes[off++];
			len = ((ticketBytes[off++] & 0xFF) << 8) | (ticketBytes[off++] & 0xFF);
			if (id != 1) {
				off = off + len;
				continue;
			}
			char[] buf = conv.ConvertArr(ticketBytes, off, off + len);
			// Trims trailing blanks but never below one character, so a payload made only of
			// blanks leaves a single blank.
			int idx = buf.length - 1;
			while (idx > 0 && buf[idx] == ' ') {
				idx--;
			}
			userID = new String(buf, 0, idx + 1);
			break;
		}
		// An empty value, or a ticket without an ID 1 record, gives null, so evaluateUserId tries
		// the next source.
		if (userID == null || userID.length() == 0) {
			return null;
		}
		return userID;
	}

	/**
	 * Decodes the Base64 text, parses it as an X.509 certificate and uses the distinguished name
	 * string of its subject as the user ID; an empty name gives null.
	 */
	private String getUserIdFromX509Certificate(String base64encodedCertificate) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bais = new ByteArrayInputStream(Codecs.Base64.decode(base64encodedCertificate));
		X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
		String userID = certificate.getSubjectX500Principal().getName();
		if (userID == null || userID.length() == 0) {
			return null;
		}
		return userID;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the Properties object, the attributes
	 * and the repository with this instance. The parent becomes this destination unless this one
	 * already has a parent, so every clone points at the first unparented destination.
	 */
	@Override
	public RfcDestination clone() {
		try {
			RfcDestination clone = (RfcDestination) super.clone();
			if (clone.parentDestination == null) {
				clone.parentDestination = this;
			}
			clone.scopeList = null;
			clone.state = DestinationState.CLONED;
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
	 * Falls back from the repository user to the client user and then to the alias user, and
	 * returns null when none is set.
	 */
	public String getRepositoryUser() {
		String repUser = properties.getProperty("jco.destination.repository.user");
		if (repUser != null) {
			return repUser;
		}
		repUser = properties.getProperty("jco.client.user");
		if (repUser != null) {
			return repUser;
		}
		return properties.getProperty("jco.client.alias_user");
	}

	public String getLogonCheck() {
		return properties.getProperty("jco.client.lcheck");
	}

	String getSSOTicket() {
		return properties.getProperty("jco.client.mysapsso2");
	}

	/**
	 * Checks only that the property is present; an empty ticket value still counts.
	 */
	public boolean usesSSOTicket() {
		return properties.getProperty("jco.client.mysapsso2") != null;
	}

	String getX509Certificate() {
		return properties.getProperty("jco.client.x509cert");
	}

	public boolean usesX509Certificate() {
		return properties.getProperty("jco.client.x509cert") != null;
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

	public boolean isPooledConnectionChecked() {
		return checkPooledConnection;
	}

	/**
	 * Initializes on first access. When the partner release is unknown and the logon check is the
	 * string 0, the fetched attributes are returned once and the destination goes back to
	 * uninitialized, so the next call fetches them again.
	 */
	public ConnectionAttributes getAttributes() throws JCoException {
		if (attributes == null) {
			// trigger initialization
			initialize();
			// without partner release and logon check the attributes are
			// returned once but not kept
			if (attributes.getPartnerRelease() == null && "0".equals(getLogonCheck())) {
				ConnectionAttributes returnAttributes = attributes;
				isInitialized = false;
				attributes = null;
				return returnAttributes;
			}
		}
		return attributes;
	}

	/**
	 * Upper-cases one character at a time, so a user or language that differs only in case gives
	 * the same key.
	 */
	private void appendUpper(StringBuilder buffer, String data) {
		int strlen = data.length();
		for (int i = 0; i < strlen; i++) {
			buffer.append(Character.toUpperCase(data.charAt(i)));
		}
	}

	/**
	 * Builds the key that identifies equivalent connections: the name, an optional STICKY, the
	 * user mode, then client, user and language, then a tag for each auth or connection option
	 * that is set. Example: destination D1 with client 100, user abc and language en and no other
	 * options gives D1|CONFIGURED_USER&100|ABC|EN.
	 */
	private String createDestinationID() throws JCoRuntimeException {
		boolean isUserDefined = false;
		StringBuilder buffer = new StringBuilder(128);
		buffer.append(getDestinationName());
		if (isSticky) {
			buffer.append("STICKY");
		}

		buffer.append('|');
		buffer.append(withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");
		buffer.append('&');

		String tmp = properties.getProperty("jco.client.client");
		if (tmp != null) {
			buffer.append(tmp);
		}
		tmp = properties.getProperty("jco.client.user");
		if (tmp != null) {
			buffer.append('|');
			appendUpper(buffer, tmp);
			isUserDefined = true;
		}
		buffer.append('|');
		tmp = properties.getProperty("jco.client.lang");
		if (tmp != null) {
			appendUpper(buffer, tmp);
		}
		tmp = properties.getProperty("jco.client.alias_user");
		if (tmp != null) {
			buffer.append('|').append(tmp);
			isUserDefined = true;
		}
		char destType = getType();
		// The password counts only for types other than 'R' and 'E'. It is appended as an MD5 hash
		// rather than in clear, so configurations with different passwords still get different
		// keys.
		if (destType != 'R' && destType != 'E') {
			tmp = properties.getProperty("jco.client.passwd");
			if (tmp != null) {
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
			}
		}
		// Without an explicit user or alias user, the derived identity and a tag for its source
		// are added. getUserId may throw JCoRuntimeException here when the SSO ticket or
		// certificate cannot be read.
		if (!isUserDefined) {
			tmp = getUserId();
			if (tmp != null) {
				buffer.append('|').append(tmp);
			}
			if (properties.containsKey("jco.client.mysapsso2")) {
				buffer.append("|SSO2");
			} else if (properties.containsKey("jco.client.x509cert")) {
				buffer.append("|X509");
			} else if (properties.containsKey("jco.client.extid_type")
					&& properties.containsKey("jco.client.extid_data")) {
				buffer.append("|EXTID");
			} else if (properties.containsKey("jco.client.principal_name")) {
				buffer.append("|PP");
			}
		}
		// SNC options count only when snc_mode is exactly 1; snc_sso 0 adds WOSSO.
		tmp = properties.getProperty("jco.client.snc_mode");
		if ("1".equals(tmp)) {
			buffer.append("|SNC");
			tmp = properties.getProperty("jco.client.snc_qop");
			if (tmp != null) {
				buffer.append(tmp);
			}
			buffer.append('|');
			tmp = properties.getProperty("jco.client.snc_partnername");
			if (tmp != null) {
				buffer.append(tmp);
			}
			tmp = properties.getProperty("jco.client.snc_myname");
			if (tmp != null) {
				buffer.append('|').append(tmp);
			}
			tmp = properties.getProperty("jco.client.snc_sso");
			if ("0".equals(tmp)) {
				buffer.append("|WOSSO");
			}
		}
		// CodePage
		tmp = properties.getProperty("jco.client.codepage");
		if (tmp != null) {
			buffer.append("|CP").append(tmp);
		}
		// PCS
		tmp = properties.getProperty("jco.client.pcs");
		if (tmp != null) {
			buffer.append("|PCS").append(tmp);
		}
		// Disable Delta Manager
		tmp = properties.getProperty("jco.client.delta");
		if ("0".equals(tmp)) {
			buffer.append("|DM0");
		}
		// SAPGUI usage
		tmp = properties.getProperty("jco.client.use_sapgui");
		if (tmp != null && !tmp.equals("0")) {
			buffer.append("|GUI").append(tmp);
		}
		// ABAP debug
		tmp = properties.getProperty("jco.client.abap_debug");
		if ("1".equals(tmp)) {
			buffer.append("|DBG");
		}
		// RFC trace
		tmp = properties.getProperty("jco.client.trace");
		if ("1".equals(tmp)) {
			buffer.append("|TRC");
		}
		// CPIC trace level
		tmp = properties.getProperty("jco.client.cpic_trace");
		if (tmp != null && !tmp.equals("-1")) {
			buffer.append("|CPIC").append(tmp);
		}
		return buffer.toString();
	}

	/**
	 * Uses the scheme of createDestinationID with repository overrides: a non-empty repository
	 * user replaces the user, alias user and derived identity, and its own password hash is used.
	 * The key ends with &REP and never has the GUI or debug tags. Example: D1 with client 100,
	 * repository user ru and language en gives D1|CONFIGURED_USER&100|RU|EN&REP.
	 */
	private String createDestinationRepositoryID() throws JCoRuntimeException {
		boolean isUserDefined = false;
		StringBuilder buffer = new StringBuilder(128);
		buffer.append(getDestinationName());
		if (isSticky) {
			buffer.append("STICKY");
		}
		String repUser = properties.getProperty("jco.destination.repository.user");
		// An empty repository user counts as absent.
		if (repUser != null && repUser.length() == 0) {
			repUser = null;
		}
		buffer.append('|');
		buffer.append((repUser == null && withCurrentUser) ? "CURRENT_USER"
				: "CONFIGURED_USER");
		buffer.append('&');

		String tmp = properties.getProperty("jco.client.client");
		if (tmp != null) {
			buffer.append(tmp);
		}
		if (repUser == null) {
			tmp = properties.getProperty("jco.client.user");
		} else {
			tmp = repUser;
		}
		if (tmp != null) {
			buffer.append('|');
			appendUpper(buffer, tmp);
			isUserDefined = true;
		}
		buffer.append('|');
		tmp = properties.getProperty("jco.client.lang");
		if (tmp != null) {
			appendUpper(buffer, tmp);
		}
		if (repUser == null) {
			tmp = properties.getProperty("jco.client.alias_user");
			if (tmp != null) {
				buffer.append('|').append(tmp);
				isUserDefined = true;
			}
			// Unlike the destination ID, the client password is hashed in here for every type.
			tmp = properties.getProperty("jco.client.passwd");
			if (tmp != null) {
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
			}
			if (!isUserDefined) {
				tmp = getUserId();
				if (tmp != null) {
					buffer.append('|').append(tmp);
				}
				if (properties.containsKey("jco.client.mysapsso2")) {
					buffer.append("|SSO2");
				} else if (properties.containsKey("jco.client.x509cert")) {
					buffer.append("|X509");
				} else if (properties.containsKey("jco.client.extid_type")
						&& properties.containsKey("jco.client.extid_data")) {
					buffer.append("|EXTID");
				} else if (properties.containsKey("jco.client.principal_name")) {
					buffer.append("|PP");
				}
			}
		} else {
			tmp = properties.getProperty("jco.destination.repository.passwd");
			if (tmp != null) {
				buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
			}
		}
		// A non-empty repository snc_mode overrides the client snc_mode for this key.
		tmp = properties.getProperty("jco.destination.repository.snc_mode");
		if (tmp == null || tmp.length() == 0) {
			tmp = properties.getProperty("jco.client.snc_mode");
		}
		if ("1".equals(tmp)) {
			buffer.append("|SNC");
			tmp = properties.getProperty("jco.client.snc_qop");
			if (tmp != null) {
				buffer.append(tmp);
			}
			buffer.append('|');
			tmp = properties.getProperty("jco.client.snc_partnername");
			if (tmp != null) {
				buffer.append(tmp);
			}
			tmp = properties.getProperty("jco.client.snc_myname");
			if (tmp != null) {
				buffer.append('|').append(tmp);
			}
			// A separate repository user always marks the key WOSSO, and so does snc_sso 0.
			if (repUser != null
					|| "0".equals(properties.getProperty("jco.client.snc_sso"))) {
				buffer.append("|WOSSO");
			}
		}
		// CodePage
		tmp = properties.getProperty("jco.client.codepage");
		if (tmp != null) {
			buffer.append("|CP").append(tmp);
		}
		// PCS
		tmp = properties.getProperty("jco.client.pcs");
		if (tmp != null) {
			buffer.append("|PCS").append(tmp);
		}
		// Disable Delta Manager
		tmp = properties.getProperty("jco.client.delta");
		if ("0".equals(tmp)) {
			buffer.append("|DM0");
		}
		// RFC trace
		tmp = properties.getProperty("jco.client.trace");
		if ("1".equals(tmp)) {
			buffer.append("|TRC");
		}
		// CPIC trace level
		tmp = properties.getProperty("jco.client.cpic_trace");
		if (tmp != null && !tmp.equals("-1")) {
			buffer.append("|CPIC").append(tmp);
		}
		buffer.append("&REP");
		return buffer.toString();
	}

	/**
	 * Built on the first call and cached until setUserId clears it or initialize fails to resolve
	 * the identity.
	 */
	@Override
	public String getDestinationID() {
		if (destinationId == null) {
			destinationId = createDestinationID();
		}
		return destinationId;
	}

	/**
	 * Cached like the destination ID; getSystemID also clears it on failure.
	 */
	@Override
	String getRepositoryKey() {
		if (destinationRepositoryId == null) {
			destinationRepositoryId = createDestinationRepositoryID();
		}
		return destinationRepositoryId;
	}

	@Override
	String getScopeType() {
		return scopeType;
	}

	/**
	 * Does nothing once initialized. Throws a configuration JCoException when no identity can be
	 * resolved, wrapping any JCoRuntimeException from identity evaluation, and clears the cached
	 * ID first. isInitialized is set only at the very end, so any failure leaves the destination
	 * to be retried on the next call.
	 */
	protected void initialize() throws JCoException {
		if (isInitialized) {
			return;
		}
		try {
			if (getUserId() == null) {
				destinationId = null; /* invalidate */
				JCoException jex = new JCoException(101,
						"JCO_ERROR_CONFIGURATION",
						new StringBuilder(120).append("Initialization of destination ").append(getDestinationName())
								.append(" failed: ")
								.append(withCurrentUser ? "No current user identity is provided"
										: "No user identity is configured")
								.toString());
				if (Trace.isOn(2)) {
					Trace.fireTrace(2, jex);
				}
				throw jex;
			}
		} catch (JCoRuntimeException ex) {
			destinationId = null; /* invalidate */
			JCoException jex = new JCoException(101,
					"JCO_ERROR_CONFIGURATION", new StringBuilder(130).append("Initialization of destination ")
							.append(getDestinationName()).append(" failed: The")
							.append(withCurrentUser ? " current " : (Object) Character.valueOf(' '))
							.append("user identity cannot be determined").toString());
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, jex);
			}
			throw jex;
		}
		ClientFactory factory = null;
		try {
			// The factory's master properties decide the final type, which can differ from the one
			// evaluateType derived. An exception from the factory is wrapped again with the
			// destination name, keeping its group and key.
			factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true);
			attributes = factory.getAttributes();
			type = JCoRuntime.findProperty("jco.client.type", factory.master.properties)
					.charAt(0);
		} catch (JCoException ex) {
			/* wrap an exception with a new JCoException */
			JCoException jex = new JCoException(ex.getGroup(), ex.getKey(),
					new StringBuilder(150).append("Initialization of destination ").append(getDestinationName())
							.append(" failed: ").append(ex.getMessage()).toString(),
					ex);
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, jex);
			}
			throw jex;
		}
		// Runs after the factory exists because the pending credential is written into the
		// factory's master properties.
		if (updateSSOTicket) {
			String prop = properties.getProperty("jco.client.mysapsso2");
			if (prop != null) {
				factory.master.properties.put("jco.client.mysapsso2", prop);
			} else {
				factory.master.properties.remove("jco.client.mysapsso2");
			}
			updateSSOTicket = false;
		}
		if (updateX509Certificate) {
			String prop = properties.getProperty("jco.client.x509cert");
			if (prop != null) {
				factory.master.properties.put("jco.client.x509cert", prop);
			} else {
				factory.master.properties.remove("jco.client.x509cert");
			}
			updateX509Certificate = false;
		}
		isInitialized = true;
	}

	/**
	 * Synchronized so that concurrent callers resolve the repository only once. A derived
	 * destination first reuses its parent's repository when its own repository destination is
	 * unknown or is the parent. Otherwise the repository manager is asked for the repository of
	 * getRepositoryDestination; if the parent had none, the new one is stored on the parent too,
	 * so its other copies share it.
	 */
	private void initRepository() throws JCoException {
		synchronized (this) {
			if (repository == null) {
				boolean assignParentDestinationRepository = false;
				// try parent destination repository
				if (parentDestination != null) {
					// use parent destination repository if repositoryDestination
					// is not yet determined
					// or if parent is used as repositoryDestination
					if (repositoryDestination == null || repositoryDestination == parentDestination) {
						repository = parentDestination.repository;
						assignParentDestinationRepository = true;
					}
				}
				if (repository == null) {
					InternalDestination repDestination = getRepositoryDestination();
					if (repDestination != null) {
						repository = context.getRepositoryManager().getRepository(repDestination);
						if (assignParentDestinationRepository && repository != null) {
							// assign new repository for parent
							parentDestination.repository = repository;
						}
					}
					if (Trace.isOn(16)) {
						StringBuilder buffer = new StringBuilder(200);
						buffer.append("[JCoAPI] RfcDestination.getRepository() on destination ")
								.append(getDestinationName());
						if (repository != null) {
							buffer.append(" allocated repository ").append(repository.getName());
						} else {
							buffer.append(" failed to allocate a repository");
						}
						if (repDestination != null && repDestination != this) {
							buffer.append(" from repository destination ")
									.append(repDestination.getDestinationName());
						}
						Trace.fireTrace(16, buffer.toString());
					}
				}
			}
		}
	}

	/**
	 * Asks a factory for the system ID. On failure the repository key is cleared so that it is
	 * rebuilt, and the error is wrapped again as a repository destination failure.
	 */
	@Override
	String getSystemID() throws JCoException {
		try {
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(context, this, true, true);
			return factory.getAttributes().getSystemID();
		} catch (JCoException ex) {
			/* wrap an exception with a new JCoException */
			destinationRepositoryId = null; /* invalidate */
			JCoException jex = new JCoException(ex.getGroup(), ex.getKey(),
					new StringBuilder(160).append("Initialization of repository destination ")
							.append(getDestinationName()).append(" failed: ").append(ex.getMessage()).toString(),
					ex);
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, jex);
			}
			throw jex;
		}
	}

	/**
	 * Returns a masked copy for display: passwords become <secret>, and the SSO ticket and
	 * certificate keep 16 leading and 4 trailing characters. Example: a 30-character ticket
	 * becomes 21 characters with … in the middle, and one under 25 characters becomes <secret>.
	 * External ID data keeps 6 and 4 characters, and is hidden fully when under 15.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		props.putAll(properties);
		String value = props.getProperty("jco.client.passwd");
		if (value != null && value.length() > 0) {
			props.put("jco.client.passwd", "<secret>");
		}
		value = props.getProperty("jco.destination.repository.passwd");
		if (value != null && value.length() > 0) {
			props.put("jco.destination.repository.passwd", "<secret>");
		}
		value = props.getProperty("passwd");
		if (value != null && value.length() > 0) {
			props.put("passwd", "<secret>");
		}
		value = props.getProperty("PASSWD");
		if (value != null && value.length() > 0) {
			props.put("PASSWD", "<secret>");
		}
		value = props.getProperty("jco.client.mysapsso2");
		if (value != null && value.length() > 0) {
			props.put("jco.client.mysapsso2",
					value.length() < 25 ? "<secret>"
							: new StringBuilder(21).append(value.substring(0, 16)).append('\u2026')
									.append(value.substring(value.length() - 4)).toString());
		}
		value = props.getProperty("jco.client.x509cert");
		if (value != null && value.length() > 0) {
			props.put("jco.client.x509cert",
					value.length() < 25 ? "<secret>"
							: new StringBuilder(21).append(value.substring(0, 16)).append('\u2026')
									.append(value.substring(value.length() - 4)).toString());
		}
		value = props.getProperty("jco.client.extid_data");
		if (value != null && value.length() > 0) {
			props.put("jco.client.extid_data",
					value.length() < 15 ? "<secret>"
							: new StringBuilder(11).append(value.substring(0, 6)).append('\u2026')
									.append(value.substring(value.length() - 4)).toString());
		}
		return props;
	}

	/**
	 * Unmasked shallow copy of all properties; createCustomDestination builds from it.
	 */
	Properties getAllProperties() {
		return (Properties) properties.clone();
	}

	/**
	 * Leaves out state, which equals does compare; instances that are equal under equals still get
	 * the same hash code.
	 */
	@Override
	public int hashCode() {
		return name.hashCode() ^ properties.hashCode();
	}

	@Override
	public boolean equals(Object destination) {
		if (destination == this) {
			return true;
		}
		if (destination instanceof RfcDestination) {
			RfcDestination rfcDestination = (RfcDestination) destination;
			return name.equals(rfcDestination.name)
					&& properties.equals(rfcDestination.properties)
					&& state.equals(rfcDestination.state);
		}
		return false;
	}

	/**
	 * Refuses an invalid destination before resolving; once a repository is set, it is returned
	 * without a validity check.
	 */
	public BasicRepository getRepository() throws JCoException {
		if (repository == null) {
			if(!isValid())
			{
		        throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());					
			}			
			initRepository();
		}
		return repository;
	}

	/**
	 * Resolves and caches the repository destination. A configured name is looked up through
	 * JCoDestinationManager and rejected when it has type 'R' or 'E' or is not an
	 * InternalDestination. Without a name, the destination is its own repository destination
	 * unless it has one of those two types. A lookup that returns null caches nothing and gives
	 * null.
	 */
	@Override
	InternalDestination getRepositoryDestination() throws JCoException {
		// dynamic destination lookup
		InternalDestination repDestination = repositoryDestination;
		if (repDestination == null) {
			String repDestinationName = properties.getProperty("jco.destination.repository_destination");
			if (repDestinationName != null) {
				JCoDestination dest = JCoDestinationManager.getDestination(repDestinationName);
				if (dest != null) {
					char destType = dest.getType();
					if (destType == 'R' || destType == 'E') {
						JCoException jex = new JCoException(101,
								"JCO_ERROR_CONFIGURATION",
								new StringBuilder(250).append("Invalid configuration for destination ").append(name)
										.append(". Its repository destination ").append(repDestinationName)
										.append(" refers to ")
										.append(destType == 'R' ? "a registered" : "an external")
										.append(" RFC server program but needs to target an SAP AS ABAP system instead.")
										.toString());
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, jex);
						}
						throw jex;
					}
					if (!(dest instanceof InternalDestination)) {
						throw new JCoRuntimeException(131,
								"JCO_ERROR_ILLEGAL_ARGUMENT",
								new StringBuilder().append("Unsupported class ").append(dest.getClass().getName())
										.append(" encountered when getting destination ").append(repDestinationName)
										.toString());
					}
					repDestination = (InternalDestination) dest;
				}
			} else {
				char destType = getType();
				if (destType == 'R' || destType == 'E') {
					JCoException jex = new JCoException(101,
							"JCO_ERROR_CONFIGURATION",
							new StringBuilder(240)
									.append("Invalid configuration for destination ").append(name)
									.append(". The destination refers to ")
									.append(destType == 'R' ? "a registered" : "an external")
									.append(" RFC server program and is lacking an additional repository destination property for targeting an SAP AS ABAP system.")
									.toString());
					if (Trace.isOn(4)) {
						Trace.fireTrace(4, jex);
					}
					throw jex;
				}
				repDestination = this;
			}
			repositoryDestination = repDestination;
		}
		return repDestination;
	}

	/**
	 * Uses the masked property copy, so credentials do not appear in the text.
	 */
	@Override
	public String toString() {
		String strProps = getProperties().toString();
		StringBuilder builder = new StringBuilder(
				30 + strProps.length() + (name != null ? name.length() : 4))
						.append("Destination ").append(name).append(" with properties: ")
						.append(strProps);
		return builder.toString();
	}

	/**
	 * Custom destinations are named custom_ plus the root name and get an unmasked copy of the
	 * properties. A derived destination passes its own parent and scope type, so the new one hangs
	 * off the same root.
	 */
	public RfcCustomDestination createCustomDestination() {
		if (isInPasswordChangeHandler()) {
			throw new JCoRuntimeException(136,
					"Not allowed to invoke createCustomDestination() while being in a PasswordHandler");
		}
		RfcCustomDestination dest = null;
		if (parentDestination == null) {
			dest = new RfcCustomDestination(context,
					new StringBuilder(name.length() + 7).append("custom_").append(name).toString(),
					this.getAllProperties(), this);
		} else {
			dest = new RfcCustomDestination(context,
					new StringBuilder(parentDestination.name.length() + 7).append("custom_")
							.append(parentDestination.name).toString(),
					this.getAllProperties(), parentDestination, this.scopeType);
		}
		return dest;
	}

	/**
	 * Follows the pattern of the other remote calls: rejected inside a password change handler,
	 * initialized lazily, then a connection from the scope's context is used and released in
	 * finally, even when getConnection throws and client is still null.
	 */
	public void confirmTID(String tid) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke confirmTID() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		ClientConnection client = null;
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.confirmTID(tid);
		} finally {
			ctx.releaseConnection(this, client);
		}
	}

	/**
	 * Returns the TID produced by the borrowed connection; the connection is released before the
	 * method returns.
	 */
	public String createTID() throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke createTID() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		ClientConnection client = null;
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		String tid = null;
		try {
			client = ctx.getConnection(this, false);
			tid = client.createTID();
		} finally {
			ctx.releaseConnection(this, client);
		}
		return tid;
	}

	@Override
	public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke confirmFunctionUnit() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		ClientConnection client = null;
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.confirmUnitID(unitIdentifier);
		} finally {
			ctx.releaseConnection(this, client);
		}
	}

	/**
	 * Runs a fixed function built from a static template through execute, which initializes and
	 * validates. The unit kind is one of two constants chosen by the unit type; the returned STATE
	 * is mapped to an enum, and any code not listed maps to ROLLED_BACK.
	 */
	@Override
	public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
		AbapFunctionTemplate getStateT = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate();
		AbapFunction getState = getStateT.getFunction();

		getState.getImportParameterList().setValue("UNIT_ID", unitIdentifier.getIDAsBytes());

		int unitKind = 1409196103;
		if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T) {
			unitKind = 1409196105;
		}
		getState.getImportParameterList().setValue("UNIT_KIND", unitKind);

		execute(getState);

		int srvState = getState.getExportParameterList().getInt("STATE");
		JCoFunctionUnitState unitState = JCoFunctionUnitState.ROLLED_BACK;
		switch (srvState) {
		case 22201: {
			unitState = JCoFunctionUnitState.IN_PROCESS;
			break;
		}
		case 22202: {
			unitState = JCoFunctionUnitState.COMMITTED;
			break;
		}
		case 22203: {
			unitState = JCoFunctionUnitState.CONFIRMED;
			break;
		}
		case 22206: {
			unitState = JCoFunctionUnitState.NOT_FOUND;
			break;
		}
		default: {
			unitState = JCoFunctionUnitState.ROLLED_BACK;
			break;
		}
		}
		return unitState;
	}

	/**
	 * Checks validity after initializing, so a destination marked changed or deleted fails before
	 * a connection is taken.
	 */
	@Override
	public void ping() throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke ping() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		if(!isValid())
		{
	          throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());
		}
		ClientConnection client = null;
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		try {
			client = ctx.getConnection(this, false);
			client.ping();
		} finally {
			ctx.releaseConnection(this, client);
		}
	}

	/**
	 * A derived destination copies its parent's state into its own field on each check. Once the
	 * parent is marked changed or deleted, the copy stays invalid from then on.
	 */
	@Override
	public boolean isValid() {
		// only a VALID destination is valid; a derived destination also
		// takes over the state of its parent
		if(state != DestinationState.VALID)
		{
		      return false;
		}
		if(parentDestination != null)
		{
			state = parentDestination.state;
			return state == DestinationState.VALID;
		}
		
		return true;
	}

	/**
	 * Returns the copy of this destination for a scope and creates it on the first request. The
	 * list is created with double-checked locking, then searched once without the lock. On a miss
	 * the search is repeated under the lock before a clone with the scope type and this state is
	 * added, so two threads cannot add two copies for one scope.
	 */
	RfcDestination getDestinationForScope(String aScopeType) {
		ArrayList<RfcDestination> localList = scopeList;
		if (localList == null) {
			synchronized (this) {
				localList = scopeList;
				if (localList == null) {
					localList = scopeList = new ArrayList<RfcDestination>();
				}
			}
		}
		RfcDestination destForScope = null;
		RfcDestination dest = null;
		int i = 0;
		int len = scopeList.size();
		while (i < len) {
			dest = scopeList.get(i);
			if (dest != null && aScopeType.equals(dest.scopeType)) {
				destForScope = dest;
				break;
			}
			i++;
		}
		if (destForScope == null) {
			synchronized (this) {
				i = 0;
				len = scopeList.size();
				while (i < len) {
					dest = scopeList.get(i);
					if (aScopeType.equals(dest.scopeType)) {
						destForScope = dest;
						break;
					}
					i++;
				}
				if (destForScope == null) {
					destForScope = this.clone();
					destForScope.scopeType = aScopeType;
					destForScope.state = this.state;
					scopeList.add(destForScope);
				}
			}
		}
		return destForScope;
	}

	/**
	 * Clears the cached repository and repository destination here and on every scoped copy, so
	 * each resolves them again on next use.
	 */
	synchronized void resetRepository() {
		repository = null;
		repositoryDestination = null;
		if (scopeList != null) {
			for (RfcDestination dest : scopeList) {
				dest.repository = null;
				dest.repositoryDestination = null;
			}
		}
	}

	/**
	 * Marks this instance invalid; derived copies pick this up when their isValid copies the
	 * parent's state. Existing monitors are told as well.
	 */
	void markChanged() {
		state = DestinationState.CHANGED;
		if (monitor != null) {
			monitor.markChanged();
		}
		if (repoDestMonitor != null) {
			repoDestMonitor.markChanged();
		}
	}

	void markDeleted() {
		state = DestinationState.DELETED;
		if(monitor != null) {
			monitor.markDeleted();
		}
		if (repoDestMonitor != null) {
			repoDestMonitor.markDeleted();
		}
	}

	/**
	 * Delegates with no TID and no queue name.
	 */
	@Override
	void execute(AbapFunction fct) throws JCoException {
		execute(fct, null, null);
	}

	/**
	 * The connection is always released in finally, even when getConnection throws and conn is
	 * still null; the level 32 trace may build and cache the destination ID.
	 */
	@Override
	void execute(AbapFunction fct, String tid, String queueName) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke execute() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		if(!isValid())
		{
	          throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());
		}
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		if (Trace.isOn(32)) {
			StringBuilder buf = new StringBuilder("[JCoAPI] destination ").append(name).append(" destinationID=")
					.append(getDestinationID()).append(" executes ").append(fct.getName()).append(" sessionID=")
					.append(ctx.sessionID).append(", threadID=0x")
					.append(Long.toHexString(Thread.currentThread().getId()));
			Trace.fireTrace(32, buf.toString());
		}
		ClientConnection conn = null;
		try {
			conn = ctx.getConnection(this, false);
			conn.execute(fct, tid, queueName, this);
		} finally {
			ctx.releaseConnection(this, conn);
		}
	}

	/**
	 * Same guard, initialization and validity check as execute for a single function, applied to a
	 * whole unit.
	 */
	@Override
	void execute(AbapFunctionUnit unit) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke execute() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		if(!isValid())
		{
	          throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());			
		}
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		ClientConnection conn = null;
		try {
			conn = ctx.getConnection(this, false);
			conn.execute(unit, this);
		} finally {
			ctx.releaseConnection(this, conn);
		}
	}

	/**
	 * Takes the connection with true as the second argument, unlike the other calls, and changes
	 * the password of the jco.client.user value, not of an alias user.
	 */
	public void changePassword(String oldPassword, String newPassword) throws JCoException {
		if (isInPasswordChangeHandler()) {
			throw new JCoException(136,
					"Not allowed to invoke changePassword() while being in a PasswordHandler");
		}
		if (!isInitialized) {
			initialize();
		}
		if(!isValid())
		{
	          throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());
		}
		Context ctx = sessionManager.getRuntimeContext(scopeType);
		if (Trace.isOn(32)) {
			StringBuilder buf = new StringBuilder("[JCoAPI] destination ").append(name).append(" destinationID=")
					.append(getDestinationID()).append(" executes changePassword() sessionID=")
					.append(ctx.sessionID).append(", threadID=0x")
					.append(Long.toHexString(Thread.currentThread().getId()));
			Trace.fireTrace(32, buf.toString());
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
	 * Names the parent only when its name differs, so a scoped copy with the same name gets the
	 * plain message. The text is traced at level 4 and returned.
	 */
	@Override
	String describeState() {
        StringBuilder buf = new StringBuilder(128).append( "Destination " ).append( name );
        if(parentDestination != null && !parentDestination.name.equals(name))
        {
            buf.append(" is invalid because destination ").append(parentDestination.name);
        }
        buf.append( state.describe() );
         
        String errorMessage = buf.toString();
        if(Trace.isOn( 4 ))
        {
            Trace.fireTrace( 4, "[JCoAPI] " + errorMessage );
        }
        return errorMessage;
	}

	/**
	 * Uses get rather than getProperty, so Properties defaults are ignored and values that are not
	 * strings are turned into text.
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

	/**
	 * Returns the default for a missing key or a value that Integer.parseInt rejects. Example: 12
	 * gives 12, while 12x or an out-of-range number gives the default.
	 */
	static int getIntProperty(Properties props, String key, int defvalue) {
		Object value = props.get(key);
		if (value == null) {
			return defvalue;
		}
		int result;
		try {
			result = Integer.parseInt(value.toString());
		} catch (Exception e) {
			result = defvalue;
		}

		return result;
	}

	static long getLongProperty(Properties props, String key, long defvalue) {
		Object value = props.get(key);
		if (value != null) {
			long result;
			try {
				result = Long.parseLong(value.toString());
			} catch (Exception e) {
				result = defvalue;
			}

			return result;
		} else {
			return defvalue;
		}
	}

	/**
	 * Created only once: it initializes and validates, wrapping a checked failure in a
	 * JCO_ERROR_RESOURCE runtime exception, then takes the factory's monitor or builds a new one
	 * on the factory. The invalid-state runtime exception is not wrapped, since only JCoException
	 * is caught.
	 */
	@Override
	public JCoDestinationMonitor getMonitor() {
		if (monitor == null) {
			ClientFactory factory = null;
			try {
				// try to initialize if necessary
				if (!isInitialized) {
					initialize();
				}
		        if(!isValid())
		        {
		          throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());
		        }
				factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true);
			} catch (JCoException ex) {
				// wrap JCoException in JCoRuntimeException
				throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE",
						new StringBuilder(80).append("Initialization of destination ")
								.append(getDestinationName()).append(" failed.").toString(),
						ex);
			}
			monitor = factory.getDestinationMonitor();
			if (monitor == null) {
				monitor = new RfcDestinationMonitor(factory);
			}
		}
		return monitor;
	}

	/**
	 * Looks up an existing factory by the repository key. It returns null without caching when
	 * none exists yet, so a later call can still find one.
	 */
	@Override
	public JCoDestinationMonitor getRepositoryDestinationMonitor() {
		if (repoDestMonitor == null) {
			if(!isValid())
			{
		          throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", describeState());				
			}
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context,
					getRepositoryKey());
			if (factory == null) {
				return null;
			}
			repoDestMonitor = factory.getDestinationMonitor();
			if (repoDestMonitor == null) {
				repoDestMonitor = new RfcDestinationMonitor(factory);
			}
		}
		return repoDestMonitor;
	}

	Context getCurrentContext() {
		return sessionManager.getRuntimeContext(scopeType);
	}

	/**
	 * Three-valued: null when the property is unset, true only for the string 1, and false for any
	 * other value.
	 */
	@Override
	Boolean supportsTurboRepository() {
		String isSupported = properties.getProperty("jco.destination.repository_roundtrip_optimization");
		if (isSupported == null) {
			return null;
		}
		if (isSupported.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * True when sticky, or when the type is neither 'B' nor 'b' and is not a '3' or 'N' with a
	 * message server host. Examples: 'A' gives true, 'B' gives false unless sticky, and '3' gives
	 * false with mshost set and true without it.
	 */
	public boolean canUseCachedValues() {
		return isSticky || ((type != 'B' && type != 'b')
				&& ((type != '3' && type != 'N')
						|| getMessageServerHost() == null));
	}

	/**
	 * Looks up this destination's entry in the current context by destination ID and asks its
	 * connection; gives 00000000 when there is no context, entry or connection.
	 */
	public String getConversationID() {
		String connectionID = "00000000";
		Context ctx = this.getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				connectionID = destEntry.conn.getConversationID();
			}
		}
		return connectionID;
	}

	/**
	 * Same lookup as getConversationID, with <unknown> when no connection is held for this
	 * destination in the current scope.
	 */
	public String getInstanceNumber() {
		String instanceNr = "<unknown>";
		Context ctx = this.getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				instanceNr = destEntry.conn.getInstanceNumber();
			}
		}
		return instanceNr;
	}

	/**
	 * Same lookup, with <unknown> as the fallback.
	 */
	public String getPartnerHost() {
		String partnerIp = "<unknown>";
		Context ctx = this.getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				partnerIp = destEntry.conn.getPartnerHost();
			}
		}
		return partnerIp;		
	}

	/**
	 * Null when no connection is held for this destination in the current scope.
	 */
	public InetAddress getPartnerInetAdress() {
		InetAddress inetAdress = null;
		Context ctx = this.getCurrentContext();
		if (ctx != null) {
			Context.DestinationEntry destEntry = ctx.connToDest.get(this.getDestinationID());
			if (destEntry != null && destEntry.conn != null) {
				inetAdress = destEntry.conn.getPartnerInetAdress();
			}
		}
		return inetAdress;	
	}

	@Override
	public  TenantContext getTenantContext()
	{
		return context;
	}

}
