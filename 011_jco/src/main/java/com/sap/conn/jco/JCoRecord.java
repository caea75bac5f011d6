package com.sap.conn.jco;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;

/**
 * An abstract supertype for structured data.<br>
 * JCoFields can be iterated either by using iterator() or the JCoFieldIterator
 * 
 * <p>Examples:</p>
 * 
 * <pre>
 * public void printData(JCoRecord record)
 * {
 * 		JCoFieldIterator iter = record.getFieldIterator();
 * 		while(iter.hasNextField())
 * 		{
 * 			JCoField field = iter.nextField();
 * 			... // do something on this field;
 * 		}
 * 		
 * 		for(int i = 0, n = record.getFieldCount(); i < n; ++i)
 * 		{
 * 			JCoField field = record.getField(i);
 * 			... // do something on this field;
 * 			
 * 		}
 * }
 * </pre>
 * 
 */
public interface JCoRecord
               extends Serializable,
                       Cloneable,
                       Iterable<JCoField>
{
	/**
	 * Describes the fields of this record. The index-based accessors below address fields by
	 * position, and the name-based ones by field name.
	 */
	public JCoMetaData getMetaData();
    /**
     Clears all the fields of this record.
     */
    public void clear();

    /**
     Returns a copy of this record.
     A new record is created, with all elements being equal.
     Elements of nested records are cloned, not referenced.
     @return a new object of the same class containing the same elements
     */
    public Object clone();

    /**
     Copies this record from a source record.
     Elements of nested records are cloned, not referenced.
     Only elements matching by name in both records are copied.
     Elements with the same name, but of different types are also not copied.
     @param source The source to copy from.
     @return the count of copied elements
     @throws  IllegalArgumentException src is null
     */
    public int copyFrom(JCoRecord source);

    /**
     * Returns the number of fields included in this record.
     * @return the number of fields in this record
     */
    public int getFieldCount();

    /**
     * Returns the field with the specified name.<p>
     * if you need only the value of this field, better use getXXX(name).
     * @param name the name of the field
     * @return the field with the specified name or null
     */
    public JCoField getField(String name);

    /**
     * Returns the field with the specified index.<p>
     * if you need only the value of this field, better use getXXX(index).
     * @param idx the index of the field
     * @return the field with the specified index
     */
    public JCoField getField(int idx);

    /**
     Returns the value for a record element of a string type or with automatic conversion to string
     (Java Date/time objects are not converted to string).<br>
     * The value must be initialized.
     @param index  index of record element
     @return The value of the record element
     */
    public Object getValue(int index);

    /**
     Returns the value for a record element of a string type or with automatic conversion to string
     (Java Date/time objects are not converted to string).<br>
     * The value must be initialized.
     @param name  name of record element
     @return The value of the record element
     */
    public Object getValue(String name);

    /**
     Returns the string representation of a record element.
     * The value of an uninitialized field is an empty string<br>
     * The value of structure and table fields is type specific (see {@link JCoStructure#toString()} 
     * and {@link JCoTable#toString()}).
     @param index index of the record element
     @return "toString" representation of the record element.
     @throws IllegalArgumentException   no element found for specified index
     */
    public String getString(int index);

    /**
     Returns the string representation of a record element.
     * The value of an uninitialized field is an empty string<br>
     * The value of structure and table fields is type specific (see {@link JCoStructure#toString()} 
     * and {@link JCoTable#toString()}).
     @param name name of the record element
     @return The "toString" representation of the record element.
     @throws IllegalArgumentException   no element found for specified fieldName
     */
    public String getString(String name);

    /**
     Returns the element of a character type as a Java char
     @param index the index of the record element
     @return The character value of the element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public char getChar(int index);

    /**
     Returns the element of a character type as a Java char
     @param name the name of the record element
     @return The character value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public char getChar(String name);

    /**
     Returns the element of character type as a Java char array
     @param index the index of the record element
     @return The character value of the element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     */
    public char[] getCharArray(int index);

    /**
     Returns the element of character type as a Java char array
     @param name the name of the record element
     @return The character value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     */
    public char[] getCharArray(String name);

    /**
     Returns the element of a byte type as a Java byte
     @param index the index of the record element
     @return The byte value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public byte getByte(int index);

    /**
     Returns the element of a byte type as a Java byte
     @param name the name of the record element
     @return The byte value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public byte getByte(String name);

    /**
     Returns the element of a byte type as a Java byte array
     @param index the index of the record element
     @return The byte value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     */
    public byte[] getByteArray(int index);

    /**
     Returns the element of a byte type as a Java byte array
     @param name the name of the record element
     @return The byte value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     */
    public byte[] getByteArray(String name);


    /**
     Returns the element of an integer type as a Java short
     * If an element of type byte is retrieved, the return value is unsigned
     @param index the index of the record element
     @return The short value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public short getShort(int index);

    /**
     Returns the element of an integer type as a Java short
     * If an element of type byte is retrieved, the return value is unsigned
     @param name the name of the record element
     @return The short value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public short getShort(String name);

    /**
     Returns the element of an integer type as a Java int
     * If an element of type short or byte is retrieved, the return value is unsigned
     @param index the index of the record element
     @return The int value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public int getInt(int index);

    /**
     Returns the element of an integer type as a Java int
     * If an element of type short or byte is retrieved, the return value is unsigned
     @param name the name of the record element
     @return The int value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public int getInt(String name);

    /**
     Returns the element of an integer type as a Java long
     * If an element of type byte, short or int is retrieved, the return value is unsigned
     @param index the index of the record element
     @return The long value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public long getLong(int index);

    /**
     Returns the element of an integer type as a Java long
     * If an element of type byte, short or int is retrieved, the return value is unsigned
     @param name the name of the record element
     @return The long value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public long getLong(String name);

    /**
     Returns the element of a float or double type as a Java float
     @param index the index of the record element
     @return The float value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public float getFloat(int index);

    /**
     Returns the element of a float or double type as a Java float
     @param name the name of the record element
     @return The float value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public float getFloat(String name);

    /**
     Returns the element of a float or double type as a Java double
     @param index the index of the record element
     @return The double value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public double getDouble(int index);

    /**
     Returns the element of a float or double type as a Java double
     @param name the name of the record element
     @return The double value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public double getDouble(String name);

    /**
     Returns the element of an integer type as a java.math.BigInteger
     @param index the index of the record element
     @return The java.math.BigInteger value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public BigInteger getBigInteger(int index);

    /**
     Returns the element of an integer type as a java.math.BigInteger
     @param name the name of the record element
     @return The java.math.BigInteger value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public BigInteger getBigInteger(String name);

    /**
     Returns the element of float or double type as a java.math.BigDecimal
     @param index the index of the record element
     @return The java.math.BigDecimal value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public BigDecimal getBigDecimal(int index);

    /**
     Returns the element of float or double type as a java.math.BigDecimal
     @param name the name of the record element
     @return The java.math.BigDecimal value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public BigDecimal getBigDecimal(String name);

    /**
     Returns the element of date type as a java.util.Date.
     For date type, time is set to 0:0:0 GMT.
     @param index the index of the record element
     @return The java.util.Date value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public Date getDate(int index);

    /**
     Returns the element of date type as a java.util.Date.
     For date type, time is set to 0:0:0 GMT.
     @param name the name of the record element
     @return The java.util.Date value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public Date getDate(String name);

    /**
     Returns the element of time type as a java.util.Date.
     For time type, date is set to 0/0/1970 GMT.
     @param index the index of the record element
     @return The java.util.Date value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public Date getTime(int index);

    /**
     Returns the element of time type as a java.util.Date.
     For time type, date is set to 0/0/1970 GMT.
     @param name the name of the record element
     @return The java.util.Date value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public Date getTime(String name);

   /**
     Returns an InputStream of this value.<br>
     Use this for downloading large binary/character content.
     Note that the stream internally holds a reference to the original data content.
     @param index the index of the record element
     @return an InputStream over the value of the field
     @throws java.lang.IllegalArgumentException   no element found for specified index
     */
    public InputStream getBinaryStream(int index);

    /**
     Returns an InputStream of this value.<br>
     Use this for downloading large binary content.
     Note that the stream internally holds a reference to the original data content.
     @param name the name of the record element
     @return an InputStream over the value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     */
    public InputStream getBinaryStream(String name);

    /**
     Returns a Reader to read this content as String.<br>
     Use this for downloading large text content.
     Note that the stream internally holds a reference to the original data content.
     @param index the index of the record element
     @return a Reader over the value of the field
     @throws java.lang.IllegalArgumentException   no element found for specified index
     */
    public Reader getCharacterStream(int index);

    /**
     Returns a Reader to read this content as String.<br>
     Use this for downloading large text content.
     Note that the stream internally holds a reference to the original data content.
     @param name the name of the record element
     @return a Reader over the value of the record element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     */
    public Reader getCharacterStream(String name);

    /**
     Returns the element of structure type as a JCO.Structure.
     @param index index of the record element
     @return The structure element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   element is not a structure
     */
    public JCoStructure getStructure(int index);

    /**
     Returns the element of structure type as a JCO.Structure.
     @param name name of the record element
     @return The structure element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   element is not a structure
     */
    public JCoStructure getStructure(String name);

    /**
     Returns the element of table type as a JCO.Table.
     @param index index of the record element
     @return The table element
     @throws java.lang.IllegalArgumentException   no element found for specified index
     @throws JCoRuntimeException                   element is not a table
     */
    public JCoTable getTable(int index);

    /**
     Returns the element of table type as a JCO.Table.
     @param name name of the record element
     @return The table element
     @throws java.lang.IllegalArgumentException   no element found for specified name
     @throws JCoRuntimeException                   element is not a table
     */
    public JCoTable getTable(String name);

    
    /**
     Returns the element as an abap object.
     @param index index of the record element
     @return abap object
     */
    public JCoAbapObject getAbapObject(int index);

    /**
     Returns the element as an abap object.
     @param name name of the record element
     @return abap object
     */
    public JCoAbapObject getAbapObject(String name);
    
    /**
     Returns the type name of the value in the field. It might be either a primitive type 
     or an abap object with type information
     @param name name of the record element
     @return type name of the value in the field
     */
    public String getClassNameOfValue(String name);
    
    /**
     Sets the value of a field, using automatic conversion if possible.
     * @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, String value);

    /**
     Sets the value of a field, using automatic conversion if possible. 
     * @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, String value);
    
    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, char value);

    /**
     * Sets the value of a field, using automatic conversion if possible.
     @param value value to set
     @param name name of the record element
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, char value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, char[] value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, char[] value);

    /**
     Sets the value of a field partially to the given array of characters.
     * Example<pre>
     * Assume the JCoField has a value of the character array 'x', 'y' and 'z', which is the same as the value {'x', 'y', 'z", 0}.
     * The method call setValue(field, buffer, 1, 1) will set the value to 'x', 'w', 'z'.
     * During the reading operation the given buffer will be read at the position 'offset'.
     * </pre>
     @param index  The index of the field with a character type
     @param value  The character array to take the value from
     @param offset The offset in the character array value
     @param length The length of the character array
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, char[] value, int offset, int length);

    /**
     Sets the value of a field partially to the given array of characters.
     * Example<pre>
     * Assume the JCoField has a value of the character array 'x', 'y' and 'z', which is the same as the value {'x', 'y', 'z", 0}.
     * The method call setValue(field, buffer, 1, 1) will set the value to 'x', 'w', 'z'.
     * During the reading operation the given buffer will be read at the position 'offset'.
     * </pre>
     @param name The name of the field with a character type
     @param value  The character array to take the value from
     @param offset The offset in the character array value
     @param length The length of the character array
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, char[] value, int offset, int length);

    /**
     Sets a JCoField to reference to this object.
     * Note that the original value is replaced by the same 
     * @param index index of the record element
     @param value new value of the field designated by the specified index
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, Date value);

    /**
     Sets a JCoField to reference to this object.
     * Note that the original value is replaced by the same 
     @param name name of the record element
     @param value new value of the field designated by the specified name
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, Date value);

    /**
     * Sets the value of a field.
     * @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, short value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, short value);
    
    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, int value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, int value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, long value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, long value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, float value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, float value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, double value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, double value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, byte value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, byte value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, byte[] value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, byte[] value);

    /**
     Sets the value of a field using automatic conversion if possible.
     * @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, BigDecimal value);

    /**
     Sets the value of a field using automatic conversion if possible.
     * @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, BigDecimal value);

    /**
     Sets the value of a field using automatic conversion if possible.
     * @param index index of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, BigInteger value);

    /**
     Sets the value of a field using automatic conversion if possible.
     * @param name name of the record element
     @param value value to set
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, BigInteger value);

    /**
     Sets the value of a field.
     @param name name of the record element
     @param value new value
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, JCoStructure value);
    
    /**
     Sets the value of a field.
     @param index index of the record element
     @param value new value
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, JCoStructure value);
    
    /**
     Sets the value of a field.
     @param name name of the record element
     @param value new value
     @throws java.lang.IllegalArgumentException   no field found for specified name
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(String name, JCoTable value);

    /**
     Sets the value of a field.
     @param index index of the record element
     @param value new value
     @throws java.lang.IllegalArgumentException   no field found for specified index
     @throws JCoRuntimeException                   type conversion failed
     */
    public void setValue(int index, JCoTable value);
    
    /**
     * Java picks an overload by the static type of the argument. A JCoAbapObject held in an Object
     * variable therefore goes to setValue(String, Object) instead. A bare null literal is
     * ambiguous across the reference-type overloads and does not compile without a cast.
     */
    public void setValue(String name, JCoAbapObject value);
    
    /**
     * Same overload rule as the name-based variant: the argument's declared type, not its runtime
     * class, decides which setValue runs.
     */
    public void setValue(int index, JCoAbapObject value);
    
   /**
    Sets the value of a field using automatic conversion if possible.
     Note that collections (lists, arrays and hashmaps) can be assigned to tables, but it is not 
     checkedif the elements of this collections matches to the JCoTable elements. This error could not be excluded,
     because JCo does not support mixed collections.
    * @param name name of the record element
    * @param value new value (String, BigDecimal, JCoStructure, JCoTable, List, Map or array objects only)
    * @throws java.lang.IllegalArgumentException   no field found for specified name
    * @throws JCoRuntimeException                   type conversion failed
    */
   public void setValue(String name, Object value);

   /**
    Sets the value of a field using automatic conversion if possible.
     Note that collections (lists, arrays and hashmaps) can be assigned to tables, but it is not 
     checkedif the elements of this collections matches to the JCoTable elements. This error could not be excluded,
     because JCo does not support mixed collections.
    * @param index index of the record element
    * @param value new value (String, BigDecimal, JCoStructure, JCoTable, List, Map or array objects only)
    * @throws java.lang.IllegalArgumentException   no field found for specified index
    * @throws JCoRuntimeException                   type conversion failed
    */
   public void setValue(int index, Object value);

    /**
     * specifies if the specified field is initialized or not.
     * @param index index of the record element
     * @return true if this field is initialized<br> 
     *         false if this field is not initialized
     */
    public boolean isInitialized(int index);

    /**
     * specifies if the specified field is initialized or not.
     * @param name name of the record element
     * @return true if this field is initialized<br> 
     *         false if this field is not initialized
     */
    public boolean isInitialized(String name);

    /**
     write the XML representation of the structure field to a String
     @param name name of the record element
     @return the xml string representation
    */
    public String toXML(String name);

    /**
     write the XML representation of the field of a JCoTable to a String
     @param index index of the record element
     @return the xml string representation
     */
    public String toXML(int index);
    
    /**
     write the current table as an XML string
     @return the XML string representation
     */
    public String toXML();

    /**
     * write the structure/table as a single JSON String
     */
	public String toJSON();
    /**
     * write the structure/table as a JSON to the writer, formatted with newlines and indentation
     * @param w receives JSON
     * @throws IOException
     */
	public void toJSON(Writer w) throws IOException;
	/**
	 * Reads JSON into this record, the counterpart of toJSON(). It declares no IOException, so
	 * read failures from the Reader can only surface as unchecked exceptions.
	 */
	public void fromJSON(Reader r);
	/**
	 * Takes the whole JSON document as one String, matching the output of toJSON().
	 */
	public void fromJSON(String s);

    /**
     fills the provided Writer with the XML representation of the structure field<br>
     @param name The data name of the element to be written
     @param writer to pass the resulting XML to
     @return the writer
    */
    public Writer write(String name, Writer writer) throws IOException;

    /**
     fills the provided Writer with the XML representation of the field  of a JCoTable<br>
     @param index index of the record element
     @param writer to pass the resulting XML to
     @return the writer
     */
    public Writer write(int index, Writer writer) throws IOException;

    /**
     * Redeclared from Iterable<JCoField> so records work in for-each loops over their fields, as
     * an alternative to getFieldIterator().
     */
    public Iterator<JCoField> iterator();

    /**
     Returns a field iterator of this field.
     @return new iterator object of this field
     */
    public JCoFieldIterator getFieldIterator();
}
