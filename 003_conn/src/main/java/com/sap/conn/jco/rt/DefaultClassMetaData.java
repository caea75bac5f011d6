/*
 * Describes an ABAP class for JCo: the inherited field table plus four parallel per-attribute
 * arrays (kind, read-only, declaring class, default) and lists of parent classes and implemented
 * interfaces. ensureCapacity grows the four arrays, and add appends a field through the superclass
 * before filling the new slot of each array. copy clones another description, either by direct
 * array copy or by re-adding each attribute through the public getters. onLock wraps both lists as
 * unmodifiable, and addParentClass and addImplementedInterface refuse changes once the object is
 * locked.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class provides the meta information for a class. It contains all fields of the class. 
 *
 */
public class DefaultClassMetaData extends AbstractMetaData implements JCoClassMetaData {
	
	static final long serialVersionUID = 3000220081119L;
	
	/**
	 * Both lists can be changed until onLock replaces them with unmodifiable views.
	 */
	List<String> parentClasses;
	List<String> implementedInterfaces;
	/**
	 * Parallel arrays indexed like the field arrays; their length is the capacity, and only the
	 * first numFields entries are in use.
	 */
	JCoAttributeKind[] attributeKind = new JCoAttributeKind[0];
	boolean[] attributeReadOnly = new boolean[0];
	String[] attributeDeclaringClass = JCoRuntime.EMPTY_STR_ARRAY;
	String[] defaults = JCoRuntime.EMPTY_STR_ARRAY;
	/**
	 * Exposed through isInRecursiveQuery and setInRecursiveQuery; nothing in this class reads it.
	 */
	private boolean inRecursiveQuery;
	
	DefaultClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int capacity) {
		super(name);
		this.parentClasses = new ArrayList<String>();
		// A null array gives an empty list.
		if (parentClasses != null) {
			this.parentClasses.addAll(Arrays.asList(parentClasses));
		}
		this.implementedInterfaces = new ArrayList<String>();
		if (implementedInterfaces != null) {
			this.implementedInterfaces.addAll(Arrays.asList(implementedInterfaces));
		}
		inRecursiveQuery = false;
		// Grows the four attribute arrays as well when the capacity exceeds the current name
		// array.
		ensureCapacity(capacity);
	}
	
	DefaultClassMetaData(JCoClassMetaData obj) {
		super(obj.getName());
		copy(obj);
		inRecursiveQuery = false;
	}

	protected void copy(JCoClassMetaData obj) {
		if (obj == null) {
			// A null source leaves this instance unchanged.
			return;
		}
		super.copy(obj);
		
		parentClasses = new ArrayList<String>(obj.getParentClasses());
		implementedInterfaces = new ArrayList<String>(obj.getImplementedInterfaces());
		
		if (obj instanceof DefaultClassMetaData) {
			// do a fast copy 
			DefaultClassMetaData dcmd = (DefaultClassMetaData)obj;
			// For the same implementation, fastCopy handles the inherited data first, then the
			// parallel arrays are copied directly for numFields entries.
			fastCopy(dcmd);
			System.arraycopy(dcmd.attributeKind, 0, this.attributeKind, 0, super.numFields);
			System.arraycopy(dcmd.attributeReadOnly, 0, this.attributeReadOnly, 0, super.numFields);
			System.arraycopy(dcmd.attributeDeclaringClass, 0, this.attributeDeclaringClass, 0, super.numFields);
			System.arraycopy(dcmd.defaults, 0, this.defaults, 0, super.numFields);
		} else {			
			// Other implementations are rebuilt through add, which fills the parallel arrays in
			// the source's field order.
			int n = obj.getFieldCount();
			for (int i = 0; i < n; ++i) {
				add(obj.getDeclaringClass(i),
							obj.getName(i),
							obj.getType(i),
							obj.getByteLength(i),
							obj.getDecimals(i),
							obj.getDescription(i),
							obj.getRecordTypeName(i),
							obj.getExtendedFieldMetaData(i),
							obj.getAttributeKind(i),
							obj.isReadOnly(i),
							obj.getDefault(i));
			}
		}
	}
	
	@Override
	protected void onLock() {
		// After locking, the lists returned by the getters reject changes.
		parentClasses = Collections.unmodifiableList(parentClasses);
		implementedInterfaces = Collections.unmodifiableList(implementedInterfaces);
	}
	
	@Override
	protected String toString(int level) {
		// Prints the class name, then the comma-separated parents and interfaces, then one line
		// per field with each column padded to 32 characters and indented by level*10 blanks; for
		// example, a field named ID gets 30 blanks after it.
		StringBuilder sb = new StringBuilder();
		sb.append(this.recName).append(JCoRuntime.CRLF);
		if (parentClasses.size() > 0) {
			appendBlanks(sb, level * 10);
			for (int i = 0; i < parentClasses.size(); ++i) {
				sb.append(parentClasses.get(i)).append(((i == parentClasses.size() -1) ? "" : ", "));
			}
			sb.append(JCoRuntime.CRLF);
		}		
		if (implementedInterfaces.size() > 0) {
			appendBlanks(sb, level * 10);
			for (int i = 0; i < implementedInterfaces.size(); ++i) {
				sb.append(implementedInterfaces.get(i)).append(((i == implementedInterfaces.size() -1) ? "" : ", "));
			}
			sb.append(JCoRuntime.CRLF);
		}
		
		for (int i = 0; i < numFields; ++i) {
			appendBlanks(sb, level * 10);
			sb.append(attributeDeclaringClass[i]);
			appendBlanks(sb, 32 - attributeDeclaringClass[i].length());
			sb.append(this.name[i]);
			appendBlanks(sb, 32 - this.name[i].length());
			sb.append(',');
			// The nested type is either a type name string or a metadata object; with neither, the
			// column is left blank.
			if (tabMeta[i] instanceof String) {
				sb.append((String)tabMeta[i]);
				appendBlanks(sb, 32 - ((String)tabMeta[i]).length());
			} else if (tabMeta[i] instanceof JCoMetaData) {
				String recordName = ((JCoMetaData)tabMeta[i]).getName();
				sb.append(recordName);
				appendBlanks(sb, 32 - recordName.length());
			} else {
				appendBlanks(sb, 32);
			}
			sb.append(',');
			sb.append(getJCOTypeChar(type[i]));
			sb.append(',');
			sb.append(blength[i]);
			sb.append(',');
			sb.append(boffset[i]);
			sb.append(',');
			sb.append(length[0][i]);
			sb.append(',');
			sb.append(decimals[i]);
			sb.append(',');
			// A null default or description is printed as one blank, so every line keeps the same
			// number of columns.
			sb.append(getDefault(i) != null ? getDefault(i) : " ");
			sb.append(',');
			sb.append(getDescription(i) != null ? getDescription(i) : " ");
			// Nested record metadata is printed one level deeper; nested class metadata is printed
			// only by name.
			if (tabMeta[i] instanceof AbstractMetaData && !(tabMeta[i] instanceof DefaultClassMetaData)) {
				sb.append(JCoRuntime.CRLF);
				sb.append(((AbstractMetaData)tabMeta[i]).toString(level + 1));
			} else {
				sb.append(JCoRuntime.CRLF);
			}
		}
		sb.append(JCoRuntime.CRLF);
		return sb.toString();
	}

	@Override
	public List<String> getParentClasses() {
		return parentClasses;
	}
	
	@Override
	public List<String> getImplementedInterfaces() {
		return implementedInterfaces;
	}
	
	@Override
	public JCoAttributeKind getAttributeKind(String attributeName) {
		// Name variants resolve through indexOf and then rely on the index variant's checkIndex.
		return getAttributeKind(indexOf(attributeName));
	}

	@Override
	public JCoAttributeKind getAttributeKind(int index) {
		checkIndex(index);
		return attributeKind[index];
	}

	@Override
	public boolean isReadOnly(String attributeName) {
		return isReadOnly(indexOf(attributeName));
	}

	@Override
	public boolean isReadOnly(int index) {
		checkIndex(index);
		return attributeReadOnly[index];
	}
	
	@Override
	public String getDeclaringClass(String attributeName) {
		return getDeclaringClass(indexOf(attributeName));
	}
	
	@Override
	public String getDeclaringClass(int index) {
		checkIndex(index);
		return attributeDeclaringClass[index];
	}
		
	@Override
	public String getDefault(int index) {
		checkIndex(index);
		// After checkIndex, an index beyond the defaults array yields null instead of throwing.
		if (index < defaults.length) {
			return defaults[index]; 
		}
		return null;
	}
	
	@Override
	public String getDefault(String fieldName) {
		return getDefault(indexOf(fieldName));
	}
	
	@Override
	public void ensureCapacity(int capacity) {
		// Grows only when needed: with capacity 10 and 4 entries, each attribute array is replaced
		// by a 10-slot array that keeps the 4 old entries.
		if (this.name.length < capacity) {
			super.ensureCapacity(capacity);
			JCoAttributeKind[] oldAttributeKind = attributeKind;
			attributeKind = new JCoAttributeKind[capacity];
			System.arraycopy(oldAttributeKind, 0, attributeKind, 0, oldAttributeKind.length);
			boolean[] oldAttributeReadOnly = attributeReadOnly;
			attributeReadOnly = new boolean[capacity];
			System.arraycopy(oldAttributeReadOnly, 0, attributeReadOnly, 0, oldAttributeReadOnly.length);
			String[] oldAttributeDeclaringClass = attributeDeclaringClass;
			attributeDeclaringClass = new String[capacity];
			System.arraycopy(oldAttributeDeclaringClass, 0, attributeDeclaringClass, 0, oldAttributeDeclaringClass.length);
			String[] oldDefaults = defaults;
			defaults = new String[capacity];
			System.arraycopy(oldDefaults, 0, defaults, 0, oldDefaults.length);
		}
	}
	
	public void add(String declaringClass,
			String fieldname,
			int fieldType,
			int byteLength,
			JCoClassMetaData.JCoAttributeKind jcoAttributeKind,
			boolean readOnly) {
		// Short form with no decimals, description, nested metadata, extended metadata or default.
		add(declaringClass, fieldname, fieldType, byteLength, 0, null, null, null, jcoAttributeKind, readOnly, null);
	}
	
	// adds an attribute typed as ABAP object
	public void add(String declaringClass,
			String fieldname, 
			JCoClassMetaData classMetaData, 
			JCoAttributeKind jcoAttributeKind,
			boolean readOnly) {
		// Stores the attribute's class metadata as its nested metadata, with a fixed type code and
		// byte length.
		add(declaringClass, fieldname, 16, 8, 0, null, classMetaData, null, jcoAttributeKind, readOnly, null);
	}
	
	@Override
	public void add(String declaringClass,
			String fieldName,
			int fieldType,
			int byteLength,
			int decimals,
			String description,
			Object metaData,
			JCoExtendedFieldMetaData extended,
			JCoClassMetaData.JCoAttributeKind jcoAttributeKind,
			boolean readOnly,
			String defaultValue) {
		super.add(fieldName, fieldType, byteLength, byteLength, decimals, description, metaData, extended);
		// The index is taken after super.add, so it relies on numFields already counting the new
		// field.
		int index = numFields - 1;
		attributeKind[index] = jcoAttributeKind;
		attributeReadOnly[index] = readOnly;
		attributeDeclaringClass[index] = declaringClass;
		defaults[index] = defaultValue;
	}
	
	@Override
	public void addParentClass(String parentClass) {
		// The lock is checked here so that a change after locking fails with a message naming this
		// class.
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoClassMetaData object " + getName() + " is already locked. Changing the instance is no longer possible");
		}
		parentClasses.add(parentClass);
	}
	
	@Override
	public void addImplementedInterface(String implementedInterface) {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoClassMetaData object " + getName() + " is already locked. Changing the instance is no longer possible");
		}
		implementedInterfaces.add(implementedInterface);
	}

	boolean isInRecursiveQuery() {
		return inRecursiveQuery;
	}

	void setInRecursiveQuery(boolean inRecursiveQuery) {
		this.inRecursiveQuery = inRecursiveQuery;
	}
}
