/*
 * Adapts one slot of a DefaultParameterList, chosen by index, to the RFC parameter interface by
 * turning its value into a byte array and back. Name, type and length come from the list's
 * metaData arrays, with the length row picked by the converter's sendCodepageType. Types 29 and 30
 * instead keep an object in odata at metaData.oindex[index] and record their size in numBytes.
 * Both setBytes and getParameterRecord clear the lowest flag bit of the list's entry for this
 * index.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Parameter implements IRfcParameter, BasXMLAware, SerializationAware {
    
    DefaultParameterList parameterList;
    int index;
    Converter converter;
    /**
     * Byte count used only for types 29 and 30; getBytes, setBytes and setNumBytes update it.
     */
    int numBytes;
    boolean active;
    
    public Parameter(DefaultParameterList parameterList, int index, Converter converter) {
        this.parameterList = parameterList;
        this.index = index;
        this.converter = converter;
        numBytes = 0;
    }
    
    /**
     * Replacing the converter can change the lengths that getBytes and getNumBytes use, because
     * they index metaData.length by its sendCodepageType.
     */
    public void setConverter(Converter converter) {
        this.converter = converter;
    }
    
    public String getName() {
        return parameterList.metaData.name[index];
    }
    
    public int getType() {
        return parameterList.metaData.type[index];
    }
    
    /**
     * Fixed-length types get a new array of the metadata length, which the converter fills; type 6
     * is read with the character decoder. Any type not listed yields an empty array and leaves
     * numBytes unchanged.
     */
    public byte[] getBytes() {
        byte[] ret = null;
        switch(parameterList.metaData.type[index]) {
        case 0:
        case 1:
        case 3:
        case 6:
            {
                int length = parameterList.metaData.length[converter.sendCodepageType][index];
                ret = new byte[length];
                converter.decodeChar(parameterList, ret, index, 0, length);
                break;
            }
        case 2:
        case 4:
            {
                int length = parameterList.metaData.length[converter.sendCodepageType][index];
                ret = new byte[length];
                converter.decodeBinary(parameterList, ret, index, 0, length);
                break;
            }
        case 7:
        case 8:
        case 9:
        case 10:
        case 40:
            {
                int length = parameterList.metaData.length[converter.sendCodepageType][index];
                ret = new byte[length];
                converter.decodeNumber(parameterList, ret, index, 0, length);
                break;
            }
        case 23:
        case 24:
            {
                int length = parameterList.metaData.length[converter.sendCodepageType][index];
                ret = new byte[length];
                converter.decodeDecNumber(parameterList, ret, index, 0, length);
                break;
            }
        // Type 29 is a string sent as UTF-8 plus a trailing zero byte: "ab" gives 61 62 00 and
        // numBytes 3, and null gives a single zero byte.
        case 29:
            try {
                String value = (String)parameterList.odata[parameterList.metaData.oindex[index]];
                if(value == null) {
                    ret = new byte[1];
                } else {
                    byte[] temp = value.getBytes("UTF-8");
                    ret = new byte[temp.length + 1];
                    System.arraycopy(temp, 0, ret, 0, temp.length);
                }
                numBytes = ret.length;
            } catch(UnsupportedEncodingException ex) {
                // should not happen
            }
            break;
        case 30:
            // The stored array is returned as is, not copied; null becomes an empty array with
            // numBytes 0.
            ret = (byte[])parameterList.odata[parameterList.metaData.oindex[index]];
            if(ret == null) {
                ret = new byte[0];
            }
            numBytes = ret.length;
            break;
        default:
            ret = new byte[0];
        }

        return ret;
    }
    
    /**
     * Writes rfcBytes into the list slot through the converter for the parameter's type; unlike
     * getBytes, type 6 goes through encodeNumchar.
     */
    public void setBytes(byte[] rfcBytes) {
        switch(parameterList.metaData.type[index]) {
        case 0:
        case 1:
        case 3:
            converter.encodeChar(parameterList, rfcBytes, index, 0, rfcBytes.length);
            break;
        case 2:
        case 4:
            converter.encodeBinary(parameterList, rfcBytes, index, 0, rfcBytes.length);
            break;
        case 6:
            converter.encodeNumchar(parameterList, rfcBytes, index, 0, rfcBytes.length);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 40:
            converter.encodeNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
            break;
        case 23:
        case 24:
            converter.encodeDecNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
            break;
        case 29:
            try {
                // Treats the last byte as the terminator that getBytes adds and drops it, so
                // rfcBytes must hold at least one byte; 61 62 00 stores "ab" and sets numBytes to
                // 3.
                parameterList.odata[parameterList.metaData.oindex[index]] = new String(rfcBytes, 0, rfcBytes.length-1, "UTF-8");
                numBytes = rfcBytes.length;
            } catch(UnsupportedEncodingException ex) {
                // should not happen
            }
            break;
        case 30:
            // The caller's array is stored by reference, so later changes to it alter the
            // parameter value.
            parameterList.odata[parameterList.metaData.oindex[index]] = rfcBytes;
            numBytes = rfcBytes.length;
            break;
        }
        // Runs for every type, including types that have no conversion case above.
        parameterList.flags[index] &= ~1;
    }
    
    /**
     * Types 29 and 30 report the size last recorded in numBytes, which stays 0 until getBytes,
     * setBytes or setNumBytes sets it. All other types report the metadata length for the current
     * send codepage type.
     */
    public int getNumBytes() {
        switch(parameterList.metaData.type[index]) {
        case 29:
        case 30:
            return numBytes;
        default:
            return parameterList.metaData.length[converter.sendCodepageType][index];
        }
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive() {
        active = true;
    }

    public int getIndex() {
        return index;
    }
    
    public AbstractRecord getParameterRecord() {
        // clear bit 1 of this field's flags
        parameterList.flags[index] &= ~1;
        return parameterList;
    }

    public void writebASXML(BasXMLWriter writer) throws IOException {
        writer.encode(parameterList, index);
    }

    public DefaultParameterList getParameterList() {
        return parameterList;
    }

    public void setNumBytes(int numBytes) {
        this.numBytes = numBytes;
    }

    public void accept(SerializationAwareVisitor v) throws RfcGetException {
        v.visit(this);
    }
}
