/*
 * Serializes a repository as one JSON object. It writes an optional name, format 1.0 and the
 * Unicode flag, then the structures, tables, classes and functions, each through its own cache
 * iterator.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.io.Writer;

public class RepWriter {

  private static final String FORMAT_VERSION = "1.0";
  private BasicRepository repo;

  public RepWriter(BasicRepository repo) {
    this.repo = repo;
  }

  void write(JSonWriter writer) throws IOException {
    
    writer.write('{');

    // The name pair and its comma are written only when the repository has a name, so format opens
    // the object otherwise.
    if (repo.getName() != null) {
      writer.writeNVPair("name", repo.getName());
      writer.write(',');
    }
    
    writer.writeNVPair("format", FORMAT_VERSION);
    writer.writeSubsequentPair("unicodeEnabled", repo.isUnicode());

    new StructureCacheIterator(repo).write(writer);
    new TableCacheIterator(repo).write(writer);
    new ClassCacheIterator(repo).write(writer);
    new FunctionCacheIterator(repo).write(writer);
    
    writer.writeLine();
    writer.write('}');
    
  }

  /**
   * Write the repository to writer.
   * The writer will not be closed.
   * @param writer
   * @throws IOException
   */
  public void write(Writer writer) throws IOException {
    // Wraps the given writer and leaves it open.
    write(new JSonWriter(writer));
  }
  
}
