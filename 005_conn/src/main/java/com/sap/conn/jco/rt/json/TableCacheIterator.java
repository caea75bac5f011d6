/*
 * Walks the repository's cached record metadata names and yields each table type, meaning metadata
 * with a line type, that has not been processed yet. Each one is written in table form through
 * JSonStructureWriter.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

/**
 * Iterates over the cached table types, i.e. the record metadata with a line type.
 */
class TableCacheIterator extends RecordCacheIterator {

  TableCacheIterator(BasicRepository rep) {
    super(rep, rep.getCachedRecordMetaDataNames(), "tables");
  }

  boolean isWanted(DefaultRecordMetaData md) {
    return md.getLineType() != null && !isProcessed(md.getName());
  }

  public DefaultRecordMetaData next() {
    DefaultRecordMetaData next = super.next();
    // Marking by name here keeps isWanted from accepting the same table type twice.
    markAsProcessed(next.getName());
    return next;
  }

  void writeMetaData(DefaultRecordMetaData type, JSonWriter writer) throws IOException {
    new JSonStructureWriter(writer).writeTableMetaData(type);
  }
}
