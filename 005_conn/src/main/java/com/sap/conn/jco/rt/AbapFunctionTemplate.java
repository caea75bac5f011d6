/*
 * Describes a function's interface: its name, four parameter list metadata objects, exception
 * models and an ASXML flag, all set only in the constructor. getFunction and getRequest stamp out
 * new AbapFunction instances from it, and AbapFunction's template constructor reads the lists back
 * to build its own parameter lists. getFunctionInterface flattens everything into one locked
 * metadata list in which an integer code marks each entry's direction and optionality. equals and
 * hashCode compare every part, so templates with the same content are interchangeable as keys.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Arrays;

/**
 * Default implementation of JCoFunctionTemplate for SAP backend ABAP function modules
 */
public final class AbapFunctionTemplate implements JCoFunctionTemplate {

    static final long serialVersionUID = 310220190712L;

    private String           name;

    private JCoListMetaData  importParameters;
    private JCoListMetaData  exportParameters;
    private JCoListMetaData  changingParameters;
    private JCoListMetaData  tableParameters;

    /**
     * Exceptions are stored as models; getExceptionList and getException build AbapException
     * objects from them through createAbapException on each call.
     */
    private AbapExceptionModel[] exceptionList;
    
    private boolean          supportingASXML;
    
    /**
     * @throws JCoRuntimeException call with funcName == null
     */
    public AbapFunctionTemplate(String funcName, JCoListMetaData input, JCoListMetaData output,
                                JCoListMetaData changing, JCoListMetaData tables, AbapExceptionModel[] exceptions, boolean asXMLSupport) {
        // Only the name is checked. Null lists mean no parameters of that kind, and a null
        // exceptions array means no exceptions. equals and hashCode rely on the name being
        // non-null.
        if (funcName == null)
            throw new JCoRuntimeException( 131, "JCO_ERROR_ILLEGAL_ARGUMENT", //$JL-EXC$
                                           "Function name is null and not allowed");
        
        name = funcName;
        importParameters = input;
        exportParameters = output;
        changingParameters = changing;
        tableParameters = tables;
        exceptionList = exceptions;
        supportingASXML = asXMLSupport;
    }

    // interface JCoFunctionTemplate
    public String getName() {
        return name;
    }

    // interface JCoFunctionTemplate
    public JCoListMetaData getImportParameterList() {
        return importParameters;
    }

    // interface JCoFunctionTemplate
    public JCoListMetaData getExportParameterList() {
        return exportParameters;
    }

    // interface JCoFunctionTemplate
    public JCoListMetaData getChangingParameterList() {
        return changingParameters;
    }

    // interface JCoFunctionTemplate
    public JCoListMetaData getTableParameterList() {
        return tableParameters;
    }

    // interface JCoFunctionTemplate
    public AbapException[] getExceptionList() {
        // A null model array gives null rather than an empty array; otherwise the result is a new
        // array of the same length, one entry per model.
        if(exceptionList == null)
            return null;
        
        AbapException[] exceptions = new AbapException[exceptionList.length];
        for(int i = 0; i < exceptions.length; i++)
            exceptions[i] = exceptionList[i].createAbapException();
        return exceptions;
    }

    /**
     * Matching ignores case, and a null key matches nothing, so the result is null.
     */
    public AbapException getException(String key) {
        if(exceptionList == null)
            return null;

        for(int i = 0; i < exceptionList.length; i++)
        {
            if(exceptionList[i].getKey().equalsIgnoreCase(key))
                return exceptionList[i].createAbapException();
        }       
        return null;
    }

    // interface JCoFunctionTemplate
    public JCoListMetaData getFunctionInterface() {
        // The capacity is the total of all fields plus exceptions. For example, 2 imports, 1
        // export, no changing list, 3 tables and 1 exception give 7.
        int parameterCount = (importParameters == null ? 0 : importParameters.getFieldCount())
                + (exportParameters == null ? 0 : exportParameters.getFieldCount())
                + (changingParameters == null ? 0 : changingParameters.getFieldCount())
                + (tableParameters == null ? 0 : tableParameters.getFieldCount())
                + (exceptionList == null ? 0 : exceptionList.length);
        JCoListMetaData functionInterface = new DefaultListMetaData(name, parameterCount);
        if (importParameters != null)
            for (int i = 0; i < importParameters.getFieldCount(); i++) {
                JCoRecordMetaData recordMetaData = importParameters.getRecordMetaData(i);
                // The eighth argument codes direction: import uses 2, export 4, changing 8 and
                // tables 0, with the optional flag selecting the next value (3, 5, 9, 1). A record
                // type name is passed only when the field has record metadata.
                functionInterface.add(importParameters.getName(i), importParameters.getType(i), 
                                      importParameters.getByteLength(i), importParameters.getUnicodeByteLength(i),
                                      importParameters.getDecimals(i),
                                      importParameters.getDefault(i), importParameters.getDescription(i),
                                      importParameters.isOptional(i) ? 3 : 2,
                                      recordMetaData == null ? null : importParameters.getRecordTypeName(i), 
                                      importParameters.getRecordFieldName(i), 
                                      importParameters.getExtendedFieldMetaData(i));
            }
            
        if (exportParameters != null)
            for (int i = 0; i < exportParameters.getFieldCount(); i++) {
                JCoRecordMetaData recordMetaData = exportParameters.getRecordMetaData(i);
                functionInterface.add(exportParameters.getName(i), exportParameters.getType(i),
                                      exportParameters.getByteLength(i), exportParameters.getUnicodeByteLength(i), 
                                      exportParameters.getDecimals(i),
                                      exportParameters.getDefault(i), exportParameters.getDescription(i),
                                      exportParameters.isOptional(i) ? 5 : 4,
                                      recordMetaData == null ? null : exportParameters.getRecordTypeName(i), 
                                      exportParameters.getRecordFieldName(i), 
                                      exportParameters.getExtendedFieldMetaData(i));
            }
            
        if (changingParameters != null)
            for (int i = 0; i < changingParameters.getFieldCount(); i++) {
                JCoRecordMetaData recordMetaData = changingParameters.getRecordMetaData(i);
                functionInterface.add(changingParameters.getName(i), changingParameters.getType(i),
                                      changingParameters.getByteLength(i), changingParameters.getUnicodeByteLength(i), 
                                      changingParameters.getDecimals(i),
                                      changingParameters.getDefault(i), changingParameters.getDescription(i),
                                      changingParameters.isOptional(i) ? 9 : 8,
                                      recordMetaData == null ? null : changingParameters.getRecordTypeName(i),
                                      changingParameters.getRecordFieldName(i), 
                                      changingParameters.getExtendedFieldMetaData(i));
            }
            
        if (tableParameters != null)
            for (int i = 0; i < tableParameters.getFieldCount(); i++) 
                functionInterface.add(tableParameters.getName(i), tableParameters.getType(i), 
                                      tableParameters.getByteLength(i), tableParameters.getUnicodeByteLength(i),
                                      tableParameters.getDecimals(i),
                                      tableParameters.getDefault(i), tableParameters.getDescription(i),
                                      tableParameters.isOptional(i) ? 1 : 0,
                                      tableParameters.getRecordMetaData(i), null, tableParameters.getExtendedFieldMetaData(i));

        // exceptions are appended as entries of the exception type (98)
        if (exceptionList != null)
            for (int i = 0; i < exceptionList.length; i++)
                functionInterface.add(exceptionList[i].getKey(), 98,
                    0, 0, 0, null, exceptionList[i].getMessage(), 0, null, null, null);

        // Locked only after all fields and exceptions are added. Each call builds and returns a
        // new list.
        functionInterface.lock();   
        return functionInterface;
    }

