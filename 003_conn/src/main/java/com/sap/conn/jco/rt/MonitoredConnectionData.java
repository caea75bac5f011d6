/*
 * Holds a snapshot of one monitored RFC connection and serves it through the JCoConnectionData
 * getters, which are plain field reads plus a few formatting helpers. The fields are
 * package-private, so code in this package fills them directly and cleanUp resets them. The
 * getters neither copy nor check anything. The state field is a bit set that getStateAsString
 * turns into a label, and lastTimestamp is a millisecond time that
 * getLastActivityTimestampAsString formats through a Calendar the caller supplies.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.util.Codecs;

import java.util.Calendar;

public class MonitoredConnectionData implements JCoConnectionData {
    
    static final String SERVER = "SERVER (conn)";
    static final String CLIENT = "CLIENT (conn)";

    static final String ACTIVE = "ACTIVE";
    static final String INACTIVE = "IDLE";
    static final String ACTIVE_STATEFUL = ACTIVE + '|' + "STATEFUL";
    static final String INACTIVE_STATEFUL = INACTIVE + '|' + "STATEFUL";
    
    
    String abapClient;
    String abapHost;
    String abapNr;
    String abapSID;
    String abapUser;
    String abapLanguage;
    String application;
    String connType;
    String convId;
    byte[] dsrPassport;
    String function;
    String group;
    String sessionId;
    /**
     * Bit set in which value 1 marks the connection active and value 2 marks it stateful;
     * getStateAsString looks only at these two bits.
     */
    int state;
    /**
     * Milliseconds since the epoch, as passed to Calendar.setTimeInMillis when formatting.
     */
    long lastTimestamp;
    long threadId;
    String threadName;
    long rfcHandle;  

    public String getAbapClient() {
        return abapClient;
    }

    public String getAbapHost() {
        return abapHost;
    }

    public String getAbapSystemNumber() {
        return abapNr;
    }
    
    public String getSystemID() {
        return abapSID;
    }

    public String getAbapUser() {
        return abapUser;
    }

    public String getAbapLanguage() {
        return abapLanguage;
    }

    public String getApplicationName() {
        return application;
    }

    public String getConnectionType() {
        return connType;
    }

    public String getConvId() {
        return convId;
    }
    
    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this object.
     */
    public byte[] getDSRPassport() {
        return dsrPassport;
    }

    public String getFunctionModuleName() {
        return function;
    }

    public String getGroupName() {
        return group;
    }

    public String getProtocol() {
        return "RFC";
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public int getState() {
        return state;
    }
    
    public long getLastActivityTimestamp() {
        return lastTimestamp;
    }

    public long getThreadId() {
        return threadId;
    }
    
    public String getThreadName() {
        return threadName;
    }
    
    public long getConnectionHandle() {
        return rfcHandle;
    }

    /**
     * Sets each field assigned below back to null or zero.
     */
    void cleanUp() {
        abapClient = null;
        abapHost = null;
        abapSID = null;
        abapUser = null;
        application = null;
        connType = null;
        convId = null;
        dsrPassport = null;
        function = null;
        group = null;
        sessionId = null;
        state = 0;
        lastTimestamp = 0L;
        threadId = 0L;
        threadName = null;
        rfcHandle = 0L;
    }
    
    /**
     * Picks one of four labels from the two low state bits and ignores any other bits; for
     * example, state 3 gives ACTIVE|STATEFUL, 2 gives IDLE|STATEFUL and 0 gives IDLE.
     */
    public String getStateAsString() {
        if((state & 1) != 0) {
            if((state & 2) != 0)
                return ACTIVE_STATEFUL;
            else
                return ACTIVE;
        } else {
            if((state & 2) != 0)
                return INACTIVE_STATEFUL;
            else
                return INACTIVE;
        }
    }
    
    /**
     * Returns the passport encoded by Codecs.Hex, or an empty string when no passport is set.
     */
    public String getDSRPassportAsString() {
        if(dsrPassport != null)
            return Codecs.Hex.encode(dsrPassport);
        else
            return "";
    }

    /**
     * Formats lastTimestamp as year-month-day|hour:minute:second.millis in the time zone of cal,
     * with two-digit fields and three-digit milliseconds. Because cal is overwritten with the
     * timestamp, a Calendar shared between threads needs outside locking. With a UTC calendar, 0
     * gives 1970-01-01|00:00:00.000.
     */
    public String getLastActivityTimestampAsString(Calendar cal) {

        cal.setTimeInMillis(lastTimestamp);

        StringBuilder sb = new StringBuilder();
        int part;

        sb.append(cal.get(Calendar.YEAR)).append('-');

        // Calendar.MONTH counts from zero, so January (0) is printed as 01.
        part = cal.get(Calendar.MONTH) + 1;
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part).append('-');

        part = cal.get(Calendar.DAY_OF_MONTH);
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part).append('|');

        part = cal.get(Calendar.HOUR_OF_DAY);
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part).append(':');

        part = cal.get(Calendar.MINUTE);
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part).append(':');

        part = cal.get(Calendar.SECOND);
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part).append('.');

        part = cal.get(Calendar.MILLISECOND);
        // These two checks pad milliseconds to three digits: 7 becomes 007 and 45 becomes 045.
        if(part < 100) {
            sb.append('0');
        }
        if(part < 10) {
            sb.append('0');
        }
        sb.append(part);
        
        return sb.toString();
    }
    
    public String getThreadIdAsString() {
        return String.valueOf(threadId);
    }
    
    public String getConnectionHandleAsString() {
        return String.valueOf(rfcHandle);
    }
}
