/*
 * Yields each cached record type that is not a vector, keyed by its line type or else its name,
 * and writes each one through the JSON structure writer.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

class StructureCacheIterator extends RecordCacheIterator {

  StructureCacheIterator(BasicRepository rep) {
    super(rep, rep.getCachedRecordMetaDataNames(), "structures");
  }
  
  boolean isWanted(DefaultRecordMetaData md) {
    return !JSonRepoConsts.isVector(md) && !isProcessed(getStructName(md));
  }

  private String getStructName(DefaultRecordMetaData md) {
    String structName = md.getLineType();
    return structName != null ? structName : md.getName();
  }
  
  public DefaultRecordMetaData next() {
    DefaultRecordMetaData next = super.next();
    // Marking the name makes isWanted reject it afterwards, so a type nested in several records is
    // yielded once.
    markAsProcessed(getStructName(next));
    return next;
  }

  void writeMetaData(DefaultRecordMetaData type, JSonWriter writer) throws IOException {
    new JSonStructureWriter(writer).writeMetaData(type);
  }
  
}
