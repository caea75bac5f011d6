/*
 * Builds ABAP class meta data from the container objects that JSonContainerReader.read walks. For
 * each object, read creates the meta data for the name already parsed, and readClassAttributes
 * consumes the remaining comma-led keys. The result is put into the repository cache. Attribute
 * lists go to the inherited readFields, which calls back setField for each parsed Field; setField
 * works on the cmd set by the current read, so it must only run inside it.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;

/**
 * Reads ABAP class meta data from JSon format.
 */
class JSonClassMetaDataReader extends JSonContainerReader {

    private DefaultClassMetaData cmd;

    JSonClassMetaDataReader(JSonParser parser) {
        super(parser);
    }

    @Override
    JSonClassMetaDataReader read(final String className) throws IOException {
        // The parser stands just after the name value; everything up to the closing brace is read
        // next, and that brace is left for the caller to check.
        cmd = (DefaultClassMetaData) JCo.createClassMetaData(className);
        readClassAttributes();
        repo.addClassMetaDataToCache(cmd);
        return this;
    }

    /**
     * read class attributes besides the name: fields, interfaces, superclasses
     */
    void readClassAttributes() throws IOException {
        // Each further key starts with a comma; the loop ends on the first other character, which
        // is expected to be the object's closing brace.
        while (parser.nextNonBlankChar() == ',') {
            String attribute = parser.nextString();
            parser.assertChar(':');
            if ("interfaces".equals(attribute)) {
                String nameList[] = parser.readStringArray();
                for (String ifc : nameList) {
                    cmd.addImplementedInterface(ifc);
                }
            } else if ("superclasses".equals(attribute)) {
                String nameList[] = parser.readStringArray();
                for (String parentClass : nameList) {
                    cmd.addParentClass(parentClass);
                }
            } else if ("attributes".equals(attribute)) {
                readFields();
            } else {
                // Unrecognised keys are not skipped; any of them aborts the whole read.
                throw new JCoRepositorySerializationException("Unknown attribute \"" + attribute + "\" for class "
                    + cmd.getName(), parser);
            }
        }
        // Puts back the non-comma character so the caller's assertChar('}') can see it.
        parser.undo();
    }

    @Override
    void setField(final Field f) throws IOException {
        // Kind and declaring class are both required for class attributes; a missing or unknown
        // value throws before anything is added.
        JCoClassMetaData.JCoAttributeKind kindType = toAttributeKind(f.name, f.kind, "kind");
        checkAttribute(f.name, f.declaringClass, "declaring class");
        int type = AbstractMetaData.getJCOType(f.type);
        // Lengths are kept only for type codes 0, 2, 4 and 6, and every other type is added with
        // zero lengths; cmd.add receives ucLength only.
        if (type != 2 && type != 4 && type != 0 && type != 6) {
            f.nucLength = 0;
            f.ucLength = 0;
        }
        cmd.add(f.declaringClass, f.name, type, f.ucLength, f.decimals, f.descr, f.ddicName, null, kindType, f.readOnly,
            f.defaultValue);
    }

    /**
     * Throws when the value is null, with fieldType naming the missing item, e.g. "Missing
     * declaring class for attribute X of ABAP class Y".
     */
    void checkAttribute(final String fieldName, final String attributeKind, final String fieldType) {
        if (attributeKind == null) {
            throw new JCoRepositorySerializationException("Missing " + fieldType + " for attribute " + fieldName
                + " of ABAP class " + cmd.getName());
        }
    }

    /**
     * valueOf needs the exact, case-sensitive constant name; null and unmatched names both end as
     * JCoRepositorySerializationException.
     */
    JCoClassMetaData.JCoAttributeKind toAttributeKind(final String fieldName, final String attributeKind,
        final String fieldType) {
        checkAttribute(fieldName, attributeKind, fieldType);
        try {
            return JCoClassMetaData.JCoAttributeKind.valueOf(attributeKind);
        } catch (IllegalArgumentException iae) {
            throw new JCoRepositorySerializationException(fieldType + " for attribute " + fieldName + " of ABAP class "
                + cmd.getName() + " is invalid [" + attributeKind + "]");
        }
    }

}
