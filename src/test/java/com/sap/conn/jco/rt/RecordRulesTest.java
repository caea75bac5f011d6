/*
 * Checks, through one structure with a field of each elementary type, how setValue turns Java
 * values and text into each field type, how the getters read them back, and which inputs raise
 * ConversionException. A further test covers what fromJSON takes and toJSON writes. Another covers
 * record and list metadata: a structure or function template needs it locked, locking twice is
 * allowed, and locked metadata refuses new fields or lengths.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Conversion rules of the field types and the lock of metadata. */
class RecordRulesTest {

    /**
     * Every offset is -1 and no record length is set, yet createStructure accepts the metadata
     * once it is locked; the BCD field has 3 bytes and 2 decimals, which the tests below treat as
     * the range -999.99 to 999.99.
     */
    static JCoStructure createStructure() {
        JCoRecordMetaData md = JCo.createRecordMetaData("ZTYPES");
        md.add("CHAR", JCoMetaData.TYPE_CHAR, 5, -1, 10, -1);
        md.add("NUM", JCoMetaData.TYPE_NUM, 4, -1, 8, -1);
        md.add("DATE", JCoMetaData.TYPE_DATE, 8, -1, 16, -1);
        md.add("TIME", JCoMetaData.TYPE_TIME, 6, -1, 12, -1);
        md.add("BCD", JCoMetaData.TYPE_BCD, 3, -1, 3, -1, 2, null, null, null);
        md.add("FLOAT", JCoMetaData.TYPE_FLOAT, 8, -1, 8, -1);
        md.add("INT", JCoMetaData.TYPE_INT, 4, -1, 4, -1);
        md.add("INT1", JCoMetaData.TYPE_INT1, 1, -1, 1, -1);
        md.add("INT2", JCoMetaData.TYPE_INT2, 2, -1, 2, -1);
        md.add("RAW", JCoMetaData.TYPE_BYTE, 4, -1, 4, -1);
        md.add("STRING", JCoMetaData.TYPE_STRING, 8, -1, 8, -1);
        md.add("XSTRING", JCoMetaData.TYPE_XSTRING, 8, -1, 8, -1);
        md.lock();
        return JCo.createStructure(md);
    }

    @Test
    void characterAndNumericText() {
        JCoStructure s = createStructure();
        assertEquals("", s.getString("CHAR"));
        // Reading drops trailing blanks but keeps leading ones, so '  ab   ' comes back as '  ab'.
        s.setValue("CHAR", "  ab   ");
        assertEquals("  ab", s.getString("CHAR"));
        // Text longer than 5 characters is cut to 'abcde' without an error.
        s.setValue("CHAR", "abcdefgh");
        assertEquals("abcde", s.getString("CHAR"));
        // A number must fit whole: 12345 has 5 digits and is stored, while 123456 has 6 and throws
        // instead of being cut like text.
        s.setValue("CHAR", 12345);
        assertEquals(12345, s.getInt("CHAR"));
        assertThrows(ConversionException.class, () -> s.setValue("CHAR", 123456));

        // NUM keeps 4 digits: the blanks around ' 0042 ' are stripped, 7L reads back as 7, and a
        // sign or a fifth digit throws.
        s.setValue("NUM", " 0042 ");
        assertEquals("0042", s.getString("NUM"));
        s.setValue("NUM", 7L);
        assertEquals(7, s.getInt("NUM"));
        assertThrows(ConversionException.class, () -> s.setValue("NUM", "-1"));
        assertThrows(ConversionException.class, () -> s.setValue("NUM", -1L));
        assertThrows(ConversionException.class, () -> s.setValue("NUM", "12345"));

        s.setValue("STRING", 2.5);
        assertEquals("2.5", s.getString("STRING"));
        assertEquals(new BigDecimal("2.5"), s.getBigDecimal("STRING"));
    }

