/*
 * Converts between one flat string and the fields of a record whose fields are all CHAR, NUM, DATE
 * or TIME. setString walks the fields in metadata order and cuts a fixed-length slice for each
 * field, using getLength. It writes each slice into the backing char array at the field's boffset,
 * which is the current table row when recType is 4 and data otherwise. getString concatenates the
 * decoded values and trims trailing spaces, and the private helpers detect separated date and time
 * forms and check digits.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoMetaData;

import java.text.ParseException;

abstract class AbstractStructuredRecord extends AbstractRecord
{
    final static long serialVersionUID = 310320200316L;
    
    AbstractStructuredRecord(int recType, JCoMetaData metaData)
    {
        super(recType, metaData);
    }

    public final void setString( String text )
    {
      DefaultRecordMetaData meta = (DefaultRecordMetaData) getMetaData();

      // Any field of another type makes a positional mapping impossible, so the whole call is
      // rejected before anything is written.
      if (!meta.isFlatCharLike()) {
        throw new ConversionException(meta.getName() +
                                      " contains fields that are not of type CHAR, NUM, DATE, TIME.");
      }

      int i = 0;
      int offsetInString = 0; //keep track of the position in the string
      int stringLength = text.length(); //only calculate the length once for efficiency 

      try
      {
        for (i = 0; i < meta.numFields; i++)
        {
          int fieldLength = meta.getLength(i);

          // Clamp the end index to the string length
          int endIndex = Math.min(offsetInString + fieldLength, stringLength);
          // This flag is true when this field consumes the rest of the text. For example, with
          // fields of length 10 and 8 and a 12-character text, field 0 takes 0 to 10 and field 1
          // takes 10 to 12, after which the loop stops and later fields keep their old values.
          boolean stringEndIsReached = (offsetInString + fieldLength >= stringLength);

          // The field is marked as edited before its value is validated, so a field that later
          // throws is still marked.
          setEdited(i);
          switch (meta.type[i])
          {
            case JCoMetaData.TYPE_CHAR:
              {
                // A short final slice copies only the characters that are available, so the rest
                // of the field keeps its previous content.
                char[] temp_data = recType == 4 ? tableDataRows[row] : data;
                int internalCharOffset = metaData.boffset[i];
                text.getChars(offsetInString, endIndex, temp_data, internalCharOffset);
              }
              break;
            case JCoMetaData.TYPE_NUM:
              char[] temp_num = recType == 4 ? tableDataRows[row] : data;
              int internalNumOffset = metaData.boffset[i];
              // An empty slice passes this check, since no characters are tested.
              boolean isDigit = containsOnlyDigits(text, offsetInString, endIndex);
              if( !isDigit )
              {
                throw new ConversionException("Value '" + text.substring(offsetInString, endIndex) + "' "+
                                              "cannot be converted to "+ AbstractMetaData.getJCOTypeString(metaData.type[i])+" type at field "+metaData.name[i]);
              }
              text.getChars(offsetInString, endIndex, temp_num, internalNumOffset);
              break;
            case JCoMetaData.TYPE_DATE:
              String dateString = text.substring(offsetInString, endIndex);
              // A separated YYYY-MM-DD value is detected in the 8-character slice by '-' at
              // positions 4 and 7; the 2 extra characters are then read and the offset for later
              // fields shifts by 2. A slice shorter than 8 characters makes charAt throw, and the
              // outer catch reports that failure.
              int dateOffset = hasDateFormatter(dateString, '-') ? 2 : 0;
              try
              {
                encodeDATE(dateOffset == 2 ? text.substring(offsetInString, endIndex+dateOffset) : dateString, i);
                offsetInString += dateOffset;
                // The consumed width has grown, so the end-of-text test is repeated with the
                // shifted offset.
                stringEndIsReached = (offsetInString + fieldLength >= stringLength);
              }
              catch (ParseException e)
              {
                throw new ConversionException("Could not set field " + i +
                                              " due to wrong DATE format");
              }
              break;
            case JCoMetaData.TYPE_TIME:
              String timeString = text.substring(offsetInString, endIndex);
              // In the same way, HH:MM:SS is detected in the 6-character slice by ':' at positions
              // 2 and 5, which widens the read to 8 characters.
              int timeOffset = hasTimeFormatter(timeString, ':') ? 2 : 0;
              try
              {
                encodeTIME(timeOffset == 2 ? text.substring(offsetInString, endIndex+timeOffset) : timeString, i);
                offsetInString += timeOffset;
                stringEndIsReached = (offsetInString + fieldLength >= stringLength);
              }
              catch (ParseException e)
              {
                throw new ConversionException("Could not set field " + i +
                                              " due to wrong TIME format");
              }
              break;
          }

          // check whether string end is reached
          offsetInString += fieldLength;
          if (stringEndIsReached)
            break;
        }
      }
      catch (IndexOutOfBoundsException ex)
      {
        // Out-of-range charAt, substring or getChars calls from any field end up here, reported
        // with the index of the field that failed.
        throw new ConversionException("Could not set the string to field " + i);
      }
    }

    public final String getString()
    {
      DefaultRecordMetaData meta = (DefaultRecordMetaData) getMetaData();

      if (!meta.isFlatCharLike()) {
        throw new ConversionException(meta.getName() +
                                      " contains fields that are not of type CHAR, NUM, DATE, TIME.");
      }

      StringBuilder sb = new StringBuilder(meta.getUnicodeRecordLength());

      for (int i = 0; i < meta.numFields; i++)
      {
        // There is no default branch, because the isFlatCharLike check leaves only these four
        // types.
        switch (meta.type[i])
        {
          case JCoMetaData.TYPE_CHAR:
            {
              String charValue = decodeCHARARRAY_AS_STRING(i);
              sb.append(charValue);
              break;
            }
          case JCoMetaData.TYPE_DATE:
            {
              String dateAsString = decodeDATE_AS_STRING(i);
              sb.append(dateAsString);
              break;
            }
          case JCoMetaData.TYPE_TIME:
            {
              String timeAsString = decodeTIME_AS_STRING(i);
              sb.append(timeAsString);
              break;
            }
          case JCoMetaData.TYPE_NUM:
            {
              String numValue = decodeNUM(i);
              sb.append(numValue);
              break;
            }
        }
      }

      String stringValue = sb.toString();
      // Trailing blanks, including a trailing CHAR field that is all blanks, are removed from the
      // result.
      return rightTrimSpaces(stringValue);
    }

    private static final boolean hasDateFormatter(String text, char formatter)
    {
      boolean hasTwoSeperator = (text.charAt(4) == formatter && text.charAt(7) == formatter);

      return hasTwoSeperator;
    }

    private static final boolean hasTimeFormatter(String text, char formatter)
    {
      boolean hasTwoSeperator = (text.charAt(2) == formatter && text.charAt(5) == formatter);
      
      return hasTwoSeperator;
    }

    private static final boolean containsOnlyDigits(String text, int offset, int endindex)
    {
      // An empty range counts as all digits.
      int length = endindex - offset;
      for (int j = 0; j < length; j++)
      {
        char c = text.charAt(j + offset);
        if (c < '0' || c > '9')
        {
          return false;
        }
      }
      return true;
    }
    
    private static final String rightTrimSpaces(String text)
    {
      // An empty or all-blank text walks len down to -1 and returns "".
      int len = text.length() - 1;
      
      while(len >= 0 && text.charAt(len) == ' ') {
        len--;
      }
      
      return text.substring(0, len + 1);
    } 
}
