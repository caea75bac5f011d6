/*
 * Stand-in for the exception of the IDE's support collector with which an information provider reports that it
 * could not hand over its data. No registry serves the collector.
 */
package com.sap.ide.support.collector;

public class InformationProviderException extends Exception {

    private static final long serialVersionUID = 1L;
}
