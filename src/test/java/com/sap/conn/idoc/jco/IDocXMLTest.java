/*
 * Defines a small ZORDERS IDoc type in a local repository and checks building, rendering to
 * IDoc-XML, parsing back and the syntax check. repository() sets up the segment tree and field
 * types, and order() fills a document against it with a chosen number of items; IDocServerTest
 * uses both too, so changing the type or the values there changes what its assertions expect. The
 * tests cover a lossless round trip, empty documents and segments, values split by entities and
 * CDATA, the position reported for malformed XML, unknown names, and segment counts outside their
 * limits.
 */
package com.sap.conn.idoc.jco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.rt.DefaultIDocRecordMetaData;
import com.sap.conn.idoc.rt.DefaultIDocRepository;
import com.sap.conn.idoc.rt.DefaultIDocSegmentMetaData;

import org.junit.jupiter.api.Test;

/**
 * An IDoc built in code from a local repository, rendered to IDoc-XML
 * and parsed back.
 */
class IDocXMLTest
{
    /** ZORDERS: E1HEAD (once, mandatory) with up to 3 E1ITEM below it. */
    static DefaultIDocRepository repository()
    {
        // Each field gets a name, a description, a datatype and a length; the date field is eight
        // long, matching its rendered form.
        DefaultIDocRecordMetaData head = new DefaultIDocRecordMetaData("E1HEAD");
        head.addField("ORDERNO", "order number", IDocDatatype.STRING, 10);
        head.addField("ORDERDATE", "order date", IDocDatatype.DATE, 8);
        DefaultIDocRecordMetaData item = new DefaultIDocRecordMetaData("E1ITEM");
        item.addField("MATNR", "material", IDocDatatype.STRING, 18);
        item.addField("QTY", "quantity", IDocDatatype.NUMERIC, 5);
        DefaultIDocSegmentMetaData root = new DefaultIDocSegmentMetaData("ZORDERS", "", "", "");
        // The two numbers are the least and most occurrences: the header exactly once, items from
        // zero to three.
        DefaultIDocSegmentMetaData headSegment = new DefaultIDocSegmentMetaData("E1HEAD", "E2HEAD001", "header", 1, 1, head);
        headSegment.addChild(new DefaultIDocSegmentMetaData("E1ITEM", "E2ITEM001", "item", 0, 3, item));
        root.addChild(headSegment);
        DefaultIDocRepository repository = new DefaultIDocRepository("LOCAL");
        repository.addRootSegmentMetaData(root);
        return repository;
    }

    /**
     * Items are numbered from 1 as MAT-i with quantity i*10, so 2 gives MAT-1/10 and MAT-2/20; 0
     * gives the header alone, and 4 is built without complaint though it exceeds the limit, which
     * only checkSyntax reports.
     */
    static IDocDocument order(DefaultIDocRepository repository, int items) throws Exception
    {
        IDocDocument document = JCoIDoc.getIDocFactory().createIDocDocument(repository, "ZORDERS");
        IDocSegment head = document.getRootSegment().addChild("E1HEAD");
        head.setValue("ORDERNO", "4711");
        // Set with dashes, rendered and read back as eight digits.
        head.setValue("ORDERDATE", "2024-03-15");
        for (int i = 1; i <= items; i++)
        {
            IDocSegment item = head.addChild("E1ITEM");
            item.setValue("MATNR", "MAT-" + i);
            item.setValue("QTY", i * 10);
        }
        return document;
    }

    @Test
    void builtIDocRendersAndParsesBack() throws Exception
    {
        DefaultIDocRepository repository = repository();
        IDocDocument document = order(repository, 2);
        // Checks the built document against the limits before rendering; an out-of-limit tree
        // throws IDocSyntaxException, as the last test shows.
        document.getRootSegment().checkSyntax();

        IDocXMLProcessor processor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
        String xml = processor.render(document);
        assertTrue(xml.contains("<ZORDERS>"), xml);
        assertTrue(xml.contains("<EDI_DC40"), xml);
        assertTrue(xml.contains("<ORDERDATE>20240315</ORDERDATE>"), xml);
        // The item's start tag must lie inside the header element, so items are nested below the
        // header rather than beside it.
        assertTrue(xml.indexOf("<E1ITEM") > xml.indexOf("<E1HEAD") && xml.indexOf("<E1ITEM") < xml.indexOf("</E1HEAD>"), xml);

        IDocDocumentList list = processor.parse(repository, xml);
        assertEquals(1, list.getNumDocuments());
        IDocDocument parsed = list.get(0);
        assertEquals("ZORDERS", parsed.getIDocType());
        assertEquals(document.getNumSegments(), parsed.getNumSegments());
        IDocSegment head = parsed.getRootSegment().getFirstChild("E1HEAD");
        assertEquals("4711", head.getString("ORDERNO"));
        assertEquals("20240315", head.getString("ORDERDATE"));
        IDocSegment[] items = head.getChildren("E1ITEM");
        assertEquals(2, items.length);
        assertEquals("MAT-2", items[1].getString("MATNR"));
        assertEquals(20, items[1].getInt("QTY"));
        // Rendering the parsed document must give the same text, so the round trip loses nothing
        // for this document.
        assertEquals(xml, processor.render(parsed));
    }

