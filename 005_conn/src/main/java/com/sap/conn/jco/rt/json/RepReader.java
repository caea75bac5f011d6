package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.CustomRepository;
import com.sap.conn.jco.rt.Trace;

import java.io.IOException;
import java.io.Reader;

/**
 * Fills a repository from the JSON object that RepWriter produces.
 */
public class RepReader {

  private BasicRepository repo;

  /**
   * The repository name found in the input, or null if there is none.
   */
  private String loadedName = null;

  public RepReader(BasicRepository repo) {
    this.repo = repo;
  }
  
  /**
   * Read a repository from reader into the attached repository.
   * The reader will not be closed.
   * @param reader - reader to read from
   * @throws IOException
   */
  public void load(Reader reader) throws IOException {
    try {
      load(new JSonParser(reader));
    } catch (JCoRepositorySerializationException ex) {
      throw ex;
    } catch (JCoRuntimeException ex) {
      // Syntax errors and types that cannot be resolved are reported as serialization errors.
      throw new JCoRepositorySerializationException(ex.getMessage(), ex);
    }
  }

  /**
   * @return the repository name read by the last load, or null if the input had none
   */
  public String getLoadedName() {
    return loadedName;
  }
  
  /**
   * Read a repository from parser into the attached repository.
   * @param parser - parser to read from
   * @throws IOException
   */
  void load(JSonParser parser) throws IOException {

    // The input must be a single JSON object.
    parser.assertChar('{');

    boolean isVersionOk = false;
    boolean first = true;

    int ch;
    while ((ch = parser.nextNonBlankChar()) != -1) {
      
      // Attributes may come in any order. The closing brace is accepted only after a valid
      // "format" attribute, even though the sections before it have already been loaded.
      if (ch == '}') {
        
        if (isVersionOk)
          return;
        else
          throw new JCoRepositorySerializationException("Missing attribute \"format\"");
        
      }

      // The first attribute has no leading comma. The character just read is pushed back so
      // nextString sees the opening quote.
      if (first) {
        first = false;
        parser.undo();
      }
      else {
        if (ch != ',')
          throw new JCoRepositorySerializationException("Missing ','", parser);
      }

      String attribute = parser.nextString();

      if ("name".equals(attribute)) {
        
        parser.assertChar(':');
        // The repository name is kept for getLoadedName.
        loadedName = parser.nextString();
        
      } else if ("unicodeEnabled".equals(attribute)) {
        
        parser.assertChar(':');
        boolean isUc = parser.nextBool();
        
        // Other repository types ignore the Unicode flag, but it is still consumed from the input.
        if (repo instanceof CustomRepository)
          ((CustomRepository)repo).setContainsUnicodeInfo(isUc);

      } else if ("structures".equals(attribute)) {
        
        parser.assertChar(':');
        new JSonStructureReader(parser).read(repo);
        
      } else if ("tables".equals(attribute)) {
        
        parser.assertChar(':');
        new JSonTableReader(parser).read(repo);
        
      } else if ("functions".equals(attribute)) {
        
        parser.assertChar(':');
        new JSonFunctionTemplateReader(parser).read(repo);

      } else if ("classes".equals(attribute)) {
        
        parser.assertChar(':');
        new JSonClassMetaDataReader(parser).read(repo);
        
      } else if ("format".equals(attribute)) {
        
        parser.assertChar(':');
        String version = parser.nextString();
        // Any major version 1 is accepted: "1.0" and "1.7" pass, "2.0" fails.
        isVersionOk = version.startsWith("1.");
        if (!isVersionOk)
          throw new JCoRepositorySerializationException("Unable to read serialization format " + version + ". The only supported format by this implementation is 1.x");
        
      } else {

        if (Trace.isOn(4, true))
          Trace.fireTrace(4, "Unknown repository attribute \"" + attribute + "\"");
        // An unknown attribute is fatal rather than skipped, because its value's shape is not
        // known.
        throw new JCoRepositorySerializationException("Unknown repository attribute " + attribute);

      }

    }
    
    // The stream ended before the closing brace.
    throw new JCoRepositorySerializationException("Unexpected end of stream (repository incomplete)");
    
  }
  
}
