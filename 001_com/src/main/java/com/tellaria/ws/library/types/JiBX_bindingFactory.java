package com.tellaria.ws.library.types;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Binding factory implementation class.
 */
public class JiBX_bindingFactory extends BindingFactoryBase implements IBindingFactory
{
  private static IBindingFactory m_inst;
  
  /**
   * Constructor.
   */
  private JiBX_bindingFactory() {
    super("binding", 0, 0, JiBX_bindingFactory.getClassList(),
      "{http://books.example/ws/library/types}:bookInformation|com.tellaria.ws.library.types.BookInformation",
      "|com.tellaria.ws.library.types.JiBX_bindingBookInformation_access2",
      "|com.tellaria.ws.library.types.JiBX_bindingBookInformation_access2",
      new String[]{
        "",
        "http://www.w3.org/XML/1998/namespace",
        "http://www.w3.org/2001/XMLSchema-instance",
        "http://books.example/ws/library/types"
      }, new String[]{
        "",
        "xml",
        "xsi",
        null
      }, "|bookInformation", "\u0001\u0005", null, "{http://books.example/ws/library/types}:bookInformation|com.tellaria.ws.library.types.BookInformation|.....BookInformation.JiBX_binding_newinstance_1_0||||||......JiBX_binding_test_1_0|......JiBX_binding_unmarshal_1_0|......JiBX_binding_marshal_1_0", "\u0002\u0004", "",
      "", "", new String[0]);
  }
  
  /**
   * Get compiler version.
   * @return version
   */
  public int getCompilerVersion() {
    return 0x30000;
  }
  
  /**
   * Get compiler information.
   * @return info
   */
  public String getCompilerDistribution() {
    return "jibx_1_2_2";
  }
  
  /**
   * Get type information.
   * @param name type name
   * @return type information index
   */
  public int getTypeIndex(String name) {
    return -1;
  }
  
  /**
   * Get binding factory instance. 
   * @return instance
   */
  public static IBindingFactory getInstance() {
    if (m_inst == null) {
      m_inst = new JiBX_bindingFactory();
    }
    return m_inst;
  }
  
  /**
   * Get list of classes handled.
   * @return list (pipe delimited)
   */
  private static String getClassList() {
    return "com.tellaria.ws.library.types.BookInformation|.....JiBX_bindingBookInformation_access|.....JiBX_bindingBookInformation_access2|.....JiBX_bindingFactory|.....JiBX_bindingMungeAdapter";
  }
}
