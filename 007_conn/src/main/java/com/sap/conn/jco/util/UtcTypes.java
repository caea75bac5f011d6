/*
 * Converts between text and integer encodings of several date and time types: timestamps counted
 * in ten-millionths of a second, in seconds or in minutes, plus days, ISO-style weeks, months,
 * times of day and calendar days. Each parse returns the value's position from its type's start
 * plus one, keeping 0 free for the default value, and each toString removes that offset again.
 * Every nested class pairs a range check with a parse that validates fixed character positions
 * before reading fields, and the outer checkRange selects one of those range checks by type code.
 * The date-bearing classes share parseYMD, YMDToInt and intToYMD, which count days from 0001-01-01
 * on the Julian calendar up to 1582-10-04 and on the Gregorian calendar from 1582-10-15. DtWeek
 * additionally relies on a lazily grown static table of 53-week years that is filled under
 * synchronization.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.rt.AbstractMetaData;

import java.util.Locale;

public final class UtcTypes
{
    /**
     * Month lengths with February fixed at 29. Cday uses them directly, so 02-29 is always a valid
     * calendar day, while the date helpers replace February with the leap-year rule and shorten
     * October 1582 themselves.
     */
    private static short[] daysOfMonths = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public static final int SECONDS_PER_DAY = 86400;
    /**
     * 1440 minutes, the day length used by the UtcMinute encoding.
     */
    private static final int MINUTES_PER_DAY = 86400/60;

    /**
     * Checks an already encoded value by passing it to the checkRange of the nested class selected
     * by the type code; each of those throws ConversionException outside [DEFAULT, MAX], and an
     * unknown type code throws as well.
     */
    public static void checkRange(long value, int type)
    {
        switch (type) {
            case 51:  UtcLong.checkRange(value); break;
            case 52:  UtcSecond.checkRange(value); break;
            case 53:  UtcMinute.checkRange(value); break;
            case 54:  DtDay.checkRange(value); break;
            case 55:  DtWeek.checkRange(value); break;
            case 56:  DtMonth.checkRange(value); break;
            case 57:  TSecond.checkRange(value); break;
            case 58:  TMinute.checkRange(value); break;
            case 59:  Cday.checkRange(value); break;
            default:
                throw new ConversionException("Unexpected type "+AbstractMetaData.getJCOTypeString(type)+" in UtcTypes.checkRange");
        }
    }
    
    public static class UtcLong
    {
        /**
         * H24 means no suffix was found; AM and PM select the 12-hour adjustment in parse.
         */
        private enum Clock {H24, AM, PM};

        /**
         * 27 characters, YYYY-MM-DDThh:mm:ss.SSSSSSS with seven fraction digits; parse accepts
         * longer text, and toString always produces exactly this length.
         */
        private static final int MIN_STRING_LEN = 4+1+2+1+2+1+2+1+2+1+2+1+7;
        /**
         * Seven fraction digits make the unit one ten-millionth of a second, so a second holds
         * 10^7 units.
         */
        private static final long USEC_PER_SECOND = 10000000L;
        private static final long USEC_PER_DAY = UtcTypes.SECONDS_PER_DAY*USEC_PER_SECOND;
        /**
         * Equals 3652061*86400*10^7, which is the encoding of 9999-12-31T23:59:59.9999999:
         * (3652060*86400+86399)*10^7+9999999+1.
         */
        private static final long MAX = 3155380704000000000L;
        public static final long DEFAULT = 0;

        private static void checkRange(long value)
        {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of UTCLONG range ["+DEFAULT+", "+MAX+"].");
            }
        }

        /**
         * Empty text, or text that parses as the number zero, gives DEFAULT; anything else must
         * match the positional layout, optionally followed by AM or PM.
         */
        public static long parse(String utc) // YYYY-MM-DD(T| )hh:mm:ss(.|,)SSSSSSS[AM|PM], date separator '-' or '/'
        {
            utc = utc.trim();
            if (utc.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                // Non-zero numbers and non-numeric text both fall through to the format check,
                // which a plain number cannot pass.
                long l = Long.parseLong(utc);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            // The suffix is matched in any case, removed and the rest trimmed again, so the
            // positional checks below see the same layout as the 24-hour form.
            Clock clock = Clock.H24;
            if (utc.toUpperCase(Locale.getDefault()).endsWith("AM")) {
                clock = Clock.AM;
            }
            else if (utc.toUpperCase(Locale.getDefault()).endsWith("PM")) {
                clock = Clock.PM;
            }
            if (clock != Clock.H24) {
                utc = utc.substring(0, utc.length()-2).trim();
            }
            // allZeroes stays true only while every digit position holds '0'; this lets the text
            // toString produces for DEFAULT parse back to DEFAULT.
            boolean allZeroes = true; 
            boolean legalFormat = utc.length() >= MIN_STRING_LEN;
            // Every character is checked, including any past the 27th, which must be digits; the
            // loop stops at the first mismatch.
            for (int i = 0; i < utc.length() && legalFormat; i++) {
                char c = utc.charAt(i);
                switch (i)
                {
                    case 4:  legalFormat = c == '-' || c == '/'; break;
                    case 7:  legalFormat = c == utc.charAt(4); break; // must be the same as position 4
                    case 10: legalFormat = c == 'T' || c == ' '; break;
                    case 13: // fall through
                    case 16: legalFormat = c == ':'; break;
                    case 19: legalFormat = c == ',' || c == '.'; break;

                    default:  legalFormat = Character.isDigit(c); if (c != '0') allZeroes = false; break;
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+utc+" into UTCLONG: illegal format");
            }
            // All zeroes with AM or PM is not taken as the default and instead fails in parseYMD
            // on year 0000.
            if (allZeroes && clock == Clock.H24) {
                return DEFAULT;
            }

            // parseYMD and parseHMS read positions that the loop has verified as digits, so only
            // their range checks can throw here.
            YMD d = parseYMD(utc);
            int seconds = parseHMS(utc, 11, true);
            // Positions 20..26 hold the seven fraction digits; further digits are ignored.
            int usec = Integer.parseInt(utc.substring(20, 20+7));

            if (clock != Clock.H24) {
                // With AM/PM only hours 01..12 are allowed: 3600 is 01:00:00 and 46800 is
                // 13:00:00.
                if (seconds < 3600 || seconds >= 46800) {
                    throw new ConversionException("Hour "+utc.substring(11, 13)+" not possible in connection with AM/PM");
                }
                // Hour 12 is special: 12 AM becomes hour 00 and 12 PM stays 12, while any other PM
                // hour gets 12 hours added, e.g. 01:30:00 PM gives 5400+43200 = 48600, i.e.
                // 13:30:00.
                if (utc.charAt(11) == '1' && utc.charAt(12) == '2') {
                    if (clock == Clock.AM) {
                        seconds -= 43200;       // 12:00 am = midnight
                    }
                }
                else if (clock == Clock.PM) {
                    seconds += 43200;
                }
            }
            // parseHMS accepts hour 24, so this rejects anything after 24:00:00.0000000; exactly
            // 24:00:00 with a zero fraction passes and encodes as midnight of the following day.
            if (seconds > UtcTypes.SECONDS_PER_DAY || (seconds == UtcTypes.SECONDS_PER_DAY && usec > 0)) {
                throw new ConversionException("UTCLONG "+utc+": HH:mm:ss.SSSSSSS out of range 00:00:00..23:59:59");
            }
            // The day number is scaled to seconds, then to units, then the fraction and the +1
            // offset are added; e.g. 0001-01-02T00:00:01.0000005 gives (86400+1)*10^7+5+1 =
            // 864010000006.
            long utclong = (UtcTypes.YMDToInt(d)*(long)UtcTypes.SECONDS_PER_DAY+seconds)*USEC_PER_SECOND+usec+1;
            return utclong;
        }

        public static String toString(long value)
        {
            if (value == DEFAULT) {
                return "0000-00-00T00:00:00.0000000";
            }
            // Removing the offset first makes the divisions below yield day number, seconds of day
            // and fraction directly.
            value = value - 1;
            YMD d = intToYMD((int)(value/USEC_PER_DAY));
            long usec = value%USEC_PER_DAY;
            int seconds = (int)(usec/USEC_PER_SECOND);
            usec = usec%USEC_PER_SECOND;

            // Seconds left within the hour, split below into minutes and seconds.
            int sec = seconds%3600;

            StringBuilder sb = new StringBuilder(MIN_STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            appendHMS(sb, seconds/3600, sec/60, sec%60);
            sb.append('.');
            String usecS = String.valueOf(usec);
            // Pads the fraction to seven digits, so a fraction of 5 prints as 0000005.
            sb.append("0000000".substring(usecS.length())).append(usec);
            return sb.toString();
        }
    }
    
    public static class UtcSecond
    {
        private static final int STRING_LEN = 4+1+2+1+2+1+2+1+2+1+2; // YYYY-MM-DDThh:mm:ss
        /**
         * 3652061*86400, the encoding of 9999-12-31T23:59:59 after the +1 offset.
         */
        private static final long MAX = 315538070400L;
        public static final long DEFAULT = 0;

        private static void checkRange(long value)
        {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of UTCSECOND range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static long parse(String utcseconds) // YYYY-MM-DDThh:mm:ss
        {
            utcseconds = utcseconds.trim();
            if (utcseconds.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                long l = Long.parseLong(utcseconds);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            // Requires exactly 19 characters; unlike UtcLong only '-' separates date parts and
            // only 'T' separates date and time, with no fraction and no AM/PM.
            boolean legalFormat = utcseconds.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < utcseconds.length() && legalFormat; i++) {
                    switch (i)
                    {
                        case 4: // fall through
                        case 7: legalFormat = utcseconds.charAt(i) == '-'; break;
                        case 10: legalFormat = utcseconds.charAt(i) == 'T';  break;
                        case 13: // fall through
                        case 16: legalFormat = utcseconds.charAt(i) == ':'; break;

                        default:  legalFormat = Character.isDigit(utcseconds.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+utcseconds+" into UTCSECOND: illegal format");
            }
            // Any failure inside, including the ConversionExceptions thrown there, is rethrown as
            // a new ConversionException naming the input, with the original as cause.
            try
            {
                YMD d = parseYMD(utcseconds);
                int seconds = parseHMS(utcseconds, 11, true);
                // Because the bound is >=, 24:00:00 is rejected here, unlike in UtcLong.
                if (seconds >= UtcTypes.SECONDS_PER_DAY) {
                    throw new ConversionException("UTCSECOND "+utcseconds+": HH:MM:SS out of range 00:00:00..23:59:59");
                }
                // Example: 0001-01-01T00:00:00 gives 0*86400+0+1 = 1.
                long utcsecond = UtcTypes.YMDToInt(d)*(long)UtcTypes.SECONDS_PER_DAY+seconds+1;
                return utcsecond;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+utcseconds+" into UTCSECOND", ex);
            }
        }

        public static String toString(long utcsecs)
        {
            // DEFAULT prints the same text as value 1.
            if (utcsecs == DEFAULT) {
                return "0001-01-01T00:00:00";
            }
            utcsecs = utcsecs - 1;

            YMD d = intToYMD((int)(utcsecs/UtcTypes.SECONDS_PER_DAY));
            int seconds = (int)(utcsecs%UtcTypes.SECONDS_PER_DAY);

            int sec = seconds%3600;

            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            appendHMS(sb, seconds/3600, sec/60, sec%60);
            return sb.toString();
        }
    }

    public static class UtcMinute
    {
        private static final int STRING_LEN = 4+1+2+1+2+1+2+1+2;  // YYYY-MM-DDThh:mm
        /**
         * 3652061*1440, the encoding of 9999-12-31T23:59 after the +1 offset.
         */
        private static final long MAX = 5258967840L;
        public static final long DEFAULT = 0;

        private static void checkRange(long value)
        {
            if (value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of UTCMINUTE range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static long parse(String value) // YYYY-MM-DDThh:mm
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                long l = Long.parseLong(value);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            // Exactly 16 characters, with '-', '-', 'T' and ':' at positions 4, 7, 10 and 13 and
            // digits everywhere else.
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 4: // fall through
                        case 7: legalFormat = value.charAt(i) == '-'; break;
                        case 10: legalFormat = value.charAt(i) == 'T';  break;
                        case 13: legalFormat = value.charAt(i) == ':'; break;

                        default:  legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into UTCMINUTE: illegal format");
            }
            try
            {
                YMD d = parseYMD(value);
                // Without seconds parseHMS returns hours*60+minutes; hour 24 passes there, so
                // anything from 1440 up is rejected next.
                int minutes = parseHMS(value, 11, false);
                if (minutes >= MINUTES_PER_DAY) {
                    throw new ConversionException("UTCMINUTE "+value+": HH:MM out of range 00:00..23:59");
                }
                // Example: 0001-01-02T00:01 gives 1*1440+1+1 = 1442.
                long utcminute = UtcTypes.YMDToInt(d)*(long)MINUTES_PER_DAY+minutes+1;
                return utcminute;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into UTCMINUTE", ex);
            }
        }

        public static String toString(long value)
        {
            // DEFAULT prints the same text as value 1.
            if (value == DEFAULT) {
                return "0001-01-01T00:00";
            }
            value = value - 1;

            YMD d = intToYMD((int)(value/MINUTES_PER_DAY));
            int minutes = (int)(value%MINUTES_PER_DAY);

            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            sb.append('T');
            // A seconds argument of -1 makes appendHMS stop after the minutes.
            appendHMS(sb, minutes/60, minutes%60, -1);
            return sb.toString();
        }
    }

    public static class DtDay // 0001-01-01..9999-12-31 + default zero value
    {
        private static final int STRING_LEN = 4+1+2+1+2;   // YYYY-MM-DD
        /**
         * Encoding of 9999-12-31: DaysInPreviousYears(10000) is 3652061, so that day's number is
         * 3652060 and the +1 offset gives MAX.
         */
        private static final int MAX = 3652061;
        public static final int DEFAULT = 0;

        private static void checkRange(long value)
        {
            // The round trip through int catches long values that do not fit an int before the
            // range comparison.
            int casted_value = (int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of DTDAY range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static int parse(String value) // YYYY-MM-DD
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                int l = Integer.parseInt(value);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            // Exactly 10 characters, '-' at positions 4 and 7 and digits elsewhere.
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 4:  // fall through
                        case 7: legalFormat = value.charAt(i) == '-'; break;
                        default: legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into DTDAY: illegal format");
            }
            try
            {
                YMD d = parseYMD(value);
                // Example: 0001-01-01 gives 1, and 1582-10-15 gives one more than 1582-10-04
                // because the dropped days are not counted.
                return UtcTypes.YMDToInt(d)+1;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into DTDAY", ex);
            }
        }

        public static String toString(int value)
        {
            if (value == DEFAULT) {
                // An empty string, which parse maps back to DEFAULT.
                return "";
            }
            YMD d = intToYMD(value-1);

            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, d.year, d.month, d.day);
            return sb.toString();
        }
    }

    public static class DtWeek // 0000-W53, 0001-W01..9999-W53 + default zero value
    {
        private static final int STRING_LEN = 4+1+1+2;     // YYYY-Wxx
        /**
         * Upper bound used by checkRange; 0000-W53 encodes as 1 and 0001-W01 as 2.
         */
        private static final int MAX = 521725;
        public static final int DEFAULT = 0;
        
        /**
         * Table shared by every caller and only changed inside the synchronized
         * PriorW53YearsCount: maxYear is the first year not yet classified, currentJan1 the
         * weekday of its January 1 (0 = Monday), yearsWithW53 the 53-week years found so far in
         * ascending order, and nextIndex how many entries it holds.
         */
        private static int maxYear = 0;
        private static int currentJan1 = -1;
        private static int[] yearsWithW53 = null;
        private static int nextIndex = 0;

        private static void checkRange(long value)
        {
            int casted_value = (int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of DTWEEK range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static int parse(String value) // YYYY-Wxx
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                int l = Integer.parseInt(value);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            // Exactly 8 characters: four year digits, '-', 'W' and two week digits.
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 4:  legalFormat = value.charAt(i) == '-'; break;
                        case 5:  legalFormat = value.charAt(i) == 'W'; break;
                        default: legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into DTWEEK: illegal format");
            }
            try
            {
                // Year 0000 passes this check only so that yearAndWeekToInt can accept the single
                // week 0000-W53.
                int year = Integer.parseInt(value.substring(0, 4 ));
                if (year < 0 || year > 9999) {
                    throw new ConversionException(Integer.toString(year)+" out of years range 0000..9999");
                }
                int week = Integer.parseInt(value.substring(0+4+1+1 ));
                if (week < 1 || week > 53) {
                    throw new ConversionException(Integer.toString(week)+" out weeks range 01..53");
                }
                return yearAndWeekToInt(year, week)+1;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into DTWEEK", ex);
            }
        }

        public static String toString(int value)
        {
            if (value == DEFAULT) {
                return "0";
            }
            // Removes the +1 offset; a remaining 0 is 0000-W53, and otherwise value counts weeks
            // with 1 = 0001-W01.
            value--;
            if (value == DEFAULT) {     // special week 0000-W53 is expressed as 0 --> we return it via 0000-W53
                return "0000-W53";
            }
            int year = 0;
            int week = 0;
            year = (value-1)/52+1;       // first guess, assuming 52 weeks per year
            // Since every year has at least 52 weeks the guess is never earlier than the true
            // year; the cap keeps the table scan within 9999.
            if (year > 9999) {
                year = 9999;
            }
            // Steps back through the 53-week years up to the guess until one is found whose last
            // week, index*53+(w53year-index)*52 weeks after the start, does not exceed value.
            int index = PriorW53YearsCount(year);
            while (index > 0) {
                int w53year = yearsWithW53[index-1];
                if (value-(index*53+(w53year-index)*52) >= 0) {
                    break;
                }
                index--;
            }
            // value becomes the weeks left after that 53-week year; exactly 0 means the value is
            // that year's week 53.
            if (index > 0) {
                year = yearsWithW53[index-1];
                value -= index*53+(year-index)*52;
                if (value == 0) {
                    week = 53;
                }
            }
            else {
                // No earlier 53-week year, so counting starts at year 0 and the split below yields
                // years from 0001.
                year = 0;
            }
            // Every year between the found 53-week year and the target has 52 weeks, so division
            // gives the year offset and the week; e.g. 263 becomes 262, the guess is year 6, the
            // 53-week year 5 ends at 261, leaving 1, so week 1 of year 5+0+1 = 6.
            if (week == 0) {
                int y = (value-1)/52;
                week = value-y*52;
                year += y+1;
            }
            String r = String.format("%04d-W%02d", year, week);
            return r;
        }

        /**
         * Counts the weeks before and including the given one: each earlier 53-week year
         * contributes 53, every other earlier year 52. Year 5 is the first 53-week year (its
         * January 1 is a Thursday), so 0005-W53 gives 0*53+4*52+53 = 261 and 0006-W01 gives
         * 1*53+4*52+1 = 262, before parse adds 1.
         */
        private static int yearAndWeekToInt(int year, int week)
        {
            if (year == 0) {
                if (week == 53) {
                    return DEFAULT;
                }
                throw new ConversionException("year 0000 can only be used in conjunction with W53 (0000-W53)");
            }
            int index = PriorW53YearsCount(year);
            // After PriorW53YearsCount, yearsWithW53[index] is the first listed 53-week year not
            // before year, so W53 is accepted only when it equals year.
            if (week == 53 && (nextIndex == 0 || yearsWithW53[index] != year)) {
                String yearS = Integer.toString(year);
                // Pads the year to four digits for the message.
                if (year < 1000) {
                    yearS = "0000".substring(yearS.length()) + yearS;
                }
                throw new ConversionException("year "+yearS+" does not have 53 weeks");
            }
            return index*53+(year-1-index)*52+week;
        }

        /**
         * Returns how many 53-week years lie before year, first extending the shared table when
         * year has not been classified yet; synchronized because every caller reads and grows the
         * same static fields.
         */
        private static synchronized int PriorW53YearsCount(int year)
        {
            if (year >= maxYear) {
                if (yearsWithW53 == null) {
                    // The scan starts at year 1; the table holds at most 1776 entries.
                    yearsWithW53 = new int[1776]; 
                    currentJan1 = 5;        // 0001-01-01 is a Saturday (0 == Monday)
                    maxYear = 1;
                }
                while(true) {
                    if (maxYear > year) {
                        break;
                    }
                    // Classifies maxYear by the weekday of its January 1, then advances to the
                    // next year.
                    boolean isLeapYear = IsLeapYear(maxYear);
                    if (currentJan1 == 3 ||                 // Jan 1 is a Thursday
                        (currentJan1 == 2 && isLeapYear)) { // Jan 1 is a Wednesday in a leap year
                        yearsWithW53[nextIndex++] = maxYear;
                    }
                    int nextJan1;
                    // In a normal year January 1 moves one weekday after 365 days and two after
                    // 366; 1582 lost 10 October days, so its successor's weekday is set directly
                    // instead.
                    if (maxYear == 1582) {
                        nextJan1 = 5;       // 1583-01-01 is a Saturday
                    }
                    else {
                        nextJan1 = (currentJan1+(isLeapYear ? 2 : 1))%7;
                    }
                    maxYear++;
                    currentJan1 = nextJan1;
                }
            }
            int index = nextIndex;      // count the years with W53 before the given year
            // Entries are ascending, so stepping back past every entry >= year leaves the count of
            // those before it.
            while (index > 0 && yearsWithW53[index-1] >= year) {
                index--;
            }
            return index;
        }
    }

    public static class DtMonth
    {
        private static final int STRING_LEN = 4+1+2;       // YYYY-MM
        /**
         * Encoding of 9999-12: (9999-1)*12+12.
         */
        private static final int MAX = 9999*12;
        public static final int DEFAULT = 0;

        private static void checkRange(long value)
        {
            int casted_value = (int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of DTMONTH range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static int parse(String value) // YYYY-MM
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                int l = Integer.parseInt(value);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 4:  legalFormat = value.charAt(i) == '-'; break;
                        default: legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into DTMONTH: illegal format");
            }
            try
            {
                int year = Integer.parseInt(value.substring(0, 4 ));
                if (year < 1 || year > 9999) {
                    throw new ConversionException(Integer.toString(year)+" out of years range 0001..9999");
                }
                int month = Integer.parseInt(value.substring(0+4+1 ));
                if (month < 1 || month > 12) {
                    throw new ConversionException(Integer.toString(month)+" out of months range 01..12");
                }
                // Months since 0001-01 plus the +1 offset; e.g. 2000-03 gives 1999*12+2+1 = 23991.
                return (year-1)*12+month-1+1;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into DTMONTH", ex);
            }
        }

        public static String toString(int value)
        {
            if (value == DEFAULT) {
                return "";
            }
            value = value-1;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            // A day of -1 makes appendYMD omit the day, giving YYYY-MM.
            appendYMD(sb, value/12+1, value%12+1, -1);
            return sb.toString();
        }
    }
    
    public static class TSecond // 00:00:00 .. 24:00:00
    {
        private static final int STRING_LEN = 2+1+2+1+2;   // hh:mm:ss
        /**
         * 86401 encodes 24:00:00, the latest time parse accepts.
         */
        private static final int MAX = UtcTypes.SECONDS_PER_DAY+1;
        public static final int DEFAULT = 0;

        private static void checkRange(long value)
        {
            int casted_value = (int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of TSECOND range ["+DEFAULT+", "+MAX+"].");
            }
        }
        
        public static int parse(String tseconds)
        {
            tseconds = tseconds.trim();
            if (tseconds.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                int l = Integer.parseInt(tseconds);
                if (l == 0) {
                    return l;
                }
            }
            catch (NumberFormatException e)
            {
            }
            boolean legalFormat = tseconds.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < tseconds.length() && legalFormat; i++) {
                    switch (i)
                    {
                        case 2: // fall through
                        case 5: legalFormat = tseconds.charAt(i) == ':'; break;

                        default:  legalFormat = Character.isDigit(tseconds.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+tseconds+" into TSECOND: illegal format");
            }
            try
            {
                int tsecond = parseHMS(tseconds, 0, true);
                // Hour 24 passes parseHMS with any minutes and seconds; this bound keeps only
                // 24:00:00.
                if (tsecond > 24*3600) {
                    throw new ConversionException("TSECOND out of range 00:00:00..24:00:00");
                }
                // Example: 01:00:00 gives 3600+1 = 3601.
                return tsecond+1;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+tseconds+" into TSECOND", ex);
            }
        }

        public static String toString(int value)
        {
            if (value == DEFAULT) {
                // An empty string, which parse maps back to DEFAULT.
                return "";
            }
            int tsecond = value-1;
            int sec = tsecond%3600;
            StringBuilder sb = new StringBuilder(8);
            appendHMS(sb, tsecond/3600, sec/60, sec%60);
            return sb.toString();
        }
    }

    public static class TMinute // 00:00 .. 24:00
    {
        private static final int STRING_LEN = 2+1+2;       // hh:mm
        /**
         * 1441 encodes 24:00, computed in floating point and cast to short.
         */
        private static final short MAX = (short)(24*60.+1);
        public static final short DEFAULT = 0;

        private static void checkRange(long value)
        {
            // Casting through int to short and comparing back rejects values that do not fit a
            // short.
            short casted_value = (short)(int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of TMINUTE range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static short parse(String value) // hh:mm
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                // Short.valueOf throws NumberFormatException for non-numeric text and for numbers
                // outside the short range, and both fall through to the format check.
                short s = Short.valueOf(value);
                if (s == 0) {
                    return s;
                }
            }
            catch (NumberFormatException e)
            {
            }
            
            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 2:  legalFormat = value.charAt(i) == ':'; break;
                        default: legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into TMINUTE: illegal format");
            }
            try
            {
                short tminute = (short)parseHMS(value, 0, false);
                // Hour 24 passes parseHMS with any minutes; this bound keeps only 24:00.
                if (tminute > 24*60) {
                    throw new ConversionException("TMINUTE out of range 00:00..24:00");
                }
                return (short)(tminute+1);
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into TMINUTE", ex);
            }
        }

        public static String toString(short value)
        {
            if (value == DEFAULT) {
                // DEFAULT prints the same text as value 1.
                return "00:00";
            }
            short tminute = (short)(value-1);
            StringBuilder sb = new StringBuilder(5);
            appendHMS(sb, tminute/60, tminute%60, -1);
            return sb.toString();
        }
    }

    public static class Cday    // calendar day, like MM-DD, calendar day 0 is "01-01"
    {
        private static final int STRING_LEN = 2+1+2;       // MM-DD
        private static final short MAX = 366;              // 12-31, counting 02-29
        public static final short DEFAULT = 0;

        private static void checkRange(long value)
        {
            short casted_value = (short)(int)value;
            if (casted_value != value || value < DEFAULT || value > MAX) {
                throw new ConversionException("Value "+value+" is out of CDAY range ["+DEFAULT+", "+MAX+"].");
            }
        }

        public static short parse(String value) // MM-DD, MM=01..12, DD=01..31 respecting days in month
        {
            value = value.trim();
            if (value.length() == 0) {
                return DEFAULT;
            }
            try // a plain 0 also denotes the default value
            {
                short s = Short.valueOf(value);
                if (s == 0) {
                    return s;
                }
            }
            catch (NumberFormatException e)
            {
            }

            boolean legalFormat = value.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; i++) {
                    switch (i)
                    {
                        case 2:  legalFormat = value.charAt(i) == '-'; break;
                        default: legalFormat = Character.isDigit(value.charAt(i)); break;
                    }
                }
            }
            if (!legalFormat) {
                throw new ConversionException("Cannot convert "+value+" into CDAY: illegal format");
            }
            try
            {
                short month = Short.parseShort(value.substring(0, 2));
                if (month < 1 || month > 12) {
                    throw new ConversionException("illegal month: "+month);
                }
                short cday = -1;    // 0 is default value, so start from -1  
                // Adds the lengths of the months before the given one, counting February as 29 in
                // every case.
                for (int i = 0; i < month-1; i++) {
                    cday += daysOfMonths[i];
                }
                short day = Short.parseShort(value.substring(0+2+1));
                if (day < 1 || day > daysOfMonths[month-1]) {
                    throw new ConversionException("illegal day for month "+month+": "+day);
                }
                // Example: 03-01 gives -1+31+29 = 59, then 59+1+1 = 61; 12-31 reaches MAX 366.
                cday += day+1;
                return cday;
            }
            catch (Exception ex)
            {
                throw new ConversionException("Cannot convert "+value+" into CDAY", ex);
            }
        }

        public static String toString(short value)
        {
            if (value == DEFAULT) {
                // DEFAULT prints the same text as value 1.
                return "01-01";
            }
            // Subtracts month lengths until the remainder fits a month; e.g. 61 becomes 60, then
            // 29 after January and 0 after February, giving March 1.
            short cday = (short)(value-1);
            int day = 0;
            int month = 1;
            for (int i = 0; i < daysOfMonths.length; i++) {
                if (cday < daysOfMonths[i]) {
                    day = cday+1;
                    break;
                }
                cday -= daysOfMonths[i];
                month++;
            }
            // day stays 0 when the value is above 366 and is not positive when the value is
            // negative, so both throw.
            if (day <= 0) {
                throw new ConversionException("cannot convert internal representation (short)"+cday+" into CDAY");
            }
            StringBuilder sb = new StringBuilder(STRING_LEN);
            if (month < 10) {
                sb.append('0');
            }
            sb.append(month);
            sb.append('-');
            if (day < 10) {
                sb.append('0');
            }
            sb.append(day);
            return sb.toString();
        }
    }

    /**
     * Julian rule (every fourth year) before 1582, Gregorian rule from 1582 on; e.g. 1500 is a
     * leap year, 1700 is not, 2000 is.
     */
    static private boolean IsLeapYear(int year)
    {
        boolean isLeapYear;
        if (year < 1582) {
            isLeapYear = ((year%4) == 0);
        }
        else {
            isLeapYear = (year%4) == 0 && (year%100) != 0 || (year%400) == 0;
        }
        return isLeapYear;
    }

    /**
     * Reads hh:mm or hh:mm:ss at offset and returns total seconds, or total minutes when
     * withSeconds is false. Hour 24 is accepted with any minutes and seconds, so each caller
     * applies its own upper bound.
     */
    static private int parseHMS(String value, int offset, boolean withSeconds)
    {
        int hours = Integer.parseInt(value.substring(offset, offset+2));
        if (hours < 0 || hours > 24) {
            throw new ConversionException(""+hours+" out of hours range 00..24");
        }
        int minutes = Integer.parseInt(value.substring(offset+2+1, offset+2+1+2));
        if (minutes < 0 || minutes > 59) {
            throw new ConversionException(""+minutes+" out of minutes range 00..59");
        }
        if (withSeconds) {
            int seconds = Integer.parseInt(value.substring(offset+2+1+2+1, offset+2+1+2+1+2));
            if (seconds < 0 || seconds > 59) {
                throw new ConversionException(""+seconds+" out of seconds range 00..59");
            }
            return hours*3600+minutes*60+seconds; 
        }
        return hours*60+minutes; 
    }
    
    private static class YMD
    {
        int year;   // starts with 1
        int month;  // starts with 1
        int day;    // starts with 1
    }
    /**
     * Reads year, month and day from positions 0..3, 5..6 and 8..9 without checking the
     * separators, which callers validate, and throws ConversionException for a year outside
     * 1..9999, a month outside 1..12, a day past the month's end (February by IsLeapYear) or a day
     * dropped in October 1582.
     */
    static private YMD parseYMD(String value)
    {
        YMD d = new YMD();
        d.year = Integer.parseInt(value.substring(0, 4));
        if (d.year < 1 || d.year > 9999) {
            throw new ConversionException(Integer.toString(d.year)+" out of years range 0001..9999");
        }
        d.month = Integer.parseInt(value.substring(0+4+1, 0+4+1+2));
        if (d.month < 1 || d.month > 12) {
            throw new ConversionException(Integer.toString(d.month)+" out of months range 01..12");
        }
        d.day = Integer.parseInt(value.substring(0+4+1+2+1, 0+4+1+2+1+2));
        int daysInMonth;
        if (d.month == 2) {
            daysInMonth = IsLeapYear(d.year) ? 29 : 28;
        }
        else {
            daysInMonth = daysOfMonths[d.month-1];
        }
        if (d.day < 1 || d.day > daysInMonth) {
            throw new ConversionException(Integer.toString(d.day)+" out of days range 01.."+daysInMonth);
        }
        if (d.year == 1582 && d.month == 10 && d.day > 4 && d.day < 15) { // days dropped by the Gregorian reform
            throw new ConversionException("this date does not exist due to introduction of Gregorian calendar (10 days were dropped: Oct 5 through Oct 14)");
        }
        return d;
    }

    /**
     * Returns days since 0001-01-01, with 0 for that day: whole previous years from
     * DaysInPreviousYears, then the months before this one, then the day of month. It lowers d.day
     * by 10 for 1582-10-15 and later in that month, changing the object passed in.
     */
    static private int YMDToInt(YMD d)
    {
        int dtday = 0;
        dtday = DaysInPreviousYears(d.year);
        for (int m = 0; m < d.month-1; m++) {
            // m is zero-based, so m == 1 is February and m == 9 in 1582 is the 21-day October.
            int thisMonthDays = m == 1 ? (IsLeapYear(d.year) ? 29 : 28) : (d.year == 1582 && m == 9 ? 21 : daysOfMonths[m]);
            dtday += thisMonthDays;
        }
        if (d.year == 1582 && d.month == 10 && d.day >= 15) { // skip the 10 dropped days
            d.day -= 10;
        }
        // Example: 0001-02-01 gives 0+31+1-1 = 31.
        dtday = dtday+d.day-1;
        return dtday;
    }

    /**
     * Inverse of YMDToInt: finds the year whose start is at or before dtday, then walks the months
     * with the same February and October 1582 rules.
     */
    static private YMD intToYMD(int dtday)
    {
        YMD d = new YMD();
        d.year = dtday/365+1;  // upper estimate, corrected below
        // Steps back from the estimate until the year starts at or before dtday, which leaves the
        // year containing it.
        while (d.year > 1 && DaysInPreviousYears(d.year) > dtday) {
            d.year--;
        }
        dtday -= DaysInPreviousYears(d.year);

        d.month = 0;  // zero-based while counting
        int daysInMonth = daysOfMonths[d.month];
        while (dtday >= daysInMonth) {
            dtday -= daysInMonth;
            d.month++;
            // Index 1 is February under the leap rule, and index 9 in 1582 is October with its 21
            // days.
            if (d.month == 1) {
                daysInMonth = (IsLeapYear(d.year) ? 29 : 28);
            }
            else if (d.year == 1582 && d.month == 9) {
                daysInMonth = 21;
            }
            else {
                daysInMonth = daysOfMonths[d.month];
            }
        }
        // Converts the zero-based month to 1..12; e.g. dtday 31 in year 1 passes January's 31
        // days, giving month 2, day 1.
        d.month++;
        d.day = dtday+1;
        if (d.year == 1582 && d.month == 10 && d.day > 4) { // skip the 10 dropped days
            d.day += 10;
        }
        return d;
    }

    /**
     * Counts days from 0001-01-01 to January 1 of currentYear: Julian years up to 1600 (36525 per
     * century, 1461 per four years), minus the 10 dropped days once 1582 is complete, then
     * Gregorian years after 1600 (146097 per 400 years, 36524 per century). E.g. year 5 gives 1461
     * and year 10000 gives 3652061.
     */
    static private int DaysInPreviousYears(int currentYear)
    {
        int lastYear = currentYear-1;
        // The Julian formula covers at most 1600 years; the only century year from 1583 to 1600 is
        // 1600, a leap year under both rules.
        int julianYears = lastYear > 1600 ? 1600 : lastYear;
        int r = julianYears%100;
        // r>>2 counts the leap years among the r years after the last full century, and r%4 the
        // remaining 365-day years.
        int days = julianYears/100*36525+(r >> 2)*1461+r%4*365;
        if (currentYear > 1582) {
            days -= 10; // Julian to Gregorian cut
        }
        if (lastYear > 1600) {
            int y = lastYear-1600;
            days += (y/400)*146097;
            y = y%400;
            r = y%100;
            days += y/100*36524+(r >> 2)*1461+r%4*365;
        }
        return days;
    }
    
    /**
     * Writes hh:mm zero-padded to two digits each and, when seconds is not negative, :ss as well.
     */
    private static void appendHMS(StringBuilder sb, int hours, int minutes, int seconds)
    {
        if (hours < 10) {
            sb.append('0');
        }
        sb.append(hours);
        sb.append(':');
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        if (seconds >= 0) {
            sb.append(':');
            if (seconds < 10) {
                sb.append('0');
            }
            sb.append(seconds);
        }
    }

    /**
     * Writes the year zero-padded to four digits, then -MM and, unless day is negative, -DD.
     */
    private static void appendYMD(StringBuilder sb, int year, int month, int day)
    {
        String yearS = String.valueOf(year);
        if (year < 1000) {
            sb.append("0000".substring(yearS.length()));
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
