package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

public class RfcCustomizedDestination extends RfcDestination
{

  protected RfcCustomizedDestination(TenantContext ctx, String name,
      Properties properties, String propertiesProvider, RfcDestination parent)
  {
    super(ctx, name, properties, propertiesProvider, parent);
  }

  /**
   * Null without a parent. Otherwise the flag chooses between the parent's repository key and its
   * destination ID.
   */
  public String getOriginDestinationID(final boolean forRepositoryDestination)
  {
    if (parentDestination == null)
      return null;
    else {
      if (forRepositoryDestination)
        return parentDestination.getRepositoryKey();
      else
        return parentDestination.getDestinationID();
    }
  }

  InternalDestination getRepositoryDestination() throws JCoException
  {
    // Resolved once and cached; a null result is resolved again on the next call. If the base
    // resolves to this destination itself, the parent is used instead.
    if (repositoryDestination == null) {
      InternalDestination repoDest = super.getRepositoryDestination();
      repositoryDestination = repoDest == this ? parentDestination : repoDest;
    }
    return repositoryDestination;
  }

  public BasicRepository getRepository() throws JCoException
  {
    /**
     * not only check if a new one needs to be instantiated, also check if the
     * repository destination is of the right type and if not: adjust.
     */
    super.getRepository();
    // A customized repository destination is taken out of the ABAP repository's destination list
    // and then made its current destination. This runs on every call.
    if (repositoryDestination instanceof RfcCustomizedDestination
        && repository instanceof AbapRepository) {
      //Find this destination within the linked list of destinations in the AbapRepository and set Current.
      final AbapRepository abapRepo = (AbapRepository) repository;
      abapRepo.destinationList.removeDestination(repositoryDestination);
      abapRepo.destinationList.setCurrentDestination(repositoryDestination);
      if (Trace.isOn(16)) {
        final StringBuilder buffer = new StringBuilder(200);
        buffer.append("[JCoAPI] ").append(
            "RfcCustomizedDestination.getRepository() on ").append(
            getDestinationName()).append(" adjusted repository ").append(
            repository.getName()).append(
            " to use the custom destination ").append(
            repositoryDestination.getDestinationName()).append(
            " for repository calls");
        Trace.fireTrace(16, buffer.toString());
      }
    }
    return repository;
  }
}
