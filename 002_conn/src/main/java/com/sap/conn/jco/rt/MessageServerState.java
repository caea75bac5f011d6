/*
 * Lists the states of a message server configuration; each constant's describe() returns a
 * fragment that starts with a space, so it can follow a name directly in a status message.
 */
package com.sap.conn.jco.rt;

enum MessageServerState
{
      VALID
      {
        String describe()
        {
          return " is valid";
        }
      },
      CHANGED
      {
        String describe()
        {
          return " was changed. Get a new JCoMessageServer instance from JCoMessageServerFactory.";
        }
      },
      DELETED
      {
        String describe()
        {
          return " was removed. Check the list of available message server configurations.";
        }
      };

      abstract String describe();
}
