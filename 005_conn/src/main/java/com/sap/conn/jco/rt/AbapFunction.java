/*
 * Represents one callable function instance: its four parameter lists (import, export, changing,
 * tables), its exception list, an ASXML flag and the template it came from. Instances are built
 * either directly from four ready lists or from a JCoFunctionTemplate, whose list metadata is
 * turned into fresh DefaultParameterList objects. The three execute overloads reject a null
 * destination and hand the whole object to InternalDestination, which performs the call. clone,
 * toString and toXML all treat a null list as a missing section rather than an empty one.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.util.XMLWriterBase;

public class AbapFunction implements JCoFunction {
   
    static final long        serialVersionUID        = 3000120080918L;

    private String           name;

    /**
     * Each of these lists may be null when the function has no parameters of that kind, so every
     * method that touches them checks for null first.
     */
    private DefaultParameterList importParameters;
    private DefaultParameterList exportParameters;
    private DefaultParameterList changingParameters;
    private DefaultParameterList tableParameters;

    /**
     * Null means no exceptions are known; getException and toString both handle that case.
     */
    private AbapException[]  exceptionList;
    
    private boolean          supportingASXML;
    
    private JCoFunctionTemplate template;

    /**
     * Starts as OFF, so isAbapClassExceptionEnabled returns false until a caller sets another
     * mode.
     */
    private AbapClassException.Mode abapClassExceptionMode = AbapClassException.Mode.OFF;
    
    /**
     * This constructor leaves exceptionList and template null and ASXML off, so getException
     * returns null and getFunctionTemplate returns null for such functions.
     */
    protected AbapFunction(String funcName, DefaultParameterList input, DefaultParameterList output,
                           DefaultParameterList changing, DefaultParameterList tables) {
        name = funcName;
        importParameters = input;
        exportParameters = output;
        changingParameters = changing;
        tableParameters = tables;
        exceptionList = null;
        supportingASXML = false;
        template = null;
    }

    protected AbapFunction(JCoFunctionTemplate templ) {
        name = templ.getName();

        JCoListMetaData importMeta = templ.getImportParameterList();
        JCoListMetaData exportMeta = templ.getExportParameterList();
        JCoListMetaData changingMeta = templ.getChangingParameterList();
        JCoListMetaData tablesMeta = templ.getTableParameterList();
        // A null metadata list gives a null parameter list, not an empty one.
        importParameters = importMeta == null ? null : new DefaultParameterList(importMeta);
        exportParameters = exportMeta == null ? null : new DefaultParameterList(exportMeta);
        changingParameters = changingMeta == null ? null : new DefaultParameterList(changingMeta);
        tableParameters = tablesMeta == null ? null : new DefaultParameterList(tablesMeta);
        // The template's getExceptionList builds a new array on each call, so this function holds
        // its own array.
        exceptionList = templ.getExceptionList();
        supportingASXML = templ.supportsASXML();
        template = templ;
    }

    public AbapFunction clone() {
        try {
            // super.clone copies field references only, so each non-null list is replaced by its
            // own clone; otherwise the copy and the original would share parameter values.
            // exceptionList and template stay shared.
            AbapFunction obj = (AbapFunction) super.clone();

            if (importParameters != null) obj.importParameters = (DefaultParameterList) importParameters.clone();
            if (exportParameters != null) obj.exportParameters = (DefaultParameterList) exportParameters.clone();
            if (changingParameters != null) obj.changingParameters = (DefaultParameterList) changingParameters.clone();
            if (tableParameters != null) obj.tableParameters = (DefaultParameterList) tableParameters.clone();
            return obj;  
        } catch(CloneNotSupportedException ex) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public DefaultParameterList getImportParameterList() {
        return importParameters;
    }

    public DefaultParameterList getExportParameterList() {
        return exportParameters;
    }

    public DefaultParameterList getChangingParameterList() {
        return changingParameters;
    }

    public DefaultParameterList getTableParameterList() {
        return tableParameters;
    }

    public AbapException[] getExceptionList() {
        return exceptionList;
    }

    /**
     * Matching ignores case, and a null key matches nothing. A new AbapException is returned whose
     * message falls back to the key, e.g. key NOT_FOUND with a null message gives message
     * NOT_FOUND.
     */
    public AbapException getException(String key) {
        if(exceptionList == null)
            return null;

        for(int i = 0; i < exceptionList.length; i++)
        {
            if(exceptionList[i].getKey().equalsIgnoreCase(key))
            {
                AbapException ex = exceptionList[i];
                return new AbapException(ex.getKey(), ex.getMessage()== null ? ex.getKey() : ex.getMessage());
            }
        }       

        return null;
    }
    
    public void setAbapClassExceptionMode(AbapClassException.Mode mode) {
        abapClassExceptionMode = mode;
    }
    
    /**
     * Any mode other than OFF counts as enabled.
     */
    public boolean isAbapClassExceptionEnabled() {
        return abapClassExceptionMode != AbapClassException.Mode.OFF;
    }

    public AbapClassException.Mode getAbapClassExceptionMode() {
        return abapClassExceptionMode;
    }

    /**
     * Sections appear in the order Input, Changing, Output, Tables. A null list is appended by
     * StringBuilder as the text "null", and the extra CRLF keeps the line layout. The Exceptions
     * section is written only when the list is non-null, one key per line.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Name: ").append(getName());

        sb.append(JCoRuntime.CRLF).append("Input:").append(JCoRuntime.CRLF);
        sb.append(importParameters);
        if (importParameters == null)
            sb.append(JCoRuntime.CRLF);

        sb.append(JCoRuntime.CRLF).append("Changing:").append(JCoRuntime.CRLF);
        sb.append(changingParameters);
        if (changingParameters == null)
            sb.append(JCoRuntime.CRLF);

        sb.append(JCoRuntime.CRLF).append("Output:").append(JCoRuntime.CRLF);
        sb.append(exportParameters);
        if (exportParameters == null)
            sb.append(JCoRuntime.CRLF);

        sb.append(JCoRuntime.CRLF).append("Tables:").append(JCoRuntime.CRLF);
        sb.append(tableParameters);
        if (tableParameters == null)
            sb.append(JCoRuntime.CRLF);

        if (exceptionList != null) {
            sb.append(JCoRuntime.CRLF).append("Exceptions:").append(JCoRuntime.CRLF);
            for (int i = 0; i < exceptionList.length; ++i)
                sb.append(exceptionList[i].getKey()).append(JCoRuntime.CRLF);
        }
        return sb.toString();
    }

    /**
     * The escaped function name becomes the root element, e.g. Z_TEST gives <Z_TEST>...</Z_TEST>.
     * Lists are written in the order import, changing, export, tables, and null lists are skipped.
     */
    public String toXML() {
        XMLWriterBase xmlWriterBase = new XMLWriterBase();
        StringBuilder b = new StringBuilder();
        String convertedName = xmlWriterBase.escape(name);
        b.append('<').append(convertedName).append('>');
        if (importParameters != null)
            b.append(importParameters.toXML());
        if (changingParameters != null)
            b.append(changingParameters.toXML());
        if (exportParameters != null)
            b.append(exportParameters.toXML());
        if (tableParameters != null)
            b.append(tableParameters.toXML());
        b.append("</").append(convertedName).append('>');
        return b.toString();
    }    
    
    // interface JCoFunction
    public void execute(JCoDestination destination) throws JCoException {
        // The null check gives a clear error code 131 before the cast. A destination of another
        // implementation would fail the cast with ClassCastException.
        if(destination == null)
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
        InternalDestination idest = (InternalDestination) destination;
        idest.execute(this);
    }
    
    // interface JCoFunction
    public void execute(JCoDestination destination, String tid) throws JCoException {
        if(destination == null)
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
        InternalDestination idest = (InternalDestination) destination;
        // A transactional call without a queue name.
        idest.execute(this, tid, null);
    }

    // interface JCoFunction
    public void execute(JCoDestination destination, String tid, String queueName) throws JCoException {
        if(destination == null)
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
        InternalDestination idest = (InternalDestination) destination;
        idest.execute(this, tid, queueName);
    }
    
    boolean supportsASXML() {
        return supportingASXML;
    }
    
    /**
     * Null when the function was built by the constructor that takes four lists.
     */
    public JCoFunctionTemplate getFunctionTemplate() {
        return template;
    }
}
