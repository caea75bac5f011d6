package com.sap.conn.jco;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Attributes of a connection: the own side and the partner system (host, system, client, user,
 * language, code pages, releases, types).
 */
public interface JCoAttributes extends Serializable
{
   public String getDestination();

   public String getHost();

   public String getPartnerHost();

   public InetAddress getPartnerInetAddress();

   public String getSystemID();

   public String getSystemNumber();

   public String getClient();

   public String getUser();

   public String getLanguage();

   public String getISOLanguage();

   public String getOwnCodepage();

   public String getOwnCharset();

   public String getOwnEncoding();

   public int getOwnBytesPerChar();

   public String getPartnerCodepage();

   public String getPartnerCharset();

   public String getPartnerEncoding();

   public int getPartnerBytesPerChar();

   public String getRelease();

   public String getPartnerRelease();

   public String getKernelRelease();

   public char getPartnerType();

   public boolean getTrace();

   public char getRfcRole();

   public char getType();

   public String getCPICConversationID();

   public String getSSOTicket();

   /**
    * @return the release of the partner as a number, e.g. 700 for "700"
    */
   public int getPartnerReleaseNumber();
}