    @Test
    void datesAndTimes() {
        JCoStructure s = createStructure();
        // Dates go in as yyyyMMdd and come out as yyyy-MM-dd; 2024 is a leap year so 0229 passes,
        // while 20230229 and text with slashes throw.
        s.setValue("DATE", "20240229");
        assertEquals("2024-02-29", s.getString("DATE"));
        s.setValue("DATE", new Date(0L));
        assertEquals("1970-01-01", s.getString("DATE"));
        assertEquals(new Date(0L), s.getDate("DATE"));
        // The all-zero date reads as null, not as a Date.
        s.setValue("DATE", "00000000");
        assertNull(s.getDate("DATE"));
        assertThrows(ConversionException.class, () -> s.setValue("DATE", "20230229"));
        assertThrows(ConversionException.class, () -> s.setValue("DATE", "2024/01/01"));

        // Time text with colons is taken; 23:59:58 is 23*3600+59*60+58 = 86398 seconds, hence
        // 86398000 ms. In 126000 the minutes are 60, which throws.
        s.setValue("TIME", "23:59:58");
        assertEquals("23:59:58", s.getString("TIME"));
        assertEquals(new Date(86398000L), s.getTime("TIME"));
        assertThrows(ConversionException.class, () -> s.setValue("TIME", "126000"));

        s.setValue("CHAR", "");
        // getDate also parses ISO date text from a STRING field, but an INT field has no date
        // reading and throws.
        s.setValue("STRING", "2024-03-01");
        assertEquals(new Date(1709251200000L), s.getDate("STRING"));
        assertThrows(ConversionException.class, () -> s.getDate("INT"));
    }

    @Test
    void numbersAndTheirRanges() {
        JCoStructure s = createStructure();
        // With 2 decimals, 1.005 is rounded on the tie to 1.01; 1000 needs more than the range up
        // to 999.99 and throws.
        s.setValue("BCD", "1.005");
        assertEquals(new BigDecimal("1.01"), s.getBigDecimal("BCD"));
        s.setValue("BCD", "-999.99");
        assertEquals("-999.99", s.getString("BCD"));
        assertThrows(ConversionException.class, () -> s.setValue("BCD", "1000"));

        // FLOAT takes exponent text; INT takes a trailing minus ('17-' is -17), and it takes a
        // BigDecimal only with a zero fraction, so 3.0 passes while 3.5, as a BigDecimal or as
        // text, throws.
        s.setValue("FLOAT", "1.5E3");
        assertEquals(1500.0, s.getDouble("FLOAT"));
        s.setValue("INT", "17-");
        assertEquals(-17, s.getInt("INT"));
        s.setValue("INT", new BigDecimal("3.0"));
        assertEquals(3L, s.getLong("INT"));
        assertThrows(ConversionException.class, () -> s.setValue("INT", new BigDecimal("3.5")));
        assertThrows(ConversionException.class, () -> s.setValue("INT", "3.5"));

        // INT1 is unsigned, 0 to 255: the byte -1 (bits 0xFF) reads as 255 and 256 throws. INT2 is
        // signed, so -32768 fits and 32768 throws.
        s.setValue("INT1", 255);
        assertEquals(255, s.getInt("INT1"));
        s.setValue("INT1", (byte) -1);
        assertEquals(255, s.getInt("INT1"));
        assertThrows(ConversionException.class, () -> s.setValue("INT1", 256));
        s.setValue("INT2", -32768);
        assertEquals(-32768, s.getShort("INT2"));
        assertThrows(ConversionException.class, () -> s.setValue("INT2", 32768));
    }

