/*
 * Serialises class meta data into the object form that JSonClassMetaDataReader parses: a name,
 * optional interfaces and superclasses arrays, and an attributes array. Each attribute is written
 * by the inherited writeField; writeSpecificProperties adds the class-only keys.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;
import java.util.List;

class JSonClassMetaDataWriter extends JSonContainerWriter {

    JSonClassMetaDataWriter(final JSonWriter writer) {
        super(writer);
    }

    void writeMetaData(final DefaultClassMetaData md) throws IOException {
        writer.write('{');
        writer.writeNVPair("name", md.getName());
        List<String> implementedInterfaces = md.getImplementedInterfaces();
        // Empty lists are left out entirely, and the reader then adds no interfaces or parents.
        if (implementedInterfaces.size() > 0) {
            writer.write(',');
            writer.writeStrings("interfaces", implementedInterfaces);
        }
        List<String> parentClasses = md.getParentClasses();
        if (parentClasses.size() > 0) {
            writer.write(',');
            writer.writeStrings("superclasses", parentClasses);
        }
        if (md.getFieldCount() > 0) {
            writer.write(',');
            writer.writeQuoted("attributes");
            writer.write(':');
            writer.write('[');
            // first puts commas only between elements, never before the first one.
            boolean first = true;
            for (int i = 0; i < md.getFieldCount(); i++) {
                if (first) {
                    first = false;
                } else {
                    writer.write(',');
                }
                writeField(md, i);
            }
            writer.write(']');
        }
        writer.write('}');
    }

    @Override
    void writeSpecificProperties(final AbstractMetaData md, final int i) throws IOException {
        DefaultClassMetaData cmd = (DefaultClassMetaData) md;
        writer.writeSubsequentPair("declClass", cmd.getDeclaringClass(i));
        writer.writeSubsequentPair("kind", cmd.getAttributeKind(i).toString());
        writer.writeSubsequentPair("readonly", cmd.isReadOnly(i));
        writer.writeSubsequentPair("default", cmd.getDefault(i));
    }
}
