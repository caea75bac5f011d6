package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over cached metadata of a repository by name and writes it as one JSON array. hasNext
 * looks up the next entry and keeps it in next; names that are no longer cached are skipped.
 */
abstract class CacheIterator<T> implements Iterator<T> {

  BasicRepository rep;
  String[] names;
  int idx = 0;
  T next = null;
  private final String jsonName;

  CacheIterator(BasicRepository rep, String[] names, String jsonName) {
    this.rep = rep;
    this.names = names == null ? new String[0] : names;
    this.jsonName = jsonName;
  }

  public T next() {
    if (!hasNext())
      throw new NoSuchElementException();
    T result = next;
    next = null;
    return result;
  }

  /**
   * Writes ,"jsonName":[ ... ] with one element per remaining entry, each on its own line. An
   * empty cache gives an empty array.
   */
  void write(JSonWriter writer) throws IOException {
    writer.write(',');
    writer.writeLine();
    writer.writeQuoted(jsonName);
    writer.write(':');
    writer.write('[');
    boolean first = true;
    while (hasNext()) {
      T metaData = next();
      if (first)
        first = false;
      else
        writer.write(',');
      writer.writeLine();
      writeMetaData(metaData, writer);
    }
    writer.write(']');
  }

  abstract void writeMetaData(T metaData, JSonWriter writer) throws IOException;
}