    @Test
    void rawBytesAndHexText() {
        JCoStructure s = createStructure();
        // RAW holds exactly 4 bytes: 2 bytes are padded with zeros at the end, and of 5 bytes the
        // last is dropped.
        s.setValue("RAW", new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2, 0, 0 }, s.getByteArray("RAW"));
        s.setValue("RAW", new byte[] { 1, 2, 3, 4, 5 });
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, s.getByteArray("RAW"));
        // Hex text is read in either case, '0aFF' as 0x0A 0xFF; a non-hex digit, or bytes for a
        // DATE field, throw.
        s.setValue("XSTRING", "0aFF");
        assertArrayEquals(new byte[] { 10, (byte) 0xff }, s.getByteArray("XSTRING"));
        assertThrows(ConversionException.class, () -> s.setValue("XSTRING", "0g"));
        assertThrows(ConversionException.class, () -> s.setValue("DATE", new byte[] { 1 }));
    }

    @Test
    void lockedMetaDataCannotChange() {
        // A covers 0-3 and B 4-8 nonunicode, and 0-6 and 8-12 unicode, so the locked record
        // lengths are 8 and 12.
        JCoRecordMetaData md = JCo.createRecordMetaData("ZLOCK");
        md.add("A", JCoMetaData.TYPE_CHAR, 3, 0, 6, 0);
        md.add("B", JCoMetaData.TYPE_INT, 4, 4, 4, 8);
        // Unlocked metadata cannot back a structure, and the failed attempt leaves it unlocked.
        assertThrows(IllegalArgumentException.class, () -> JCo.createStructure(md));
        assertFalse(md.isLocked());
        md.lock();
        md.lock();
        assertTrue(md.isLocked());
        assertEquals(8, md.getRecordLength());
        assertEquals(12, md.getUnicodeRecordLength());
        // Once locked, neither a field nor new lengths can be added and the count stays 2, yet the
        // metadata still builds a working structure.
        assertThrows(UnsupportedOperationException.class, () -> md.add("C", JCoMetaData.TYPE_CHAR, 1, 8, 2, 12));
        assertThrows(UnsupportedOperationException.class, () -> md.setRecordLength(20, 40));
        assertEquals(2, md.getFieldCount());
        JCo.createStructure(md).setValue("B", 1);

        // The same rule holds for list metadata: an unlocked list makes createFunctionTemplate
        // throw.
        JCoListMetaData list = JCo.createListMetaData("INPUT");
        list.add("P", JCoMetaData.TYPE_CHAR, 1, 2, 2);
        assertThrows(IllegalArgumentException.class, () -> JCo.createFunctionTemplate("Z_UNLOCKED", list, null, null, null, null));

        // Caching record metadata in a custom repository locks it without an explicit lock call.
        JCoRecordMetaData cached = JCo.createRecordMetaData("ZCACHED");
        cached.add("A", JCoMetaData.TYPE_CHAR, 3, 0, 6, 0);
        JCoCustomRepository repository = JCo.createCustomRepository("LOCK");
        repository.addRecordMetaDataToCache(cached);
        assertTrue(cached.isLocked());
    }

    @Test
    void jsonReaderTakesEveryKindOfValue() {
        JCoStructure s = createStructure();
        // STRING is set first so that the JSON null is seen to reset it to the empty string.
        s.setValue("STRING", "old");
        // One object covers each JSON value kind: numbers into INT and BCD, exponent text into
        // FLOAT, true into CHAR as X, null, hex text, and the key OTHER, which has no field and is
        // skipped together with its nested objects and arrays.
        s.fromJSON("{ \"INT\" : 5, \"BCD\":1.25, \"FLOAT\":\"1e2\", \"CHAR\":true, \"STRING\":null,"
                + " \"OTHER\":{\"x\":[1,{\"y\":\"z\"}]}, \"NUM\":\"12\", \"XSTRING\":\"ab\" }");
        assertEquals(5, s.getInt("INT"));
        assertEquals(new BigDecimal("1.25"), s.getBigDecimal("BCD"));
        assertEquals(100.0, s.getDouble("FLOAT"));
        assertEquals("X", s.getString("CHAR"));
        assertEquals("", s.getString("STRING"));
        assertEquals("0012", s.getString("NUM"));
        assertArrayEquals(new byte[] { (byte) 0xab }, s.getByteArray("XSTRING"));
        // The expected text lists the fields fromJSON set, in metadata order, each value quoted as
        // a string; replacing "ab" with "AB" accepts the hex in either case.
        assertEquals("{\"CHAR\":\"X\",\"NUM\":\"0012\",\"BCD\":\"1.25\",\"FLOAT\":\"100.0\",\"INT\":\"5\","
                + "\"STRING\":\"\",\"XSTRING\":\"AB\"}", s.toJSON().replace("\"ab\"", "\"AB\""));
    }
}
