package com.sap.conn.jco.rt;

import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.util.StringUtil;

/**
 * <p>Default implementation of interface {@link JCoApplicationServer}</p>
 */
final class DefaultApplicationServer implements JCoApplicationServer {
	
	/**
	 * Cache for getInstanceIdentifier. Setters that change its inputs reset it to null so it is
	 * rebuilt on the next call.
	 */
	private transient String instanceIdentifier;
	
	private JCoMessageServer messageServer;
	
	private String name;
	private String hostNameWithoutDomain;
	private String hostName;
	private String sysnr;
	private String sapServices;
	private String sncName;

	DefaultApplicationServer(JCoMessageServer msgServer) {
		this.messageServer = msgServer;
	}
	
	//interface methods
	/**
	 * Returns the message server used to discover this app server.
	 * @return the message server.
	 */
	public JCoMessageServer getMessageServer() {
		return messageServer;
	}
	
	/**
	 * Returns the name of the Application Server.
	 * @return Name of the Application Server.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the host name of the Application Server without the domain part.
	 * @return Target host name without the domain part.
	 */
	public String getHostName() {
		return hostNameWithoutDomain;
	}

	void setHostNameWithoutDomain(String shortHostName) {
		this.hostNameWithoutDomain = shortHostName;
		// The short name feeds the identifier only when no full host name is set, so the cache is
		// reset only then.
		if (hostName == null) {
			instanceIdentifier = null;
		}
	}
	
	/**
	 * Returns the fully qualified host name of the Application Server.
	 * @return The fully qualified host name.
	 */	
	public String getTargetHost() {
		return hostName;
	}

	void setFullHostName(String fullHostName) {
		this.hostName = fullHostName;
		instanceIdentifier = null;
	}
	
	/**
	 * Returns updated SAProuter string, containing all services of the given Application Server.
	 * @return SAProuter string.
	 */	
	public String getSapServices() {
		return sapServices;
	}
		
	void setSapServices(String services) {
		this.sapServices = StringUtil.rightTrim(services);
	}
	
	/**
	 * Returns the instance number of the Application Server.
	 * @return Instance number of the Application Server.
	 */	
	public String getInstanceNumber() {
		return sysnr;
	}

	/**
	 * Returns the service name of the gateway of the Application Server, the default
	 * implementation returns <code>sapgw<sysnr></code>.
	 * @return The service name of the gateway of the Application Server.
	 */	
	public String getGatewayServiceName() {
		// sysnr is appended as is: "00" gives "sapgw00", and a null sysnr gives null.
		return (sysnr == null) ? null : new StringBuilder(7).append("sapgw").append(sysnr).toString();
	}

	/**
	 * Returns the port assigned to the gateway service of the Application Server,
	 * the default implementation returns <code>33<sysnr></code>.
	 * @return The port assigned to the gateway service of the Application Server.
	 */		
	public String getGatewayServicePort() {
		// Example: sysnr "00" gives port "3300".
		return (sysnr == null) ? null : new StringBuilder(4).append("33").append(sysnr).toString();	
	}

	/**
	 * Returns the service name of the SNC gateway of the Application Server,
	 * the default implementation returns <code>sapgw<sysnr>s</code>.
	 * @return The service name of the SNC gateway of the Application Server.
	 */	
	public String getGatewaySncServiceName() {
		// Non-null only when an SNC name is set: "00" gives "sapgw00s"; the SNC port below gives
		// "4800".
		return (sysnr == null || sncName == null) ? null : new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
	}

	/**
	 * Returns the port assigned to the SNC gateway service of the Application Server,
	 * the default implementation returns <code>48<sysnr></code>.
	 * @return The port assigned to the SNC gateway service of the Application Server.
	 */		
	public String getGatewaySncServicePort() {
		return (sysnr == null || sncName == null) ? null : new StringBuilder(4).append("48").append(sysnr).toString();		
	}

	/**
	 * Returns a uniquely identifying key of the application server. 
	 * The application server key is the concatenation of the hostname and the system number in the form
	 * <code><hostname|sysnr></code>.
	 * @return A unique instance identifier
	 */
	public String getInstanceIdentifier() {
		// Prefers the full host, then the short host, then nothing. Host "app1" with sysnr "00"
		// gives "app1|00", no host gives "|00", and a null sysnr appends "null".
		if (instanceIdentifier == null) {
			if (hostName != null) {
				instanceIdentifier = new StringBuilder(hostName.length()+3).append(hostName).append('|').append(sysnr).toString();
			}
			else if (hostNameWithoutDomain != null) {
				instanceIdentifier = new StringBuilder(hostNameWithoutDomain.length()+3).append(hostNameWithoutDomain).append('|').append(sysnr).toString();				
			}
			else {
				instanceIdentifier = new StringBuilder(3).append('|').append(sysnr).toString();					
			}
		}
		return instanceIdentifier;
	}
	
	/**
	 * Returns the SNC name of the Application Server, if set.
	 * @return SNC name of the Application Server.
	 */	
	public String getSncName() {
		return sncName;
	}
	
	void setSnc(String name) {
		// An empty SNC name is stored as null so that the SNC getters return null.
		if (name != null && name.length() == 0) {
			this.sncName = null;// reset if name empty
		} else {
			this.sncName = name;
		}
	}
	
	void setAppServerName(String asName) {
		// The name is not part of the identifier, so the cache stays valid.
		this.name = asName;
	}
	
	void setSystemNumber(String systemNumber) {
		this.sysnr = systemNumber;
		instanceIdentifier = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		//preallocate some fixed buffer size to avoid growing
		StringBuilder sb = new StringBuilder(256)
									.append("JCoApplicationServer [name=").append(name)
									.append(", hostName=").append(hostNameWithoutDomain)
									.append(", targetHost=").append(hostName)
									.append(", instanceNumber=").append(sysnr)
									.append(", sapServices=\"").append(sapServices).append('"');
		if (sncName != null) {
				sb.append(", sncName=\"").append(sncName).append('"');
		}
		sb.append(']');
		return sb.toString();	
	}
}
