/*
 * Reads table meta data: after the name, the remaining keys of the table object form a single
 * field definition for the line type. For line type code 17, the table copies every field and both
 * record lengths of a structure already in the repository cache. For any other code, it holds one
 * unnamed field whose lengths become the record length. The result goes into the cache as
 * structures do.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

class JSonTableReader extends JSonStructureReader {

    JSonTableReader(final JSonParser parser) {
        super(parser);
    }

    @Override
    JSonTableReader read(final String forName) throws IOException {
        md = (DefaultRecordMetaData) JCo.createRecordMetaData(forName);
        // The field keys follow the name directly in the same object, so readField parses the rest
        // of it; setImplicitValues is not called, so lengths may still be -1.
        parser.assertChar(',');
        Field f = readField();
        md.setLineType(f.ddicName);
        int type = AbstractMetaData.getJCOType(f.type);
        if (type != 17) {
            // if nucLength or ucLength aren't in the definition, they are implied to be 0 here
            if (f.ucLength < 0 || f.nucLength < 0) {
                // Type codes 0, 2, 4 and 6 keep a negative length as read; any other code gets 0
                // for both. Example: code 1 with only ucLength 4 ends with 0 and 0.
                switch (type) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        break;
                    default:
                        f.ucLength = 0;
                        f.nucLength = 0;
                }
            }
            // The single field has an empty name and keeps whatever offsets were read, -1 if
            // absent.
            md.add("", type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr,
                f.ddicName,
                null);
            md.setRecordLength(f.nucLength, f.ucLength);
        } else {
            JCoRecordMetaData struct = repo.getRecordMetaDataFromCache(f.ddicName);
            if (struct == null) {
                throw new JCoRuntimeException(190, "Unable to resolve " + f.ddicName);
            }
            // Copies each field of the cached structure with its type, lengths, offsets, decimals,
            // description, record type name and extended meta data.
            for (int i = 0; i < struct.getFieldCount(); i++) {
                md.add(struct.getName(i), struct.getType(i), struct.getByteLength(i), struct.getByteOffset(i),
                    struct.getUnicodeByteLength(i), struct.getUnicodeByteOffset(i), struct.getDecimals(i),
                    struct.getDescription(i), struct.getRecordTypeName(i), struct.getExtendedFieldMetaData(i));
            }
            md.setLineType(f.ddicName);
            md.setRecordLength(struct.getRecordLength(), struct.getUnicodeRecordLength());
        }
        // Stored under the table's own name; its line-type structure must already be cached.
        repo.addRecordMetaDataToCache(md);
        return this;
    }

}
