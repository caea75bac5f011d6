/*
 * Collects the functions and optional queue names of a background unit, then sends them as one
 * unit. Until commit, the add methods accept changes; commit calls lock first, and from then on
 * every add fails with code 136. The identifier is cached and cleared whenever its inputs change:
 * setID replaces the id, and adding the first queue switches the type from T to Q.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AbapFunctionUnit implements JCoFunctionUnit {
	/**
	 * Cleared only by lock, which commit calls; nothing sets it back to true.
	 */
	private boolean editable = true;
	List<JCoFunction> functionList = new ArrayList<JCoFunction>();
	Set<String> queueSet = new HashSet<String>();
	/**
	 * Set through setID; the identifier built by getIdentifier uses this array directly.
	 */
	byte[] guid;
	JCoBackgroundUnitAttributes unitAttributes;
    /**
     * A cache: null makes getIdentifier build a new identifier from the current guid and queue
     * state.
     */
    UnitIdentifier unitIdentifier;
    
    AbapFunctionUnit(JCoBackgroundUnitAttributes unitAttributes) {
	    this.unitAttributes = unitAttributes;
    }
	
	void check() throws JCoRuntimeException{
		if(!editable)
			throw new JCoRuntimeException(136, 
										  "JCO_ERROR_ILLEGAL_STATE",
										  "Unit cannot be changed after commit");
	}
	
	/**
	 * Character.getType accepts any Unicode uppercase letter (for example 'Ä'), not only A to Z.
	 * "Q_1" passes, while "q1", "1Q" and "" are rejected.
	 */
	void checkQueueName(String queueName) {
		// first character must be an uppercase letter, the rest uppercase letters, digits or '_'
		boolean valid = queueName.length() > 0;
		if (valid)
			valid = Character.getType(queueName.charAt(0)) == Character.UPPERCASE_LETTER; 
		// Because valid is part of the loop condition, the loop stops at the first bad character.
		for(int i = 1; i < queueName.length() && valid; i++) {
			int cType = Character.getType(queueName.charAt(i));
			valid = cType == Character.UPPERCASE_LETTER || cType == Character.DECIMAL_DIGIT_NUMBER || queueName.charAt(i) == '_';
		}
		if (!valid)
			throw new JCoRuntimeException(131,
										  "JCO_ERROR_ILLEGAL_ARGUMENT",
										  "Queue name " + queueName + " is not allowed. Only queue names matching [A-Z]([A-Z]|[0-9])* are allowed.");
	}
	
	void lock() {
		editable = false;
	}
	
    /**
     * A new id invalidates the cached identifier, which still holds the old array.
     */
    void setID(byte[] id) {
    	guid = id;
    	unitIdentifier = null;
    }
    
    /**
     * Functions are appended in call order, with no null or duplicate check.
     */
    public void addFunction(JCoFunction function) {
        check();
        functionList.add(function);
    }
    
    public void addFunctions(List<JCoFunction> functions) {
    	check();
    	functionList.addAll(functions);
    }
    
    /**
     * A read-only view that reflects later additions.
     */
    public List<JCoFunction> getFunctions() {
    	return Collections.unmodifiableList(functionList);
    }
    
    public Set<String> getQueueNames() {
        return Collections.unmodifiableSet(queueSet);
    }
    
    public boolean addQueueName(String queueName) {
    	check();
    	if(queueName == null)
    		return false;
    	// Validation runs before the cache or the set is touched, so a rejected name leaves the
    	// unit unchanged.
    	checkQueueName(queueName);
    	// The first queue turns a T unit into a Q unit, so a cached identifier built earlier would
    	// carry the wrong type.
    	if(queueSet.isEmpty())
            unitIdentifier = null;
        return queueSet.add(queueName);
    }
    
    public boolean addQueueNames(Set<String> queueNames) {
    	check();
    	if(queueNames == null)
    		return false;
    	// Every name is validated before any is added, so one invalid name leaves the set
    	// unchanged.
    	for(String queueName : queueNames)
    		checkQueueName(queueName);
    	if(queueSet.isEmpty())
            unitIdentifier = null;
        return queueSet.addAll(queueNames);
    }
    
    /**
     * Built lazily. Its type is fixed when it is created: T while no queue is set, Q otherwise.
     */
    public UnitIdentifier getIdentifier() {
        if(unitIdentifier == null)
            unitIdentifier = new UnitIdentifier(this);
        return unitIdentifier;    	
    }
    
    public String toString() {
    	StringBuilder buf = new StringBuilder();
    	buf.append("Function unit: id=").append(Codecs.Hex.encode(guid));
    	if(queueSet != null) {
	    	buf.append(", queues=[");
	    	boolean first = true;
	    	for(String queue : queueSet) {
	    		if(!first)
	    			buf.append(", ");
	    		else
	    			first = false;
	    		buf.append(queue);
	    	}
	    	buf.append("]");    		
    	}
    	buf.append(", functions=[");
    	boolean first = true;
    	for(JCoFunction f : functionList) {
    		if(!first)
    			buf.append(", ");
    		else
    			first = false;
    		buf.append(f.getName());
    	}
    	buf.append("]");
    	return buf.toString();
    }
    
    /**
     * Checks run in a fixed order: null destination (131), then an empty unit (136). lock runs
     * before execute, so the unit stays locked even if execution throws. A destination that cannot
     * be cast to InternalDestination is reported as 131.
     */
    public void commit(JCoDestination destination) throws JCoException {
    	if(destination == null)
    		throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination equals null is not allowed.");
    	if(functionList.size() == 0)
    		throw new JCoException(136, "Unit does not contain any function. Add at least one.");
    	lock();
    	try {
    		((InternalDestination) destination).execute(this);
    	} catch (ClassCastException cce) {
    		throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
    				"Only destination instatnce created by JCoDestinationManager are allowed. [" + destination.getClass().getName() + "]");
    	}
    }
    
	static class UnitIdentifier implements JCoUnitIdentifier {
		static final long serialVersionUID = 1L;
	
	    private byte[] id;
	    private Type type; 	
	    
	    UnitIdentifier(AbapFunctionUnit unit) {
	    	// The id array is shared with the unit, not copied.
	    	this.id = unit.guid; 
	        this.type = unit.queueSet.isEmpty() ? Type.TYPE_T : Type.TYPE_Q;
	    }
	    
	    UnitIdentifier() {
	    }
	    
	    /**
	     * Lets an identifier built with the no-argument constructor receive its id and type later.
	     */
	    void update(byte[] uid, Type utype) {
	    	id = uid;
	    	type = utype;
	    }
	    
	    public String getID() {
	        return Codecs.Hex.encode(id);
	    }

	    public byte[] getIDAsBytes() {
	    	return id;
	    }

	    public Type getType() {
	        return type;
	    }

	    
	    /**
	     * Two identifiers are equal when they have the same type and the same id bytes; objects of
	     * other classes fall back to identity comparison.
	     */
	    public boolean equals(Object obj) {
	    	if(obj instanceof UnitIdentifier) {
	    		UnitIdentifier uID = (UnitIdentifier) obj;
	    		return uID.type == type && Arrays.equals(uID.id, id);
	    	}
	    	return super.equals(obj);
	    }
	    
	    public int hashCode() {
	    	// The low 28 bits of the array hash are kept and the type's marker is ORed in. For
	    	// example, a hash of 0x12345678 masks to 0x02345678, then becomes 0x0B345678 for Q and
	    	// 0x0A345678 for T.
	    	int key = Arrays.hashCode(id) & 0x0FFFFFFF;
	    	if(type == Type.TYPE_Q)
	    		key |= 0x0B000000;
	    	else if(type == Type.TYPE_T)
	    		key |= 0x0A000000;
	    	else
	    		key |= 0x0F000000;
	    	return key;   
	    }
	    
	    public String toString() {
	    	StringBuilder sb = new StringBuilder(40);
	    	// Any type other than TYPE_T, including null, prints as 'Q'. The result looks like T-
	    	// followed by the hex id.
	    	sb.append(getType() == Type.TYPE_T ? 'T' : 'Q').append('-');
	    	sb.append(getID());
	    	return sb.toString();
	    }

	}

    
}
