package com.sap.conn.rfc.driver.security.verify;

import com.sap.conn.jco.rt.Trace;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks that the certificate of a TLS server was issued for the host that was connected to
 * (RFC 2818, RFC 6125). An IP address is compared with the IP address entries of the subject
 * alternative names. A host name is compared with the DNS entries, or with the most specific
 * common name of the subject if there are none; a wildcard is allowed as the whole leftmost label.
 */
public final class WSHostnameVerifier implements HostnameVerifier
{
	private static final int SAN_DNS = 2;
	private static final int SAN_IP = 7;

	@Override
	public boolean verify(String host, SSLSession session)
	{
		try
		{
			Certificate[] certificates = session.getPeerCertificates();
			if (certificates.length == 0 || !(certificates[0] instanceof X509Certificate))
				return false;
			X509Certificate certificate = (X509Certificate) certificates[0];
			boolean verified = matches(stripBrackets(host), certificate);
			if (!verified && Trace.isOn(1))
				Trace.fireTrace(1, "[JCoRFC] Host name " + host + " does not match the certificate of the server: "
						+ certificate.getSubjectX500Principal());
			return verified;
		}
		catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException ex)
		{
			if (Trace.isOn(1))
				Trace.fireTrace(1, "[JCoRFC] Host name verification for " + host + " failed", ex);
			return false;
		}
	}

	private static String stripBrackets(String host)
	{
		if (host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']')
			return host.substring(1, host.length() - 1);
		return host;
	}

	private static boolean matches(String host, X509Certificate certificate)
			throws CertificateParsingException, InvalidNameException
	{
		Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
		if (InetAddressUtils.isIPv4Address(host) || InetAddressUtils.isIPv6Address(host))
		{
			if (alternativeNames == null)
				return false;
			for (List<?> name : alternativeNames)
			{
				if (((Integer) name.get(0)).intValue() == SAN_IP && sameAddress(host, (String) name.get(1)))
					return true;
			}
			return false;
		}
		List<String> dnsNames = new ArrayList<String>();
		if (alternativeNames != null)
		{
			for (List<?> name : alternativeNames)
			{
				if (((Integer) name.get(0)).intValue() == SAN_DNS)
					dnsNames.add((String) name.get(1));
			}
		}
		if (dnsNames.isEmpty())
		{
			String commonName = null;
			// the RDNs are listed from the least to the most specific one
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns())
			{
				if ("CN".equalsIgnoreCase(rdn.getType()))
					commonName = rdn.getValue().toString();
			}
			return commonName != null && matchesName(host, commonName);
		}
		for (String dnsName : dnsNames)
		{
			if (matchesName(host, dnsName))
				return true;
		}
		return false;
	}

	private static boolean sameAddress(String host, String address)
	{
		try
		{
			// both are literals, so no name is looked up
			return InetAddress.getByName(host).equals(InetAddress.getByName(address));
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private static String normalize(String name)
	{
		name = name.toLowerCase(Locale.ROOT);
		return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
	}

	static boolean matchesName(String host, String pattern)
	{
		host = normalize(host);
		pattern = normalize(pattern);
		if (!pattern.startsWith("*."))
			return host.equals(pattern);
		String domain = pattern.substring(1);
		// "*.com" is too wide: the wildcard needs at least two labels after it
		if (domain.indexOf('.', 1) < 0)
			return false;
		int dot = host.indexOf('.');
		return dot > 0 && host.substring(dot).equals(domain);
	}
}
