package com.sap.conn.rfc.driver.security.verify;

import java.net.Inet6Address;

/**
 * Helpers for textual IP addresses.
 */
public final class InetAddressUtils
{
	private InetAddressUtils()
	{
	}

	/**
	 * Returns the IPv4 address held in the last four bytes of an IPv4-compatible or IPv4-mapped
	 * IPv6 address, e.g. "10.1.2.3" for ::10.1.2.3.
	 */
	public static String getIPv4Address(Inet6Address ipv6Address)
	{
		byte[] address = ipv6Address.getAddress();
		return new StringBuilder(15).append(address[12] & 0xff).append('.').append(address[13] & 0xff).append('.')
				.append(address[14] & 0xff).append('.').append(address[15] & 0xff).toString();
	}

	/**
	 * True for dotted decimal IPv4 addresses such as "192.0.2.1".
	 */
	public static boolean isIPv4Address(String host)
	{
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts)
		{
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++)
			{
				char c = part.charAt(i);
				if (c < '0' || c > '9')
					return false;
			}
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/**
	 * True for IPv6 addresses, also in brackets; host names never contain a colon.
	 */
	public static boolean isIPv6Address(String host)
	{
		return host.indexOf(':') >= 0;
	}
}
