package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;

import java.io.IOException;

/**
 * Base for writers of metadata containers. A field is written as one object with the attributes
 * JSonContainerReader.readField accepts: "name" first, then the common attributes and those of the
 * container kind.
 */
abstract class JSonContainerWriter {

    JSonWriter writer;

    JSonContainerWriter(final JSonWriter writer) {
        this.writer = writer;
    }

    /**
     * Empty type names and descriptions are left out, as are decimals of 0, which is what a reader
     * assumes for them.
     */
    void writeField(final AbstractMetaData md, final int i) throws IOException {
        writer.write('{');
        writer.writeNVPair("name", md.getName(i));
        writeCommonProperties(md, i);
        writeSpecificProperties(md, i);
        writer.write('}');
    }

    /**
     * Writes ,"abapType":..,"ddicName":..,"doc":..,"nucLength":..,"ucLength":..,"decimals":.. of
     * field i.
     */
    void writeCommonProperties(final AbstractMetaData md, final int i) throws IOException {
        writer.writeSubsequentPair("abapType", AbstractMetaData.getJCOTypeChar(md.getType(i)));
        writer.writeSubsequentPair("ddicName", md.getRecordTypeName(i));
        writer.writeSubsequentPair("doc", md.getDescription(i));
        writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getByteLength(i)));
        writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeByteLength(i)));
        if (md.getDecimals(i) != 0) {
            writer.writeSubsequentPair("decimals", Integer.valueOf(md.getDecimals(i)));
        }
    }

    abstract void writeSpecificProperties(final AbstractMetaData md, final int i) throws IOException;
}
