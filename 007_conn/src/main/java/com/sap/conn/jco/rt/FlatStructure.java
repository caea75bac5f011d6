/*
 * Converts a DefaultStructure to and from a flat byte buffer, driven by the structure's record
 * metadata and a Converter. getBytes lays fields out with the send codepage's offset and length
 * tables, and setBytes reads them with the receive codepage's tables. In each direction, the
 * field's metadata type code picks the converter routine. The converter must be set, through
 * setConverter or the five-argument constructor, before any byte method runs, because the other
 * constructors pass null.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

public class FlatStructure extends StructureParameter implements SerializationAware 
{
  DefaultStructure structure;
  /**
   * The converter's sendCodepageType and receiveCodepageType pick which row of the metadata
   * offset, length and tabLength tables applies.
   */
  Converter converter;
  
  /**
   * Casts to DefaultStructure, so any other JCoStructure implementation fails with
   * ClassCastException. Index 0 into a fresh one-byte flag array gives this parameter its own
   * flag.
   */
  protected FlatStructure(JCoStructure structure, String name) 
  {
    this((DefaultStructure)structure, name, 0, new byte[1]);
  }

  protected FlatStructure(DefaultStructure structure, String name) 
  {
    this(structure, name, 0, new byte[1]);
  }
    
  public FlatStructure(DefaultStructure structure, String name, int index, byte[] flags) 
  {
    this(structure, name, null, index, flags);
  }
  
  /**
   * The flags array and index go to the superclass. setBytes later clears bit 0 of flags[index].
   */
  protected FlatStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags)
  {     
    super(name, index, flags);
    this.structure = structure;
    this.converter = converter;
  }
  
  public void setConverter(Converter converter) 
  {
    this.converter = converter;
  }

  @Override
  public int getType() 
  {
    return 17;
  }
  /**
   * The buffer size is the send-codepage tabLength. Each field is written at its own offset and
   * length from the send tables, and fields with a type code absent from the switch keep their
   * zero bytes.
   */
  @Override  
  public byte[] getBytes() 
  {
    DefaultRecordMetaData metaData = (DefaultRecordMetaData) structure.metaData;
    byte[] ret = new byte[metaData.tabLength[converter.sendCodepageType]];
    
    // field type codes are dispatched to the matching converter method
    int i;
    for(i = 0; i < metaData.numFields; i++) 
    {
      switch(metaData.type[i]) 
      {
        case 0:
        case 1:
        case 3:
        case 6:
          converter.decodeChar(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 2:
        case 4:
          converter.decodeBinary(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 7:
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
          converter.decodeNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
        case 23:
        case 24:
          converter.decodeDecNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
          break;
      }
    }
    // After the loop, i equals numFields, so the decrement points at the last field. Example: if
    // the last field has offset 20 and length 10 and the buffer is 32 bytes, bytes 30–31 are
    // padded with spaces for type 0 or zeros for type 6, and stay zero for any other type.
    i--;
    int padOffset = metaData.offset[converter.sendCodepageType][i] + metaData.length[converter.sendCodepageType][i]; 
    if(padOffset < ret.length) 
    {
      switch(metaData.type[i]) 
      {
        case 0:
          converter.padSpaces(ret, padOffset);
          break;
        case 6:
          converter.padZeros(ret, padOffset);        
          break;
      }
    }
    return ret; 
  }
  
  /**
   * The structure's buffer is ensured before any field is written. numFields comes from the
   * metadata for the received length in the receive codepage, so it can be smaller than the total
   * field count when less data arrives.
   */
  @Override
  public void setBytes(byte[] rfcBytes) 
  {
    structure.ensureBufferCapacity();

    DefaultRecordMetaData metaData = (DefaultRecordMetaData) structure.metaData;
    int numFields = metaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
    
    int i;
    for(i = 0; i < numFields; i++) 
    {
      switch(metaData.type[i]) 
      {
      case 0:
      case 1:
      case 3:
        converter.encodeChar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break; 
      case 2:
      case 4:
        converter.encodeBinary(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break; 
      case 6:
        converter.encodeNumchar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      case 7:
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
        converter.encodeNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      case 23:
      case 24:
        converter.encodeDecNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      }
      // Each field the loop visits is marked initialized, including fields whose type code matched
      // no converter call.
      structure.setInitialized(i);
    }

    // a trailing field may have been sent only partially
    if(i < metaData.numFields) 
    {
      // Only the one field after the converted ones is considered, and only when its offset falls
      // inside the received bytes. Example: with fields at offsets 0 (length 10) and 10 (length
      // 20), 15 received bytes, and computeFieldNumber returning 1, field 1 is converted with its
      // full declared length of 20. Only types 0, 4 and 6 are converted here, although the field
      // is marked initialized either way, and later fields stay untouched.
      int offset = metaData.offset[converter.receiveCodepageType][i];
      if(offset < rfcBytes.length) 
      {
        switch(metaData.type[i]) 
        {
          case 0:
            converter.encodeChar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          case 4:
            converter.encodeBinary(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;  
          case 6:
            converter.encodeNumchar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
        }
        structure.setInitialized(i);
      } 
    }
    // Clears bit 0 of this parameter's flag byte once the data is filled in, and keeps the other
    // bits.
    flags[index] &= ~1;
  }

  /**
   * Matches the buffer length that getBytes allocates.
   */
  @Override
  public int getNumBytes() 
  {
    return ((DefaultRecordMetaData) structure.metaData).tabLength[converter.sendCodepageType];
  }

  public DefaultStructure getStructure() 
  {
    return structure;
  }
  
  /**
   * The metadata is read from the structure on every call, so the new structure's layout applies
   * from the next conversion on.
   */
  void setStructure(DefaultStructure structure) 
  {
    this.structure = structure;
  }

  @Override
  public void accept(SerializationAwareVisitor v) throws RfcGetException 
  {
    v.visit(this);
  }  
}
