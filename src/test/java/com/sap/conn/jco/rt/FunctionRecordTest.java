/*
 * Tests reading and writing function parameter values. Values are set and read by name and by
 * index, converted between Java types and field types, and refused when they do not convert.
 * Parameter lists are rendered to XML and to JSON, and the JSON is loaded into a fresh function.
 * Each test starts from createFunction, so it works on new containers that carry the repository's
 * default values.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Several tests depend on the index order of fields. In imports, 0 is I_CHAR, 1 I_NUM, 3 I_TIME, 5
 * I_FLOAT, 6 I_INT, 8 I_XSTRING and 9 I_STRUCT; in the structure, 1 is FNUM and 2 is FINT. The
 * tests mix both forms on the same field.
 */
class FunctionRecordTest {

    /** The function of the repository of RepositoryJsonTest, taken from a saved and loaded copy. */
    static JCoFunction createFunction() throws Exception {
        // The repository is saved to JSON and loaded into a new custom repository, so every test
        // also goes through the JSON loader. The cast to BasicRepository gives access to load.
        JCoCustomRepository repository = JCo.createCustomRepository("LOADED");
        ((BasicRepository) repository).load(new StringReader(RepositoryJsonTest.save(RepositoryJsonTest.createRepository())));
        return repository.getFunction(RepositoryJsonTest.FUNCTION);
    }

    @Test
    void parameterValuesAreSetAndReadByNameAndIndex() throws Exception {
        JCoFunction function = createFunction();
        JCoParameterList imports = function.getImportParameterList();
        // Before anything is set, I_INT already holds its default 42.
        assertEquals(42, imports.getInt("I_INT"));

        imports.setValue("I_CHAR", "hello");
        // "123" stored in the six-digit numeric field reads back zero-padded as "000123" and as
        // the int 123.
        imports.setValue(1, "123");
        imports.setValue("I_DATE", "2024-02-29");
        // The time is given as HHMMSS and reads back as "13:45:10".
        imports.setValue("I_TIME", "134510");
        // I_BCD keeps two decimals, so "123.456" reads back rounded to 123.46.
        imports.setValue("I_BCD", "123.456");
        imports.setValue(5, 2.5);
        imports.setValue("I_INT", "-17");
        imports.setValue("I_STRING", "a string");
        imports.setValue("I_XSTRING", new byte[] { 1, 2, (byte) 0xff });
        JCoStructure struct = imports.getStructure("I_STRUCT");
        struct.setValue("FCHAR", "abc");
        // 42 stored in FNUM reads back as the five-digit "00042".
        struct.setValue(1, 42);
        struct.setValue("FINT", 7);

        assertEquals("hello", imports.getString(0));
        assertEquals("000123", imports.getString("I_NUM"));
        assertEquals(123, imports.getInt(1));
        assertEquals(new Date(1709164800000L), imports.getDate("I_DATE"));
        assertEquals("2024-02-29", imports.getString("I_DATE"));
        assertEquals("13:45:10", imports.getString(3));
        assertEquals(new BigDecimal("123.46"), imports.getBigDecimal("I_BCD"));
        assertEquals(2.5, imports.getDouble("I_FLOAT"));
        assertEquals(-17, imports.getInt(6));
        assertEquals("a string", imports.getString("I_STRING"));
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, imports.getByteArray(8));
        assertEquals("0102ff", imports.getString("I_XSTRING").toLowerCase());
        assertEquals("00042", imports.getStructure(9).getString("FNUM"));
        assertEquals(7, imports.getStructure(9).getInt(2));

        JCoParameterList exports = function.getExportParameterList();
        // E_CHAR holds three characters, so "abcdef" reads back as "abc".
        exports.setValue("E_CHAR", "abcdef");
        assertEquals("abc", exports.getString("E_CHAR"));
        // E_BCD keeps three decimals, so -0.5 reads back as -0.500. BigDecimal.equals also
        // compares scale, so this checks that scale too.
        exports.setValue(1, new BigDecimal("-0.5"));
        assertEquals(new BigDecimal("-0.500"), exports.getBigDecimal("E_BCD"));
        exports.getStructure("E_STRUCT").setValue("FCHAR", "out");
        assertEquals("out", exports.getStructure(2).getString(0));

        JCoParameterList changing = function.getChangingParameterList();
        changing.setValue("C_INT", 5);
        changing.setValue(1, "changed");
        assertEquals("5", changing.getString(0));
        assertEquals("changed", changing.getValue("C_STRING"));

