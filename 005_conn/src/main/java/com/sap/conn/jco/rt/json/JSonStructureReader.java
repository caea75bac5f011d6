/*
 * Reads structure meta data. After the shared container reader has consumed a name,
 * readStructureAttributes reads the record lengths, nesting type and field list, and the finished
 * record meta data goes into the repository cache. Each field arrives through setField, which
 * requires both offsets. For nesting type 1, setField links entries of type code 17 to structure
 * meta data already in the cache. JSonTableReader extends this class and shares md.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

class JSonStructureReader extends JSonContainerReader {

    DefaultRecordMetaData md;
    /**
     * Reset to -1 for each structure; -1 means not yet read, and it blocks reading fields.
     */
    int nestingType;

    JSonStructureReader(final JSonParser parser) {
        super(parser);
    }

    @Override
    JSonStructureReader read(final String forName) throws IOException {
        md = (DefaultRecordMetaData) JCo.createRecordMetaData(forName);
        // Without this reset, the previous structure's nesting type would let fields be read
        // before this structure's own nestingType key.
        nestingType = -1;
        readStructureAttributes();
        repo.addRecordMetaDataToCache(md);
        return this;
    }

    /**
     * reads all structure attributes besides the name, that is: nestingType, nucLength, ucLength
     * and fields
     */
    void readStructureAttributes() throws IOException {
        String attribute;
        // Record lengths not given default to 0, unlike field lengths, which default to -1.
        int nucLen = 0;
        int ucLen = 0;
        while (parser.nextNonBlankChar() == ',') {
            attribute = parser.nextString();
            parser.assertChar(':');
            if ("nestingType".equals(attribute)) {
                nestingType = parser.nextInt();
            } else if ("nucLength".equals(attribute)) {
                nucLen = parser.nextInt();
            } else if ("ucLength".equals(attribute)) {
                ucLen = parser.nextInt();
            } else if ("fields".equals(attribute)) {
                // nestingType must come before fields in the object, because setField depends on
                // it while the fields are being read.
                if (nestingType == -1) {
                    throw new JCoRepositorySerializationException("Missing attribute \"nestingType\" for structure "
                        + md.getName());
                } else {
                    readFields();
                }
            } else {
                throw new JCoRepositorySerializationException("Unknown attribute \"" + attribute + "\" for structure "
                    + md.getName(), parser);
            }
        }
        // Set after the loop, so lengths given before or after the fields both take effect.
        md.setRecordLength(nucLen, ucLen);
        if (nestingType == 1) {
            md.markAsNestedType1Structure();
        }
        parser.undo();
    }

    @Override
    void setField(final Field f) {
        // Structure fields need both offsets; -1 means an offset was missing from the input.
        if (f.ucOffset == -1 || f.nucOffset == -1) {
            throw new JCoRepositorySerializationException("Missing offsets for field " + f.name + " of structure "
                + md.getName());
        }
        int type = AbstractMetaData.getJCOType(f.type);
        // nested structures of nesting type 1 reference the already read structure meta data
        if (nestingType == 1 && type == 17) {
            // The referenced structure must already be in the cache, so in the input its
            // definition has to come before the structures that use it.
            JCoRecordMetaData struct = repo.getRecordMetaDataFromCache(f.ddicName);
            if (struct == null) {
                throw new JCoRuntimeException(190, "Unable to resolve " + f.ddicName);
            }
            md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, struct, null);
        } else {
            md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, f.ddicName,
                null);
        }
    }
}
