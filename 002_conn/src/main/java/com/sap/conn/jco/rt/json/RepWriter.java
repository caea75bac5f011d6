/*
 * Serializes a BasicRepository as one JSON object: an optional name, the format version and the
 * Unicode flag, then the structure, table, class and function caches, each written by its own
 * iterator in that fixed order, and finally a closing brace and a flush of the underlying writer.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.io.Writer;

public final class RepWriter {

	private static final String FORMAT_VERSION = "1.0";

	private BasicRepository repo;

	public RepWriter(BasicRepository repo) {
		this.repo = repo;
	}

	void write(JSonWriter writer) throws IOException {

		writer.write('{');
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
		writer.flush();
	}

	public void write(Writer writer) throws IOException {
		write(new JSonWriter(writer));
	}
}
