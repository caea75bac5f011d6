/*
 * Walks the names of the cached class metadata through the base iterator and writes each entry
 * found with a JSonClassMetaDataWriter into the JSON array named classes.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;

/**
 * Iterates over the cached ABAP class metadata.
 */
class ClassCacheIterator extends CacheIterator<DefaultClassMetaData> {

  ClassCacheIterator(BasicRepository rep) {
    super(rep, rep.getCachedClassMetaDataNames(), "classes");
  }

  public boolean hasNext() {
    // idx moves past names whose lookup returns null, so one call may skip several names; a
    // pending next is kept until next() takes it.
    while (next == null && idx < names.length)
      next = rep.getClassMetaDataFromCache(names[idx++]);
    return next != null;
  }

  void writeMetaData(DefaultClassMetaData md, JSonWriter writer) throws IOException {
    new JSonClassMetaDataWriter(writer).writeMetaData(md);
  }
}
