/*
 * Round-trips custom repositories through JSON: record types and a function with every kind of
 * parameter list are built, written with save, and read by load into a new repository whose
 * definitions must equal the originals and save to the same text. Other tests give load malformed
 * or misordered files and check that JCoRepositorySerializationException is thrown and the target
 * repository stays empty. Types must appear in the file before anything that refers to them.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.json.JCoRepositorySerializationException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RepositoryJsonTest {

    /**
     * Shared by createRepository and the lookups in the round-trip test.
     */
    static final String FUNCTION = "Z_ALL_TYPES";

    /** A custom repository with a structure, a table line type and a function using all field types. */
    static JCoCustomRepository createRepository() {
        // FCHAR ends at 10 nonunicode and 20 unicode, and FNUM covers 10-15 and 20-30. FINT starts
        // at 16 and 32, not at 15 and 30, so the record lengths are 20 and 36.
        JCoRecordMetaData struct = JCo.createRecordMetaData("ZSTRUCT");
        struct.add("FCHAR", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
        struct.add("FNUM", JCoMetaData.TYPE_NUM, 5, 10, 10, 20);
        struct.add("FINT", JCoMetaData.TYPE_INT, 4, 16, 4, 32);
        struct.setRecordLength(20, 36);
        struct.lock();

        // KEY covers 0-4 and 0-8, and DAY 4-12 and 8-24. AMOUNT is a 7-byte BCD with 2 decimals at
        // 12 and 24, and the record lengths are 20 and 32.
        JCoRecordMetaData line = JCo.createRecordMetaData("ZLINE");
        line.add("KEY", JCoMetaData.TYPE_CHAR, 4, 0, 8, 0);
        line.add("DAY", JCoMetaData.TYPE_DATE, 8, 4, 16, 8);
        line.add("AMOUNT", JCoMetaData.TYPE_BCD, 7, 12, 7, 24, 2, "amount", null, null);
        line.setRecordLength(20, 32);
        line.lock();

        // the file holds no list names; the reader names the lists INPUT, OUTPUT, CHANGING and TABLES
        JCoListMetaData imp = JCo.createListMetaData("INPUT");
        imp.add("I_CHAR", JCoMetaData.TYPE_CHAR, 10, 20, 2);
        imp.add("I_NUM", JCoMetaData.TYPE_NUM, 6, 12, 2);
        imp.add("I_DATE", JCoMetaData.TYPE_DATE, 8, 16, 2);
        imp.add("I_TIME", JCoMetaData.TYPE_TIME, 6, 12, 2);
        // The text argument holds a quote and a backslash, which the writer must escape for the
        // saved file to load back equal; the 2 decimals here and the default 42 of I_INT are read
        // back in the test.
        imp.add("I_BCD", JCoMetaData.TYPE_BCD, 5, 5, 2, null, "packed \"P\" 5\\2", 2, null, null);
        imp.add("I_FLOAT", JCoMetaData.TYPE_FLOAT, 8, 8, 0, null, null, 3, null, null);
        imp.add("I_INT", JCoMetaData.TYPE_INT, 4, 4, 0, "42", null, 3, null, null);
        imp.add("I_STRING", JCoMetaData.TYPE_STRING, 8, 8, 2);
        imp.add("I_XSTRING", JCoMetaData.TYPE_XSTRING, 8, 8, 2);
        // The structure parameter refers to ZSTRUCT, so the file must carry that type as well as
        // the function.
        imp.add("I_STRUCT", JCoMetaData.TYPE_STRUCTURE, struct, 2);
        imp.lock();

        JCoListMetaData exp = JCo.createListMetaData("OUTPUT");
        exp.add("E_CHAR", JCoMetaData.TYPE_CHAR, 3, 6, 4);
        exp.add("E_BCD", JCoMetaData.TYPE_BCD, 6, 6, 3, null, null, 4, null, null);
        exp.add("E_STRUCT", JCoMetaData.TYPE_STRUCTURE, struct, 4);
        exp.lock();

        JCoListMetaData chg = JCo.createListMetaData("CHANGING");
        chg.add("C_INT", JCoMetaData.TYPE_INT, 4, 4, 8);
        chg.add("C_STRING", JCoMetaData.TYPE_STRING, 8, 8, 9);
        chg.lock();

        JCoListMetaData tab = JCo.createListMetaData("TABLES");
        tab.add("T_LINES", JCoMetaData.TYPE_TABLE, line, 0);
        tab.lock();

        // The only ABAP exception, NOT_FOUND, is saved with its message, which the test reads
        // back.
        JCoFunctionTemplate template = JCo.createFunctionTemplate(FUNCTION, imp, exp, chg, tab,
                new AbapException[] { new AbapException("NOT_FOUND", "nothing found") });

        // Both record types are cached by themselves, so the copy can be compared with the
        // original by type name.
        JCoCustomRepository repository = JCo.createCustomRepository("TESTREPO");
        repository.addRecordMetaDataToCache(struct);
        repository.addRecordMetaDataToCache(line);
        repository.addFunctionTemplateToCache(template);
        return repository;
    }

    /**
     * The cast relies on createCustomRepository returning a BasicRepository; the text is collected
     * in memory.
     */
    static String save(JCoCustomRepository repository) throws Exception {
        StringWriter out = new StringWriter();
        ((BasicRepository) repository).save(out);
        return out.toString();
    }

    @Test
    void savedRepositoryLoadsWithTheSameDefinitions() throws Exception {
        JCoCustomRepository original = createRepository();
        String json = save(original);

        // The copy starts empty under another name; load fills it from the saved text.
        JCoCustomRepository copy = JCo.createCustomRepository("COPY");
        ((BasicRepository) copy).load(new StringReader(json));

        JCoFunctionTemplate before = original.getFunctionTemplate(FUNCTION);
        JCoFunctionTemplate after = copy.getFunctionTemplate(FUNCTION);
        assertNotNull(after);
        // toString is compared as well as equals, so a mismatch shows as text in the failure
        // message.
        assertEquals(before.toString(), after.toString());
        assertEquals(before, after);
        assertEquals(original.getRecordMetaData("ZSTRUCT"), copy.getRecordMetaData("ZSTRUCT"));
        assertEquals(original.getRecordMetaData("ZLINE"), copy.getRecordMetaData("ZLINE"));
        // Single attributes are checked too: the decimals, the default, whether I_FLOAT is
        // optional, and the exception message.
        assertEquals(2, after.getImportParameterList().getDecimals("I_BCD"));
        assertEquals("42", after.getImportParameterList().getDefault("I_INT"));
        assertTrue(after.getImportParameterList().isOptional("I_FLOAT"));
        assertEquals("nothing found", after.getException("NOT_FOUND").getMessage());
        // The cache gives no fixed name order, so both arrays are sorted before the comparison.
        String[] names = original.getCachedRecordMetaDataNames();
        String[] loaded = copy.getCachedRecordMetaDataNames();
        Arrays.sort(names);
        Arrays.sort(loaded);
        assertArrayEquals(names, loaded);
        // saving the copy gives the same file again, apart from the name
        assertEquals(json.replace("TESTREPO", "COPY"), save(copy));
    }

    @Test
    void unknownAttributeIsRejected() {
        // An attribute the format does not know is an error at the top level, not skipped the way
        // fromJSON skips unknown fields.
        assertLoadFails("{\"format\":\"1.0\",\"colour\":\"blue\"}");
    }

    /**
     * Each bad file goes into a fresh repository, which must be empty after the exception, so a
     * load that fails partway leaves no definitions behind.
     */
    static void assertLoadFails(String json) {
        JCoCustomRepository repository = JCo.createCustomRepository("BAD");
        assertThrows(JCoRepositorySerializationException.class,
                () -> ((BasicRepository) repository).load(new StringReader(json)), json);
        assertTrue(repository.isEmpty());
    }

    @Test
    void typeUsedBeforeItIsDefinedIsRejected() throws Exception {
        // INNER is a flat structure; OUTER, the parameter P of Z_F and the table type INNER_TAB
        // each refer to it through abapType u and ddicName.
        String inner = "{\"name\":\"INNER\",\"nestingType\":0,\"nucLength\":4,\"ucLength\":8,\"fields\":"
                + "[{\"name\":\"F\",\"abapType\":\"C\",\"nucLength\":4,\"ucLength\":8,\"nucOffset\":0,\"ucOffset\":0}]}";
        String outer = "{\"name\":\"OUTER\",\"nestingType\":1,\"nucLength\":4,\"ucLength\":8,\"fields\":"
                + "[{\"name\":\"S\",\"abapType\":\"u\",\"ddicName\":\"INNER\",\"nucLength\":4,\"ucLength\":8,\"nucOffset\":0,\"ucOffset\":0}]}";
        String function = "{\"name\":\"Z_F\",\"parameters\":[{\"name\":\"P\",\"abapType\":\"u\",\"ddicName\":\"INNER\","
                + "\"nucLength\":4,\"ucLength\":8,\"direction\":\"IMPORTING\"}]}";
        String table = "{\"name\":\"INNER_TAB\",\"abapType\":\"u\",\"ddicName\":\"INNER\"}";

        // Each file names INNER only after something that uses it: OUTER ahead of INNER in one
        // array, or the functions or tables section ahead of the structures section, and each is
        // rejected.
        assertLoadFails("{\"format\":\"1.0\",\"structures\":[" + outer + "," + inner + "]}");
        assertLoadFails("{\"format\":\"1.0\",\"functions\":[" + function + "],\"structures\":[" + inner + "]}");
        assertLoadFails("{\"format\":\"1.0\",\"tables\":[" + table + "],\"structures\":[" + inner + "]}");

        // With structures, then tables, then functions, each type is defined before use; INNER,
        // OUTER and INNER_TAB load, and OUTER's nestingType 1 marks it as a nested type 1
        // structure.
        JCoCustomRepository repository = JCo.createCustomRepository("GOOD");
        assertDoesNotThrow(() -> ((BasicRepository) repository).load(new StringReader("{\"format\":\"1.0\",\"structures\":["
                + inner + "," + outer + "],\"tables\":[" + table + "],\"functions\":[" + function + "]}")));
        assertEquals(3, repository.getCachedRecordMetaDataNames().length);
        assertTrue(repository.getRecordMetaData("OUTER").isNestedType1Structure());
    }

    @Test
    void malformedFilesAreRejected() {
        // Rejected in turn: no format, format 2.0, a structure without nestingType and lengths, an
        // unknown structure attribute, a parameter without direction, and text cut off inside an
        // array.
        assertLoadFails("{\"structures\":[]}");
        assertLoadFails("{\"format\":\"2.0\"}");
        assertLoadFails("{\"format\":\"1.0\",\"structures\":[{\"name\":\"S\",\"fields\":[]}]}");
        assertLoadFails("{\"format\":\"1.0\",\"structures\":[{\"name\":\"S\",\"nestingType\":0,\"colour\":1}]}");
        assertLoadFails("{\"format\":\"1.0\",\"functions\":[{\"name\":\"F\",\"parameters\":"
                + "[{\"name\":\"P\",\"abapType\":\"C\",\"nucLength\":1,\"ucLength\":2}]}]}");
        assertLoadFails("{\"format\":\"1.0\",\"structures\":[");
    }

    @Test
    void nestedStructuresAndTableTypesSurviveSaveAndLoad() throws Exception {
        // ZINNER is 2+1 = 3 bytes nonunicode and 4+1 = 5 unicode; ZFLAT puts K first and ZINNER at
        // 3 and 6, giving 3+3 = 6 and 6+5 = 11.
        JCoRecordMetaData inner = JCo.createRecordMetaData("ZINNER");
        inner.add("A", JCoMetaData.TYPE_CHAR, 2, 0, 4, 0);
        inner.add("B", JCoMetaData.TYPE_INT1, 1, 2, 1, 4);
        inner.setRecordLength(3, 5);
        inner.lock();
        JCoRecordMetaData flat = JCo.createRecordMetaData("ZFLAT");
        flat.add("K", JCoMetaData.TYPE_CHAR, 3, 0, 6, 0);
        flat.add("IN", JCoMetaData.TYPE_STRUCTURE, 3, 6, inner);
        flat.setRecordLength(6, 11);
        ((DefaultRecordMetaData) flat).markAsNestedType1Structure();
        flat.lock();
        // ADEEP holds a table of ZINNER, the structure ZFLAT and a string, so it depends on both
        // other types.
        JCoRecordMetaData deep = JCo.createRecordMetaData("ADEEP");
        deep.add("ROWS", JCoMetaData.TYPE_TABLE, 0, 0, inner);
        deep.add("FLAT", JCoMetaData.TYPE_STRUCTURE, 8, 8, flat);
        deep.add("TEXT", JCoMetaData.TYPE_STRING, 8, 16, 8, 24);
        deep.setRecordLength(24, 32);
        deep.lock();
        // Two table types: ZINNER_TAB has ZINNER's fields and names it as line type, ZCHAR10_TAB
        // has one unnamed CHAR field with the line type CHAR10.
        JCoRecordMetaData innerTable = JCo.createRecordMetaData("ZINNER_TAB");
        innerTable.add("A", JCoMetaData.TYPE_CHAR, 2, 0, 4, 0);
        innerTable.add("B", JCoMetaData.TYPE_INT1, 1, 2, 1, 4);
        innerTable.setRecordLength(3, 5);
        innerTable.setLineType("ZINNER");
        innerTable.lock();
        JCoRecordMetaData vector = JCo.createRecordMetaData("ZCHAR10_TAB");
        vector.add("", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0, 0, "ten chars", "CHAR10", null);
        vector.setRecordLength(10, 20);
        vector.setLineType("CHAR10");
        vector.lock();

        JCoCustomRepository original = JCo.createCustomRepository("NESTED");
        // Each type is cached before the types it uses.
        for (JCoRecordMetaData md : new JCoRecordMetaData[] { deep, vector, innerTable, flat, inner })
            original.addRecordMetaDataToCache(md);
        String json = save(original);
        // Neither name order, where ADEEP comes first, nor caching order yields ZINNER, ZFLAT,
        // ADEEP, so this checks that the writer places each type after the types it uses.
        assertTrue(json.indexOf("\"name\":\"ZINNER\"") < json.indexOf("\"name\":\"ZFLAT\""), json);
        assertTrue(json.indexOf("\"name\":\"ZFLAT\"") < json.indexOf("\"name\":\"ADEEP\""), json);

        // The copy has the same name, so its saved text must equal the original exactly, with no
        // name replacement.
        JCoCustomRepository copy = JCo.createCustomRepository("NESTED");
        ((BasicRepository) copy).load(new StringReader(json));
        for (String name : new String[] { "ZINNER", "ZFLAT", "ADEEP", "ZINNER_TAB", "ZCHAR10_TAB" })
            assertEquals(original.getRecordMetaData(name), copy.getRecordMetaData(name), name);
        // The nested type 1 mark and the line type ZINNER are also checked one by one.
        assertTrue(copy.getRecordMetaData("ZFLAT").isNestedType1Structure());
        assertEquals("ZINNER", copy.getRecordMetaData("ZINNER_TAB").getLineType());
        assertEquals(json, save(copy));
    }
}
