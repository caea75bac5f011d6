/*
 * An interface for reading and writing the fields of one record, with every accessor in two forms:
 * by index and by name. Only the by-name forms add IDocFieldNotFoundException to what they
 * declare. The field count and the layout bound the valid indexes, and indexOf turns a name into
 * an index. Every typed getter declares IDocConversionException, except getString, isInitialized
 * and getClassNameOfValue. Every setValue declares IDocConversionException and
 * IDocSyntaxException.
 */
package com.sap.conn.idoc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A record of character fields: an IDoc segment or the control record of an IDoc document.
 * Fields are addressed by index or by name; access by name declares IDocFieldNotFoundException.
 * Setting a value declares IDocConversionException for values that do not fit the field and
 * IDocSyntaxException for values refused by field value checking.
 */
public interface IDocRecord {

    /**
     * The layout gives the name, byte offset and byte length of each field index that the index
     * forms of this interface take.
     */
    public IDocRecordMetaData getRecordMetaData();

    /**
     * Fields are numbered from 0, so the valid indexes run from 0 to this count minus one; with a
     * count of 5 the last field is index 4.
     */
    public int getFieldCount();

    /**
     * Resolves a name once to the index that the index forms take. The index forms do not declare
     * IDocFieldNotFoundException, so a loop over an index got here needs no handler for it.
     */
    public int indexOf(String fieldName) throws IDocFieldNotFoundException;

    public boolean isInitialized(int index);

    /**
     * Differs from the index form only in declaring IDocFieldNotFoundException for an unknown
     * name.
     */
    public boolean isInitialized(String fieldName) throws IDocFieldNotFoundException;

    /**
     * Declares only IDocFieldNotFoundException, unlike getValue, which also declares
     * IDocConversionException for the same field.
     */
    public String getClassNameOfValue(String fieldName) throws IDocFieldNotFoundException;

    public Object getValue(int index) throws IDocConversionException;

    public Object getValue(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    /**
     * The only value getter whose index form declares no exception at all, since every field is
     * kept as characters and needs no conversion to be read as a string.
     */
    public String getString(int index);

    public String getString(String fieldName) throws IDocFieldNotFoundException;

    /**
     * From here on, each typed getter declares IDocConversionException, because the characters of
     * the field may not fit the requested type.
     */
    public char getChar(int index) throws IDocConversionException;

    public char getChar(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public byte getByte(int index) throws IDocConversionException;

    public byte getByte(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public short getShort(int index) throws IDocConversionException;

    public short getShort(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public int getInt(int index) throws IDocConversionException;

    public int getInt(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public long getLong(int index) throws IDocConversionException;

    public long getLong(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public float getFloat(int index) throws IDocConversionException;

    public float getFloat(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public double getDouble(int index) throws IDocConversionException;

    public double getDouble(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public BigInteger getBigInteger(int index) throws IDocConversionException;

    public BigInteger getBigInteger(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public BigDecimal getBigDecimal(int index) throws IDocConversionException;

    public BigDecimal getBigDecimal(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    /**
     * getDate and getTime both return java.util.Date, so the method called, not the return type,
     * decides whether the field is read as a date or as a time.
     */
    public Date getDate(int index) throws IDocConversionException;

    public Date getDate(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public Date getTime(int index) throws IDocConversionException;

    public Date getTime(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    /**
     * The array getters and the stream getters further down declare the same exceptions as the
     * scalar getters.
     */
    public byte[] getByteArray(int index) throws IDocConversionException;

    public byte[] getByteArray(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public char[] getCharArray(int index) throws IDocConversionException;

    public char[] getCharArray(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public InputStream getBinaryStream(int index) throws IDocConversionException;

    public InputStream getBinaryStream(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    public Reader getCharacterStream(int index) throws IDocConversionException;

    public Reader getCharacterStream(String fieldName) throws IDocFieldNotFoundException, IDocConversionException;

    /**
     * Each setter declares IDocConversionException when the value does not fit the field and
     * IDocSyntaxException when field value checking refuses it; the by-name forms also declare
     * IDocFieldNotFoundException.
     */
    public void setValue(int index, String value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, String value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, char value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, char value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, char[] value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, char[] value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    /**
     * Takes length characters of value starting at from; for from 2 and length 3, value[2] to
     * value[4] are used.
     */
    public void setValue(int index, char[] value, int from, int length) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, char[] value, int from, int length) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, byte value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, byte value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, short value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, short value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, int value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, int value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, long value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, long value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, float value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, float value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    public void setValue(int index, double value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, double value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    /**
     * Like the other setters, declares a conversion failure for a byte array that does not fit the
     * field.
     */
    public void setValue(int index, byte[] value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, byte[] value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    /**
     * The catch-all setter, for a value whose static type matches none of the typed overloads
     * above.
     */
    public void setValue(int index, Object value) throws IDocConversionException, IDocSyntaxException;

    public void setValue(String fieldName, Object value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;

    /**
     * Copies field names and their string values into nameValueArray[0] and nameValueArray[1].
     * The passed arrays are reused only when they are large enough, so the caller must use the
     * returned array; returnedFields, when not null, is set to the number of copied fields.
     */
    public String[][] toFieldNameStringValueArray(String[][] nameValueArray, boolean withoutEmptyFields,
      AtomicInteger returnedFields);
}
