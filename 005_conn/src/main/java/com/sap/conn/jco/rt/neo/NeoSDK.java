/*
 * Declares an empty public class with no fields or methods.
 */
package com.sap.conn.jco.rt.neo;

public class NeoSDK {}