        JCoTable lines = function.getTableParameterList().getTable("T_LINES");
        // Trace of the rows: the appended row 0 gets K1; appendRows(2) leaves the cursor on row 1,
        // which gets K2; the last row gets K3; AMOUNT 1.5 goes to K2. insertRow(0) puts K0 in
        // front, making 4 rows, and deleteRow(2) removes K2 along with its 1.5.
        lines.appendRow();
        lines.setValue("KEY", "K1");
        lines.setValue("DAY", "20240101");
        lines.setValue("AMOUNT", "12.34");
        lines.appendRows(2);
        assertEquals(1, lines.getRow());
        lines.setValue(0, "K2");
        lines.lastRow();
        lines.setValue(0, "K3");
        lines.setRow(1);
        lines.setValue(2, 1.5);
        lines.insertRow(0);
        lines.setValue("KEY", "K0");
        assertEquals(4, lines.getNumRows());
        lines.deleteRow(2);
        assertEquals(3, lines.getNumRows());
        lines.firstRow();
        StringBuilder keys = new StringBuilder();
        // nextRow returns false once the cursor passes the last row, which ends the loop.
        do {
            keys.append(lines.getString("KEY"));
        } while (lines.nextRow());
        assertEquals("K0K1K3", keys.toString());
        lines.setRow(1);
        assertEquals("2024-01-01", lines.getString("DAY"));
        assertEquals(new BigDecimal("12.34"), lines.getBigDecimal(2));
        lines.setRow(2);
        // K3's AMOUNT was never set and reads back as 0.00, with the field's two decimals.
        assertEquals(new BigDecimal("0.00"), lines.getBigDecimal("AMOUNT"));
        // Table index 0 is T_LINES and reflects the same three rows.
        assertEquals(3, function.getTableParameterList().getTable(0).getNumRows());
    }

    @Test
    void valuesThatDoNotConvertAreRejected() throws Exception {
        JCoParameterList imports = createFunction().getImportParameterList();
        assertThrows(ConversionException.class, () -> imports.setValue("I_DATE", "2024-13-45"));
        assertThrows(ConversionException.class, () -> imports.setValue("I_TIME", "25:00:00"));
        assertThrows(ConversionException.class, () -> imports.setValue("I_NUM", "12a"));
        // Seven digits do not fit the six-digit I_NUM.
        assertThrows(ConversionException.class, () -> imports.setValue("I_NUM", "1234567"));
        assertThrows(ConversionException.class, () -> imports.setValue("I_INT", "forty"));
        // A value of 1L << 40 does not fit the int field.
        assertThrows(ConversionException.class, () -> imports.setValue("I_INT", 1L << 40));
        assertThrows(ConversionException.class, () -> imports.setValue("I_BCD", "1.2.3"));
        assertThrows(ConversionException.class, () -> imports.setValue("I_BCD", "1234567890"));
        assertThrows(ConversionException.class, () -> imports.setValue("I_XSTRING", "xyz"));
        // Getters also refuse: an int field gives no date, and "text" gives no int.
        assertThrows(ConversionException.class, () -> imports.getDate("I_INT"));
        imports.setValue("I_CHAR", "text");
        assertThrows(ConversionException.class, () -> imports.getInt("I_CHAR"));
        JCoRuntimeException unknown = assertThrows(JCoRuntimeException.class, () -> imports.setValue("NO_SUCH_FIELD", "x"));
        assertEquals(JCoException.JCO_ERROR_FIELD_NOT_FOUND, unknown.getGroup());
        // The refused sets left I_INT at its default.
        assertEquals(42, imports.getInt("I_INT"));
    }

    @Test
    void parameterListsGoToXmlAndJsonAndBack() throws Exception {
        JCoFunction function = createFunction();
        JCoParameterList imports = function.getImportParameterList();
        // These values test escaping: the '<', the quotes and the newline must survive XML and
        // JSON.
        imports.setValue("I_CHAR", "a<b");
        // The date is given without dashes but is written to XML with them.
        imports.setValue("I_DATE", "20240229");
        imports.setValue("I_BCD", "-7.25");
        imports.setValue("I_STRING", "say \"hi\"\n");
        imports.getStructure("I_STRUCT").setValue("FINT", 3);
        JCoTable lines = function.getTableParameterList().getTable("T_LINES");
        lines.appendRows(2);
        lines.lastRow();
        lines.setValue("KEY", "B");
        lines.firstRow();
        lines.setValue("KEY", "A");
        lines.setValue("AMOUNT", "1.50");

        String xml = imports.toXML();
        assertTrue(xml.contains("<I_CHAR>a&lt;b"), xml);
        assertTrue(xml.contains("<I_DATE>2024-02-29</I_DATE>"), xml);
        assertTrue(xml.contains("<FINT>3</FINT>"), xml);
        String tablesXml = function.getTableParameterList().toXML();
        // The char field KEY is written at its full length, so "A" appears padded to four
        // characters in XML, while getString returns it without padding.
        assertTrue(tablesXml.contains("<item><KEY>A   </KEY>") && tablesXml.contains("<item><KEY>B   </KEY>"), tablesXml);

        JCoFunction copy = createFunction();
        // Imports and tables are copied separately, each through its own JSON text, into a fresh
        // function.
        copy.getImportParameterList().fromJSON(imports.toJSON());
        copy.getTableParameterList().fromJSON(function.getTableParameterList().toJSON());
        JCoParameterList copyImports = copy.getImportParameterList();
        assertEquals("a<b", copyImports.getString("I_CHAR"));
        assertEquals("2024-02-29", copyImports.getString("I_DATE"));
        assertEquals(new BigDecimal("-7.25"), copyImports.getBigDecimal("I_BCD"));
        assertEquals("say \"hi\"\n", copyImports.getString("I_STRING"));
        assertEquals(3, copyImports.getStructure("I_STRUCT").getInt("FINT"));
        // Equal JSON for the original and the copy shows the round trip kept every field,
        // including the ones never set.
        assertEquals(imports.toJSON(), copyImports.toJSON());
        JCoTable copyLines = copy.getTableParameterList().getTable("T_LINES");
        assertEquals(2, copyLines.getNumRows());
        copyLines.firstRow();
        // "1.50" keeps its scale of two through JSON.
        assertEquals(new BigDecimal("1.50"), copyLines.getBigDecimal("AMOUNT"));
        copyLines.setRow(1);
        assertEquals("B", copyLines.getString("KEY"));
        assertEquals(function.getTableParameterList().toJSON(), copy.getTableParameterList().toJSON());
    }
}
