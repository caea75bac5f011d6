package com.tellaria.ws.library.types;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Book information.
 */

public class BookInformation implements IUnmarshallable, IMarshallable
{
    /** Authors of book. */
    private List<String> m_authors;
    
    /** Book title. */
    private String m_title;
    
    /** Book type. */
    private String m_type;
    
    /** Book ISBN. */
    private String m_isbn;
    
    /** Binding factories used by this class. */
    public static final String JiBX_bindingList = "|com.tellaria.ws.library.types.JiBX_bindingFactory|";
    
    /**
     * Constructor.
     */
    public BookInformation() {
        // A fresh instance starts with an empty, non-null authors list, but unmarshalling or
        // setAuthors can later leave it null.
        m_authors = new ArrayList<String>();
    }
    
    /**
     * Get authors list.
     * 
     * @return list
     */
    public List<String> getAuthors() {
        return m_authors;
    }

    /**
     * Set authors list.
     * 
     * @param authors
     */
    public void setAuthors(List<String> authors) {
        // Keeps the caller's list itself, so later changes to that list show here. Passing null
        // makes marshalling write no author elements.
        m_authors = authors;
    }

    /**
     * Get book title.
     * 
     * @return title
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * Set book title.
     * 
     * @param title
     */
    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * Get book type.
     * 
     * @return type
     */
    public String getType() {
        return m_type;
    }

    /**
     * Set book type.
     * 
     * @param type
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * Get book ISBN.
     * 
     * @return isbn
     */
    public String getIsbn() {
        return m_isbn;
    }

    /**
     * Set book ISBN.
     * 
     * @param isbn
     */
    public void setIsbn(String isbn) {
        m_isbn = isbn;
    }

    /**
     * Create instance to unmarshal into, if none supplied.
     * 
     * @param obj existing instance, or <code>null</code>
     * @param ctx unmarshalling context
     * @return instance
     * @throws JiBXException on error in unmarshalling
     */
    public static BookInformation JiBX_binding_newinstance_1_0(BookInformation obj, UnmarshallingContext ctx)
        throws JiBXException {
        // Reuses a supplied instance, so unmarshalling fills an existing object instead of
        // replacing it.
        if (obj == null) {
            obj = new BookInformation();
        }
        return obj;
    }

    /**
     * Unmarshal content of element.
     * 
     * @param obj instance being unmarshalled into
     * @param ctx unmarshalling context
     * @return unmarshalled instance
     * @throws JiBXException on error in unmarshalling
     */
    public static BookInformation JiBX_binding_unmarshal_1_0(BookInformation obj, UnmarshallingContext ctx)
        throws JiBXException {
        // Must stay paired with the popObject call after the last field is read.
        ctx.pushTrackedObject(obj);
        // authors list is left null when no author elements are present
        obj.m_authors = !JiBX_bindingMungeAdapter.JiBX_binding_test_1_0(ctx) ? null
            : JiBX_bindingMungeAdapter.JiBX_binding_unmarshal_1_0(
                JiBX_bindingMungeAdapter.JiBX_binding_newinstance_1_0(obj.m_authors, ctx), ctx);
        // Fields are read in a fixed order (authors, title, type, isbn), which must match the
        // order they are marshalled in. A missing element yields the null default.
        obj.m_title = ctx.parseElementText("http://books.example/ws/library/types", "title", null);
        obj.m_type = ctx.parseElementText("http://books.example/ws/library/types", "type", null);
        obj.m_isbn = ctx.parseElementText("http://books.example/ws/library/types", "isbn", null);
        ctx.popObject();
        return obj;
    }

    /**
     * Unmarshal this instance.
     * 
     * @param ictx unmarshalling context
     * @throws JiBXException on error in unmarshalling
     */
    public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
        ictx.getUnmarshaller("com.tellaria.ws.library.types.BookInformation").unmarshal(this, ictx);
    }

    /**
     * Get binding name of this class.
     * 
     * @return class name
     */
    public String JiBX_getName() {
        return "com.tellaria.ws.library.types.BookInformation";
    }

    /**
     * Get class name of this instance, as the unmarshalling context asks for it.
     * 
     * @return class name
     */
    public String JiBX_className() {
        return "com.tellaria.ws.library.types.BookInformation";
    }

    /**
     * Marshal content of element.
     * 
     * @param obj instance to be marshalled
     * @param ctx marshalling context
     * @throws JiBXException on error in marshalling
     */
    public static void JiBX_binding_marshal_1_0(BookInformation obj, MarshallingContext ctx)
        throws JiBXException {
        ctx.pushObject(obj);
        MarshallingContext ictx = ctx;
        // A null list and an empty list both write no string elements, and both read back as a
        // null list.
        List authors = obj.m_authors;
        if (authors != null) {
            JiBX_bindingMungeAdapter.JiBX_binding_marshal_1_0(authors, ctx);
        }
        // Null fields are left out of the output. Namespace index 3 is the fourth URI in the
        // factory's namespace table, the types namespace.
        if (obj.m_title != null) {
            ictx = ictx.element(3, "title", obj.m_title);
        }
        if (obj.m_type != null) {
            ictx = ictx.element(3, "type", obj.m_type);
        }
        if (obj.m_isbn != null) {
            ictx.element(3, "isbn", obj.m_isbn);
        }
        ctx.popObject();
    }

    /**
     * Marshal this instance.
     * 
     * @param mctx marshalling context
     * @throws JiBXException on error in marshalling
     */
    public void marshal(IMarshallingContext mctx) throws JiBXException {
        mctx.getMarshaller("com.tellaria.ws.library.types.BookInformation").marshal(this, mctx);
    }

    /**
     * Test if content is present for unmarshalling.
     * 
     * @param ctx unmarshalling context
     * @return <code>true</code> if present
     * @throws JiBXException on error in unmarshalling
     */
    public static boolean JiBX_binding_test_1_0(UnmarshallingContext ctx) throws JiBXException {
        // True if any of the four child kinds starts here, so content with only an isbn still
        // counts as present.
        return JiBX_bindingMungeAdapter.JiBX_binding_test_1_0(ctx)
            || ctx.isAt("http://books.example/ws/library/types", "title")
            || ctx.isAt("http://books.example/ws/library/types", "type")
            || ctx.isAt("http://books.example/ws/library/types", "isbn");
    }
}
