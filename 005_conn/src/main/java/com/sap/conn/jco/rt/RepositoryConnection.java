/*
 * Builds the client connection used for repository lookups from a destination's properties,
 * rewritten for repository use. It first applies the repository SNC mode, then the repository
 * user. It then strips the options listed at the end in every case. connect marks the handle
 * stateful, and internalReset leaves all state as it is.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

class RepositoryConnection extends ClientConnection
{

  RepositoryConnection(JCoDestination destination)
  {
    // An RfcDestination supplies getAllProperties and any other destination supplies
    // getProperties. All edits below act on the inherited properties field.
    super(destination instanceof RfcDestination ? ((RfcDestination) destination)
        .getAllProperties() : destination.getProperties());

    // replace security params
    String sncMode = properties
        .getProperty("jco.destination.repository.snc_mode");
    if (sncMode != null && sncMode.length() > 0) {
      // A repository snc_mode of "0" turns SNC off by removing all six SNC client keys. Any other
      // non-empty value only replaces jco.client.snc_mode.
      if ("0".equals(sncMode)) {
        properties.remove("jco.client.snc_mode");
        properties.remove("jco.client.snc_qop");
        properties.remove("jco.client.snc_myname");
        properties.remove("jco.client.snc_partnername");
        properties.remove("jco.client.snc_sso");
        properties.remove("jco.client.snc_lib");
      } else
        properties.setProperty("jco.client.snc_mode", sncMode);
    }

    String repositoryUser = properties
        .getProperty("jco.destination.repository.user");
    if (repositoryUser != null && repositoryUser.length() > 0) {
      properties.setProperty("jco.client.user", repositoryUser);
      properties.setProperty("jco.client.passwd", properties
          .getProperty("jco.destination.repository.passwd"));

      // The mode is read again after the override above, so a repository mode of "1" forces
      // snc_sso to "0".
      sncMode = properties.getProperty("jco.client.snc_mode");
      if (sncMode != null && sncMode.length() > 0 && !sncMode.equals("0")) {
        properties.setProperty("jco.client.snc_sso", "0");
      }

      // These other kinds of logon data are removed, so the repository user and password are what
      // remain.
      properties.remove("jco.client.alias_user");
      properties.remove("jco.client.mysapsso2");
      properties.remove("jco.client.x509cert");
      properties.remove("jco.client.extid_data");
      properties.remove("jco.client.extid_type");
      properties.remove("jco.client.principal_name");
    }

    properties.remove("jco.client.lcheck");
    properties.remove("jco.client.getsso2");
    properties.remove("jco.client.use_sapgui");
    properties.remove("jco.client.abap_debug");
    properties.remove("jco.client.deny_initial_password");
  }

  public void connect() throws JCoException
  {
    super.connect();
    // This runs only after super.connect returns; if connect throws, the handle is not made
    // stateful.
    rfcHandle.setStateful(true);
  }

  final void internalReset()
  {
    // nothing to reset for repository connections
  }

}
