/*
 * A copy of a parent destination whose logon and connection properties can be changed through
 * setters until the instance is initialized; after that, every setter except
 * setRepositoryDestination fails in checkState. Setters that change the identity (user, alias
 * user, SSO ticket, OIDC token, X509 certificate, external ID data and type) also clear the stored
 * user ID and leave current-user mode, removing its auth_type property. All writes go through the
 * private setProperty, which detects Properties subclasses that ignore put and switches to a plain
 * copy. The repository destination is shared with the parent when the parent is not bound to the
 * current user.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

final class RfcCustomDestination extends RfcCustomizedDestination implements JCoCustomDestination.UserData, JCoCustomDestination
{
   /**
    * Probe value written to test whether the properties instance really stores what is put.
    */
   private static final String SPACE = " ";
   private static final String CUSTOM_DESTINATION = "custom destination";

   RfcCustomDestination(TenantContext context, String destName, Properties destProperties, RfcDestination parent)
   {
     super(context, destName, destProperties, CUSTOM_DESTINATION, parent);
   }

   /**
    * Same as the other constructor, but also records the scope type on the inherited field.
    */
   RfcCustomDestination(TenantContext context, String destName, Properties destProperties, RfcDestination parent, String scopeType)
   {
      super(context, destName, destProperties, CUSTOM_DESTINATION, parent);
      this.scopeType = scopeType;
   }

   @Override
   public JCoCustomDestination.UserData getUserLogonData()
   {
      // The destination itself serves as the user data view, so setters called on the returned
      // object change this instance.
      return this;
   }

   private void checkState()
   {
      // Once the destination is initialized, its parameters are frozen; changes need a new
      // instance.
      if (isInitialized)
         throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
            new StringBuilder(190)
               .append("Destination instance is already connected, hence changes in the destination parameters are not allowed. ")
               .append("If you need to change a setting, create a new instance with createCustomDestination().")
               .toString());
   }
  
   @Override
   InternalDestination getRepositoryDestination() throws JCoException
   {
     // Resolved lazily and cached. When the superclass picks this destination as its own
     // repository destination and the parent does not use the current user, the parent's
     // repository destination is used instead, so metadata is shared with the parent.
     if (repositoryDestination == null)
     {
       super.getRepositoryDestination();
       if (repositoryDestination == this && parentDestination != null && !parentDestination.withCurrentUser)
       {
         // if the parent is not related to the current user, then share with the parent 
         repositoryDestination = parentDestination.getRepositoryDestination();
       }
     }
 
     return repositoryDestination;
   }
 
   private void setProperty(String key, String value)
   {
      // Only subclasses are probed; a plain Properties instance goes straight to the put or remove
      // at the end.
      if (!properties.getClass().equals(Properties.class))
      {
         // A subclass of Properties may ignore put(); probe whether the value is really stored
         properties.put(key, SPACE);
                  
         if (!SPACE.equals(properties.getProperty(key)))
         {
            if (Trace.isOn(2))
            {
               StringBuilder sb = new StringBuilder(256)
                  .append("[JCoAPI] WARNING: Properties instance of class ")
                  .append(properties.getClass().getName())
                  .append(" violates the Hashtable.put(key, value) method contract and does not store ");
               if (value != null)
               {
                  // Values of these secret keys are never written to the trace.
                  if ("jco.client.passwd".equals(key) || "jco.client.mysapsso2".equals(key)
                        || "jco.client.oidc_bearer_token".equals(key))
                     sb.append("the passed secret value");
                  else
                     sb.append("the passed value \"")
                       .append(value)
                       .append('"');   
               }
               else
               {
                  sb.append("any passed value");
               }

               sb.append(" for the key \"")
                 .append(key)
                 .append('"');

               Trace.fireTrace(2, sb.toString());
            }

            // Because the properties are swapped for a plain copy, the user ID is cleared and
            // current-user mode is left, as the identity setters do.
            Properties props = new Properties(); 
            props.putAll(properties);
            properties = props;

            // check security relevant dependencies
            setUserId(null); // delete userid

            if (withCurrentUser)
            {
               withCurrentUser = false;
               withCurrentPassword = false;
               properties.remove("jco.destination.auth_type");
            }

            if (value != null)
               properties.put(key, value);
            else
              properties.remove(key);

            if (Trace.isOn(128))
            {
               String strProps = Trace.bufferForConnectionProperties(properties).toString();
               
               Trace.fireTrace(128,
                  new StringBuilder(93 + strProps.length())
                     .append("[JCoAPI] Copied custom destination properties to new instance of class java.util.Properties: ")
                     .append(strProps)
                     .toString());
            }

            // Returns here so that the value is not put a second time below.
            return;
         }
      }

      if (value != null)
         properties.put(key, value);
      else
        properties.remove(key);
   }

   @Override
   public void setCodepage(String codepage)
   {
      checkState();

      setProperty("jco.client.codepage", codepage);
   }

   @Override
   public void setTrace(boolean trace)
   {
      checkState();

      // The flag is stored as "1" or "0".
      setProperty("jco.client.trace", trace ? "1" : "0");
   }

   @Override
   public void setRepositoryDestination(JCoDestination destination) throws JCoException
   {
     // A null destination clears the explicit repository destination and the cached repository, so
     // the next getRepositoryDestination resolves both again.
     if (destination == null)
     {
       properties.remove("jco.destination.repository_destination");
       repositoryDestination = null;
       repository = null;
     }
     else
     {
       if (!(destination instanceof InternalDestination))
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                 "Only destination instances that have been created by the JCo runtime are allowed."
                 + " Passed destination " + destination.getDestinationName()
                 + " is an instance of class " + destination.getClass().getName());

       // The passed destination's own repository destination is used, so a destination that takes
       // its metadata from another one contributes that other one.
       InternalDestination repoDest = ((InternalDestination) destination).getRepositoryDestination();
       if (repoDest == null)
       {
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                 "Only destination instances whose repository destination refer to an SAP AS ABAP system are allowed."
                 + " Passed destination " + destination.getDestinationName()
                 + " is an instance of class " + destination.getClass().getName()
                 + " and returned null for its repository destination");
       }

       String repoDestName = repoDest.getDestinationName();
       // If the repository destination has this destination's own name, the property is removed
       // instead of pointing back to itself.
       setProperty("jco.destination.repository_destination", repoDestName.equals(getDestinationName()) ? null : repoDestName);

       // Copying a RfcCustomDestination instance may assign itself as its own repository();
       // in this case we need to ensure that substituting the repository does not lead
       // to recursive calls of getRepositoryDestination() in JCo.getDestination(RfcCustomDestination).
       if (repoDest != repositoryDestination)
       {
         repositoryDestination = repoDest;
         repository = null;          // should normally be the case anyway; may be non-null for copied instances
       }
     }
   }
     
   @Override
   public JCoDestination getOriginalDestination()
   {
      // May be null; getRepositoryDestination checks for that before sharing with the parent.
      return parentDestination;
   }

   @Override
   public void setAliasUser(String aliasUser)
   {
      checkState();

      setProperty("jco.client.alias_user", aliasUser);

      // check security relevant dependencies
      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

   @Override
   public void setClient(String client)
   {
      checkState();

      setProperty("jco.client.client", client);
   }

   @Override
   public void setLanguage(String lang)
   {
      checkState();

      setProperty("jco.client.lang", lang);
   }

   @Override
   public void setOIDCBearerToken(String oidcConnectBearerToken)
   {
      checkState();

      setProperty("jco.client.oidc_bearer_token", oidcConnectBearerToken);
      // Like the ticket and certificate setters, this raises a flag that marks the value as newly
      // set.
      updateOIDCBearerToken = true;

      // check security relevant dependencies
      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

   @Override
   public void setPassword(String passwd)
   {
      checkState();

      // A null or empty password, or one that starts with a space and trims to nothing, removes
      // the key; any other password is stored in the form JCoRuntime.createSecureString returns.
      // Unlike the user setters, this keeps the user ID and current-user mode.
      if (passwd == null || passwd.length() <= 0 || (passwd.charAt(0) == ' ' && passwd.trim().length() <= 0))
      {
        setProperty("jco.client.passwd", null);
      }
      else
      {
        setProperty("jco.client.passwd", JCoRuntime.createSecureString(passwd));
      }
   }

   @Override
   public void setUser(String user)
   {
      checkState();

      setProperty("jco.client.user", user);

      // check security relevant dependencies
      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

   @Override
   public void setSSOTicket(String base64CodedSSOTicket)
   {
      checkState();
    
      setProperty("jco.client.mysapsso2", base64CodedSSOTicket);
      updateSSOTicket = true;

      // check security relevant dependencies
      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

  /**
   * Specify the X509 certificate in BASE64 encoded form.
   * @param base64CodedCertificate   BASE64 encoded X509 certificate
   */
   @Override
   public void setX509Certificate(String base64CodedCertificate)
   {
     checkState();
    
     setProperty("jco.client.x509cert", base64CodedCertificate);
     updateX509Certificate = true;
     // check security relevant dependencies
     setUserId(null);           // delete userid

     if (withCurrentUser)
     {
       withCurrentUser = false;
       withCurrentPassword = false;
       properties.remove("jco.destination.auth_type");
     }
   }

   @Override
   public void setExternalIDData(String extIDData)
   {
      checkState();
    
      setProperty("jco.client.extid_data", extIDData);

      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

   @Override
   public void setExternalIDType(String extIDType)
   {
      checkState();
    
      setProperty("jco.client.extid_type", extIDType);

      setUserId(null);           // delete userid

      if (withCurrentUser)
      {
         withCurrentUser = false;
         withCurrentPassword = false;
         properties.remove("jco.destination.auth_type");
      }
   }

   @Override
   public void setLogonCheck(int lcheck)
   {
      checkState();

      // Only 0 is stored, as "0"; any other value removes the key.
      setProperty("jco.client.lcheck", lcheck == 0 ? "0" : null);
   }

    public void requestSSOTicket(boolean request)
    {
        checkState();

        // The request flag is stored as "1" or "0".
        setProperty("jco.client.getsso2", request ? "1" : "0");
    }
}
