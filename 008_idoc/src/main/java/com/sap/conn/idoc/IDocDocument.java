package com.sap.conn.idoc;

import java.util.Date;

/**
 * An IDoc: its control record, whose fields (EDI_DC40 layout: TABNAM, MANDT, DOCNUM, ..., IDOCTYP,
 * CIMTYP, MESTYP, ..., CREDAT, CRETIM, ...) are this record's fields, and the tree of its data
 * segments below the root segment.
 */
public interface IDocDocument extends IDocRecord {

    /**
     * @return the IDoc type (control field IDOCTYP), "" when not set
     */
    public String getIDocType();

    public void setIDocType(String iDocType);

    /**
     * @return the IDoc type extension (control field CIMTYP), "" when not set
     */
    public String getIDocTypeExtension();

    public void setIDocTypeExtension(String iDocTypeExtension);

    public String getIDocCompoundType();

    public void setIDocCompoundType(String iDocCompoundType);

    /**
     * Sets the control field CREDAT; yyyyMMdd or yyyy-MM-dd, null clears it.
     */
    public void setCreationDate(String date);

    public void setCreationDate(Date date);

    /**
     * Sets the control field CRETIM; HHmmss or HH:mm:ss, null clears it.
     */
    public void setCreationTime(String time);

    public void setCreationTime(Date time);

    /**
     * @return the root segment, whose children are the top-level segments of the IDoc
     */
    public IDocSegment getRootSegment();

    /**
     * @return the number of segments including the root segment
     */
    public int getNumSegments();

    /**
     * Switches field value checking on for the control record and all segments, including those
     * added later.
     */
    public void enableFieldValueChecking();
}
