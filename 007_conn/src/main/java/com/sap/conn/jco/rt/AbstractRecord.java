package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.UtcTypes;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Data core of all records: structures, tables, parameter lists, ABAP objects and the request and
 * response views.
 * <p>
 * Fixed-length fields live in a char buffer at boffset with blength chars: character-like fields
 * (CHAR, NUM, DATE, TIME) one char per character, all binary fields two bytes per char, the first
 * byte in the high half (big-endian, as the Converter lays them out). Strings, xstrings,
 * structures, tables and ABAP objects live in odata at oindex. A table (recType 4) keeps one char
 * buffer per row in tableDataRows and numOdata object slots per row in odata; field accessors
 * work on the row under the cursor.
 * <p>
 * Bit 1 of flags[i] set means field i is not initialized. The setters clear it; the decode and
 * encode methods the RFC engine calls do not touch it.
 */
public abstract class AbstractRecord implements JCoRecord, Cloneable, Serializable {

    static final long serialVersionUID = 310320200316L;

    /**
     * 1 parameter list, 2 structure, 4 table, 16 request, 32 response, 64 ABAP object.
     */
    protected byte recType;

    protected AbstractMetaData metaData;

    protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;
    protected Object[] odata = JCoRuntime.EMPTY_OBJ_ARRAY;
    protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;
    protected int rowLength = 0;

    /**
     * Table state, used for recType 4 only: one char buffer per row, the row count and the cursor.
     */
    protected char[][] tableDataRows = null;
    protected int numRows = 0;
    protected int row = 0;

    /**
     * SimpleDateFormat is not thread-safe, hence one instance per thread. Dates and times are
     * taken in GMT: a date is midnight GMT of its day, a time is that time on 1970-01-01 GMT.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat("yyyyMMdd");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat("HHmmss");
        }
    };

    private static SimpleDateFormat createFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    /**
     * Only locked metadata is accepted, because the layout arrays are read on every access.
     * Metadata of other implementations is copied into the default one.
     */
    protected AbstractRecord(int recType, JCoMetaData metaData) {
        if (metaData == null) {
            throw new IllegalArgumentException("metaData equals null is passed into JCoRecord");
        }
        if (!metaData.isLocked()) {
            throw new IllegalArgumentException("The metaData " + metaData.getName()
                + " is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
        }
        if (metaData instanceof AbstractMetaData) {
            this.metaData = (AbstractMetaData) metaData;
        }
        else if (metaData instanceof JCoRecordMetaData) {
            DefaultRecordMetaData meta = new DefaultRecordMetaData((JCoRecordMetaData) metaData);
            meta.lock();
            this.metaData = meta;
        }
        else if (metaData instanceof JCoListMetaData) {
            DefaultListMetaData meta = new DefaultListMetaData((JCoListMetaData) metaData);
            meta.lock();
            this.metaData = meta;
        }
        else {
            throw new IllegalArgumentException("The metaData is neither an instance of JCoRecordMetaData nor of JCoListMetaData. "
                + metaData.getClass().getName() + " is passed into JCoRecord");
        }
        this.recType = (byte) recType;
        ensureBufferCapacity();
    }

    /*
     * buffers and initialization
     */

    /**
     * Allocates the char buffer and the object slots of a single-row record and initializes them.
     * The flags are grown to the field count; new flag bytes are 0 (initialized).
     */
    protected void ensureBufferCapacity() {
        if (metaData.numFields > 0) {
            rowLength = metaData.boffset[metaData.numFields - 1] + metaData.blength[metaData.numFields - 1];
        }
        boolean init = false;
        if (data == null || data.length < rowLength) {
            data = new char[rowLength];
            init = true;
        }
        if (odata == null || odata.length < metaData.numOdata) {
            odata = new Object[metaData.numOdata];
            init = true;
        }
        if (init) {
            initializeRow(0);
        }
        if (flags.length < metaData.numFields) {
            byte[] newFlags = new byte[metaData.numFields];
            System.arraycopy(flags, 0, newFlags, 0, flags.length);
            flags = newFlags;
        }
    }

    protected void initializeRow(int irow) {
        initializeRow(irow, null);
    }

    /**
     * Sets every field of row irow to the initial value of its type: blanks for CHAR, zeros for
     * NUM, DATE and TIME, a packed zero for BCD, binary zeros for numbers and raw bytes, "" for
     * STRING, an empty array for XSTRING and new empty records for structures and tables. Then the
     * given default values are applied; a default that does not fit its field is ignored.
     */
    protected void initializeRow(int irow, String[] defaults) {
        char[] buffer = (recType == 4) ? (tableDataRows != null ? tableDataRows[irow] : null) : data;
        int obase = (recType == 4) ? irow * metaData.numOdata : 0;
        for (int i = 0; i < metaData.numFields; i++) {
            initializeField(buffer, obase, i);
        }
        if (defaults != null) {
            for (int i = 0; i < metaData.numFields && i < defaults.length; i++) {
                if (defaults[i] != null) {
                    setDefaultValue(i, defaults[i]);
                }
            }
        }
    }

    private void initializeField(char[] buffer, int obase, int index) {
        int offset = metaData.boffset[index];
        int length = metaData.blength[index];
        switch (metaData.type[index]) {
            case 0: // CHAR
                Arrays.fill(buffer, offset, offset + length, ' ');
                break;
            case 1: // DATE
            case 3: // TIME
            case 6: // NUM
                Arrays.fill(buffer, offset, offset + length, '0');
                break;
            case 2: // BCD: all digits 0, sign nibble C in the last byte
                {
                    Arrays.fill(buffer, offset, offset + length, '\0');
                    int last = getByteLength(index) - 1;
                    if (last >= 0) {
                        buffer[offset + (last >> 1)] |= (char) (0x0C << ((1 - (last & 1)) << 3));
                    }
                }
                break;
            case 23: // DECF16
                putBytes(buffer, offset, length, JCoRuntime.DECF16_ZERO, JCoRuntime.DECF16_ZERO.length);
                break;
            case 24: // DECF34
                putBytes(buffer, offset, length, JCoRuntime.DECF34_ZERO, JCoRuntime.DECF34_ZERO.length);
                break;
            case 29: // STRING
                odata[obase + metaData.oindex[index]] = JCoRuntime.EMPTY_STRING;
                break;
            case 30: // XSTRING
                odata[obase + metaData.oindex[index]] = JCoRuntime.EMPTY_BYTE_ARRAY;
                break;
            case 17: // STRUCTURE
                {
                    JCoRecordMetaData rmd = metaData.getRecordMetaData(index);
                    odata[obase + metaData.oindex[index]] = (rmd == null) ? null : new DefaultStructure(rmd);
                }
                break;
            case 99: // TABLE
                {
                    JCoRecordMetaData rmd = metaData.getRecordMetaData(index);
                    odata[obase + metaData.oindex[index]] = (rmd == null) ? null : new DefaultTable(rmd);
                }
                break;
            case 16: // ABAP object
                odata[obase + metaData.oindex[index]] = null;
                break;
            default:
                if (length > 0) {
                    Arrays.fill(buffer, offset, offset + length, '\0');
                }
                break;
        }
    }

    /**
     * Applies a default value as the metadata holds it: a quoted literal ('ABC', quotes doubled
     * inside), SPACE, or a plain literal such as a number. System fields (SY-...) and values that
     * do not convert are left out; the field keeps its initial value.
     */
    private void setDefaultValue(int index, String defaultValue) {
        String value = defaultValue.trim();
        if (value.length() == 0 || value.regionMatches(true, 0, "SY-", 0, 3)) {
            return;
        }
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        else if (value.equalsIgnoreCase("SPACE")) {
            value = "";
        }
        try {
            setValueInternal(index, value);
        }
        catch (JCoRuntimeException ex) {
            // the field keeps its initial value
        }
    }

    /**
     * Sets field index of the current row back to the initial value of its type.
     */
    protected void initializeField(int index) {
        initializeField(getDataBuffer(), (recType == 4) ? row * metaData.numOdata : 0, index);
    }

    /*
     * access helpers
     */

    /**
     * @return the char buffer of the current row
     */
    final char[] getDataBuffer() {
        return (recType == 4) ? tableDataRows[row] : data;
    }

    final int getOdataIndex(int index) {
        return (recType == 4) ? row * metaData.numOdata + metaData.oindex[index] : metaData.oindex[index];
    }

    final Object getOdata(int index) {
        return odata[getOdataIndex(index)];
    }

    final void setOdata(int index, Object value) {
        odata[getOdataIndex(index)] = value;
    }

    /**
     * Checks the field index and, for a table, that the cursor is on a row.
     */
    protected void checkFieldAccess(int index) {
        metaData.checkIndex(index);
        if (recType == 4 && (row < 0 || row >= numRows)) {
            throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "Cannot access field "
                + metaData.name[index] + ": the table " + metaData.recName + " has no current row");
        }
    }

    /**
     * Byte length of a binary field: the fixed length of its type, else the length in the
     * metadata.
     */
    final int getByteLength(int index) {
        int fixed = AbstractMetaData.getFixedByteLength(metaData.type[index]);
        if (fixed > 0) {
            return fixed;
        }
        int length = metaData.length[0][index];
        return (length > 0) ? length : metaData.length[1][index];
    }

