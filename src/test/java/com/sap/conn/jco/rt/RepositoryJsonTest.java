package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

    static final String FUNCTION = "Z_ALL_TYPES";

    /** A custom repository with a structure, a table line type and a function using all field types. */
    static JCoCustomRepository createRepository() {
        JCoRecordMetaData struct = JCo.createRecordMetaData("ZSTRUCT");
        struct.add("FCHAR", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
        struct.add("FNUM", JCoMetaData.TYPE_NUM, 5, 10, 10, 20);
        struct.add("FINT", JCoMetaData.TYPE_INT, 4, 16, 4, 32);
        struct.setRecordLength(20, 36);
        struct.lock();

        JCoRecordMetaData line = JCo.createRecordMetaData("ZLINE");
        line.add("KEY", JCoMetaData.TYPE_CHAR, 4, 0, 8, 0);
        line.add("DAY", JCoMetaData.TYPE_DATE, 8, 4, 16, 8);
        line.add("AMOUNT", JCoMetaData.TYPE_BCD, 7, 12, 7, 24, 2, "amount", null, null);
        line.setRecordLength(20, 32);
        line.lock();

        JCoListMetaData imp = JCo.createListMetaData("IMPORT");
        imp.add("I_CHAR", JCoMetaData.TYPE_CHAR, 10, 20, 2);
        imp.add("I_NUM", JCoMetaData.TYPE_NUM, 6, 12, 2);
        imp.add("I_DATE", JCoMetaData.TYPE_DATE, 8, 16, 2);
        imp.add("I_TIME", JCoMetaData.TYPE_TIME, 6, 12, 2);
        imp.add("I_BCD", JCoMetaData.TYPE_BCD, 5, 5, 2, null, "packed", 2, null, null);
        imp.add("I_FLOAT", JCoMetaData.TYPE_FLOAT, 8, 8, 0, null, null, 3, null, null);
        imp.add("I_INT", JCoMetaData.TYPE_INT, 4, 4, 0, "42", null, 3, null, null);
        imp.add("I_STRING", JCoMetaData.TYPE_STRING, 8, 8, 2);
        imp.add("I_XSTRING", JCoMetaData.TYPE_XSTRING, 8, 8, 2);
        imp.add("I_STRUCT", JCoMetaData.TYPE_STRUCTURE, struct, 2);
        imp.lock();

        JCoListMetaData exp = JCo.createListMetaData("EXPORT");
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

        JCoFunctionTemplate template = JCo.createFunctionTemplate(FUNCTION, imp, exp, chg, tab,
                new AbapException[] { new AbapException("NOT_FOUND", "nothing found") });

        JCoCustomRepository repository = JCo.createCustomRepository("TESTREPO");
        repository.addRecordMetaDataToCache(struct);
        repository.addRecordMetaDataToCache(line);
        repository.addFunctionTemplateToCache(template);
        return repository;
    }

    static String save(JCoCustomRepository repository) throws Exception {
        StringWriter out = new StringWriter();
        ((BasicRepository) repository).save(out);
        return out.toString();
    }

    @Test
    void savedRepositoryLoadsWithTheSameDefinitions() throws Exception {
        JCoCustomRepository original = createRepository();
        String json = save(original);

        JCoCustomRepository copy = JCo.createCustomRepository("COPY");
        ((BasicRepository) copy).load(new StringReader(json));

        JCoFunctionTemplate before = original.getFunctionTemplate(FUNCTION);
        JCoFunctionTemplate after = copy.getFunctionTemplate(FUNCTION);
        assertNotNull(after);
        assertEquals(before.toString(), after.toString());
        assertEquals(before, after);
        assertEquals(original.getRecordMetaData("ZSTRUCT"), copy.getRecordMetaData("ZSTRUCT"));
        assertEquals(original.getRecordMetaData("ZLINE"), copy.getRecordMetaData("ZLINE"));
        assertEquals(2, after.getImportParameterList().getDecimals("I_BCD"));
        assertEquals("42", after.getImportParameterList().getDefault("I_INT"));
        assertTrue(after.getImportParameterList().isOptional("I_FLOAT"));
        assertEquals("nothing found", after.getException("NOT_FOUND").getMessage());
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
        JCoCustomRepository repository = JCo.createCustomRepository("BAD");
        assertThrows(JCoRepositorySerializationException.class, () -> ((BasicRepository) repository)
                .load(new StringReader("{\"format\":\"1.0\",\"colour\":\"blue\"}")));
        assertTrue(repository.isEmpty());
    }
}
