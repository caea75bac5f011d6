/*
 * Checks that BookInformation survives a JiBX round trip. marshal writes it to an XML string
 * through the binding factory for the class, and unmarshal reads that string back.
 * BindingDirectory.getFactory finds the factory only once a binding has been compiled into the
 * class. The tests cover a fully filled book and one with only an ISBN.
 */
package com.tellaria.ws.library.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.junit.jupiter.api.Test;

class BookInformationTest {

    private static String marshal(BookInformation book) throws Exception {
        IBindingFactory factory = BindingDirectory.getFactory(BookInformation.class);
        IMarshallingContext mctx = factory.createMarshallingContext();
        StringWriter out = new StringWriter();
        mctx.setOutput(out);
        // marshalDocument writes the whole document to the StringWriter set above, so toString
        // holds all of it once the call returns.
        mctx.marshalDocument(book);
        return out.toString();
    }

    private static BookInformation unmarshal(String xml) throws Exception {
        IBindingFactory factory = BindingDirectory.getFactory(BookInformation.class);
        // The cast holds because this factory binds BookInformation as the document's root.
        return (BookInformation) factory.createUnmarshallingContext().unmarshalDocument(new StringReader(xml));
    }

    @Test
    void roundTripKeepsAuthorsTitleTypeAndIsbn() throws Exception {
        BookInformation book = new BookInformation();
        book.setAuthors(Arrays.asList("Ann Author", "Bob Writer"));
        book.setTitle("On Bindings");
        book.setType("hardcover");
        book.setIsbn("978-3-16-148410-0");

        String xml = marshal(book);
        // The output must carry the binding's namespace, not just the field values.
        assertTrue(xml.contains("http://books.example/ws/library/types"), xml);

        BookInformation back = unmarshal(xml);
        assertEquals(Arrays.asList("Ann Author", "Bob Writer"), back.getAuthors());
        assertEquals("On Bindings", back.getTitle());
        assertEquals("hardcover", back.getType());
        assertEquals("978-3-16-148410-0", back.getIsbn());
    }

    @Test
    void missingFieldsAndNoAuthorsReadBackAsNull() throws Exception {
        BookInformation book = new BookInformation();
        // Only the ISBN is set; the other fields stay unset, and the test expects them to read
        // back as null rather than as empty values or an empty list.
        book.setIsbn("0-00-000000-0");

        BookInformation back = unmarshal(marshal(book));
        assertNull(back.getAuthors());
        assertNull(back.getTitle());
        assertNull(back.getType());
        assertEquals("0-00-000000-0", back.getIsbn());
    }
}
