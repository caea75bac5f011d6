/*
 * Converts between fixed-width text and numeric encodings for several date and time types:
 * timestamps at 10^-7 second, second and minute resolution, calendar days, ISO-style weeks,
 * months, times of day and month-day pairs. Each nested class pairs a range check, a parse from a
 * fixed-width string and a toString. Each parse returns 0 for blank input and otherwise one more
 * than a zero-based count, so 0 can serve as the default. The timestamp and day types share a day
 * counter built from parseYMD, YMDToInt, intToYMD and DaysInPreviousYears, which counts days from
 * 0001-01-01 with the Julian leap rule before 1582, the Gregorian rule after it, and 1582-10-05
 * through 1582-10-14 left out. DtWeek keeps a lazily grown static cache of years that have week
 * 53, and its parse and toString both consult it.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.rt.AbstractMetaData;

public class UtcTypes {
    
    public static final int SECONDS_PER_DAY = 86400; // 60 secs * 60 mins * 24 hrs
    final static int MINUTES_PER_DAY = 1440; // 60 mins * 24 hrs
    
    /**
     * Month lengths with February listed as 29. The YMD helpers replace February with a leap-year
     * check, while Cday reads this table directly, so 02-29 is always accepted there.
     */
    static short[] daysOfMonths = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * Checks if the value is within the range of the (converted) type.
     */
    public static void checkRange(long value, int type) {
        // Type codes 51 through 59 each delegate to the matching nested class. Any other code
        // falls out of the switch and reaches the exception below.
        switch (type) {
          case 51: // UTCLONG
            UtcTypes.UtcLong.checkRange(value);
            return;
          case 52: // UTCSECOND
            UtcTypes.UtcSecond.checkRange(value);
            return;
          case 53: // UTCMINUTE
            UtcTypes.UtcMinute.checkRange(value);
            return;
          case 54: // DTDAY
            UtcTypes.DtDay.checkRange(value);
            return;
          case 55: // DTWEEK
            UtcTypes.DtWeek.checkRange(value);
            return;
          case 56: // DTMONTH
            UtcTypes.DtMonth.checkRange(value);
            return;
          case 57: // TSECOND
            UtcTypes.TSecond.checkRange(value);
            return;
          case 58: // TMINUTE
            UtcTypes.TMinute.checkRange(value);
            return;
          case 59: // CDAY
            UtcTypes.Cday.checkRange(value);
            return;
        }
        throw new ConversionException("Unexpected type " + AbstractMetaData.getJCOTypeString(type) + " in UtcTypes.checkRange");
    }
    
    /**
     * Range: 0001-01-01T00:00:00,0000001...9999-12-31T23:59:59,9999999
     * String representation: YYYY-MM-DDTHH:MM:SS,UUUUUUU 
     */
    public static class UtcLong {
        
        /**
         * 19 characters of date and time, one comma and seven fraction digits.
         */
        private final static int STRING_LEN = 27;
        
        /**
         * Ten million units per second, matching the seven fraction digits. The per-day product is
         * 864,000,000,000, which is beyond int range, so it is kept as a long.
         */
        private final static long USEC_PER_SECOND = 10000000;
        private final static long USEC_PER_DAY = USEC_PER_SECOND * SECONDS_PER_DAY;
        
        /**
         * Equals 3652061 days times 86400 times 10^7. Because of the +1 shift, this is what parse
         * yields for 9999-12-31T23:59:59,9999999.
         */
        public final static long MAX = 3155380704000000000L;
        
        public final static long DEFAULT = 0;
        public static void checkRange(long value) {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of UTCLONG range [" + DEFAULT + ", " + MAX + "].");
            }
        }

        /**
         * Checks the fixed layout one character at a time, then combines the day number, the
         * seconds of the day and the seven-digit fraction. Unlike the other parse methods, it does
         * not wrap failures from parseYMD or parseHMS, so their ConversionException reaches the
         * caller unchanged. Blank or whitespace-only input gives 0.
         */
        public static long parse(String utc) {
            utc = utc.trim();
            if (utc.length() == 0) return DEFAULT;
            
            // A wrong length skips the character loop entirely. Inside the loop, the &&
            // legalFormat condition stops it at the first mismatch.
            boolean legalFormat = utc.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < utc.length() && legalFormat; i++) {
                    switch (i) {
                      case 4:
                      case 7:
                        {
                            legalFormat = utc.charAt(i) == '-';
                            break;
                        }
                      case 10:
                        {
                            legalFormat = utc.charAt(i) == 'T';
                            break;
                        }
                      case 13:
                      case 16:
                        {
                            legalFormat = utc.charAt(i) == ':';
                            break;
                        }
                      case 19:
                        {
                            legalFormat = utc.charAt(i) == ',';
                            break;
                        }
                      default:
                        // Every position other than the separator slots must be a digit. This lets
                        // the later parseInt calls on fixed substrings see only digits.
                        legalFormat = Character.isDigit(utc.charAt(i));
                    }
                }
            }
            if (!legalFormat) throw new ConversionException("Cannot convert " + utc + " into UTCLONG: illegal format");
            
            YMD d = parseYMD(utc);
            // parseHMS accepts hour 24, so the check below is what rejects 24:00:00 and any time
            // past the end of the day.
            int seconds = parseHMS(utc, 11, true);
            int usec = Integer.parseInt(utc.substring(20));

            if (seconds >= SECONDS_PER_DAY) {
                throw new ConversionException("UTCLONG " + utc + ": HH:MM:SS out of range 00:00:00..23:59:59");
            }
            
            // The int day count is widened before the multiplication, since day times 86400
            // exceeds int range long before year 9999. Example: 0001-01-02T00:00:01,0000005 gives
            // (1 * 86400 + 1) * 10^7 + 5 + 1 = 864010000006.
            long utclong = (YMDToInt(d) * (long)SECONDS_PER_DAY + seconds) * USEC_PER_SECOND + usec + 1;
            return utclong;
        }
        
        public static String toString(long value) {
            // Both 0 (the default) and 1 (the encoding of the first instant) print as the first
            // instant.
            if (value == 0) return "0001-01-01T00:00:00,0000000";
            
            // Removes the +1 shift before splitting the value into whole days and the remainder
            // within the day.
            value--;
            YMD d = intToYMD((int) (value / USEC_PER_DAY));
            long usec = value % USEC_PER_DAY;
            int seconds = (int) (usec / USEC_PER_SECOND);
            usec %= USEC_PER_SECOND;
            // seconds is the time of day; sec is the part within the current hour, split below
            // into minutes and seconds.
            int sec = seconds % 3600;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            appendHMS(sb, seconds / 3600, sec / 60, sec % 60);
            sb.append(',');
            String usecS = String.valueOf(usec);
            // Left-pads the fraction to seven digits. usec is below 10^7, so its string has at
            // most seven characters. Example: usec 5 appends "000000" and then "5".
            sb.append("0000000".substring(usecS.length())).append(usec);
            return sb.toString();
        }
    }
    
    /**
     * Range: 0001-01-01T00:00:00...9999-12-31T23:59:59
     * String representation: YYYY-MM-DDTHH:MM:SS 
     */
    public static class UtcSecond {
        
        private final static int STRING_LEN = 19; 
        
        /**
         * 3652061 days times 86400, which is parse's result for 9999-12-31T23:59:59 after the +1
         * shift.
         */
        public final static long MAX = 315538070400L;
        
        public final static long DEFAULT = 0;
        public static void checkRange(long value) {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of UTCSECOND range [" + DEFAULT + ", " + MAX + "].");
            }
        }
        
        /**
         * Uses the same layout check as UtcLong, minus the fraction. Failures found after the
         * layout check are wrapped with the input text, and the original exception is kept as the
         * cause.
         */
        public static long parse(String utcseconds) {    
            utcseconds = utcseconds.trim();
            if (utcseconds.length() == 0) return DEFAULT;
            
            boolean legalFormat = utcseconds.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < utcseconds.length() && legalFormat; i++) {
                    switch (i) {
                      case 4:
                      case 7:
                        {
                            legalFormat = utcseconds.charAt(i) == '-';
                            break;
                        }
                      case 10:
                        {
                            legalFormat = utcseconds.charAt(i) == 'T';
                            break;
                        }
                      case 13:
                      case 16:
                        {
                            legalFormat = utcseconds.charAt(i) == ':';
                            break;
                        }
                      default:
                        legalFormat = Character.isDigit(utcseconds.charAt(i));
                    }
                }
            }
            if (legalFormat) {
                try {
                    YMD d = parseYMD(utcseconds);
                    int seconds = parseHMS(utcseconds, 11, true);
                    if (seconds >= SECONDS_PER_DAY) {
                        throw new ConversionException("UTCSECOND " + utcseconds + ": HH:MM:SS out of range 00:00:00..23:59:59");
                    }
                    // The widening cast keeps the product in long range. Example:
                    // 0001-01-01T00:00:00 gives 0 * 86400 + 0 + 1 = 1.
                    long utcsecond = YMDToInt(d) * (long)SECONDS_PER_DAY + seconds + 1;
                    return utcsecond;
                 }
                 catch (Exception ex) {
                     throw new ConversionException("Cannot convert " + utcseconds + " into UTCSECOND", ex);
                 }
            }
            throw new ConversionException("Cannot convert " + utcseconds + " into UTCSECOND: illegal format");
        }
        
        /**
         * Inverse of parse: whole days go to intToYMD and the remainder becomes hours, minutes and
         * seconds. Both 0 and 1 print as 0001-01-01T00:00:00.
         */
        public static String toString(long utcsecs) {
            if (utcsecs == 0) return "0001-01-01T00:00:00";
            
            utcsecs--;  
            YMD d = intToYMD((int) (utcsecs / SECONDS_PER_DAY));
            int seconds = (int) (utcsecs % SECONDS_PER_DAY);
            int sec = seconds % 3600;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            appendHMS(sb, seconds / 3600, sec / 60, sec % 60);
            return sb.toString();
        }
    }

    /**
     * Range: 0001-01-01T00:00...9999-12-31T23:59
     * String representation: YYYY-MM-DDTHH:MM 
     */
    public static class UtcMinute {
        
        private final static int STRING_LEN = 16;
        
        /**
         * 3652061 days times 1440 minutes per day.
         */
        public final static long MAX = 5258967840L;
        
        public final static long DEFAULT = 0;
        public static void checkRange(long value) {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of UTCSECOND range [" + DEFAULT + ", " + MAX + "].");
            }
        }

        /**
         * The layout has a single colon, at position 13. parseHMS is called without seconds, so it
         * returns minutes of the day. Hour 24 gets past parseHMS but is then rejected by the
         * MINUTES_PER_DAY check.
         */
        public static long parse(String value) {
            value = value.trim();
            if (value.length() == 0) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i) {
                      case 4:
                      case 7:
                        {
                            legalFormat = value.charAt(i) == '-';
                            break;
                        }
                      case 10:
                        {
                            legalFormat = value.charAt(i) == 'T';
                            break;
                        }
                      case 13:
                        {
                            legalFormat = value.charAt(i) == ':';
                            break;
                        }
                      default:
                        legalFormat = Character.isDigit(value.charAt(i));
                    }
                }
            }
            if (legalFormat) {
                try {
                    YMD d = parseYMD(value);
                    int minutes = parseHMS(value, 11, false);
                    if (minutes >= MINUTES_PER_DAY) {
                        throw new ConversionException("UTCMINUTE " + value + ": HH:MM out of range 00:00..23:59");
                    }
                    // Example: 0001-01-02T00:01 gives 1 * 1440 + 1 + 1 = 1442.
                    long utcminute = YMDToInt(d) * (long)MINUTES_PER_DAY + minutes + 1;
                    return utcminute;
                 }
                 catch (Exception ex) {
                     throw new ConversionException("Cannot convert " + value + " into UTCMINUTE", ex);
                 }
            }
            throw new ConversionException("Cannot convert " + value + " into UTCMINUTE: illegal format");
        }
        
        public static String toString(long value) {
            if (value == 0) return "0001-01-01T00:00";
            
            value--;
            YMD d = intToYMD((int) (value / MINUTES_PER_DAY));
            int minutes = (int) (value % MINUTES_PER_DAY);
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            // The negative seconds argument makes appendHMS leave out the seconds field.
            appendHMS(sb, minutes / 60, minutes % 60, -1);
            return sb.toString();
        }
    }

    /**
     * Range: 0001-01-01...9999-12-31 
     * String representation: YYYY-MM-DD
     */
    public static class DtDay {
        
        private final static int STRING_LEN = 10;
        
        /**
         * For 9999-12-31, YMDToInt counts 3651696 days before 9999, plus 334 days before December,
         * plus 31 minus 1, giving 3652060. parse then shifts this to 3652061.
         */
        public final static int MAX = 3652061;
        
        public final static int DEFAULT = 0;
        public static void checkRange(long value) {
            // The cast comparison rejects longs outside int range before the bound check. toString
            // takes an int, so a stored value must fit in one.
            if (((int) value != value) || (value < DEFAULT || value > MAX)) {
                throw new ConversionException("Value " + value + " is out of DTDAY range [" + DEFAULT + ", " + MAX + "].");
            }
        }

        /**
         * Example: "0001-01-01" gives YMDToInt 0, plus 1, which is 1. Range errors from parseYMD
         * are wrapped with the input text.
         */
        public static int parse(String value) {
            value = value.trim();
            if (value.length() == 0) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                int i = 0;
                for (; i < STRING_LEN && legalFormat; ++i) {
                    legalFormat = i == 4 || i == 7 ? value.charAt(i) == '-' : Character.isDigit(value.charAt(i));
                }
            }
            if (legalFormat) {
                try {
                    YMD d = parseYMD(value);
                    return YMDToInt(d) + 1;
                 }
                 catch (Exception ex) {
                     throw new ConversionException("Cannot convert " + value + " into DTDAY", ex);
                 }
            }
            throw new ConversionException("Cannot convert " + value + " into DTDAY: illegal format");
        }
        
        public static String toString(int value) {
            // 0 prints as an empty string, unlike the timestamp types, which print their first
            // instant.
            if (value == 0) return "";
            
            YMD d = intToYMD(value - 1);
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            return sb.toString();
        }
    }

    /**
     * Range: 0000-W53, 0001-W01...9999-W52 
     * String representation: YYYY-Wnn
     * Just to be compatible with CALWEEK, there is year 0 and week 53 in year 0 allowed as well.
     * Thus, year 0 may be used as representated in CALWEEK: 0000-W53
     */
    public static class DtWeek {
        
        private final static int STRING_LEN = 8; 
        
        /**
         * Equals 52 * 9999 + 1776 + 1. That is what yearAndWeekToInt plus the shift gives for
         * 9999-W52 when 1776 week-53 years come before it; 1776 is also the capacity of
         * yearsWithW53.
         */
        public final static int MAX = 521725;
        
        public final static int DEFAULT = 0;

        public static void checkRange(long value) {
            if ((int) value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of DTWEEK range [" + DEFAULT + ", " + MAX + "].");
            }
        }
        
        /**
         * Blank input and the literal "0" both map to 0, which is the form toString prints for 0.
         * Year 0 passes the range check here, but yearAndWeekToInt accepts it only together with
         * week 53. Example: "0001-W01" gives 0 + 0 + 1 = 1, shifted to 2.
         */
        public static int parse(String value) {
            value = value.trim();
            if (value.length() == 0 || value.equals("0")) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i) {
                    switch (i) {
                      case 4:
                        {
                            legalFormat = value.charAt(i) == '-';
                            break;
                        }
                      case 5:
                        {
                            legalFormat = value.charAt(i) == 'W';
                            break;
                        }
                      default:
                        legalFormat = Character.isDigit(value.charAt(i));
                    }
                }
            }
            if (legalFormat) {
                try {
                    int year = Integer.parseInt(value.substring(0, 4));
                    if (year < 0 || year > 9999) {
                        throw new ConversionException(new Integer(year).toString() + " out of years range 0000..9999");
                    }
                    // The week is the two digits after the 'W', at positions 6 and 7.
                    int week = Integer.parseInt(value.substring(6));
                    if (week < 1 || week > 53) {
                        throw new ConversionException(new Integer(week).toString() + " out weeks range 01..53");
                    }
                    return yearAndWeekToInt(year, week) + 1;
                }
                catch (Exception ex) {
                    throw new ConversionException("Cannot convert " + value + " into DTWEEK", ex);
                }
            }
            throw new ConversionException("Cannot convert " + value + " into DTWEEK: illegal format");
        }
        
        /**
         * Stored 1 (internal 0) is 0000-W53. Larger values are split into a year and a week with
         * the help of the week-53 cache.
         */
        public static String toString(int value) {
            if (value == 0) return "0";
            
            if (--value == 0) return "0000-W53";
            
            int year = 0;
            int week = 0;
            // Assumes 52 weeks per year. Because some years have 53 weeks, this estimate is never
            // below the true year; the cap keeps the cache from being extended past 9999.
            year = ((value - 1) / 52) + 1;
            if (year > 9999) year = 9999;
            int index = PriorW53YearsCount(year);
            for (; index > 0; --index) {
                int w53year = yearsWithW53[index - 1];
                // 53 * index + 52 * (w53year - index) is the total number of weeks in years 1
                // through w53year, of which index have week 53. The loop steps back until the
                // value reaches that total.
                if (value - (53 * index + 52 * (w53year - index)) >= 0) break;
            }
            // Example: stored 262 gives internal 261. The estimated year is 6 and the year-5 entry
            // gives index 1. The total is 53 + 52 * 4 = 261, so the remainder is 0 and the result
            // is 0005-W53.
            if (index > 0) {
                year = yearsWithW53[index - 1];
                value -= (53 * index + 52 * (year - index));
                if (value == 0) week = 53;
            }
            else {
                year = 0;
            }
            if (week == 0) {                                    // if value has not week 53 of year yet.
                // The remaining weeks fall into 52-week years after the year found above, or after
                // year 0 when no week-53 year comes before. Example: remainder 1 gives y 0, week
                // 1, and the year plus one.
                int y = (value - 1) / 52;
                week = value - 52 * y;
                year += (y + 1);
            }
            return String.format("%04d-W%02d", year, week);
        }
        
        /**
         * Counts the weeks of all earlier years, taking 53 for each year in the cache, and adds
         * week. Only 0000-W53 maps to 0, which parse then shifts to 1.
         */
        private static int yearAndWeekToInt(int year, int week) {
            if (year == 0) {
                if (week == 53) return 0;           // 0000-W53 is a legal notation by CALWEEK.DTWEEK does not allow for year 0.
                throw new ConversionException("year 0000 can only be used in conjunction with W53 (0000-W53)");
            }
            int index = PriorW53YearsCount(year);
            // After PriorW53YearsCount(year), the cache reaches at least this year. If the year
            // has week 53, it sits exactly at position index, so week 53 is refused otherwise.
            if (week == 53 && (nextIndex == 0 || yearsWithW53[index] != year)) {
                String yearS = new Integer(year).toString();
                if (year < 1000) 
                    yearS = ("0000").substring(yearS.length()) + yearS;
                throw new ConversionException("year " + yearS + " does not have 53 weeks");
            }
            // Example: 0006-W01 has index 1 (year 5), giving 53 + 52 * 4 + 1 = 262, which parse
            // stores as 263.
            return 53 * index + 52 * (year - 1 - index) + week;
        }
        
        // Number of known years with week 53 that lie before the given year
        private static synchronized int PriorW53YearsCount(int year) {
            if (year >= maxYear) {
                if (yearsWithW53 == null) {
                    yearsWithW53 = new int[1776];
                    currentJan1 = 5;
                    maxYear = 1;
                }
                while (maxYear <= year) {
                    boolean isLeapYear = IsLeapYear(maxYear);
                    if (currentJan1 == 3 || (currentJan1 == 2 && isLeapYear)) yearsWithW53[nextIndex++] = maxYear;
                    // After 1582 the tracker is set to 5 rather than advanced.
                    currentJan1 = maxYear == 1582 ? 5 : ((currentJan1 + (isLeapYear ? 2 : 1)) % 7);
                    maxYear++;
                }
            }
            int index;
            // Scans back from the last filled slot, so the result counts only entries strictly
            // below year.
            for (index = nextIndex; index > 0 && yearsWithW53[index - 1] >= year; index--) {
            }
            return index;
        }
        
        /**
         * maxYear is the next year not yet examined; its initial 0 forces the setup branch on the
         * first call. currentJan1 is the tracker for maxYear, and nextIndex is the number of
         * filled slots in yearsWithW53.
         */
        static int maxYear = 0;
        static int currentJan1 = -1;
        static int [] yearsWithW53 = null;
        static int nextIndex = 0;
    }
    
    /**
     * Range: 0001-01...9999-12 
     * String representation: YYYY-MM
     * Thus, YEAR-MONTH in ranges {0001...9999} {01...12}
     */
    public static class DtMonth {
        
        private final static int STRING_LEN = 7; 
        
        /**
         * 9999 * 12: for 9999-12, parse gives 9998 * 12 + 11 + 1.
         */
        public final static int MAX = 119988;
        
        public final static int DEFAULT = 0;
        public static void checkRange(long value) {
            if ((int) value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of DTMONTH range [" + DEFAULT + ", " + MAX + "].");
            }
        }
        
        /**
         * Example: "2024-03" gives 2023 * 12 + 2 + 1 = 24279. Out-of-range year or month errors
         * are wrapped with the input text.
         */
        public static int parse(String value) {
            value = value.trim();
            if (value.length() == 0) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i) {
                    legalFormat = i == 4 ? value.charAt(i) == '-' : Character.isDigit(value.charAt(i));
                }
            }
            if (legalFormat) {
                try {
                    int year = Integer.parseInt(value.substring(0, 4));
                    if (year < 1 || year > 9999) {
                        throw new ConversionException(new Integer(year).toString() + " out of years range 0001..9999");
                    }
                    int month = Integer.parseInt(value.substring(5));
                    if (month < 1 || month > 12) {
                        throw new ConversionException(new Integer(month).toString() + " out of months range 01..12");
                    }
                    return (year - 1) * 12 + month - 1 + 1;
                }
                catch (Exception ex) {
                    throw new ConversionException("Cannot convert " + value + " into DTMONTH", ex);
                }
            }
            throw new ConversionException("Cannot convert " + value + " into DTMONTH: illegal format");
        }
        
        public static String toString(int value) {
            if (value == 0) return "";
            
            StringBuilder sb = new StringBuilder(STRING_LEN);
            value--;
            // Example: stored 24279 becomes 24278, which splits into year 2023 + 1 = 2024 and
            // month 2 + 1 = 3. The -1 day makes appendYMD stop after the month.
            appendYMD(sb, value / 12 + 1, value % 12 + 1, -1); // skip day
            return sb.toString();
        }
    }

    /**
     * Range: 00:00:00...24:00:00 
     * String representation: HH:MM:SS 
     */
    public static class TSecond {
        
        private final static int STRING_LEN = 8; 
        
        /**
         * 24:00:00 is 86400 seconds, shifted to 86401.
         */
        public final static int MAX = 86401;
        
        public final static int DEFAULT = 0;
        
        public static void checkRange(long value) {
            if ((int) value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of TSECOND range [" + DEFAULT + ", " + MAX + "].");
            }
        }

        /**
         * parseHMS lets hour 24 through and the total is capped at 86400. So 24:00:00 is the only
         * accepted time with hour 24. Example: "12:34:56" gives 45296, which is stored as 45297.
         */
        public static int parse(String tseconds) {
            tseconds = tseconds.trim();
            if (tseconds.length() == 0) return DEFAULT;
            
            boolean legalFormat = tseconds.length() == STRING_LEN;
            if(legalFormat) {
                int i = 0;
                for (; i < tseconds.length() && legalFormat; i++) {
                    legalFormat = (i == 2 || i == 5)? tseconds.charAt(i) == ':' : Character.isDigit(tseconds.charAt(i));
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert " + tseconds + " into TSECOND: illegal format");
            }
            int tsecond;
            try {
                tsecond = parseHMS(tseconds, 0, true);
                if (tsecond > SECONDS_PER_DAY) {
                    throw new ConversionException("TSECOND out of range 00:00:00..24:00:00");
                }
            }
            catch (Exception ex) {
                throw new ConversionException("Cannot convert " + tseconds + " into TSECOND", ex);
            }
            return tsecond + 1;
        }
        
        /**
         * 0 prints as an empty string, and 86401 prints as 24:00:00.
         */
        public static String toString(int value) {
            if (value == 0) return "";
            
            value--;
            int sec = value % 3600;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendHMS(sb, value / 3600, sec / 60, sec % 60);
            return sb.toString();
        }
    }

    /**
     * Range: 00:00...24:00 
     * String representation: HH:MM
     */
    public static class TMinute {
        
        private final static int STRING_LEN = 5;
        
        /**
         * 24:00 is 1440 minutes, shifted to 1441.
         */
        public final static short MAX = MINUTES_PER_DAY + 1;
        
        public final static short DEFAULT = 0; 
        public static void checkRange(long value) {
            // The cast comparison rejects values that do not fit in a short, because parse and
            // toString both use short.
            if ((short) value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of TMINUTE range [" + DEFAULT + ", " + MAX + "].");
            }
        }
        
        public static short parse(String value) {
            value = value.trim();
            if (value.length() == 0) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if(legalFormat) {
                int i = 0;
                for (; i < STRING_LEN && legalFormat; i++) {
                    legalFormat = i == 2 ? value.charAt(i) == ':' : Character.isDigit(value.charAt(i));
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert " + value + " into TMINUTE: illegal format");
            }
            short tminute;
            try {
                // Without seconds, parseHMS returns at most 24 * 60 + 59 = 1499 here, which is
                // well inside short range before the check below.
                tminute = (short) parseHMS(value, 0, false);
                if (tminute > MINUTES_PER_DAY) { 
                    throw new ConversionException("TMINUTE out of range 00:00..24:00");
                }
            }
            catch (Exception ex) {
                throw new ConversionException("Cannot convert " + value + " into TMINUTE", ex);
            }
            return (short) (tminute + 1);
        }
        
        public static String toString(short value) {
            // 0 and 1 both print as 00:00.
            if (value == 0) return "00:00";
            
            value--;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendHMS(sb, value / 60, value % 60, -1);
            return sb.toString();
        }
    }

    /**
     * Range: 01-01 02-29...12-31 (e.g. "02-29").
     * String representation: MM-DD
     * 
     * This type does _not_ keep months with day=0. 
     */
    public static class Cday {
        
        private final static int STRING_LEN = 5; 
        
        /**
         * 12-31 using the 29-day February: -1 + 335 + 31 + 1 = 366.
         */
        public final static short MAX = 366;
        
        public final static short DEFAULT = 0; 
        public static void checkRange(long value) {
            if ((short) value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value " + value + " is out of CDAY range [" + DEFAULT + ", " + MAX + "].");
            }
        }
        
        /**
         * Maps month and day to a day of the year laid out as if February had 29 days, plus one.
         * Example: "03-01" gives -1 + 31 + 29, then + 1 + 1, which is 61.
         */
        public static short parse(String value) {
            
            value = value.trim();
            if (value.length() == 0) return DEFAULT;
            
            boolean legalFormat = value.length() == STRING_LEN;
            if(legalFormat) {
                int i = 0;
                for (; i < STRING_LEN && legalFormat; i++) {
                    legalFormat = i == 2? value.charAt(i) == '-' : Character.isDigit(value.charAt(i));
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert " + value + " into CDAY: illegal format");
            }
            short cday;
            short day;
            try {
                short month = Short.parseShort(value.substring(0,2));
                if (month < 1 || month > 12) {
                    throw new ConversionException("illegal month: " + month);
                }
                // The starting value of -1 cancels the +1 added with day at the end. Together they
                // turn the one-based day of the year into the shifted form.
                cday = -1;
                for (int i = 0; i < month - 1; i++) {
                    cday += daysOfMonths[i];
                }
                day = Short.parseShort(value.substring(3));
                if (day < 1 || day > daysOfMonths[month - 1]) {
                    throw new ConversionException("illegal day for month " + month + ": " + day);
                }
            }
            catch (Exception ex) {
                throw new ConversionException("Cannot convert " + value + " into CDAY", ex);
            }
            cday += (day + 1);
            return cday;
        }
        
        /**
         * Walks the months from January, subtracting each length until the remainder fits. 0
         * prints as 01-01, the same as 1.
         */
        public static String toString(short value) {
            if (value == 0) return "01-01";
            
            value--;
            short cday = value;
            int day = 0;
            int month = 1;
            for (int i = 0; i < daysOfMonths.length; i++) {
                if (cday < daysOfMonths[i]) {
                    day = cday + 1;
                    break;
                }
                cday -= daysOfMonths[i];
                month++;
            }
            // day stays 0 when the value runs past the end of December, and is 0 or less for
            // negative values, so both cases are rejected.
            if (day <=0) {
                throw new ConversionException("cannot convert internal representation (short)" + cday + " into CDAY");
            }
            StringBuilder sb = new StringBuilder(STRING_LEN);
            if (month < 10) sb.append('0');
            sb.append(month);
            sb.append('-');
            if (day < 10) sb.append('0');
            sb.append(day);
            return sb.toString();
        }
    }
    
    static boolean IsLeapYear(int year)
    {
        // Julian rule before 1582 and Gregorian rule from 1582 on. 1582 itself is not a leap year
        // under either rule.
        return year < 1582 ? (year % 4 == 0) : ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));
    }

    /**
     * Reads two-digit fields at offset, offset + 3 and, when requested, offset + 6; it does not
     * check the separators, which callers have already done. It returns seconds of the day, or
     * minutes of the day when withSeconds is false. Example: "12:34:56" at offset 0 gives 45296.
     * Hour 24 passes here, so callers bound the total.
     */
    static int parseHMS(String value, int offset, boolean withSeconds)
    {
        int hours = Integer.parseInt(value.substring(offset, offset + 2));
        if (hours >= 0 && hours <= 24) {
            int minutes = Integer.parseInt(value.substring(offset + 3, (offset + 3) + 2));
            if (minutes >= 0 && minutes <= 59) {
                if (withSeconds) {
                    int seconds = Integer.parseInt(value.substring(offset + 6, (offset + 6) + 2));
                    if (seconds >= 0 && seconds <= 59) {
                        return hours * 3600 + minutes * 60 + seconds;
                    } else {
                        throw new ConversionException("" + seconds + " out of seconds range 00..59");
                    }
                }else {
                    return hours * 60 + minutes;
                }
            } else {
                throw new ConversionException("" + minutes + " out of minutes range 00..59");
            }
        } else {
            throw new ConversionException("" + hours + " out of hours range 00..24");
        }
    }

    /**
     * Reads the fixed positions 0-4, 5-7 and 8-10, validating year, month and the day against the
     * month length with the leap rule. It also rejects the ten October 1582 days that the day
     * counter leaves out.
     */
    protected static YMD parseYMD(String value)
    {
        YMD d = new YMD();
        d.year = Integer.parseInt(value.substring(0, 4)); 
        if (d.year >= 1 && d.year <= 9999) {
            d.month = Integer.parseInt(value.substring(5, 7)); 
            if (d.month >= 1 && d.month <= 12) {
                d.day = Integer.parseInt(value.substring(8, 10)); 
                int daysInMonth = d.month == 2 ? (IsLeapYear(d.year) ? 29 : 28) : daysOfMonths[d.month - 1]; 
                if (d.day >= 1 && d.day <= daysInMonth) {
                    if (d.year == 1582 && d.month == 10 && d.day > 4 && d.day < 15) {
                        throw new ConversionException("this date does not exist due to introduction of Gregorian calendar (10 days were dropped: Oct 5 through Oct 14)");
                    }
                    return d;
                } else {
                    throw new ConversionException(new Integer(d.day).toString() + " out of days range 01.." + daysInMonth);
                }
            } else {
                throw new ConversionException(new Integer(d.month).toString() + " out of months range 01..12");
            }
        } else {
            throw new ConversionException(new Integer(d.year).toString() + " out of years range 0001..9999");
        }
    }

    /**
     * Returns the zero-based day count from 0001-01-01 and reduces d.day by ten for October 1582
     * on or after the 15th. Example: 1582-10-04 gives 577460 + 273 + 3 = 577736, and 1582-10-15
     * gives 577737, so the two are consecutive.
     */
    protected static int YMDToInt(UtcTypes.YMD d)
    {
        int dtday = DaysInPreviousYears(d.year);
        for (int i = 0; i < d.month - 1; i++) {
            // February follows the leap rule, October 1582 (index 9) counts 21 days, and the other
            // months come from the table.
            dtday += i == 1 ? IsLeapYear(d.year) ? (short)29 : (short)28 : (d.year == 1582 && i == 9) ? (short)21 : daysOfMonths[i];
        }
        if (d.year == 1582 && d.month == 10 && d.day >= 15) {
            d.day -= 10;
        }
        return dtday + d.day - 1;
    }

    protected static UtcTypes.YMD intToYMD(int dtday)
    {
        UtcTypes.YMD d = new UtcTypes.YMD();
        // Starts from dtday / 365 + 1 and only ever moves the year downward, until the days before
        // that year no longer exceed dtday.
        d.year = dtday / 365 + 1;
        while (d.year > 1 && DaysInPreviousYears(d.year) > dtday) d.year--;
        dtday -= DaysInPreviousYears(d.year);
        d.month = 0;
        int daysInMonth = daysOfMonths[d.month];
        while (dtday >= daysInMonth) {
            dtday -= daysInMonth;
            d.month++;
            // Uses the same month lengths as YMDToInt, including 21 days for October 1582, while
            // d.month is still zero-based.
            daysInMonth = (d.month == 1 ? (IsLeapYear(d.year) ? 29 : 28) : (d.year == 1582 && d.month == 9 ? 21 : daysOfMonths[d.month]));
        }
        d.month++;
        d.day = dtday + 1;
        // Puts back the ten days that YMDToInt removed, so that day index 4 in October 1582 prints
        // as the 15th.
        if (d.year == 1582 && d.month == 10 && d.day > 4) {
            d.day += 10;
        }
        return d;
    }
        

    /**
     * Mutable year, month and day holder passed between the parse, count and format helpers.
     */
    static class YMD {
        int year, month, day;
    }
    
    /**
     * Counts the days in years 1 through currentYear - 1. Examples: 1583 gives 15 * 36525 + 20 *
     * 1461 + 2 * 365 - 10 = 577815, and 2001 gives 584390 + 146097 = 730487.
     */
    protected static int DaysInPreviousYears(int currentYear)
    {
        // Up to 1600, every fourth year is a leap year, counted as 36525 per century and 1461 per
        // four years. This matches the Gregorian rule from 1583 through 1600 because 1600 is
        // divisible by 400.
        int lastYear = currentYear - 1, julianYears = (lastYear > 1600 ? 1600 : lastYear);
        int r = julianYears % 100;
        int days = (julianYears / 100 * 36525) + (r >> 2) * 1461 + r % 4 * 365;
        // Removes the ten October 1582 days for every year after 1582.
        if (currentYear > 1582) {
            days -= 10;
        }
        // Years after 1600 use the Gregorian cycles: 146097 days per 400 years, 36524 per century,
        // and 1461 per four years within a century.
        if (lastYear > 1600) {
            int y = lastYear - 1600;
            days += y / 400 * 146097;
            y %= 400;
            r = y % 100;
            days += y / 100 * 36524 + (r >> 2) * 1461 + r % 4 * 365;
        }
        return days;
    }

    /**
     * Zero-pads hours, minutes and seconds to two digits each. A negative seconds value leaves out
     * the seconds field.
     */
    protected static void appendHMS(StringBuilder sb, int hours, int minutes, int seconds)
    {
        if (hours < 10) sb.append('0'); 
        sb.append(hours);
        sb.append(':');
        if (minutes < 10) sb.append('0');
        sb.append(minutes);
        if (seconds >= 0) {
            sb.append(':');
            if (seconds < 10) sb.append('0');
            sb.append(seconds);
        }
    }

    /**
     * Pads years below 1000 to four digits, so year 5 becomes "0005". A negative day leaves out
     * the day field, which is how DtMonth prints only YYYY-MM.
     */
    protected static void appendYMD(StringBuilder sb, int year, int month, int day)
    {
        String yearS = String.valueOf(year);
        if (year < 1000) {
            sb.append(("0000").substring(yearS.length()));
        }
        sb.append(yearS);
        sb.append('-');
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day >= 0) {
            sb.append('-');
            if (day < 10) {
                sb.append('0');
            }
            sb.append(day);
        }
    }

}
