package com.sap.conn.jco;

/**
 * A copy of a destination whose logon data and some settings can be changed. It is not
 * registered in the destination manager.
 */
public interface JCoCustomDestination extends JCoDestination
{
   /**
    * The logon data of a custom destination.
    */
   public interface UserData
   {
      public void setUser(String user);

      public void setPassword(String password);

      public void setClient(String client);

      public void setLanguage(String language);

      public void setAliasUser(String aliasUser);

      public void setSSOTicket(String base64CodedSSOTicket);

      public void setX509Certificate(String base64CodedCertificate);

      public void setOIDCBearerToken(String bearerToken);

      public void setExternalIDData(String externalIDData);

      public void setExternalIDType(String externalIDType);

      public void setLogonCheck(int logonCheck);
   }

   public UserData getUserLogonData();

   /**
    * @return the destination this one was copied from
    */
   public JCoDestination getOriginalDestination();

   public void setCodepage(String codepage);

   public void setTrace(boolean trace);

   /**
    * Sets the destination whose repository this destination uses.
    */
   public void setRepositoryDestination(JCoDestination destination) throws JCoException;
}
