/*
 * Rebuilds a function template from its JSON form, given the already read function name. read
 * walks the remaining attributes, setField sorts each parameter into one of four lists by its
 * direction, and readExceptions collects the exception models. The lists are created afresh on
 * each read, so one reader can serve several functions in turn. Record metadata that parameters
 * reference must already be in the repository cache, and the finished template is added to that
 * cache.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.AbapExceptionModel;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads function templates from JSon format, as JSonFunctionTemplateWriter writes them.
 */
class JSonFunctionTemplateReader extends JSonContainerReader {

    private String functionName;
    private DefaultListMetaData imports;
    private DefaultListMetaData exports;
    private DefaultListMetaData changing;
    private DefaultListMetaData tables;
    private List<AbapExceptionModel> exceptions;
    private boolean supportsASXML;

    JSonFunctionTemplateReader(JSonParser parser) {
        super(parser);
    }

    /**
     * Reads the attributes besides the name ("parameters", "exceptions", "supportsASXML") and adds
     * the template to the repository. Empty parameter lists are left out of the template.
     */
    @Override
    JSonFunctionTemplateReader read(final String forName) throws IOException {
        // Fresh lists on each call, since setField and readExceptions add to them and would
        // otherwise mix in a former function's entries.
        functionName = forName;
        imports = (DefaultListMetaData) JCo.createListMetaData("INPUT");
        exports = (DefaultListMetaData) JCo.createListMetaData("OUTPUT");
        changing = (DefaultListMetaData) JCo.createListMetaData("CHANGING");
        tables = (DefaultListMetaData) JCo.createListMetaData("TABLES");
        exceptions = new ArrayList<AbapExceptionModel>();
        supportsASXML = false;
        // Each further attribute starts with a comma; the loop ends at the first other non-blank
        // character, such as the closing brace.
        while (parser.nextNonBlankChar() == ',') {
            String attribute = parser.nextString();
            parser.assertChar(':');
            if ("parameters".equals(attribute)) {
                readFields();
            } else if ("exceptions".equals(attribute)) {
                readExceptions();
            } else if ("supportsASXML".equals(attribute)) {
                supportsASXML = parser.nextBool();
            } else {
                throw new JCoRepositorySerializationException("Unknown attribute \"" + attribute + "\" for function "
                    + functionName, parser);
            }
        }
        // Puts back the character that ended the loop, so the caller can check the object's end
        // itself.
        parser.undo();
        // An empty exception list goes to the template as null, not as an empty array.
        AbapExceptionModel[] exceptionModels = null;
        if (exceptions.size() > 0) {
            exceptionModels = exceptions.toArray(new AbapExceptionModel[exceptions.size()]);
        }
        AbapFunctionTemplate template = new AbapFunctionTemplate(functionName, lock(imports), lock(exports),
            lock(changing), lock(tables), exceptionModels, supportsASXML);
        repo.addFunctionTemplateToCache(template);
        return this;
    }

    /**
     * Returns null for a list without fields, so the template gets no list of that kind; a
     * non-empty list is locked before it is handed to the template.
     */
    private static DefaultListMetaData lock(DefaultListMetaData list) {
        if (list.getFieldCount() == 0) {
            return null;
        }
        list.lock();
        return list;
    }

    /**
     * Reads [ {"name":..,"doc":..}, ... ]; an empty list is accepted.
     */
    void readExceptions() throws IOException {
        parser.assertChar('[');
        // For an empty array the peeked character is put back, and the final assertChar(']')
        // consumes it.
        if (parser.nextNonBlankChar() == '{') {
            for (;;) {
                Field f = readField();
                parser.assertChar('}');
                if (f.name == null) {
                    throw new JCoRepositorySerializationException("Exception definition without a name in function "
                        + functionName, parser);
                }
                exceptions.add(new AbapExceptionModel(f.name, f.descr));
                // Any character other than a comma ends the list and is put back for the bracket
                // check; after a comma another object must follow, so a trailing comma fails at
                // assertChar('{').
                if (parser.nextNonBlankChar() != ',') {
                    parser.undo();
                    break;
                }
                parser.assertChar('{');
            }
        } else {
            parser.undo();
        }
        parser.assertChar(']');
    }

    /**
     * "direction" is mandatory. Structures and tables must have been read before, as they are
     * referenced by their "ddicName".
     */
    @Override
    void setField(final Field f) {
        DefaultListMetaData list;
        int flags;
        // Flags start from the direction: 2 importing, 4 exporting, 8 changing, 0 tables; an
        // unknown or missing direction fails.
        if (JSonRepoConsts.DIRECTION_IMPORTING.equals(f.direction)) {
            list = imports;
            flags = 2;
        } else if (JSonRepoConsts.DIRECTION_EXPORTING.equals(f.direction)) {
            list = exports;
            flags = 4;
        } else if (JSonRepoConsts.DIRECTION_CHANGING.equals(f.direction)) {
            list = changing;
            flags = 8;
        } else if (JSonRepoConsts.DIRECTION_TABLES.equals(f.direction)) {
            list = tables;
            flags = 0;
        } else {
            throw new JCoRepositorySerializationException((f.direction == null ? "Missing" : "Invalid")
                + " direction for parameter " + f.name + " of function " + functionName);
        }
        // The optional bit is added on top, e.g. an optional changing parameter gets 8 | 1 = 9.
        if (f.optional) {
            flags |= 1;
        }
        int type = AbstractMetaData.getJCOType(f.type);
        if (type == -1) {
            throw new JCoRepositorySerializationException("Invalid abapType for parameter " + f.name + " of function "
                + functionName);
        }
        Object typeRef = f.ddicName;
        // For types 17 and 99 the ddicName must name record metadata already in the repository
        // cache; the cached metadata, not the name, becomes the type reference.
        if (type == 17 || type == 99) {
            JCoRecordMetaData struct = f.ddicName == null ? null : repo.getRecordMetaDataFromCache(f.ddicName);
            if (struct == null) {
                throw new JCoRepositorySerializationException("Unable to resolve " + f.ddicName + " for parameter "
                    + f.name + " of function " + functionName);
            }
            typeRef = struct;
        }
        // Negative lengths are stored as 0, e.g. a nucLength of -1 becomes 0.
        list.add(f.name, type, Math.max(f.nucLength, 0), Math.max(f.ucLength, 0), f.decimals, f.defaultValue,
            f.descr, flags, typeRef, f.recordFieldName, null);
    }
}
