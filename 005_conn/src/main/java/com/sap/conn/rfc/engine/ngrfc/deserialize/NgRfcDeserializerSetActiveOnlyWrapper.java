package com.sap.conn.rfc.engine.ngrfc.deserialize;

import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.BgRfcUnit;

/**
 * <h1>Wrapper for deserializing structures and tables etc.</h1>
 *<p />
 * This class is used as wrapper for NgRfcDeserializer. Its a visitor,
 * that is aware of the parameter types and registers each visited parameter
 * at the NgRfcDeserializer as parameter to be activated only.
 *
 */
public final class NgRfcDeserializerSetActiveOnlyWrapper implements SerializationAwareVisitor {

    /**
     * The visitor holds no state of its own. Every visit forwards the visited object, under its
     * own name, to this deserializer.
     */
    private final NgRfcDeserializer deserializer;

    /**
     * Constructor for visitor, setting the deserializer of the visitor.
     * @param deserializer the deserializer
     */
    public NgRfcDeserializerSetActiveOnlyWrapper(NgRfcDeserializer deserializer) {
        this.deserializer = deserializer;
    }

    /**
     * Visitor call for a single field.
     * @param parameter Parameter object, included the single field.
     */
    @Override
    public void visit(Parameter parameter) {
        // Only registers the parameter for activation. NgRfcDeserializerSetWrapper passes the same
        // objects to setParam instead.
        deserializer.setParamToActivateOnly(parameter.getName(), parameter);
    }

    /**
     * Visitor call for a bgRFC unit.
     * @param bgRfcParam UnitSerializer object, included the bgRFC unit.
     */
    @Override
    public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
        // The bgRFC unit is registered under its name like any other parameter.
        deserializer.setParamToActivateOnly(bgRfcParam.getName(), bgRfcParam);
    }

    /**
     * Visitor call for embedded structures.
     * @param csp ComplexStructureParameter object, included the embedded structure.
     */
    @Override
    public void visit(ComplexStructureParameter csp) {
        deserializer.setParamToActivateOnly(csp.getName(), csp);
    }

    /**
     * Visitor call for embedded tables.
     * @param ctp ComplexTableParameter object, included the embedded table.
     */
    @Override
    public void visit(ComplexTableParameter ctp) {
        deserializer.setParamToActivateOnly(ctp.getName(), ctp);
    }

    /**
     * Visitor call for flat structures.
     * @param fs FlatStructure object, included a flat structure.
     */
    @Override
    public void visit(FlatStructure fs) {
        deserializer.setParamToActivateOnly(fs.getName(), fs);
    }

    /**
     * Visitor call for embedded structures parameters.
     * This is the parameter object, holding the embedded structure.
     * @param ns NestedStructure object, included the embedded structure parameter.
     */
    @Override
    public void visit(NestedStructure ns) {
        deserializer.setParamToActivateOnly(ns.getName(), ns);
    }

    /**
     * Visitor call for tables.
     * @param tp tp object, included the table.
     */
    @Override
    public void visit(TableParameter tp) {
        // Tables take the same path as every other parameter kind. No visit here distinguishes
        // types beyond choosing the overload.
        deserializer.setParamToActivateOnly(tp.getName(), tp);

    }
}
