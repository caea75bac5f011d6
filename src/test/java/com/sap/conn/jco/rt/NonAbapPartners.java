package com.sap.conn.jco.rt;

/**
 * Test fixture for tests outside this package whose servers take calls from clients of this code
 * base: jco.allow_non_abap_partner=1, which the runtime reads only when it starts, also for a
 * runtime an earlier test class started.
 */
public final class NonAbapPartners
{
    private NonAbapPartners()
    {
    }

    public static void allow()
    {
        System.setProperty("jco.allow_non_abap_partner", "1");
        JCoRuntimeFactory.getRuntime().processInternalProperty("jco.allow_non_abap_partner", "1");
    }
}
