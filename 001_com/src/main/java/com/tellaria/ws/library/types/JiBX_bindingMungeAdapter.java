package com.tellaria.ws.library.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Marshaller/unmarshaller adapter class.
 */
public abstract class JiBX_bindingMungeAdapter
{
  /**
   * Preset used to create new collection instance.
   * @param a_ collection being unmarshalled into
   * @param ctx unmarshalling context
   * @return instance of collection to unmarshal into
   * @throws JiBXException on error in unmarshalling
   */
  public static List JiBX_binding_newinstance_1_0(List a_, UnmarshallingContext ctx)
    throws JiBXException {
    List obj;
    // An existing list is reused, so authors read into an object that already has some are
    // appended after the old entries.
    if (a_ != null) {
      obj = a_;
    } else {
      obj = (List)new ArrayList();
    }
    return obj;
  }
  
  /**
   * Test if unmarshalling possible.
   * @param ctx unmarshalling context
   * @return <code>true</code> if possible, <code>false</code> if not
   * @throws JiBXException on error in unmarshalling
   */
  public static boolean JiBX_binding_test_1_0(UnmarshallingContext ctx)
    throws JiBXException {
    boolean test;
    // Presence depends on the first string element, so an element with no string children leaves
    // the authors list null.
    if (ctx.isAt("http://books.example/ws/library/types", "string")) {
      test = true;
    } else {
      test = false;
    }
    return test;
  }
  
  /**
   * Unmarshal child elements.
   * @param a_ collection being unmarshalled into
   * @param ctx unmarshalling context
   * @return collection being unmarshalled
   * @throws JiBXException on error in unmarshalling
   */
  public static List JiBX_binding_unmarshal_1_0(List a_,
    UnmarshallingContext ctx) throws JiBXException {
    boolean done;
    done = false;
    ctx.pushTrackedObject(a_);
    // Reads consecutive string elements and stops at the first other element without consuming it.
    // Duplicates are kept in document order.
    do {
      if (ctx.isAt("http://books.example/ws/library/types", "string")) {
        java.lang.String obj = (java.lang.String)null;
        obj = ctx.parseElementText("http://books.example/ws/library/types", "string");
        a_.add(obj);
      } else {
        done = true;
      }
    } while (!done);
    ctx.popObject();
    return a_;
  }
  
  /**
   * Marshal child object.
   * @param obj collection to be marshalled
   * @param ctx marshalling context
   * @throws JiBXException on error in marshalling
   */
  public static void JiBX_binding_marshal_1_0(List obj, MarshallingContext ctx)
    throws JiBXException {
    ctx.pushObject(obj);
    MarshallingContext ictx = ctx;
    // Writes entries in list order, one string element each, matching the order they are read
    // back.
    Iterator iter = obj.iterator();
    while (iter.hasNext()) {
      java.lang.String member = (java.lang.String)iter.next();
      String value;
      value = member;
      ictx = ictx.element(3, "string", value);
    }
    ctx.popObject();
  }
}
