/*
 * Walks the cached record metadata for a list of names and yields nested record types depth-first
 * before the record that contains them. Subclasses choose through isWanted which records are
 * yielded. They can remember the ones already handled with markAsProcessed and isProcessed.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.util.ArrayList;
import java.util.List;

abstract class RecordCacheIterator extends CacheIterator<DefaultRecordMetaData>
{
  /**
   * Position in names of the next top-level record to examine.
   */
  private int fromIdx = 0;
  private List<String> processed = new ArrayList<String>(100);

  RecordCacheIterator(BasicRepository rep, String[] names, String jsonName)
  {
    super(rep, names, jsonName);
  }

  public boolean hasNext()
  {
    // A record found by an earlier call is still pending, so no rescan happens.
    if(next!=null)
    {
      return true;
    }
    while(fromIdx<names.length)
    {
      if(checkNested(rep.getRecordMetaDataFromCache(names[fromIdx])))
      {
        return true;
      }
      // fromIdx advances only when a name yields nothing, so a name that produced a record is
      // examined again on the next call.
      idx = fromIdx++;
    }
    return false;
  }

  private boolean checkNested(DefaultRecordMetaData md)
  {
    // Table and structure fields are searched first, so a wanted nested type is returned before
    // its container.
    for(int i=0; i<md.getFieldCount(); i++)
    {
      if(md.isTable(i) || md.isStructure(i))
      {
        String nestedMdName = md.getRecordTypeName(i);
        DefaultRecordMetaData nestedMd = rep.getRecordMetaDataFromCache(nestedMdName);
        if(nestedMd==null)
        {
          throw new JCoRuntimeException(190, "Unable to resolve "+nestedMdName);
        }
        if(checkNested(nestedMd))
        {
          return true;
        }
      }
    }
    // Reached only when no nested type was wanted.
    if(isWanted(md))
    {
      next = md;
      return true;
    }
    return false;
  }

  boolean isProcessed(String name)
  {
    return processed.contains(name);
  }

  void markAsProcessed(String name)
  {
    processed.add(name);
  }

  abstract boolean isWanted(DefaultRecordMetaData md);

}
