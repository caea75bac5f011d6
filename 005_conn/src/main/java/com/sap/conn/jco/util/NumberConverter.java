/*
 * Parses decimal integers from a slice of a char array into an int or a long, without building a
 * String. Both parsers build the value as a negative number and negate it at the end for positive
 * input. This lets the most negative value, which has no positive counterpart, be parsed. The only
 * sign accepted is a leading minus. An empty slice, a lone minus, any other non-digit or a value
 * outside the type's range throws NumberFormatException.
 */
package com.sap.conn.jco.util;

public abstract class NumberConverter {
  
  private static String createExceptionMessage(char[] number, int offset, int length, String type) {
    return "Invalid format of '" + new String(number, offset, length) + "' to be interpreted as " + type;    
  }
  
  /**
   * 
   * @param number - number to be converted
   * @param offset - offset, starting with zero
   * @param length - length to be converted
   * @return converted int
   * @throws NumberFormatException if number cannot be represented as int.
   */
  public static int parseInt(char[] number, int offset, int length) throws NumberFormatException {

    if (length == 0)
      throw new NumberFormatException("Integer needs a length larger than 0");

    int intValue = 0;
    boolean isNegative = false;
    int i = offset;
    int end = (offset + length);
    int currentDigit = -1;
    int overflowCheck;
    
    // Reads number[offset] with no bounds check, so offset must lie inside the array.
    if (number[offset] == '-') {
        isNegative = true;
        overflowCheck = Integer.MIN_VALUE;
        i++;
    }
    else {
        // The positive limit is -Integer.MAX_VALUE, so the final negation cannot overflow.
        overflowCheck = -Integer.MAX_VALUE;
    }
    // If the accumulator is already below a tenth of the limit, multiplying by 10 would pass it.
    // For positive input that tenth is -214748364.
    int overflowCheckBeforeLastDigit = overflowCheck / 10;

    while (i < end) {
       
      if (intValue < overflowCheckBeforeLastDigit)
        throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
      
      if (number[i] < '0' || number[i] > '9')
        throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
      
      currentDigit = number[i] - '0';
      i++;

      intValue *= 10;
      // This is checked before subtracting the digit. For "2147483648" the multiply gives
      // -2147483640, which is below -2147483647 + 8 = -2147483639, so it throws. With a leading
      // minus the limit is -2147483648, so the same digits are accepted.
      if (intValue < overflowCheck + currentDigit)
        throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
 
      intValue -= currentDigit;
    }
    
    if (isNegative) {
        // This confirms that at least one digit followed the minus.
        if (i > offset+1)
            return intValue;
        else
            throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
    }
    else
        return -intValue;    
  }

  /**
   * Uses the same algorithm as parseInt, with the long limits.
   */
  public static long parseLong(char[] number, int offset, int length) {

    if (length == 0)
      throw new NumberFormatException("Long needs a length larger than 0");

    long longValue = 0;
    boolean isNegative = false;
    int i = offset;
    int end = (offset + length);
    int currentDigit = -1;    
    long overflowCheck;
    
    if (number[offset] == '-') {
        isNegative = true;
        overflowCheck = Long.MIN_VALUE;
        i++;
    }
    else {
        overflowCheck = -Long.MAX_VALUE;
    }
    long overflowCheckBeforeLastDigit = overflowCheck / 10;

    while (i < end) {
       
          if (longValue < overflowCheckBeforeLastDigit)
            throw (new NumberFormatException(createExceptionMessage(number, offset, length, "long")));
          
          if (number[i] < '0' || number[i] > '9')
            throw (new NumberFormatException(createExceptionMessage(number, offset, length, "long")));

          currentDigit = number[i] - '0';
          i++;
          
          longValue *= 10;
          if (longValue < overflowCheck + currentDigit)
              throw (new NumberFormatException(createExceptionMessage(number, offset, length, "long")));
          
          longValue -= currentDigit;
      
    }
    
    if (isNegative) {
        if (i > offset+1)
            return longValue;
        else
            throw (new NumberFormatException(createExceptionMessage(number, offset, length, "long")));
    }
    else
        return -longValue;
  }
}
