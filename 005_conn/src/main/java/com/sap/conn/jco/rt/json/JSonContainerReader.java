/*
 * Common skeleton for reading a JSon array of named container objects into a repository cache.
 * read(BasicRepository) walks the outer array, requires each object to begin with a name, and
 * hands the rest of the object to the subclass's read(String). Subclasses call readFields for
 * field lists; it parses each object with readField and passes it to the subclass's setField.
 * Everything is one pass over a single JSonParser, peeking one character ahead with undo, so each
 * method must stop just before the character its caller checks next.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.RepositoryCacheProxy;

import java.io.IOException;

abstract class JSonContainerReader {

    RepositoryCacheProxy repo;
    JSonParser parser;

    JSonContainerReader(final JSonParser parser) {
        this.parser = parser;
    }

    /**
     * Subclasses add and look up meta data through this proxy, so it must be set before any
     * subclass read runs.
     */
    void setRepository(final BasicRepository repo) {
        this.repo = new RepositoryCacheProxy(repo);
    }

    public void read(final BasicRepository repo) throws IOException {
        setRepository(repo);
        parser.assertChar('[');
        // An empty array skips the loop; undo returns the ']' for the final check.
        if (parser.nextNonBlankChar() == '{') {
            for (;;) {
                String nextStr = parser.nextString();
                if (!"name".equals(nextStr)) {
                    throw new JCoRepositorySerializationException("\"name\" expected as first container attribute",
                        parser);
                }
                parser.assertChar(':');
                String className = parser.nextString();
                // The subclass consumes everything after the name up to, but not including, the
                // closing brace.
                read(className);
                parser.assertChar('}');
                // A comma means another object follows; anything else is put back and must be the
                // closing bracket.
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

    abstract JSonContainerReader read(String forName) throws IOException;

    /**
     * Reads a list of field definitions from JSon format.
     */
    void readFields() throws IOException {
        parser.assertChar('[');
        if (parser.nextNonBlankChar() == '{') {
            for (;;) {
                Field f = null;
                for (;;) {
                    f = readField();
                    // readField consumes all comma-separated pairs, so the object must now close
                    // with '}'; any other character ends in an exception from assertChar.
                    if (parser.nextNonBlankChar() != '}') {
                        parser.undo();
                        parser.assertChar(',');
                    } else {
                        break;
                    }
                }
                // Only the name is required here; other checks are left to setField.
                if (f.name == null) {
                    throw new JCoRepositorySerializationException("Element definition without a name ending", parser);
                }
                // Lengths are normalised first, so setField sees 0 instead of -1 for the type
                // codes setImplicitValues handles.
                f.setImplicitValues();
                setField(f);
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

    abstract void setField(final Field f) throws IOException;

    /**
     * Parses the key/value pairs of one object, with its opening brace already consumed, into a
     * new Field; keys not given keep Field's defaults, such as -1 lengths. Stops before the first
     * non-comma character, which it puts back; an unknown key throws.
     */
    Field readField() throws IOException {
        String attribute;
        Field field = new Field();
        do {
            attribute = parser.nextString();
            parser.assertChar(':');
            if ("name".equals(attribute)) {
                field.name = parser.nextString();
            } else if ("abapType".equals(attribute)) {
                // Only the first character of abapType is kept; an empty string makes charAt
                // throw.
                field.type = parser.nextString().charAt(0);
            } else if ("ddicName".equals(attribute)) {
                field.ddicName = parser.nextString();
            } else if ("doc".equals(attribute)) {
                field.descr = parser.nextString();
            } else if ("default".equals(attribute)) {
                field.defaultValue = parser.nextString();
            } else if ("direction".equals(attribute)) {
                field.direction = parser.nextString();
            } else if ("recordFieldName".equals(attribute)) {
                field.recordFieldName = parser.nextString();
            } else if ("kind".equals(attribute)) {
                field.kind = parser.nextString();
            } else if ("nucLength".equals(attribute)) {
                field.nucLength = parser.nextInt();
            } else if ("ucLength".equals(attribute)) {
                field.ucLength = parser.nextInt();
            } else if ("nucOffset".equals(attribute)) {
                field.nucOffset = parser.nextInt();
            } else if ("ucOffset".equals(attribute)) {
                field.ucOffset = parser.nextInt();
            } else if ("decimals".equals(attribute)) {
                field.decimals = parser.nextInt();
            } else if ("declClass".equals(attribute)) {
                field.declaringClass = parser.nextString();
            } else if ("optional".equals(attribute)) {
                field.optional = parser.nextBool();
            } else if ("readonly".equals(attribute)) {
                field.readOnly = parser.nextBool();
            } else {
                throw new JCoRepositorySerializationException("Unknown attribute \"" + attribute + "\"", parser);
            }
        } while (parser.nextNonBlankChar() == ',');
        parser.undo();
        return field;
    }

}
