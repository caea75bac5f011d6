/*
 * Lists the three states of a message server configuration, each giving describe a sentence
 * fragment that starts with a space.
 */
package com.sap.conn.jco.rt;

public enum MessageServerState
{
    VALID
    {
        @Override
        String describe()
        {
            return " is valid";
        }
    },
    CHANGED
    {
        @Override
        String describe()
        {
            return " was changed. Refresh the message server instance with the JCoMessageServerFactory.";
        }
    },
    DELETED
    {
        @Override
        String describe()
        {
            return " was removed. Check the list of available message server configurations.";
        }
    }
    ;

    /**
     * Each constant supplies its own fragment of text.
     */
    abstract String describe();
}
