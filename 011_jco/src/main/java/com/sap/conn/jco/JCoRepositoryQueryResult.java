package com.sap.conn.jco;

import java.util.List;

/**
 * Outcome of a metadata query for a set of functions, types and classes: per name whether the
 * query succeeded and the error text if it failed.
 */
public interface JCoRepositoryQueryResult
{
   /**
    * @return true if the metadata of all names could be queried
    */
   public boolean isQuerySuccessful();

   public boolean isFunctionQuerySuccessful(String functionName);

   public boolean isTypeQuerySuccessful(String typeName);

   public boolean isClassQuerySuccessful(String className);

   /**
    * @return the error text, or null if the query of this function succeeded
    */
   public String getFunctionQueryError(String functionName);

   public String getTypeQueryError(String typeName);

   public String getClassQueryError(String className);

   public List<String> getFailedFunctionQueries();

   public List<String> getFailedTypesQueries();

   public List<String> getFailedClassesQueries();
}
