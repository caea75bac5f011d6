/*
 * Declares an empty public class, with no fields, constructors or methods.
 */
package org.ixtevan;

public class Bar {}
