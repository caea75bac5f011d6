package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

/**
 * Writes record metadata in the forms JSonStructureReader and JSonTableReader read.
 */
class JSonStructureWriter extends JSonContainerWriter {

    JSonStructureWriter(final JSonWriter writer) {
        super(writer);
    }

    /**
     * Writes {"name":..,"nestingType":..,"nucLength":..,"ucLength":..,"fields":[..]}. A table type
     * over a structure is written under the name of that structure, its line type. nestingType is
     * 1 for a nested type1 structure, whose structure fields the reader takes from the already read
     * structures, 0 for a record without structure and table fields and 2 otherwise.
     */
    void writeMetaData(final DefaultRecordMetaData md) throws IOException {
        String name = md.getLineType() != null ? md.getLineType() : md.getName();
        writer.write('{');
        writer.writeNVPair("name", name);
        writer.writeSubsequentPair("nestingType", Integer.valueOf(getNestingType(md)));
        writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getRecordLength()));
        writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeRecordLength()));
        writer.write(',');
        writer.writeQuoted("fields");
        writer.write(':');
        writer.write('[');
        for (int i = 0; i < md.getFieldCount(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writeField(md, i);
        }
        writer.write(']');
        writer.write('}');
    }

    /**
     * Writes the table form: {"name":.. followed by the attributes of the line. A line of a
     * structure is given by its type name only; the reader copies the fields of that structure.
     */
    void writeTableMetaData(final DefaultRecordMetaData md) throws IOException {
        writer.write('{');
        writer.writeNVPair("name", md.getName());
        if (JSonRepoConsts.isVector(md)) {
            writer.writeSubsequentPair("abapType", AbstractMetaData.getJCOTypeChar(md.getType(0)));
            writer.writeSubsequentPair("ddicName", md.getLineType());
            writer.writeSubsequentPair("doc", md.getDescription(0));
            writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getByteLength(0)));
            writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeByteLength(0)));
            writeSpecificProperties(md, 0);
            if (md.getDecimals(0) != 0) {
                writer.writeSubsequentPair("decimals", Integer.valueOf(md.getDecimals(0)));
            }
        } else {
            writer.writeSubsequentPair("abapType", AbstractMetaData.getJCOTypeChar(17));
            writer.writeSubsequentPair("ddicName", md.getLineType());
        }
        writer.write('}');
    }

    @Override
    void writeSpecificProperties(final AbstractMetaData md, final int i) throws IOException {
        DefaultRecordMetaData rmd = (DefaultRecordMetaData) md;
        writer.writeSubsequentPair("nucOffset", Integer.valueOf(rmd.getByteOffset(i)));
        writer.writeSubsequentPair("ucOffset", Integer.valueOf(rmd.getUnicodeByteOffset(i)));
    }

    private static int getNestingType(final DefaultRecordMetaData md) {
        if (md.isNestedType1Structure()) {
            return 1;
        }
        for (int i = 0; i < md.getFieldCount(); i++) {
            if (md.isStructure(i) || md.isTable(i)) {
                return 2;
            }
        }
        return 0;
    }
}
