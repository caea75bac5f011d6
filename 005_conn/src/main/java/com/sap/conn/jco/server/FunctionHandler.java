package com.sap.conn.jco.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link JCoServerFunctionHandler} class with the names of the functions it handles. The
 * name "*" registers it as the generic handler for all functions without a handler of their own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionHandler
{
	/**
	 * @return the names of the handled functions
	 */
	String[] functionNames();
}
