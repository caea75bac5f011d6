/*
 * Validity states of a destination; each supplies a `describe` suffix that is appended to a
 * destination name to build an error text telling the user what to do.
 */
package com.sap.conn.jco.rt;

enum DestinationState {
   VALID {
      String describe() {
         return " is valid";
      }
   },
   CHANGED {
      String describe() {
         return " was changed. Get a new JCoDestination instance from JCoDestinationManager.";
      }
   },
   DELETED {
      String describe() {
         return " was removed. Check the list of available destination configurations.";
      }
   },
   CLONED {
      String describe() {
         return " was cloned. This is not allowed.";
      }
   };

   abstract String describe();
}
