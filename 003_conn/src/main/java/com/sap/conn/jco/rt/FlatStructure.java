/*
 * Converts a DefaultStructure to and from the flat byte layout of its record metadata, in which
 * each field has an offset and length per codepage type. getBytes reads the structure into a new
 * buffer using the converter's send codepage type. setBytes writes a received buffer into the
 * structure using the receive codepage type. Both pick a converter method for each field by its
 * type code. The converter must be set, through the five-argument constructor or setConverter,
 * before getBytes, setBytes or getNumBytes are called, since all three dereference it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.rfc.api.BasXMLAware;

import java.io.IOException;

public class FlatStructure extends StructureParameter implements BasXMLAware {
  
  DefaultStructure structure;
  Converter converter;
  
  /**
   * The two-argument constructors give the parameter its own one-element flags array at index 0
   * and leave the converter null.
   */
  protected FlatStructure(JCoStructure structure, String name) {
    this((DefaultStructure) structure, name, 0, new byte[1]);
  }

  protected FlatStructure(DefaultStructure structure, String name) {
    this(structure, name, 0, new byte[1]);
  }
  
  public FlatStructure(DefaultStructure structure, String name, int index, byte[] flags) {
    this(structure, name, null, index, flags);
  }

  protected FlatStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags) {
    super(name, index, flags);
    this.structure = structure;
    this.converter = converter;
  }
  
  public void setConverter(Converter converter) {
    this.converter = converter;
  }

  public int getType() {
    return 17;
  }

  public byte[] getBytes() {
    DefaultRecordMetaData metaData = (DefaultRecordMetaData) structure.metaData;
    // The buffer length is the record's total length for the send codepage type, the same value
    // getNumBytes returns.
    byte[] ret = new byte[metaData.tabLength[converter.sendCodepageType]];
    int i;
    for (i = 0; i < metaData.numFields; i++) {
      // A type code with no case here is not written, so its bytes stay zero in the newly
      // allocated buffer.
      switch(metaData.type[i]) {
        case 0 :
        case 1 :
        case 3 :
        case 6 :
          converter.decodeChar(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 2 :
        case 4 :
          converter.decodeBinary(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 7 :
        case 8 :
        case 9 :
        case 10 :
        case 40 :
        case 51 :
          converter.decodeNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 23 :
        case 24 :
          converter.decodeDecNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
      }
    }
    // After the loop i equals numFields, so the decrement selects the last field.
    i--;
    // Bytes after the last field are padded only for two type codes. Example: a last field at
    // offset 10 with length 4 and a table length of 16 gives padOffset 14, so bytes 14 and 15 are
    // filled with spaces or zeros.
    int padOffset = metaData.offset[converter.sendCodepageType][i] + metaData.length[converter.sendCodepageType][i];
    if (padOffset < ret.length) {
      switch(metaData.type[i]) {
        case 0 :
          converter.padSpaces(ret, padOffset);
          break;
        case 6 :
          converter.padZeros(ret, padOffset);
          break;
      }
    }
    return ret;
  }

  public void setBytes(byte[] rfcBytes) {
    structure.ensureBufferCapacity();
    DefaultRecordMetaData metaData = (DefaultRecordMetaData) structure.metaData;
    // The field count is derived from the received length, so a shorter buffer fills only as many
    // leading fields as computeFieldNumber reports.
    int numFields = metaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
    int i;
    for (i = 0; i < numFields; i++) {
      switch(metaData.type[i]) {
        case 0 :
        case 1 :
        case 3 :
          converter.encodeChar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
          break;
        case 2 :
        case 4 :
          converter.encodeBinary(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
          break;
        // getBytes handles this type code with decodeChar, but reading it back uses encodeNumchar.
        case 6 :
          converter.encodeNumchar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
          break;
        case 7 :
        case 8 :
        case 9 :
        case 10 :
        case 40 :
        case 51 :
          converter.encodeNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
          break;
        case 23 :
        case 24 :
          converter.encodeDecNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
          break;
      }
      // Clears the lowest flag bit of every field that was written.
      structure.flags[i] &= ~1;
    }
    // handle short fields:
    if (i < metaData.numFields) {
      int offset = metaData.offset[converter.receiveCodepageType][i];
      if (offset < rfcBytes.length) {
        switch(metaData.type[i]) {
          case 0 :
            converter.encodeChar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          case 4 :
            converter.encodeBinary(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          case 6 :
            converter.encodeNumchar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
        }
        structure.flags[i] &= ~1;
      }
    }
    // Clears this parameter's own flag bit once the structure has been filled.
    flags[index] &= ~1;
  }

  public int getNumBytes() {
    return ((DefaultRecordMetaData) structure.metaData).tabLength[converter.sendCodepageType];
  }

  public DefaultStructure getStructure() {
    return structure;
  }
  
  void setStructure(DefaultStructure structure) {
    this.structure = structure;
  }

  public AbstractRecord getParameterRecord() {
    // Handing out the record clears the same parameter flag bit that setBytes clears.
    flags[index] &= ~1;
    return structure;
  }

  public void writebASXML(BasXMLWriter writer) throws IOException {
    writer.encode(structure, name);
  }
  
}
