package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.rt.record.ExtendedFieldMetaData;
import com.sap.conn.idoc.rt.record.RecordMetaData;

/**
 * What an IDoc record knows about a field beyond its place in the record: the description and the
 * datatype. The datatype lets a DATE or TIME field take the ISO forms yyyy-MM-dd and HH:mm:ss and
 * decides which values field value checking accepts.
 */
public class DefaultIDocFieldMetaData implements ExtendedFieldMetaData {

    static final long serialVersionUID = 1000L;

    private final String name;
    private final String description;
    private final IDocDatatype datatype;
    private final int length;

    public DefaultIDocFieldMetaData(String name, String description, IDocDatatype datatype, int length) {
        this.name = name;
        this.description = description;
        this.datatype = (datatype == null) ? IDocDatatype.STRING : datatype;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public IDocDatatype getDatatype() {
        return datatype;
    }

    /**
     * @return the number of characters of the field
     */
    public int getLength() {
        return length;
    }

    /**
     * Field value checking: the value, in the form it is stored (ISO dates and times compacted),
     * must fit the field's length, NUMERIC values hold digits only, DATE values are a real date
     * yyyyMMdd or 00000000 or 99999999, TIME values a real time HHmmss or 240000. Fields without
     * DefaultIDocFieldMetaData are only checked for their length.
     *
     * @param recordName names the record in the message
     */
    static void checkValue(RecordMetaData metaData, int index, String value, String recordName)
      throws IDocSyntaxException {
        final ExtendedFieldMetaData ext = metaData.getExtendedFieldMetaData(index);
        final IDocDatatype type = (ext instanceof DefaultIDocFieldMetaData)
          ? ((DefaultIDocFieldMetaData) ext).datatype : IDocDatatype.STRING;
        final int maxLength = metaData.getByteLength(index);
        String stored = value;
        String error = null;

        switch (type) {
            case DATE:
                if (value.length() == 10 && value.charAt(4) == '-' && value.charAt(7) == '-') {
                    stored = value.substring(0, 4) + value.substring(5, 7) + value.substring(8, 10);
                }
                if (!isDate(stored)) {
                    error = "is not a date of the form yyyyMMdd";
                }
                break;
            case TIME:
                if (value.length() == 8 && value.charAt(2) == ':' && value.charAt(5) == ':') {
                    stored = value.substring(0, 2) + value.substring(3, 5) + value.substring(6, 8);
                }
                if (!isTime(stored)) {
                    error = "is not a time of the form HHmmss";
                }
                break;
            case NUMERIC:
                if (!isDigits(stored)) {
                    error = "is not numeric";
                }
                break;
            default:
                break;
        }
        if (error == null && stored.length() > maxLength) {
            error = "is longer than " + maxLength + " characters";
        }
        if (error != null) {
            throw new IDocSyntaxException(new StringBuilder(100 + value.length()).append("Value \"").append(value)
              .append("\" of field ").append(metaData.getName(index)).append(" in ").append(recordName).append(' ')
              .append(error).toString());
        }
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean isDate(String s) {
        if (s.length() != 8 || !isDigits(s)) {
            return false;
        }
        if (s.equals("00000000") || s.equals("99999999")) {
            return true;
        }
        final int year = Integer.parseInt(s.substring(0, 4));
        final int month = Integer.parseInt(s.substring(4, 6));
        final int day = Integer.parseInt(s.substring(6, 8));
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        return day <= java.time.YearMonth.of(year, month).lengthOfMonth();
    }

    private static boolean isTime(String s) {
        if (s.length() != 6 || !isDigits(s)) {
            return false;
        }
        if (s.equals("240000")) {
            return true;
        }
        return Integer.parseInt(s.substring(0, 2)) < 24 && Integer.parseInt(s.substring(2, 4)) < 60
          && Integer.parseInt(s.substring(4, 6)) < 60;
    }
}
