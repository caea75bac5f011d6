/*
 * Parses the attribute list of one structure definition from the JSON stream into record metadata
 * and registers that metadata in the repository cache. read creates the metadata and resets the
 * nesting type. readStructureAttributes then consumes comma-prefixed name/value pairs until
 * another character appears. setField turns one parsed field into a metadata entry, resolving
 * structure fields of nesting type 1 from the cache.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

class JSonStructureReader extends JSonContainerReader
{
  /**
   * Metadata under construction; each call to read replaces it.
   */
  DefaultRecordMetaData md;
  /**
   * -1 means the nesting type has not been read yet, which blocks reading fields.
   */
  int nestingType;

  JSonStructureReader(JSonParser parser)
  {
    super(parser);
  }

  JSonStructureReader read(String name) throws IOException
  {
    md = (DefaultRecordMetaData)JCo.createRecordMetaData(name);
    // Reset so that a value left over from an earlier read cannot satisfy the check before
    // "fields".
    nestingType = -1;
    readStructureAttributes();
    // Cached only after all attributes are read, so later structures of nesting type 1 can resolve
    // this one by name.
    rep.addRecordMetaDataToCache(md);
    return this;
  }

  void readStructureAttributes() throws IOException
  {
    // Lengths stay 0 when their attributes are absent.
    int nucLen = 0;
    int ucLen = 0;
    for(;;)
    {
      // Each attribute must be preceded by a comma; any other character ends the attribute list.
      int token = parser.nextNonBlankChar();
      if(token==',')
      {
        String attribute = parser.nextString();
        parser.assertChar(':');
        if("nestingType".equals(attribute))
        {
          nestingType = parser.nextIntOrIntString();
        }
        else if("nucLength".equals(attribute))
        {
          nucLen = parser.nextIntOrIntString();
        }
        else if("ucLength".equals(attribute))
        {
          ucLen = parser.nextIntOrIntString();
        }
        else if("fields".equals(attribute))
        {
          // "nestingType" must come before "fields" in the input, because setField branches on it.
          if(nestingType==-1)
          {
            throw new JCoRepositorySerializationException("Missing attribute \"nestingType\" for structure "+md.getName());
          }
          readFields();
        }
        else
        {
          throw new JCoRepositorySerializationException("Unknown attribute \""+attribute+"\" for structure "+md.getName(), parser);
        }
      }
      else
      {
        break;
      }
    }
    // Set after the loop, so nucLength and ucLength may appear in any order, even after "fields".
    md.setRecordLength(nucLen, ucLen);
    if(nestingType==1)
    {
      md.markAsNestedType1Structure();
    }
    // Pushes the terminating character back so the caller can consume it.
    parser.undo();
  }

  void setField(Field f)
  {
    // -1 marks an offset that was not supplied; both offsets are required.
    if(f.ucOffset==-1 || f.nucOffset==-1)
    {
      throw new JCoRepositorySerializationException("Missing offsets for field "+f.name+" of structure "+md.getName());
    }
    int type = AbstractMetaData.getJCOType(f.type);
    // nested type 1 structures reference their structure fields' metadata directly
    if(nestingType==1 && type==17)
    {
      // The referenced structure must already be cached by an earlier read, otherwise error 190 is
      // raised.
      JCoRecordMetaData struct = rep.getRecordMetaDataFromCache(f.ddicName);
      if(struct==null)
      {
        throw new JCoRuntimeException(190, "Unable to resolve "+f.ddicName);
      }
      md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, struct, null);
    }
    else
    {
      md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, f.ddicName, null);
    }
  }

}
