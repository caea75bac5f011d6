package com.tellaria.ws.library.types;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Marshaller/unmarshaller for book information element.
 */
public class JiBX_bindingBookInformation_access
  implements IUnmarshaller, IMarshaller
{
  /**
   * Check if is present.
   * @param ictx unmarshalling context
   * @return <code>true</code> if is available
   * @throws JiBXException on error in unmarshalling
   */
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    // True only when positioned at a bookInformation element in the types namespace.
    return ictx.isAt("http://books.example/ws/library/types", "bookInformation");
  }
  
  /**
   * Unmarshal object.
   * @param obj existing object to be unmarshalled into
   * @param ictx unmarshalling context
   * @return object unmarshalled
   * @throws JiBXException on error in unmarshalling
   */
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
    throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // A new instance is built only when the caller supplies none; otherwise the given object is
    // filled.
    if (obj == null) {
      obj = BookInformation.JiBX_binding_newinstance_1_0(null, ctx);
    }
    BookInformation new_obj = (BookInformation)obj;
    // The start tag is consumed before the content and the end tag after it, so the content parse
    // must stop exactly at the closing tag.
    ctx.parsePastStartTag("http://books.example/ws/library/types", "bookInformation");
    obj = BookInformation.JiBX_binding_unmarshal_1_0(new_obj, ctx);
    ctx.parsePastCurrentEndTag("http://books.example/ws/library/types", "bookInformation");
    return obj;
  }
  
  /**
   * Marshal object.
   * @param obj object to be marshalled
   * @param mctx marshalling context
   * @throws JiBXException on error in marshalling
   */
  public final void marshal(Object obj, IMarshallingContext mctx)
    throws JiBXException {
    // Must stay paired with popNamespaces after the end tag.
    mctx.pushNamespaces("com.tellaria.ws.library.types.JiBX_bindingFactory");
    BookInformation value = (BookInformation)obj;
    MarshallingContext ctx = (MarshallingContext)mctx;
    // Binds namespace index 3 to the empty prefix, making it the default namespace so child
    // elements need no prefix.
    ctx.startTagNamespaces(3, "bookInformation", new int[]{3}, new String[]{""}).closeStartContent();
    BookInformation.JiBX_binding_marshal_1_0(value, ctx);
    ctx.endTag(3, "bookInformation");
    mctx.popNamespaces();
  }
  
  /**
   * Check extension.
   * @param name class name
   * @return <code>true</code> if is extension
   */
  public final boolean isExtension(String name) {
    boolean ok;
    if (!name.equals("com.tellaria.ws.library.types.BookInformation")) {
      ok = false;
    } else {
      ok = true;
    }
    return ok;
  }
}
