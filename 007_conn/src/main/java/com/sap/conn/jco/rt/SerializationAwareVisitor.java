package com.sap.conn.jco.rt;

import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Visitor of the parameters of a call, one visit per kind of parameter. The column-based
 * serializers and deserializers implement it; each parameter picks its visit in accept.
 */
public interface SerializationAwareVisitor
{
    void visit(Parameter parameter) throws RfcGetException;

    void visit(BgRfcUnit.UnitSerializer bgRfcParam) throws RfcGetException;

    void visit(ComplexStructureParameter structureParameter) throws RfcGetException;

    void visit(ComplexTableParameter tableParameter) throws RfcGetException;

    void visit(FlatStructure flatStructure) throws RfcGetException;

    void visit(NestedStructure nestedStructure) throws RfcGetException;

    void visit(TableParameter tableParameter) throws RfcGetException;
}