    // interface JCoFunctionTemplate
    public AbapFunction getFunction() {
        // Each call yields a new function with its own parameter lists, so functions from the same
        // template never share values.
        return new AbapFunction(this);
    }
    
    // interface JCoFunctionTemplate
    public DefaultRequest getRequest() {
        // The request wraps a new function instance, exactly as getFunction would create.
        return new DefaultRequest(new AbapFunction(this));
    }
    
    // interface JCoFunctionTemplate
    public boolean supportsASXML() {
        return supportingASXML;
    }
   
    /**
     * A null list prints as "null" followed by an extra CRLF. Each exception is printed as its key
     * with its message in parentheses, and a null message prints as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Function: ").append(name).append(JCoRuntime.CRLF);
        if (supportingASXML)
            sb.append("supports (binary) ASXML semantics").append(JCoRuntime.CRLF);
        sb.append("Input:").append(JCoRuntime.CRLF).append(importParameters);
        if (importParameters == null)
            sb.append(JCoRuntime.CRLF);
        sb.append("Changing:").append(JCoRuntime.CRLF).append(changingParameters);
        if (changingParameters == null)
            sb.append(JCoRuntime.CRLF);
        sb.append("Output:").append(JCoRuntime.CRLF).append(exportParameters);
        if (exportParameters == null)
            sb.append(JCoRuntime.CRLF);
        sb.append("Tables:").append(JCoRuntime.CRLF).append(tableParameters);
        if (tableParameters == null)
            sb.append(JCoRuntime.CRLF);
        sb.append("Exceptions:");
        if (exceptionList != null)
            for (int i = 0; i < exceptionList.length; i++) 
                sb.append(JCoRuntime.CRLF).append(exceptionList[i].getKey()).append("  (").append(exceptionList[i].getMessage()).append(')');
        return sb.toString();
    }
    
    /**
     * Any object that is not an AbapFunctionTemplate, including null, is unequal. Exception arrays
     * are compared element by element with Arrays.equals, which relies on the models' equals.
     */
    public boolean equals(Object obj) {
        if (obj instanceof AbapFunctionTemplate) {
            AbapFunctionTemplate tmpl = (AbapFunctionTemplate)obj;
            if (!name.equals(tmpl.name))
                return false;
            if (supportingASXML != tmpl.supportingASXML)
                return false;
            // This condition is null-safe: two null lists pass, and exactly one null list fails.
            if (importParameters == null && tmpl.importParameters != null
               || importParameters != null && !importParameters.equals(tmpl.importParameters))
                return false;
            if (changingParameters == null && tmpl.changingParameters != null
                || changingParameters != null && !changingParameters.equals(tmpl.changingParameters))
                return false;
            if (exportParameters == null && tmpl.exportParameters != null
                || exportParameters != null && !exportParameters.equals(tmpl.exportParameters))
                return false;
            if (tableParameters == null && tmpl.tableParameters != null
                    || tableParameters != null && !tableParameters.equals(tmpl.tableParameters))
                    return false;
            if (!Arrays.equals(exceptionList, tmpl.exceptionList))
                return false;
            return true;
        }
        return false;
    }
    
    /**
     * The parts are combined with XOR, and a fixed constant (1 to 5) stands in for each null part.
     * Templates that are equal therefore get equal hashes, since Arrays.hashCode matches the
     * Arrays.equals used in equals.
     */
    public int hashCode() {
        int i = name.hashCode();
        i ^= importParameters != null ? importParameters.hashCode() : 1;
        i ^= exportParameters != null ? exportParameters.hashCode() : 2;
        i ^= changingParameters != null ? changingParameters.hashCode() : 3;
        i ^= tableParameters != null ? tableParameters.hashCode() : 4;
        i ^= exceptionList != null ? Arrays.hashCode(exceptionList) : 5;
        return i;
    }
}
