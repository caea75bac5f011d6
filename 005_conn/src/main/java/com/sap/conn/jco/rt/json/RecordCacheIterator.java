/*
 * Walks the cached record metadata names and yields, depth first, each wanted record type, with
 * its nested structure and table types ahead of the records that contain them. The subclass
 * decides what is wanted through isWanted, and it can use markAsProcessed so that a name is
 * yielded once.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.util.ArrayList;
import java.util.List;

abstract class RecordCacheIterator extends CacheIterator<DefaultRecordMetaData> {

  private int fromIdx = 0;
  private List<String> processed = new ArrayList<String>(100);
  
  RecordCacheIterator(BasicRepository rep, String[] names, String jsonName) {
    super(rep, names, jsonName);
  }

  public boolean hasNext() {

    // A record that an earlier search found and left in next is reported without searching again.
    if (next != null)
      return true;

    // fromIdx moves past a top-level name only when nothing under it is wanted. A record whose
    // nested types are yielded one by one is therefore searched again on each call.
    while (fromIdx < names.length) {
      if (checkNested(rep.getRecordMetaDataFromCache(names[fromIdx])))
        return true;
      else
        idx = fromIdx++;
    }

    return false;

  }

  private boolean checkNested(DefaultRecordMetaData md) {

    // depth-first search of 'wanted' MDs via 'isWanted'
    // results are ordered in a way that required MDs appear before dependant MDs
    for (int i = 0; i < md.getFieldCount(); i++) {
      // Only table and structure fields refer to another record type.
      if (md.isTable(i) || md.isStructure(i)) {
        String nestedMdName = md.getRecordTypeName(i);
        DefaultRecordMetaData nestedMd = rep.getRecordMetaDataFromCache(nestedMdName);
        // A nested type that is missing from the cache stops the walk with error 190.
        if (nestedMd == null)
          throw new JCoRuntimeException(190, "Unable to resolve " + nestedMdName);
        if (checkNested(nestedMd))
          return true;
      }
    }

    // The record is tested after its fields, so its nested types come out first.
    if (isWanted(md)) {
      next = md;
      return true;
    }

    return false;
    
  }
  
  boolean isProcessed(String name) {
    return processed.contains(name);
  }
  
  void markAsProcessed(String name) {
    processed.add(name);
  }
  
  abstract boolean isWanted(DefaultRecordMetaData md);
  
}
