package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.rt.record.impl.AbstractRecord;

import java.util.Date;

/**
 * An IDoc document. The record itself is the control record; the data segments hang below the
 * root segment, which the document list sets when it creates the document. A document made
 * without a list (as the parser does for a control record read before its list exists) has no
 * root segment.
 */
public class DefaultIDocDocument extends AbstractRecord implements IDocDocument {

    static final long serialVersionUID = 1000L;

    /**
     * Layout of the control record of IDoc version 3 and later, 524 characters. CREDAT and
     * CRETIM are DATE and TIME fields.
     */
    private static final DefaultIDocRecordMetaData EDI_DC40_METADATA;

    static {
        final String[] names = { "TABNAM", "MANDT", "DOCNUM", "DOCREL", "STATUS", "DIRECT", "OUTMOD", "EXPRSS",
          "TEST", "IDOCTYP", "CIMTYP", "MESTYP", "MESCOD", "MESFCT", "STD", "STDVRS", "STDMES", "SNDPOR", "SNDPRT",
          "SNDPFC", "SNDPRN", "SNDSAD", "SNDLAD", "RCVPOR", "RCVPRT", "RCVPFC", "RCVPRN", "RCVSAD", "RCVLAD",
          "CREDAT", "CRETIM", "REFINT", "REFGRP", "REFMES", "ARCKEY", "SERIAL" };
        final int[] lengths = { 10, 3, 16, 4, 2, 1, 1, 1, 1, 30, 30, 30, 3, 3, 1, 6, 6, 10, 2, 2, 10, 21, 70, 10, 2,
          2, 10, 21, 70, 8, 6, 14, 14, 14, 70, 20 };
        EDI_DC40_METADATA = new DefaultIDocRecordMetaData(DefaultIDocRuntime.CONTROL_STRUCTURE_NAME);
        for (int i = 0; i < names.length; i++) {
            IDocDatatype datatype = names[i].equals("CREDAT") ? IDocDatatype.DATE
              : names[i].equals("CRETIM") ? IDocDatatype.TIME : IDocDatatype.STRING;
            EDI_DC40_METADATA.addField(names[i], null, datatype, lengths[i]);
        }
        EDI_DC40_METADATA.lock();
    }

    /**
     * @throws IDocRuntimeException for a control record structure other than EDI_DC40
     */
    protected static DefaultIDocRecordMetaData getControlRecordMetaData(String controlStructName) {
        if (DefaultIDocRuntime.CONTROL_STRUCTURE_NAME.equals(controlStructName)) {
            return EDI_DC40_METADATA;
        }
        throw new IDocRuntimeException("Unknown control record structure " + controlStructName);
    }

    protected String m_controlStructName;
    /** The list that created this document, or null. */
    DefaultIDocDocumentList m_documentList = null;
    DefaultIDocSegment m_rootSegment = null;
    protected String m_compoundType = null;
    protected boolean m_checkFieldValues = false;

    /**
     * A control record of the given structure with TABNAM set to the structure name and all other
     * fields empty.
     */
    protected DefaultIDocDocument(String controlStructName) {
        super(STRUCTURE, getControlRecordMetaData(controlStructName));
        m_controlStructName = controlStructName;
        setControlField("TABNAM", controlStructName);
    }

    private String getControlField(String fieldName) {
        try {
            return getString(fieldName);
        }
        catch (IDocException ex) {
            throw new IDocRuntimeException(ex);
        }
    }

    private void setControlField(String fieldName, Object value) {
        try {
            setValue(fieldName, value);
        }
        catch (IDocException ex) {
            throw new IDocRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * With field value checking on, a value that does not suit the field throws
     * IDocSyntaxException before anything is changed.
     */
    @Override
    public void setValue(int index, String value) throws IDocConversionException, IDocSyntaxException {
        if (m_checkFieldValues && value != null && value.length() > 0) {
            DefaultIDocFieldMetaData.checkValue(metaData, index, value, "the control record");
        }
        super.setValue(index, value);
    }

    public IDocRecordMetaData getRecordMetaData() {
        return (IDocRecordMetaData) metaData;
    }

    public String getIDocType() {
        return getControlField("IDOCTYP");
    }

    public void setIDocType(String iDocType) {
        setControlField("IDOCTYP", iDocType);
    }

    public String getIDocTypeExtension() {
        return getControlField("CIMTYP");
    }

    public void setIDocTypeExtension(String iDocTypeExtension) {
        setControlField("CIMTYP", iDocTypeExtension);
    }

    public String getIDocCompoundType() {
        return m_compoundType;
    }

    public void setIDocCompoundType(String iDocCompoundType) {
        m_compoundType = iDocCompoundType;
    }

    public void setCreationDate(String date) {
        setControlField("CREDAT", date);
    }

    public void setCreationDate(Date date) {
        setControlField("CREDAT", date);
    }

    public void setCreationTime(String time) {
        setControlField("CRETIM", time);
    }

    public void setCreationTime(Date time) {
        setControlField("CRETIM", time);
    }

    public IDocSegment getRootSegment() {
        return m_rootSegment;
    }

    public int getNumSegments() {
        return (m_rootSegment == null) ? 0 : m_rootSegment.getNumDescendants() + 1;
    }

    public void enableFieldValueChecking() {
        enableFieldValueChecking(true);
    }

    /**
     * Switches field value checking on for the control record and, with recursive, for all
     * segments; new segments take the setting of the segment they are added to.
     */
    public void enableFieldValueChecking(boolean recursive) {
        m_checkFieldValues = true;
        if (recursive && m_rootSegment != null) {
            m_rootSegment.enableFieldValueChecking(true);
        }
    }

    /**
     * Creates a segment of this document through the document list, so that a list can make its
     * own segment class.
     */
    DefaultIDocSegment createSegment(IDocSegmentMetaData segmentMetaData, boolean checkFieldValues) {
        if (m_documentList != null) {
            return m_documentList.createDefaultIDocSegment(this, segmentMetaData, checkFieldValues);
        }
        return new DefaultIDocSegment(this, segmentMetaData, checkFieldValues);
    }
}