    @Test
    void parsesEmptyIDocsEmptySegmentsAndSplitValues() throws Exception
    {
        DefaultIDocRepository repository = repository();
        IDocXMLProcessor processor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
        // A document with no segments renders, and parses back to a root with no children.
        String empty = processor.render(JCoIDoc.getIDocFactory().createIDocDocument(repository, "ZORDERS"));
        assertEquals(0, processor.parse(repository, empty).get(0).getRootSegment().getNumChildren());

        // Adds a self-closing item just before the header's end tag and splits the order number
        // into entity, CDATA and plain-text pieces; the expected value is the pieces joined with
        // entities decoded.
        String xml = processor.render(order(repository, 0)).replace("</E1HEAD>", "<E1ITEM SEGMENT=\"1\" /></E1HEAD>")
                .replace("4711", "A&amp;B<![CDATA[-]]>C&amp;D");
        IDocSegment head = processor.parse(repository, xml).get(0).getRootSegment().getFirstChild("E1HEAD");
        assertEquals("A&B-C&D", head.getString("ORDERNO"));
        // The empty item element still counts as one segment.
        assertEquals(1, head.getChildren("E1ITEM").length);
    }

    @Test
    void malformedXMLGivesItsPosition() throws Exception
    {
        DefaultIDocRepository repository = repository();
        String xml = JCoIDoc.getIDocFactory().getIDocXMLProcessor().render(order(repository, 1));
        // Nine is the length of the item end tag, so the replacement of the same length keeps all
        // later offsets, and the reported position must fall within the broken tag.
        int cut = xml.indexOf("</E1ITEM>");
        String broken = xml.substring(0, cut) + "</E1ITEX>" + xml.substring(cut + 9);
        IDocParseException e = assertThrows(IDocParseException.class,
                () -> JCoIDoc.getIDocFactory().getIDocXMLProcessor().parse(repository, broken));
        assertTrue(e.getCharPosition() >= cut && e.getCharPosition() < cut + 9, e.getMessage() + " at " + e.getCharPosition());
        assertTrue(e.getLineNumber() > 0, e.getMessage());
        // A mismatched end tag of the root is refused as well.
        assertThrows(IDocParseException.class, () -> JCoIDoc.getIDocFactory().getIDocXMLProcessor()
                .parse(repository, xml.replace("</ZORDERS>", "</ZORDERX>")));
    }

    @Test
    void unknownSegmentOrIDocTypeIsRefused() throws Exception
    {
        DefaultIDocRepository repository = repository();
        String xml = JCoIDoc.getIDocFactory().getIDocXMLProcessor().render(order(repository, 1));
        // The replace changes every occurrence, start and end tags alike, so the XML stays
        // well-formed and only the unknown name can cause the refusal.
        assertThrows(IDocParseException.class, () -> JCoIDoc.getIDocFactory().getIDocXMLProcessor()
                .parse(repository, xml.replace("E1ITEM", "E1XXXX")));
        assertThrows(IDocParseException.class, () -> JCoIDoc.getIDocFactory().getIDocXMLProcessor()
                .parse(repository, xml.replace("ZORDERS", "ZOTHER")));
    }

    @Test
    void syntaxCheckFindsMissingAndTooManySegments() throws Exception
    {
        DefaultIDocRepository repository = repository();
        // The empty document lacks the required header; four items exceed the limit of three.
        IDocDocument empty = JCoIDoc.getIDocFactory().createIDocDocument(repository, "ZORDERS");
        assertThrows(IDocSyntaxException.class, () -> empty.getRootSegment().checkSyntax());
        IDocDocument tooMany = order(repository, 4);
        assertThrows(IDocSyntaxException.class, () -> tooMany.getRootSegment().checkSyntax());
    }
}