    /**
     * Reads nbytes big-endian bytes from buffer at char offset as a signed number.
     */
    private static long getNumber(char[] buffer, int offset, int nbytes) {
        long value = 0;
        for (int k = 0; k < nbytes; k++) {
            value = (value << 8) | ((buffer[offset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
        }
        if (nbytes < 8) {
            int shift = 64 - 8 * nbytes;
            value = (value << shift) >> shift;
        }
        return value;
    }

    /**
     * Writes the lowest nbytes bytes of value big-endian into buffer at char offset; the length
     * chars of the field are cleared first.
     */
    private static void putNumber(char[] buffer, int offset, int length, int nbytes, long value) {
        Arrays.fill(buffer, offset, offset + length, '\0');
        for (int k = 0; k < nbytes; k++) {
            int b = (int) (value >> (8 * (nbytes - 1 - k))) & 0xFF;
            buffer[offset + (k >> 1)] |= (char) (b << ((1 - (k & 1)) << 3));
        }
    }

    private static void putBytes(char[] buffer, int offset, int length, byte[] value, int nbytes) {
        Arrays.fill(buffer, offset, offset + length, '\0');
        nbytes = Math.min(Math.min(nbytes, value.length), 2 * length);
        for (int k = 0; k < nbytes; k++) {
            buffer[offset + (k >> 1)] |= (char) ((value[k] & 0xFF) << ((1 - (k & 1)) << 3));
        }
    }

    private static byte[] getBytes(char[] buffer, int offset, int nbytes) {
        byte[] result = new byte[nbytes];
        for (int k = 0; k < nbytes; k++) {
            result[k] = (byte) ((buffer[offset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
        }
        return result;
    }

    protected ConversionException createConversionException(int index, String toType) {
        return new ConversionException(new StringBuilder(200).append("Cannot convert field ")
            .append(metaData.name[index]).append(" of type ")
            .append(AbstractMetaData.getJCOTypeString(metaData.type[index]))
            .append(" to type ").append(toType).toString());
    }

    protected ConversionException createConversionException(int index, String fromType, Object value) {
        StringBuilder sb = new StringBuilder(200).append("Cannot convert ");
        if (value != null) {
            sb.append("the value '").append(value).append("' ");
        }
        else {
            sb.append("a value ");
        }
        return new ConversionException(sb.append("from type ").append(fromType).append(" to type ")
            .append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" at field ")
            .append(metaData.name[index]).toString());
    }

    /*
     * decode methods: read the value of a field of the current row, no conversion checks
     */

    /**
     * Trailing blanks are removed; leading blanks are kept.
     */
    public final String decodeCHAR(int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        int end = offset + metaData.blength[index];
        while (end > offset && buffer[end - 1] == ' ') {
            end--;
        }
        return new String(buffer, offset, end - offset);
    }

    /**
     * @return a copy of the field chars, untrimmed
     */
    public final char[] decodeCHARARRAY(int index) {
        int length = metaData.blength[index];
        char[] result = new char[length];
        System.arraycopy(getDataBuffer(), metaData.boffset[index], result, 0, length);
        return result;
    }

    public final char[] decodeCHAR_AS_ARRAY(int index) {
        return decodeCHARARRAY(index);
    }

    /**
     * @return a copy of the first length chars of the field
     */
    public final char[] decodeCHARARRAY_WITH_LENGTH(int index, int length) {
        length = Math.min(length, metaData.blength[index]);
        char[] result = new char[length];
        System.arraycopy(getDataBuffer(), metaData.boffset[index], result, 0, length);
        return result;
    }

    /**
     * @return the field chars as a string, untrimmed
     */
    public final String decodeCHARARRAY_AS_STRING(int index) {
        return new String(getDataBuffer(), metaData.boffset[index], metaData.blength[index]);
    }

    /**
     * @return the digits of a NUM field as they are stored
     */
    public final String decodeNUM(int index) {
        return new String(getDataBuffer(), metaData.boffset[index], metaData.blength[index]);
    }

    /**
     * @return yyyy-MM-dd, or the stored chars if they are not 8 digits
     */
    public final String decodeDATE_AS_STRING(int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        if (metaData.blength[index] == 8 && allDigits(buffer, offset, 8)) {
            return new StringBuilder(10).append(buffer, offset, 4).append('-').append(buffer, offset + 4, 2)
                .append('-').append(buffer, offset + 6, 2).toString();
        }
        return new String(buffer, offset, metaData.blength[index]);
    }

    /**
     * @return HH:mm:ss, or the stored chars if they are not 6 digits
     */
    public final String decodeTIME_AS_STRING(int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        if (metaData.blength[index] == 6 && allDigits(buffer, offset, 6)) {
            return new StringBuilder(8).append(buffer, offset, 2).append(':').append(buffer, offset + 2, 2)
                .append(':').append(buffer, offset + 4, 2).toString();
        }
        return new String(buffer, offset, metaData.blength[index]);
    }

    private static boolean allDigits(char[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (buffer[i] < '0' || buffer[i] > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean allSame(String value, char c) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != c) {
                return false;
            }
        }
        return true;
    }

    /**
     * A date of zeros or blanks gives null; 99999999 stands for 9999-12-31.
     */
    protected final Date decodeDATE(int index) {
        String value = decodeCHARARRAY_AS_STRING(index);
        if (allSame(value, '0') || value.trim().length() == 0) {
            return null;
        }
        if (allSame(value, '9')) {
            value = "99991231";
        }
        try {
            return dateFormat.get().parse(value);
        }
        catch (ParseException ex) {
            throw new ConversionException("Cannot convert the value '" + value + "' of field "
                + metaData.name[index] + " to a date", ex);
        }
    }

    /**
     * A blank time gives null; 240000 is the midnight at the end of the day.
     */
    protected final Date decodeTIME(int index) {
        String value = decodeCHARARRAY_AS_STRING(index);
        if (value.trim().length() == 0) {
            return null;
        }
        if (value.equals("240000")) {
            return new Date(UtcTypes.SECONDS_PER_DAY * 1000L);
        }
        try {
            return timeFormat.get().parse(value);
        }
        catch (ParseException ex) {
            throw new ConversionException("Cannot convert the value '" + value + "' of field "
                + metaData.name[index] + " to a time", ex);
        }
    }

    /**
     * INT1 is unsigned, all other integer types are signed.
     */
    public final int decodeINT(int index) {
        int type = metaData.type[index];
        long value = getNumber(getDataBuffer(), metaData.boffset[index], getByteLength(index));
        return (type == 10) ? (int) (value & 0xFF) : (int) value;
    }

    public final long decodeLONG(int index) {
        int type = metaData.type[index];
        long value = getNumber(getDataBuffer(), metaData.boffset[index], getByteLength(index));
        return (type == 10) ? (value & 0xFF) : value;
    }

    protected final double decodeFLOAT(int index) {
        return Double.longBitsToDouble(getNumber(getDataBuffer(), metaData.boffset[index], 8));
    }

    /**
     * @return the raw bytes of a binary field (BYTE, BCD, numbers, decimal floats)
     */
    public final byte[] decodeBYTE(int index) {
        return getBytes(getDataBuffer(), metaData.boffset[index], getByteLength(index));
    }

    /**
     * Packed number: two digits per byte, the last nibble is the sign (B or D negative).
     */
    protected final BigDecimal decodeBCD(int index) {
        byte[] bytes = decodeBYTE(index);
        if (bytes.length == 0) {
            return BigDecimal.ZERO;
        }
        char[] digits = new char[2 * bytes.length];
        int n = 0;
        digits[n++] = '-';
        for (int k = 0; k < bytes.length; k++) {
            int high = (bytes[k] >> 4) & 0x0F;
            int low = bytes[k] & 0x0F;
            if (high > 9 || (k < bytes.length - 1 && low > 9)) {
                throw new ConversionException("Invalid packed number " + Codecs.Hex.encode(bytes)
                    + " in field " + metaData.name[index]);
            }
            digits[n++] = (char) ('0' + high);
            if (k < bytes.length - 1) {
                digits[n++] = (char) ('0' + low);
            }
        }
        int sign = bytes[bytes.length - 1] & 0x0F;
        boolean negative = (sign == 0x0B || sign == 0x0D);
        BigInteger unscaled = negative ? new BigInteger(new String(digits, 0, n))
            : new BigInteger(new String(digits, 1, n - 1));
        return new BigDecimal(unscaled, metaData.decimals[index]);
    }

    private DecFloatType getDecFloatType(int index) {
        return (metaData.type[index] == 23) ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
    }

    protected final String decodeDECF_AS_STRING(int index) {
        byte[] bytes = decodeBYTE(index);
        return DecFloat.toString(getDecFloatType(index), bytes, 0, bytes.length);
    }

    protected final BigDecimal decodeDECF(int index) {
        String value = decodeDECF_AS_STRING(index);
        try {
            return new BigDecimal(value);
        }
        catch (NumberFormatException ex) {
            throw new ConversionException("Cannot convert the value " + value + " of field "
                + metaData.name[index] + " to java.math.BigDecimal", ex);
        }
    }

    /**
     * @return the string value, "" if there is none
     */
    public final String decodeSTRING(int index) {
        Object value = getOdata(index);
        return (value == null) ? JCoRuntime.EMPTY_STRING : (String) value;
    }

    /**
     * @return the xstring value itself (not a copy), an empty array if there is none
     */
    public final byte[] decodeXSTRING(int index) {
        Object value = getOdata(index);
        return (value == null) ? JCoRuntime.EMPTY_BYTE_ARRAY : (byte[]) value;
    }

    public final DefaultStructure decodeSTRUCTURE(int index) {
        return (DefaultStructure) getOdata(index);
    }

    public final DefaultTable decodeTABLE(int index) {
        return (DefaultTable) getOdata(index);
    }

    /*
     * encode methods: write the value of a field of the current row, no flags
     */

    /**
     * Truncated to the field length and padded with blanks; null is written as blanks.
     */
    public final void encodeCHAR(String value, int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        int length = metaData.blength[index];
        if (value == null) {
            value = JCoRuntime.EMPTY_STRING;
        }
        int n = Math.min(value.length(), length);
        value.getChars(0, n, buffer, offset);
        Arrays.fill(buffer, offset + n, offset + length, ' ');
    }

    public final void encodeCHARS(char[] value, int index) {
        encodeCHARS(value, 0, value.length, index);
    }

    /**
     * Copies at most the field length chars from value to the start of the field. The rest is
     * padded with blanks for CHAR, DATE and TIME, with '\0' for the binary types.
     */
    public final void encodeCHARS(char[] value, int from, int length, int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        int blength = metaData.blength[index];
        int n = Math.min(length, blength);
        System.arraycopy(value, from, buffer, offset, n);
        int type = metaData.type[index];
        char pad = (type == 0 || type == 1 || type == 3) ? ' ' : '\0';
        Arrays.fill(buffer, offset + n, offset + blength, pad);
    }

    /**
     * Right-aligned and padded with '0'. Only the last chars of a value longer than the field are
     * taken.
     */
    public final void encodeNUM(String value, int index) {
        if (value == null) {
            value = JCoRuntime.EMPTY_STRING;
        }
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        int length = metaData.blength[index];
        int n = Math.min(value.length(), length);
        Arrays.fill(buffer, offset, offset + length - n, '0');
        value.getChars(value.length() - n, value.length(), buffer, offset + length - n);
    }

    public final void encodeNUM(char[] value, int from, int len, int index) {
        char[] buffer = getDataBuffer();
        int offset = metaData.boffset[index];
        int length = metaData.blength[index];
        int n = Math.min(len, length);
        Arrays.fill(buffer, offset, offset + length - n, '0');
        System.arraycopy(value, from + len - n, buffer, offset + length - n, n);
    }

    /**
     * @throws ConversionException for a negative value or one with more digits than the field
     */
    public final void encodeNUM(long value, int index) {
        if (value < 0) {
            throw createConversionException(index, "long", Long.valueOf(value));
        }
        String digits = Long.toString(value);
        if (digits.length() > metaData.blength[index]) {
            throw new ConversionException("Integer '" + value + "' has too many digits at field " + metaData.name[index]);
        }
        encodeNUM(digits, index);
    }

    /**
     * Writes the value with the byte length of the field's type; INT1 takes the lowest byte.
     */
    public final void encodeINT(int value, int index) {
        putNumber(getDataBuffer(), metaData.boffset[index], metaData.blength[index], getByteLength(index), value);
    }

    public final void encodeLONG(long value, int index) {
        putNumber(getDataBuffer(), metaData.boffset[index], metaData.blength[index], getByteLength(index), value);
    }

    protected final void encodeFLOAT(double value, int index) {
        putNumber(getDataBuffer(), metaData.boffset[index], metaData.blength[index], 8, Double.doubleToLongBits(value));
    }

    /**
     * Raw bytes of a binary field; a shorter value is padded with zero bytes, a longer one
     * truncated.
     */
    public final void encodeBYTE(byte[] value, int index) {
        putBytes(getDataBuffer(), metaData.boffset[index], metaData.blength[index], value, getByteLength(index));
    }

    /**
     * The value is rounded (half up) to the decimals of the field.
     *
     * @throws ConversionException if it has more digits than the field
     */
    protected final void encodeBCD(BigDecimal value, int index) {
        int nbytes = getByteLength(index);
        BigDecimal scaled = value.setScale(metaData.decimals[index], RoundingMode.HALF_UP);
        String digits = scaled.unscaledValue().abs().toString();
        if (digits.length() > 2 * nbytes - 1) {
            throw new ConversionException("Value '" + value + "' has too many digits for field "
                + metaData.name[index] + " of type BCD with length " + nbytes + " and " + metaData.decimals[index] + " decimals");
        }
        byte[] bytes = new byte[nbytes];
        // nibble 2 * nbytes - 1 is the sign, the digits fill the nibbles before it from the right
        int nibble = 2 * nbytes - 2;
        for (int i = digits.length() - 1; i >= 0; i--, nibble--) {
            int digit = digits.charAt(i) - '0';
            bytes[nibble >> 1] |= (byte) (((nibble & 1) == 0) ? (digit << 4) : digit);
        }
        bytes[nbytes - 1] |= (byte) ((scaled.signum() < 0) ? 0x0D : 0x0C);
        encodeBYTE(bytes, index);
    }

    /**
     * @throws ConversionException if the value lies outside the range of the decimal float type
     */
    protected final void encodeDECF(BigDecimal value, int index) {
        byte[] bytes = new byte[getByteLength(index)];
        try {
            DecFloat.fromString(getDecFloatType(index), value.toString(), bytes, 0, bytes.length);
        }
        catch (NumberFormatException ex) {
            throw new ConversionException("Cannot convert the value " + value + " to type "
                + AbstractMetaData.getJCOTypeString(metaData.type[index]) + " at field " + metaData.name[index], ex);
        }
        encodeBYTE(bytes, index);
    }

    public final void encodeSTRING(String value, int index) {
        setOdata(index, (value == null) ? JCoRuntime.EMPTY_STRING : value);
    }

    /**
     * The array is kept as it is, not copied.
     */
    public final void encodeXSTRING(byte[] value, int index) {
        setOdata(index, (value == null) ? JCoRuntime.EMPTY_BYTE_ARRAY : value);
    }

    /**
     * Accepts yyyyMMdd and yyyy-MM-dd; "" is the initial date 00000000. Zeros and nines are taken
     * as they are, any other value must be a valid date.
     */
    protected final void encodeDATE(String value, int index) throws ParseException {
        String date = (value == null) ? JCoRuntime.EMPTY_STRING : value.trim();
        if (date.length() == 0) {
            encodeCHAR("00000000", index);
            return;
        }
        if (date.length() == 10 && date.charAt(4) == '-' && date.charAt(7) == '-') {
            date = new StringBuilder(8).append(date, 0, 4).append(date, 5, 7).append(date, 8, 10).toString();
        }
        if (date.length() != 8 || !allDigits(date.toCharArray(), 0, 8)) {
            throw new ParseException("Invalid date '" + value + "'", 0);
        }
        if (!allSame(date, '0') && !allSame(date, '9')) {
            dateFormat.get().parse(date);
        }
        encodeCHAR(date, index);
    }

    /**
     * Accepts HHmmss and HH:mm:ss with hours 00 to 23 (and 240000); "" is 000000.
     */
    protected final void encodeTIME(String value, int index) throws ParseException {
        String time = (value == null) ? JCoRuntime.EMPTY_STRING : value.trim();
        if (time.length() == 0) {
            encodeCHAR("000000", index);
            return;
        }
        if (time.length() == 8 && time.charAt(2) == ':' && time.charAt(5) == ':') {
            time = new StringBuilder(6).append(time, 0, 2).append(time, 3, 5).append(time, 6, 8).toString();
        }
        if (time.length() != 6 || !allDigits(time.toCharArray(), 0, 6)) {
            throw new ParseException("Invalid time '" + value + "'", 0);
        }
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(2, 4));
        int seconds = Integer.parseInt(time.substring(4, 6));
        if (minutes > 59 || seconds > 59 || hours > 24 || (hours == 24 && (minutes != 0 || seconds != 0))) {
            throw new ParseException("Invalid time '" + value + "'", 0);
        }
        encodeCHAR(time, index);
    }

    /*
     * flags
     */

    public boolean isInitialized(int index) {
        metaData.checkIndex(index);
        return (flags[index] & 1) == 0;
    }

    public final boolean isInitialized(String name) {
        return isInitialized(metaData.indexOf(name));
    }

    public void setInitialized(int index) {
        flags[index] &= ~1;
    }

    /**
     * Called after a field was written through the API or by the RFC engine.
     */
    public void setEdited(int index) {
        setInitialized(index);
    }

    /**
     * A structure field counts as initialized when any of its fields is, a table field always.
     * Such fields get their flag cleared.
     *
     * @return true if any field of this record is initialized
     */
    final boolean checkIfInitialized() {
        boolean isInitialized = false;
        for (int i = 0; i < metaData.numFields; i++) {
            switch (metaData.type[i]) {
                case 17:
                    {
                        AbstractRecord rec = (AbstractRecord) getOdata(i);
                        if (rec != null && rec.checkIfInitialized()) {
                            flags[i] &= ~1;
                            isInitialized = true;
                        }
                    }
                    break;
                case 99:
                    flags[i] &= ~1;
                    isInitialized = true;
                    break;
            }
        }
        for (int i = 0; i < metaData.numFields && !isInitialized; i++) {
            isInitialized = (flags[i] & 1) == 0;
        }
        return isInitialized;
    }

    /*
     * nested access for the RFC engine
     */

    /**
     * @return the record holding the field the indices lead to: this record, or for a nested flat
     * view the structure reached through all indices but the last
     */
    public final AbstractRecord getFieldRecord(boolean isNestedFlat, List<Integer> indices, boolean edit) {
        return isNestedFlat ? getNestedFieldRecord(indices, edit) : this;
    }

    /**
     * Walks the structure fields given by all indices but the last. With edit, the walked
     * structure fields are marked initialized.
     */
    public final AbstractRecord getNestedFieldRecord(List<Integer> indices, boolean edit) {
        AbstractRecord rec = this;
        for (int k = 0, n = indices.size() - 1; k < n; k++) {
            int index = indices.get(k).intValue();
            if (edit) {
                rec.setInitialized(index);
            }
            rec = rec.decodeSTRUCTURE(index);
        }
        return rec;
    }

    /**
     * Compares the chars of a fixed-length field of the current rows of both records.
     */
    public final boolean equalsValuesInPrimitiveField(int index, AbstractRecord other) {
        return RfcUtilities.charArraySequenceEquals(getDataBuffer(), metaData.boffset[index], other.getDataBuffer(),
            other.metaData.boffset[index], metaData.blength[index]);
    }

    /*
     * JCoRecord: general
     */

    public AbstractMetaData getMetaData() {
        return metaData;
    }

    public int getFieldCount() {
        return metaData.numFields;
    }

    public JCoField getField(int index) {
        checkFieldAccess(index);
        return new DefaultRecordField(this, index);
    }

    public final JCoField getField(String name) {
        return getField(metaData.indexOf(name));
    }

    public JCoFieldIterator getFieldIterator() {
        return new DefaultRecordFieldIterator(this);
    }

    public Iterator<JCoField> iterator() {
        return new DefaultRecordFieldIterator(this);
    }

    /**
     * Sets all fields back to their initial values and marks them not initialized.
     */
    public void clear() {
        initializeRow(0);
        for (int i = 0; i < metaData.numFields; i++) {
            flags[i] |= 1;
        }
    }

    /**
     * Copies the fields that have the same name and type in both records, from the current row of
     * the source to the current row of this record. Nested records and byte arrays are copied,
     * not shared.
     *
     * @return the number of fields with the same name and type
     */
    public int copyFrom(JCoRecord source) {
        if (source == null) {
            throw new IllegalArgumentException("The source record to copy from is null");
        }
        JCoMetaData sourceMetaData = source.getMetaData();
        AbstractRecord src = (source instanceof AbstractRecord) ? (AbstractRecord) source : null;
        int n = 0;
        for (int i = 0, count = sourceMetaData.getFieldCount(); i < count; i++) {
            String name = sourceMetaData.getName(i);
            if (!metaData.hasField(name)) {
                continue;
            }
            int j = metaData.indexOf(name);
            int type = sourceMetaData.getType(i);
            if (type != metaData.type[j]) {
                continue;
            }
            n++;
            if (src != null) {
                copyField(src, i, j);
                if (src.isInitialized(i)) {
                    setEdited(j);
                }
            }
            else {
                setValue(j, source.getValue(i));
            }
        }
        return n;
    }

    private void copyField(AbstractRecord src, int i, int j) {
        if (metaData.oindex[j] >= 0) {
            Object value = src.getOdata(i);
            if (value instanceof AbstractRecord) {
                value = ((AbstractRecord) value).clone();
            }
            else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            setOdata(j, value);
            return;
        }
        int type = metaData.type[j];
        if (src.metaData.blength[i] == metaData.blength[j] && src.getByteLength(i) == getByteLength(j)
            && (type != 2 || src.metaData.decimals[i] == metaData.decimals[j])) {
            System.arraycopy(src.getDataBuffer(), src.metaData.boffset[i], getDataBuffer(), metaData.boffset[j],
                metaData.blength[j]);
            return;
        }
        switch (type) {
            case 0:
                encodeCHAR(src.decodeCHARARRAY_AS_STRING(i), j);
                break;
            case 6:
                setValueInternal(j, src.decodeNUM(i));
                break;
            case 2:
                encodeBCD(src.decodeBCD(i), j);
                break;
            case 4:
                encodeBYTE(src.decodeBYTE(i), j);
                break;
            default:
                setValue(j, src.getValue(i));
                break;
        }
    }

    /*
     * JCoRecord: getters by index
     */

    /**
     * CHAR, NUM and STRING give a String, DATE and TIME a Date, BCD and the decimal floats a
     * BigDecimal, FLOAT a Double, INT, INT1 and INT2 an Integer, INT8 a Long, BYTE and XSTRING a
     * byte[], the date and time types of the UTC family their text, structures, tables and ABAP
     * objects the record itself.
     */
    public Object getValue(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 0:
                return decodeCHAR(index);
            case 6:
                return decodeNUM(index);
            case 1:
                return decodeDATE(index);
            case 3:
                return decodeTIME(index);
            case 2:
                return decodeBCD(index);
            case 7:
                return Double.valueOf(decodeFLOAT(index));
            case 8:
            case 9:
            case 10:
                return Integer.valueOf(decodeINT(index));
            case 40:
                return Long.valueOf(decodeLONG(index));
            case 4:
                return decodeBYTE(index);
            case 23:
            case 24:
                return decodeDECF(index);
            case 29:
                return decodeSTRING(index);
            case 30:
                return decodeXSTRING(index);
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return decodeUTC_AS_STRING(index);
            case 16:
            case 17:
            case 99:
                return getOdata(index);
            default:
                throw createConversionException(index, "java.lang.Object");
        }
    }

    private String decodeUTC_AS_STRING(int index) {
        switch (metaData.type[index]) {
            case 51:
                return UtcTypes.UtcLong.toString(decodeLONG(index));
            case 52:
                return UtcTypes.UtcSecond.toString(decodeLONG(index));
            case 53:
                return UtcTypes.UtcMinute.toString(decodeLONG(index));
            case 54:
                return UtcTypes.DtDay.toString(decodeINT(index));
            case 55:
                return UtcTypes.DtWeek.toString(decodeINT(index));
            case 56:
                return UtcTypes.DtMonth.toString(decodeINT(index));
            case 57:
                return UtcTypes.TSecond.toString(decodeINT(index));
            case 58:
                return UtcTypes.TMinute.toString((short) decodeINT(index));
            default:
                return UtcTypes.Cday.toString((short) decodeINT(index));
        }
    }

    /**
     * The text of an uninitialized field is "". DATE gives yyyy-MM-dd, TIME HH:mm:ss, BYTE and
     * XSTRING hex digits, structures and tables their toString().
     */
    public String getString(int index) {
        checkFieldAccess(index);
        if (!isInitialized(index)) {
            return JCoRuntime.EMPTY_STRING;
        }
        switch (metaData.type[index]) {
            case 0:
                return decodeCHAR(index);
            case 1:
                return decodeDATE_AS_STRING(index);
            case 3:
                return decodeTIME_AS_STRING(index);
            case 6:
                return decodeNUM(index);
            case 2:
                return decodeBCD(index).toPlainString();
            case 7:
                return Double.toString(decodeFLOAT(index));
            case 8:
            case 9:
            case 10:
                return Integer.toString(decodeINT(index));
            case 40:
                return Long.toString(decodeLONG(index));
            case 4:
                return Codecs.Hex.encode(decodeBYTE(index));
            case 23:
            case 24:
                return decodeDECF_AS_STRING(index);
            case 29:
                return decodeSTRING(index);
            case 30:
                return Codecs.Hex.encode(decodeXSTRING(index));
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return decodeUTC_AS_STRING(index);
            case 16:
            case 17:
            case 99:
                {
                    Object value = getOdata(index);
                    return (value == null) ? JCoRuntime.EMPTY_STRING : value.toString();
                }
            default:
                throw createConversionException(index, "java.lang.String");
        }
    }

    /**
     * The first char of a character field, ' ' for an empty string.
     */
    public char getChar(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 0:
            case 1:
            case 3:
            case 6:
                return getDataBuffer()[metaData.boffset[index]];
            case 29:
                {
                    String value = decodeSTRING(index);
                    return (value.length() == 0) ? ' ' : value.charAt(0);
                }
            default:
                throw createConversionException(index, "char");
        }
    }

    /**
     * The chars of a character field untrimmed, of a STRING its chars.
     */
    public char[] getCharArray(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 0:
            case 1:
            case 3:
            case 6:
                return decodeCHARARRAY(index);
            case 29:
                return decodeSTRING(index).toCharArray();
            default:
                throw createConversionException(index, "char[]");
        }
    }

    /**
     * The first byte of a BYTE or XSTRING field, INT1 as its low byte, other numbers if they fit.
     */
    public byte getByte(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 4:
                return decodeBYTE(index)[0];
            case 30:
                {
                    byte[] value = decodeXSTRING(index);
                    return (value.length == 0) ? 0 : value[0];
                }
            case 10:
                return (byte) decodeINT(index);
            default:
                {
                    long value = getLong(index);
                    if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
                        throw createConversionException(index, "byte");
                    }
                    return (byte) value;
                }
        }
    }

    public short getShort(int index) {
        long value = getLong(index);
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw createConversionException(index, "short");
        }
        return (short) value;
    }

    public int getInt(int index) {
        long value = getLong(index);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw createConversionException(index, "int");
        }
        return (int) value;
    }

    /**
     * Integer types directly, BYTE of up to 8 bytes as a big-endian signed number (the order the
     * engine keeps binary integers in), NUM, CHAR and STRING parsed, BCD, FLOAT and the decimal
     * floats only without fraction.
     */
    public long getLong(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 4:
                if (getByteLength(index) > 8) {
                    throw createConversionException(index, "long");
                }
                return decodeLONG(index);
            case 8:
            case 9:
            case 10:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return decodeINT(index);
            case 40:
            case 51:
            case 52:
            case 53:
                return decodeLONG(index);
            case 0:
            case 6:
            case 29:
                return parseLong(getTextValue(index), index);
            case 2:
            case 7:
            case 23:
            case 24:
                try {
                    return getBigDecimal(index).longValueExact();
                }
                catch (ArithmeticException ex) {
                    throw createConversionException(index, "long");
                }
            default:
                throw createConversionException(index, "long");
        }
    }

    public float getFloat(int index) {
        return (float) getDouble(index);
    }

    public double getDouble(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 7:
                return decodeFLOAT(index);
            case 2:
            case 23:
            case 24:
                return getBigDecimal(index).doubleValue();
            case 0:
            case 6:
            case 29:
                return parseBigDecimal(getTextValue(index), index).doubleValue();
            default:
                return getLong(index);
        }
    }

    public BigInteger getBigInteger(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 0:
            case 2:
            case 6:
            case 7:
            case 23:
            case 24:
            case 29:
                try {
                    return getBigDecimal(index).toBigIntegerExact();
                }
                catch (ArithmeticException ex) {
                    throw createConversionException(index, "java.math.BigInteger");
                }
            default:
                return BigInteger.valueOf(getLong(index));
        }
    }

    public BigDecimal getBigDecimal(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 2:
                return decodeBCD(index);
            case 23:
            case 24:
                return decodeDECF(index);
            case 7:
                {
                    double value = decodeFLOAT(index);
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        throw createConversionException(index, "java.math.BigDecimal");
                    }
                    return BigDecimal.valueOf(value);
                }
            case 0:
            case 6:
            case 29:
                return parseBigDecimal(getTextValue(index), index);
            default:
                return BigDecimal.valueOf(getLong(index));
        }
    }

    /**
     * DATE and TIME fields, and CHAR or STRING holding yyyyMMdd or yyyy-MM-dd. Zero dates give
     * null.
     */
    public Date getDate(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 1:
                return decodeDATE(index);
            case 3:
                return decodeTIME(index);
            case 0:
            case 29:
                return parseDate(getTextValue(index), index);
            default:
                throw createConversionException(index, "java.util.Date");
        }
    }

    public Date getTime(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 3:
                return decodeTIME(index);
            case 1:
                return decodeDATE(index);
            case 0:
            case 29:
                return parseTime(getTextValue(index), index);
            default:
                throw createConversionException(index, "java.util.Date");
        }
    }

    /**
     * BYTE gives its bytes, XSTRING its value, the other binary types their raw bytes (big-endian),
     * CHAR and STRING the bytes their hex digits stand for.
     */
    public byte[] getByteArray(int index) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 30:
                return decodeXSTRING(index);
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 23:
            case 24:
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return decodeBYTE(index);
            case 0:
            case 29:
                return parseHex(getTextValue(index), index);
            default:
                throw createConversionException(index, "byte[]");
        }
    }

    public InputStream getBinaryStream(int index) {
        return new ByteArrayInputStream(getByteArray(index));
    }

    public Reader getCharacterStream(int index) {
        return new StringReader(getString(index));
    }

    public JCoStructure getStructure(int index) {
        checkFieldAccess(index);
        if (metaData.type[index] != 17) {
            throw createConversionException(index, "com.sap.conn.jco.JCoStructure");
        }
        return (JCoStructure) getOdata(index);
    }

    public JCoTable getTable(int index) {
        checkFieldAccess(index);
        if (metaData.type[index] != 99) {
            throw createConversionException(index, "com.sap.conn.jco.JCoTable");
        }
        return (JCoTable) getOdata(index);
    }

    public JCoAbapObject getAbapObject(int index) {
        checkFieldAccess(index);
        if (metaData.type[index] != 16) {
            throw createConversionException(index, "com.sap.conn.jco.JCoAbapObject");
        }
        return (JCoAbapObject) getOdata(index);
    }

    /**
     * For an ABAP object field the class name of the object it holds, else the Java class of the
     * field's values.
     */
    public String getClassNameOfValue(int index) {
        checkFieldAccess(index);
        if (metaData.type[index] == 16) {
            Object value = getOdata(index);
            if (value instanceof JCoAbapObject) {
                return ((JCoAbapObject) value).getClassMetaData().getName();
            }
        }
        return metaData.getClassNameOfField(index);
    }

    /**
     * The trimmed text of a CHAR, NUM or STRING field.
     */
    private String getTextValue(int index) {
        switch (metaData.type[index]) {
            case 29:
                return decodeSTRING(index).trim();
            case 6:
                return decodeNUM(index).trim();
            default:
                return decodeCHAR(index).trim();
        }
    }

    /**
     * Number text: blanks around it are ignored, a trailing sign (123-) is taken, "" is 0.
     */
    private static String normalizeNumber(String text) {
        text = text.trim();
        int length = text.length();
        if (length > 1 && (text.charAt(length - 1) == '-' || text.charAt(length - 1) == '+')) {
            char sign = text.charAt(length - 1);
            text = text.substring(0, length - 1).trim();
            if (sign == '-') {
                text = '-' + text;
            }
        }
        return (text.length() == 0) ? "0" : text;
    }

    private long parseLong(String text, int index) {
        String number = normalizeNumber(text);
        try {
            return Long.parseLong(number);
        }
        catch (NumberFormatException ex) {
            try {
                return new BigDecimal(number).longValueExact();
            }
            catch (NumberFormatException | ArithmeticException ex1) {
                throw createConversionException(index, "java.lang.String", text);
            }
        }
    }

    private BigDecimal parseBigDecimal(String text, int index) {
        try {
            return new BigDecimal(normalizeNumber(text));
        }
        catch (NumberFormatException ex) {
            throw createConversionException(index, "java.lang.String", text);
        }
    }

    private byte[] parseHex(String text, int index) {
        try {
            return Codecs.Hex.decode(text.trim());
        }
        catch (IllegalArgumentException ex) {
            throw createConversionException(index, "java.lang.String", text);
        }
    }

    private Date parseDate(String text, int index) {
        String date = text;
        if (date.length() == 10 && date.charAt(4) == '-' && date.charAt(7) == '-') {
            date = new StringBuilder(8).append(date, 0, 4).append(date, 5, 7).append(date, 8, 10).toString();
        }
        if (date.length() == 0 || allSame(date, '0')) {
            return null;
        }
        if (date.length() != 8 || !allDigits(date.toCharArray(), 0, 8)) {
            throw createConversionException(index, "java.util.Date");
        }
        try {
            return dateFormat.get().parse(date);
        }
        catch (ParseException ex) {
            throw createConversionException(index, "java.util.Date");
        }
    }

    private Date parseTime(String text, int index) {
        String time = text;
        if (time.length() == 8 && time.charAt(2) == ':' && time.charAt(5) == ':') {
            time = new StringBuilder(6).append(time, 0, 2).append(time, 3, 5).append(time, 6, 8).toString();
        }
        if (time.length() == 0) {
            return null;
        }
        if (time.length() != 6 || !allDigits(time.toCharArray(), 0, 6)) {
            throw createConversionException(index, "java.util.Date");
        }
        try {
            return timeFormat.get().parse(time);
        }
        catch (ParseException ex) {
            throw createConversionException(index, "java.util.Date");
        }
    }

    /*
     * JCoRecord: getters by name
     */

    public final Object getValue(String name) {
        return getValue(metaData.indexOf(name));
    }

    public final String getString(String name) {
        return getString(metaData.indexOf(name));
    }

    public final char getChar(String name) {
        return getChar(metaData.indexOf(name));
    }

    public final char[] getCharArray(String name) {
        return getCharArray(metaData.indexOf(name));
    }

    public final byte getByte(String name) {
        return getByte(metaData.indexOf(name));
    }

    public final byte[] getByteArray(String name) {
        return getByteArray(metaData.indexOf(name));
    }

    public final short getShort(String name) {
        return getShort(metaData.indexOf(name));
    }

    public final int getInt(String name) {
        return getInt(metaData.indexOf(name));
    }

    public final long getLong(String name) {
        return getLong(metaData.indexOf(name));
    }

    public final float getFloat(String name) {
        return getFloat(metaData.indexOf(name));
    }

    public final double getDouble(String name) {
        return getDouble(metaData.indexOf(name));
    }

    public final BigInteger getBigInteger(String name) {
        return getBigInteger(metaData.indexOf(name));
    }

    public final BigDecimal getBigDecimal(String name) {
        return getBigDecimal(metaData.indexOf(name));
    }

    public final Date getDate(String name) {
        return getDate(metaData.indexOf(name));
    }

    public final Date getTime(String name) {
        return getTime(metaData.indexOf(name));
    }

    public final InputStream getBinaryStream(String name) {
        return getBinaryStream(metaData.indexOf(name));
    }

    public final Reader getCharacterStream(String name) {
        return getCharacterStream(metaData.indexOf(name));
    }

    public final JCoStructure getStructure(String name) {
        return getStructure(metaData.indexOf(name));
    }

    public final JCoTable getTable(String name) {
        return getTable(metaData.indexOf(name));
    }

    public final JCoAbapObject getAbapObject(String name) {
        return getAbapObject(metaData.indexOf(name));
    }

    public final String getClassNameOfValue(String name) {
        return getClassNameOfValue(metaData.indexOf(name));
    }

    /*
     * JCoRecord: setters by index
     */

    /**
     * Text is converted to the type of the field: CHAR takes it truncated to the field length,
     * NUM only digits that fit, DATE yyyyMMdd or yyyy-MM-dd, TIME HHmmss or HH:mm:ss, the number
     * types a number that fits, BYTE and XSTRING hex digits, a structure its flat text. null sets
     * the initial value.
     *
     * @throws ConversionException if the text does not convert
     */
    public void setValue(int index, String value) {
        checkFieldAccess(index);
        setValueInternal(index, value);
        setEdited(index);
    }

    /**
     * Converts and writes a text without touching the flags; null writes the initial value.
     */
    void setValueInternal(int index, String text) {
        if (text == null) {
            initializeField(index);
            return;
        }
        int type = metaData.type[index];
        switch (type) {
            case 0:
                encodeCHAR(text, index);
                break;
            case 6:
                {
                    String digits = text.trim();
                    int start = 0;
                    while (start < digits.length() && digits.charAt(start) == '0') {
                        start++;
                    }
                    if (!allDigits(digits.toCharArray(), 0, digits.length())) {
                        throw createConversionException(index, "java.lang.String", text);
                    }
                    if (digits.length() - start > metaData.blength[index]) {
                        throw new ConversionException("Value '" + text + "' has too many digits at field " + metaData.name[index]);
                    }
                    encodeNUM(digits.substring(start), index);
                }
                break;
            case 1:
                try {
                    encodeDATE(text, index);
                }
                catch (ParseException ex) {
                    throw createConversionException(index, "java.lang.String", text);
                }
                break;
            case 3:
                try {
                    encodeTIME(text, index);
                }
                catch (ParseException ex) {
                    throw createConversionException(index, "java.lang.String", text);
                }
                break;
            case 2:
                encodeBCD(parseBigDecimal(text, index), index);
                break;
            case 7:
                {
                    String number = normalizeNumber(text);
                    try {
                        encodeFLOAT(Double.parseDouble(number), index);
                    }
                    catch (NumberFormatException ex) {
                        throw createConversionException(index, "java.lang.String", text);
                    }
                }
                break;
            case 8:
            case 9:
            case 10:
                encodeINT(checkIntRange(parseLong(text, index), index), index);
                break;
            case 40:
                encodeLONG(parseLong(text, index), index);
                break;
            case 23:
            case 24:
                encodeDECF(parseBigDecimal(text, index), index);
                break;
            case 29:
                encodeSTRING(text, index);
                break;
            case 30:
                encodeXSTRING(parseHex(text, index), index);
                break;
            case 4:
                encodeBYTE(parseHex(text, index), index);
                break;
            case 51:
                encodeLONG(UtcTypes.UtcLong.parse(text), index);
                break;
            case 52:
                encodeLONG(UtcTypes.UtcSecond.parse(text), index);
                break;
            case 53:
                encodeLONG(UtcTypes.UtcMinute.parse(text), index);
                break;
            case 54:
                encodeINT(UtcTypes.DtDay.parse(text), index);
                break;
            case 55:
                encodeINT(UtcTypes.DtWeek.parse(text), index);
                break;
            case 56:
                encodeINT(UtcTypes.DtMonth.parse(text), index);
                break;
            case 57:
                encodeINT(UtcTypes.TSecond.parse(text), index);
                break;
            case 58:
                encodeINT(UtcTypes.TMinute.parse(text), index);
                break;
            case 59:
                encodeINT(UtcTypes.Cday.parse(text), index);
                break;
            case 17:
                decodeSTRUCTURE(index).setString(text);
                break;
            default:
                throw createConversionException(index, "java.lang.String", text);
        }
    }

    /**
     * @return value if it lies in the range of the integer type of the field
     * @throws ConversionException otherwise
     */
    private int checkIntRange(long value, int index) {
        long min;
        long max;
        switch (metaData.type[index]) {
            case 10:
                min = 0;
                max = 255;
                break;
            case 9:
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
                break;
            default:
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
                break;
        }
        if (value < min || value > max) {
            throw new ConversionException("Value " + value + " is out of range [" + min + ", " + max + "] of field "
                + metaData.name[index] + " of type " + AbstractMetaData.getJCOTypeString(metaData.type[index]));
        }
        return (int) value;
    }

    /**
     * Writes the text of a number into a CHAR field.
     *
     * @throws ConversionException if it is longer than the field
     */
    private void encodeCHARNumber(String text, int index) {
        if (text.length() > metaData.blength[index]) {
            throw createConversionException(index, "java.lang.String", text);
        }
        encodeCHAR(text, index);
    }

    public void setValue(int index, char value) {
        setValue(index, String.valueOf(value));
    }

    public void setValue(int index, char[] value) {
        setValue(index, (value == null) ? null : new String(value));
    }

    /**
     * For a character field, the chars value[offset] to value[offset + length - 1] replace the
     * chars at the same positions of the field, the others stay; e.g. "xyz" with a buffer "?w" and
     * offset 1, length 1 becomes "xwz". Other fields take the given chars as text.
     */
    public void setValue(int index, char[] value, int offset, int length) {
        checkFieldAccess(index);
        if (value == null) {
            setValueInternal(index, null);
        }
        else if (offset < 0 || length < 0 || offset + length > value.length) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Offset " + offset + " and length "
                + length + " do not fit the array of length " + value.length + " for field " + metaData.name[index]);
        }
        else if (metaData.type[index] == 0) {
            int n = Math.min(offset + length, metaData.blength[index]) - offset;
            if (n > 0) {
                System.arraycopy(value, offset, getDataBuffer(), metaData.boffset[index] + offset, n);
            }
        }
        else {
            setValueInternal(index, new String(value, offset, length));
        }
        setEdited(index);
    }

    public void setValue(int index, short value) {
        setValue(index, (long) value);
    }

    public void setValue(int index, int value) {
        setValue(index, (long) value);
    }

    /**
     * INT1 takes 0..255, INT2 and INT their ranges, NUM non-negative numbers that fit, CHAR the
     * text of the number if it fits, the date and time types of the UTC family their encoded
     * values.
     */
    public void setValue(int index, long value) {
        checkFieldAccess(index);
        int type = metaData.type[index];
        switch (type) {
            case 8:
            case 9:
            case 10:
                encodeINT(checkIntRange(value, index), index);
                break;
            case 40:
                encodeLONG(value, index);
                break;
            case 51:
            case 52:
            case 53:
                UtcTypes.checkRange(value, type);
                encodeLONG(value, index);
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                UtcTypes.checkRange(value, type);
                encodeINT((int) value, index);
                break;
            case 6:
                encodeNUM(value, index);
                break;
            case 0:
                encodeCHARNumber(Long.toString(value), index);
                break;
            case 29:
                encodeSTRING(Long.toString(value), index);
                break;
            case 2:
                encodeBCD(BigDecimal.valueOf(value), index);
                break;
            case 7:
                encodeFLOAT(value, index);
                break;
            case 23:
            case 24:
                encodeDECF(BigDecimal.valueOf(value), index);
                break;
            default:
                throw createConversionException(index, "long", Long.valueOf(value));
        }
        setEdited(index);
    }

    public void setValue(int index, float value) {
        checkFieldAccess(index);
        int type = metaData.type[index];
        if (type == 7 || Float.isNaN(value) || Float.isInfinite(value)) {
            setValue(index, (double) value);
        }
        else {
            // the decimal text of the float, so 0.1f stays 0.1
            setValue(index, new BigDecimal(Float.toString(value)));
        }
    }

    /**
     * FLOAT takes it as it is, BCD and the decimal floats its decimal value, the integer types
     * and NUM only a whole number.
     */
    public void setValue(int index, double value) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 7:
                encodeFLOAT(value, index);
                break;
            case 0:
                encodeCHARNumber(Double.toString(value), index);
                break;
            case 29:
                encodeSTRING(Double.toString(value), index);
                break;
            default:
                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    throw createConversionException(index, "double", Double.valueOf(value));
                }
                setValue(index, new BigDecimal(Double.toString(value)));
                return;
        }
        setEdited(index);
    }

    /**
     * INT1 takes the byte unsigned, BYTE and XSTRING as a one-byte value.
     */
    public void setValue(int index, byte value) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 4:
            case 30:
                setValue(index, new byte[] { value });
                break;
            case 10:
                setValue(index, (long) (value & 0xFF));
                break;
            default:
                setValue(index, (long) value);
                break;
        }
    }

    /**
     * BYTE takes the bytes padded with zeros or truncated, XSTRING the array itself, BCD and the
     * decimal floats their raw bytes of exactly the field length, CHAR and STRING the hex digits.
     */
    public void setValue(int index, byte[] value) {
        checkFieldAccess(index);
        if (value == null) {
            setValueInternal(index, null);
        }
        else {
            switch (metaData.type[index]) {
                case 4:
                    encodeBYTE(value, index);
                    break;
                case 30:
                    encodeXSTRING(value, index);
                    break;
                case 2:
                case 23:
                case 24:
                    if (value.length != getByteLength(index)) {
                        throw createConversionException(index, "byte[]", Codecs.Hex.encode(value));
                    }
                    encodeBYTE(value, index);
                    break;
                case 0:
                    encodeCHAR(Codecs.Hex.encode(value), index);
                    break;
                case 29:
                    encodeSTRING(Codecs.Hex.encode(value), index);
                    break;
                default:
                    throw createConversionException(index, "byte[]", null);
            }
        }
        setEdited(index);
    }

    public void setValue(int index, BigInteger value) {
        setValue(index, (value == null) ? null : new BigDecimal(value));
    }

    public void setValue(int index, BigDecimal value) {
        checkFieldAccess(index);
        if (value == null) {
            setValueInternal(index, null);
            setEdited(index);
            return;
        }
        switch (metaData.type[index]) {
            case 2:
                encodeBCD(value, index);
                break;
            case 23:
            case 24:
                encodeDECF(value, index);
                break;
            case 7:
                encodeFLOAT(value.doubleValue(), index);
                break;
            case 0:
                encodeCHARNumber(value.toPlainString(), index);
                break;
            case 29:
                encodeSTRING(value.toPlainString(), index);
                break;
            case 6:
            case 8:
            case 9:
            case 10:
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                {
                    long longValue;
                    try {
                        longValue = value.longValueExact();
                    }
                    catch (ArithmeticException ex) {
                        throw createConversionException(index, "java.math.BigDecimal", value);
                    }
                    setValue(index, longValue);
                }
                return;
            default:
                throw createConversionException(index, "java.math.BigDecimal", value);
        }
        setEdited(index);
    }

    public void setValue(int index, Date value) {
        checkFieldAccess(index);
        if (value == null) {
            setValueInternal(index, null);
        }
        else {
            switch (metaData.type[index]) {
                case 1:
                    encodeCHAR(dateFormat.get().format(value), index);
                    break;
                case 3:
                    encodeCHAR(timeFormat.get().format(value), index);
                    break;
                default:
                    throw createConversionException(index, "java.util.Date", value);
            }
        }
        setEdited(index);
    }

    /**
     * A structure of this implementation with the field's metadata is taken itself, any other is
     * copied into the field's structure; null puts an empty structure.
     */
    public void setValue(int index, JCoStructure value) {
        checkFieldAccess(index);
        if (metaData.type[index] != 17) {
            throw createConversionException(index, "com.sap.conn.jco.JCoStructure", null);
        }
        if (value == null) {
            initializeField(index);
        }
        else if (value instanceof DefaultStructure && metaData.getRecordMetaData(index) == value.getMetaData()) {
            setOdata(index, value);
        }
        else {
            decodeSTRUCTURE(index).copyFrom(value);
        }
        setEdited(index);
    }

    /**
     * Like setValue(int, JCoStructure) for a table field; a structure field takes the current row
     * of the table.
     */
    public void setValue(int index, JCoTable value) {
        checkFieldAccess(index);
        switch (metaData.type[index]) {
            case 99:
                if (value == null) {
                    initializeField(index);
                }
                else if (value instanceof DefaultTable && metaData.getRecordMetaData(index) == value.getMetaData()) {
                    setOdata(index, value);
                }
                else {
                    DefaultTable table = decodeTABLE(index);
                    table.clear();
                    int saveRow = value.getRow();
                    try {
                        for (int i = 0, n = value.getNumRows(); i < n; i++) {
                            value.setRow(i);
                            table.appendRow();
                            table.copyFrom(value);
                        }
                    }
                    finally {
                        value.setRow(saveRow);
                    }
                }
                break;
            case 17:
                if (value == null) {
                    initializeField(index);
                }
                else {
                    decodeSTRUCTURE(index).copyFrom(value);
                }
                break;
            default:
                throw createConversionException(index, "com.sap.conn.jco.JCoTable", null);
        }
        setEdited(index);
    }

    public void setValue(int index, JCoAbapObject value) {
        checkFieldAccess(index);
        if (metaData.type[index] != 16) {
            throw createConversionException(index, "com.sap.conn.jco.JCoAbapObject", null);
        }
        setOdata(index, value);
        setEdited(index);
    }

    /**
     * Dispatches on the class of the value. A Map fills a structure field by field names or a
     * table with one row; a List or an array fills a table with one row per element (a Map, a
     * record or, for a table of one column, the value of that column).
     */
    public void setValue(int index, Object value) {
        checkFieldAccess(index);
        if (value == null) {
            setValueInternal(index, null);
            setEdited(index);
        }
        else if (value instanceof String) {
            setValue(index, (String) value);
        }
        else if (value instanceof JCoTable) {
            setValue(index, (JCoTable) value);
        }
        else if (value instanceof JCoStructure) {
            setValue(index, (JCoStructure) value);
        }
        else if (value instanceof JCoAbapObject) {
            setValue(index, (JCoAbapObject) value);
        }
        else if (value instanceof BigDecimal) {
            setValue(index, (BigDecimal) value);
        }
        else if (value instanceof BigInteger) {
            setValue(index, (BigInteger) value);
        }
        else if (value instanceof Byte) {
            setValue(index, ((Byte) value).byteValue());
        }
        else if (value instanceof Short || value instanceof Integer || value instanceof Long) {
            setValue(index, ((Number) value).longValue());
        }
        else if (value instanceof Float) {
            setValue(index, ((Float) value).floatValue());
        }
        else if (value instanceof Double) {
            setValue(index, ((Double) value).doubleValue());
        }
        else if (value instanceof Date) {
            setValue(index, (Date) value);
        }
        else if (value instanceof Character) {
            setValue(index, ((Character) value).charValue());
        }
        else if (value instanceof char[]) {
            setValue(index, (char[]) value);
        }
        else if (value instanceof byte[]) {
            setValue(index, (byte[]) value);
        }
        else if (value instanceof Map && metaData.type[index] == 17) {
            fillRecord(decodeSTRUCTURE(index), (Map<?, ?>) value);
            setEdited(index);
        }
        else if ((value instanceof Map || value instanceof List || value instanceof Object[])
            && metaData.type[index] == 99) {
            DefaultTable table = decodeTABLE(index);
            table.clear();
            Object[] rows = (value instanceof Map) ? new Object[] { value }
                : (value instanceof List) ? ((List<?>) value).toArray() : (Object[]) value;
            for (Object rowValue : rows) {
                table.appendRow();
                if (rowValue instanceof Map) {
                    fillRecord(table, (Map<?, ?>) rowValue);
                }
                else if (rowValue instanceof JCoRecord) {
                    table.copyFrom((JCoRecord) rowValue);
                }
                else if (table.getFieldCount() == 1) {
                    table.setValue(0, rowValue);
                }
                else {
                    throw createConversionException(index, (rowValue == null) ? "null" : rowValue.getClass().getName(), null);
                }
            }
            setEdited(index);
        }
        else {
            throw createConversionException(index, value.getClass().getName(), null);
        }
    }

    private static void fillRecord(AbstractRecord record, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            record.setValue(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /*
     * JCoRecord: setters by name
     */

    public final void setValue(String name, String value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, char value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, char[] value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, char[] value, int offset, int length) {
        setValue(metaData.indexOf(name), value, offset, length);
    }

    public final void setValue(String name, Date value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, short value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, int value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, long value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, float value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, double value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, byte value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, byte[] value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, BigDecimal value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, BigInteger value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, JCoStructure value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, JCoTable value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, JCoAbapObject value) {
        setValue(metaData.indexOf(name), value);
    }

    public final void setValue(String name, Object value) {
        setValue(metaData.indexOf(name), value);
    }

    /*
     * XML
     */

    public String toXML() {
        return XMLWriter.createXMLDocument(this, metaData.getName());
    }

    public String toXML(int index) {
        StringWriter writer = new StringWriter();
        try {
            write(index, writer);
        }
        catch (IOException ex) {
            // a StringWriter does not throw
        }
        return writer.toString();
    }

    public final String toXML(String name) {
        return toXML(metaData.indexOf(name));
    }

    /**
     * Writes the field as an element named like the field.
     */
    public Writer write(int index, Writer writer) throws IOException {
        checkFieldAccess(index);
        XMLWriter xmlWriter = new XMLWriter(writer);
        xmlWriter.m_tags = new String[metaData.numFields];
        xmlWriter.m_tags[index] = xmlWriter.escape(metaData.name[index]);
        xmlWriter.element(this, index);
        xmlWriter.flush();
        return writer;
    }

    public final Writer write(String name, Writer writer) throws IOException {
        return write(metaData.indexOf(name), writer);
    }

    /*
     * JSON
     */

    public String toJSON() {
        StringWriter writer = new StringWriter();
        try {
            toJSONDocument(writer);
        }
        catch (IOException ex) {
            // a StringWriter does not throw
        }
        return writer.toString();
    }

    public void toJSON(Writer writer) throws IOException {
        toJSONDocument(writer);
        writer.flush();
    }

    public void fromJSON(Reader reader) {
        readValuesFromJSON(new JSonParser(reader));
    }

    public void fromJSON(String json) {
        fromJSON(new StringReader(json));
    }

    /**
     * Writes the current row as an object of name-value pairs. Simple fields are written as
     * strings (getString) and only if initialized, structures as objects if any of their fields
     * is initialized, tables as arrays of row objects, ABAP objects as objects if present.
     */
    void toJSONDocument(Writer writer) throws IOException {
        writer.write('{');
        boolean first = true;
        for (int i = 0; i < metaData.numFields; i++) {
            int type = metaData.type[i];
            AbstractRecord nested = null;
            if (type == 16 || type == 17 || type == 99) {
                nested = (AbstractRecord) getValue(i);
                if (nested == null || (type == 17 && !isInitialized(i) && !nested.checkIfInitialized())) {
                    continue;
                }
            }
            else if (!isInitialized(i)) {
                continue;
            }
            if (!first) {
                writer.write(',');
            }
            first = false;
            writeJSONString(writer, metaData.name[i]);
            writer.write(':');
            if (nested != null) {
                nested.toJSONDocument(writer);
            }
            else {
                writeJSONString(writer, getString(i));
            }
        }
        writer.write('}');
    }

    /**
     * Quoted, with the escapes the JSON parser of this package reads.
     */
    private static void writeJSONString(Writer writer, String value) throws IOException {
        writer.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    writer.write("\\\\");
                    break;
                case '"':
                    writer.write("\\\"");
                    break;
                case '\b':
                    writer.write("\\b");
                    break;
                case '\f':
                    writer.write("\\f");
                    break;
                case '\n':
                    writer.write("\\n");
                    break;
                case '\r':
                    writer.write("\\r");
                    break;
                case '\t':
                    writer.write("\\t");
                    break;
                case '\u000B':
                    writer.write("\\v");
                    break;
                case '\07':
                    writer.write("\\a");
                    break;
                case '\0':
                    writer.write("\\0");
                    break;
                default:
                    writer.write(c);
            }
        }
        writer.write('"');
    }

    /**
     * Reads an object of name-value pairs into the current row. Values are strings (converted as
     * by setValue(String)), numbers, true/false (as X and blank), null (initial value), objects
     * for structures and arrays for tables. Names that are no field of this record are skipped.
     */
    protected void readValuesFromJSON(JSonParser parser) {
        try {
            parser.assertChar('{');
            if (parser.nextNonBlankChar() == '}') {
                return;
            }
            parser.undo();
            while (true) {
                String name = parser.nextString();
                parser.assertChar(':');
                if (!metaData.hasField(name)) {
                    if (!parser.skipField()) {
                        continue; // the comma is read, the next name follows
                    }
                }
                else {
                    readFieldFromJSON(parser, metaData.indexOf(name));
                }
                if (parser.assertChar(',', '}') == '}') {
                    return;
                }
            }
        }
        catch (IOException ioex) {
            Trace.fireTraceCritical("[JCoAPI] JCoRecord.readValuesFromJSON(" + metaData.getName() + ") throws "
                + ioex.toString());
            throw new RuntimeException("Reading record " + metaData.getName() + " from JSON failed", ioex);
        }
    }

    private void readFieldFromJSON(JSonParser parser, int index) throws IOException {
        int type = metaData.type[index];
        int next = parser.nextNonBlankChar();
        parser.undo();
        if (next == 'n') {
            parser.assertChar('n');
            parser.assertString("ull");
            setValueInternal(index, null);
        }
        else if (type == 17 || type == 99 || type == 16) {
            AbstractRecord nested = (AbstractRecord) getValue(index);
            if (nested == null) {
                parser.skipField();
                return;
            }
            nested.readValuesFromJSON(parser);
        }
        else if (next == '"') {
            setValueInternal(index, parser.nextString());
        }
        else if (next == 't' || next == 'f') {
            setValueInternal(index, parser.nextBool() ? "X" : "");
        }
        else if (type == 2 || type == 7 || type == 23 || type == 24) {
            setValueInternal(index, parser.nextFloatAsString());
        }
        else {
            setValueInternal(index, Long.toString(parser.nextLongOrLongString()));
        }
        setEdited(index);
    }

    /*
     * Object
     */

    /**
     * Deep copy: the buffers, the rows and the nested records are copied, strings are shared.
     */
    @Override
    public Object clone() {
        try {
            AbstractRecord obj = (AbstractRecord) super.clone();
            obj.data = data.clone();
            obj.flags = flags.clone();
            if (tableDataRows != null) {
                obj.tableDataRows = new char[tableDataRows.length][];
                for (int i = 0; i < tableDataRows.length; i++) {
                    if (tableDataRows[i] != null) {
                        obj.tableDataRows[i] = tableDataRows[i].clone();
                    }
                }
            }
            obj.odata = new Object[odata.length];
            for (int i = 0; i < odata.length; i++) {
                Object value = odata[i];
                if (value instanceof AbstractRecord) {
                    value = ((AbstractRecord) value).clone();
                }
                else if (value instanceof byte[] && ((byte[]) value).length > 0) {
                    value = ((byte[]) value).clone();
                }
                obj.odata[i] = value;
            }
            return obj;
        }
        catch (CloneNotSupportedException ex) {
            // cannot happen, the class is Cloneable
            return null;
        }
    }

    /**
     * Same kind, equal metadata and equal values in all rows.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractRecord)) {
            return false;
        }
        AbstractRecord rec = (AbstractRecord) obj;
        if (recType != rec.recType || !metaData.equals(rec.metaData)) {
            return false;
        }
        int rows = (recType == 4) ? numRows : 1;
        if (recType == 4 && numRows != rec.numRows) {
            return false;
        }
        for (int r = 0; r < rows; r++) {
            char[] buffer = (recType == 4) ? (tableDataRows != null ? tableDataRows[r] : null) : data;
            char[] other = (rec.recType == 4) ? (rec.tableDataRows != null ? rec.tableDataRows[r] : null) : rec.data;
            if (rowLength > 0 && !RfcUtilities.charArraySequenceEquals(buffer, 0, other, 0, rowLength)) {
                return false;
            }
            for (int i = r * metaData.numOdata, n = i + metaData.numOdata; i < n; i++) {
                Object value = odata[i];
                Object otherValue = rec.odata[i];
                if (value == null || otherValue == null) {
                    if (value != otherValue) {
                        return false;
                    }
                }
                else if (value instanceof byte[]) {
                    if (!(otherValue instanceof byte[]) || !Arrays.equals((byte[]) value, (byte[]) otherValue)) {
                        return false;
                    }
                }
                else if (!value.equals(otherValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = metaData.hashCode();
        int rows = (recType == 4) ? numRows : 1;
        for (int r = 0; r < rows; r++) {
            char[] buffer = (recType == 4) ? (tableDataRows != null ? tableDataRows[r] : null) : data;
            for (int i = 0; buffer != null && i < rowLength; i++) {
                hash = 31 * hash + buffer[i];
            }
        }
        return hash;
    }

    /**
     * The record name followed by the fields of the current row (all rows for a table) as
     * NAME=value pairs.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(metaData.getName());
        if (recType == 4) {
            int saveRow = row;
            try {
                sb.append(" [").append(numRows).append(" rows]");
                for (row = 0; row < numRows; row++) {
                    sb.append(JCoRuntime.CRLF).append(row).append(": ");
                    appendFields(sb);
                }
            }
            finally {
                row = saveRow;
            }
        }
        else {
            sb.append(' ');
            appendFields(sb);
        }
        return sb.toString();
    }

    private void appendFields(StringBuilder sb) {
        sb.append('{');
        for (int i = 0; i < metaData.numFields; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(metaData.name[i]).append('=');
            try {
                int type = metaData.type[i];
                sb.append((type == 16 || type == 17 || type == 99) ? String.valueOf(getValue(i)) : getString(i));
            }
            catch (JCoRuntimeException ex) {
                sb.append('?');
            }
        }
        sb.append('}');
    }
}
