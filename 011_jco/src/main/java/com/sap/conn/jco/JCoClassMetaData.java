package com.sap.conn.jco;

import java.util.List;

/**
 * Metadata of an ABAP class: its attributes as fields, with kind, declaring class, read-only flag
 * and default value, and the names of its parent classes and implemented interfaces.
 */
public interface JCoClassMetaData extends JCoMetaData
{
   /**
    * Kind of an attribute: of the instance, of the class, or a constant.
    */
   public enum JCoAttributeKind
   {
      INSTANCE,
      CLASS,
      CONSTANT
   }

   /**
    * Adds an attribute. metaData is the metadata of a structure, table or object attribute, or
    * the name of its type.
    */
   public void add(String declaringClass, String name, int type, int byteLength, int decimals, String description,
         Object metaData, JCoExtendedFieldMetaData extendedMetaData, JCoAttributeKind attributeKind,
         boolean readOnly, String defaultValue);

   public void addParentClass(String parentClass);

   public void addImplementedInterface(String implementedInterface);

   public List<String> getParentClasses();

   public List<String> getImplementedInterfaces();

   public JCoAttributeKind getAttributeKind(int index);

   public JCoAttributeKind getAttributeKind(String name);

   public boolean isReadOnly(int index);

   public boolean isReadOnly(String name);

   public String getDeclaringClass(int index);

   public String getDeclaringClass(String name);

   public String getDefault(int index);

   public String getDefault(String name);
}
