/*
 * Walks the names of the cached function templates through the base iterator and writes each
 * template found with a JSonFunctionTemplateWriter into the JSON array named functions.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;

/**
 * Iterates over the cached function templates.
 */
class FunctionCacheIterator extends CacheIterator<JCoFunctionTemplate> {

  FunctionCacheIterator(BasicRepository rep) {
    super(rep, rep.getCachedFunctionTemplateNames(), "functions");
  }

  public boolean hasNext() {
    // idx moves past names no longer cached. If names holds three entries and the first is gone,
    // one call reads two names and stops at the second.
    while (next == null && idx < names.length)
      next = rep.getFunctionTemplateFromCache(names[idx++]);
    return next != null;
  }

  void writeMetaData(JCoFunctionTemplate template, JSonWriter writer) throws IOException {
    new JSonFunctionTemplateWriter(writer).writeMetaData(template);
  }
}
