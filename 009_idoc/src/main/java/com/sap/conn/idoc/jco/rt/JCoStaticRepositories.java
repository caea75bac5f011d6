package com.sap.conn.idoc.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.util.Codepage;

/**
 * Gives the static repository of the IDoc functions. Their interfaces are the same for every
 * partner release, so one repository serves all.
 */
public final class JCoStaticRepositories {

    private static JCoStaticRepository repository = null;

    private JCoStaticRepositories() {
    }

    /**
     * @param release the partner's release, or null
     */
    public static synchronized JCoStaticRepository getJCoStaticRepository(String release) {
        if (repository == null) {
            repository = new JCoStaticRepository();
        }
        return repository;
    }

    /**
     * @return true if the partner uses a code page of two bytes per character
     */
    public static boolean isPartnerSystemUnicode(JCoAttributes attributes) {
        final Codepage.CPMap codepage = Codepage.getCPMap(attributes.getPartnerCodepage());
        return (codepage != null && codepage.is2byte) || attributes.getPartnerBytesPerChar() > 1;
    }
}
