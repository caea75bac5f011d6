/*
 * Writes a function template as one JSON object that JSonFunctionTemplateReader turns back into a
 * template. The parameters of the four lists share one array, each tagged with its direction by
 * writeSpecificProperties. Empty or default parts are left out, so the reader's defaults apply to
 * them.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.io.IOException;

/**
 * Writes function templates in the form JSonFunctionTemplateReader reads.
 */
class JSonFunctionTemplateWriter extends JSonContainerWriter {

    JSonFunctionTemplateWriter(final JSonWriter writer) {
        super(writer);
    }

    /**
     * Writes {"name":..,"parameters":[..],"exceptions":[..],"supportsASXML":true}. The parameters
     * of all four lists go into one array, each with its direction; "parameters" and "exceptions"
     * are left out when empty, "supportsASXML" when false.
     */
    void writeMetaData(final JCoFunctionTemplate template) throws IOException {
        writer.write('{');
        writer.writeNVPair("name", template.getName());
        JCoListMetaData[] lists = new JCoListMetaData[] {template.getImportParameterList(),
            template.getExportParameterList(), template.getChangingParameterList(), template.getTableParameterList()};
        // first stays true until a field is written, so the "parameters" key and its '[' appear
        // only before the first field of any list. For example, two import fields and one table
        // field give ,"parameters":[p0,p1,p2], while four empty or null lists give no key at all.
        boolean first = true;
        for (JCoListMetaData list : lists) {
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.getFieldCount(); i++) {
                if (first) {
                    writer.write(',');
                    writer.writeQuoted("parameters");
                    writer.write(':');
                    writer.write('[');
                    first = false;
                } else {
                    writer.write(',');
                }
                writeField((AbstractMetaData) list, i);
            }
        }
        // The array is closed only when it was opened above.
        if (!first) {
            writer.write(']');
        }
        AbapException[] exceptions = template.getExceptionList();
        if (exceptions != null && exceptions.length > 0) {
            writer.write(',');
            writer.writeQuoted("exceptions");
            writer.write(':');
            writer.write('[');
            for (int i = 0; i < exceptions.length; i++) {
                if (i > 0) {
                    writer.write(',');
                }
                writer.write('{');
                // Each exception's key becomes "name" and its message "doc", the two attributes
                // readExceptions takes.
                writer.writeNVPair("name", exceptions[i].getKey());
                writer.writeSubsequentPair("doc", exceptions[i].getMessage());
                writer.write('}');
            }
            writer.write(']');
        }
        // Left out when false, which is the reader's default.
        if (template.supportsASXML()) {
            writer.writeSubsequentPair("supportsASXML", true);
        }
        writer.write('}');
    }

    /**
     * Writes direction, optional (only when set), default and recordFieldName of parameter i.
     */
    @Override
    void writeSpecificProperties(final AbstractMetaData md, final int i) throws IOException {
        DefaultListMetaData lmd = (DefaultListMetaData) md;
        String direction;
        // The checks run import, export, changing in this order; any other parameter is written as
        // a tables parameter, which the reader maps to flag 0.
        if (lmd.isImport(i)) {
            direction = JSonRepoConsts.DIRECTION_IMPORTING;
        } else if (lmd.isExport(i)) {
            direction = JSonRepoConsts.DIRECTION_EXPORTING;
        } else if (lmd.isChanging(i)) {
            direction = JSonRepoConsts.DIRECTION_CHANGING;
        } else {
            direction = JSonRepoConsts.DIRECTION_TABLES;
        }
        writer.writeSubsequentPair("direction", direction);
        if (lmd.isOptional(i)) {
            writer.writeSubsequentPair("optional", true);
        }
        writer.writeSubsequentPair("default", lmd.getDefault(i));
        writer.writeSubsequentPair("recordFieldName", lmd.getRecordFieldName(i));
    }
}
