/*
 * Declares one segment of an IDoc document as a node in a tree. A segment reports its type,
 * metadata, owning document and hierarchy level. It can be navigated to its parent, its children,
 * its siblings and the next or previous segment, and it has methods that add or remove segments.
 * Typed variants of the navigation and search methods filter by segment type and, optionally, by a
 * field value, with the field given by name or by number. Syntax checks are declared apart from
 * the structural methods and may fail with IDocSyntaxException or
 * IDocMetaDataUnavailableException.
 */
package com.sap.conn.idoc;

public interface IDocSegment extends IDocRecord {

    public java.lang.String getDefinition();

    public java.lang.String getDescription();

    public com.sap.conn.idoc.IDocDocument getDocument();

    public int getHierarchyLevel();

    public com.sap.conn.idoc.IDocSegmentMetaData getSegmentMetaData();

    public java.lang.String getType();

    public boolean isRoot();

    public boolean isParent();

    public boolean isChild();

    public boolean isLeaf();

    public com.sap.conn.idoc.IDocSegment getParent();

    public com.sap.conn.idoc.IDocSegment getNext();

    public com.sap.conn.idoc.IDocSegment getPrevious();

    public com.sap.conn.idoc.IDocSegment getFirstChild();

    public com.sap.conn.idoc.IDocSegment getLastChild();

    public com.sap.conn.idoc.IDocSegment getNextSibling();

    public com.sap.conn.idoc.IDocSegment getPreviousSibling();

    public int getNumChildren();

    public com.sap.conn.idoc.IDocSegment getChild(int index);

    public com.sap.conn.idoc.IDocSegment[] getChildren();

    public int getNumDescendants();

    /**
     * Iterators come back as IDocSegmentIterator, whose next() already returns IDocSegment, so
     * callers need no cast.
     */
    public com.sap.conn.idoc.IDocSegmentIterator getChildrenIterator();

    public com.sap.conn.idoc.IDocSegmentIterator getDescendantsIterator();

    /**
     * remove and removeChild report their outcome as a boolean rather than by throwing.
     */
    public boolean remove();

    public boolean removeChild(IDocSegment segment);
    
    /**
     * The four addSibling overloads and the two addChild overloads all declare
     * IDocMetaDataUnavailableException and IDocIllegalTypeException, so code that creates segments
     * must handle both; addSibling can be called without a type, while addChild always needs one.
     */
    public com.sap.conn.idoc.IDocSegment addSibling()
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment addSibling(String type)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment addSibling(String type, boolean recursive)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment addSibling(boolean recursive)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment addChild(String type)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment addChild(String type, boolean recursive)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocIllegalTypeException;

    public com.sap.conn.idoc.IDocSegment getFirstDescendant(String type);

    /**
     * getNextDescendant takes only the same search arguments as getFirstDescendant and no starting
     * segment beyond the receiver.
     */
    public com.sap.conn.idoc.IDocSegment getNextDescendant(String type);

    public com.sap.conn.idoc.IDocSegment getFirstChild(String type);

    /**
     * Searches that name the field by string declare IDocFieldNotFoundException; the overloads
     * that take an int fieldNumber instead, such as the one two methods below, declare no checked
     * exception.
     */
    public com.sap.conn.idoc.IDocSegment getFirstDescendant(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getNextDescendant(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getFirstDescendant(String type, int fieldNumber, String value);

    public com.sap.conn.idoc.IDocSegment getNextDescendant(String type, int fieldNumber, String value);

    /**
     * This is the typed counterpart of getNumDescendants().
     */
    public int getNumDescendants(String type);

    public com.sap.conn.idoc.IDocSegment getFirstChild(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getFirstChild(String type, int fieldNumber, String value);

    public int getNumChildren(String type);

    public com.sap.conn.idoc.IDocSegment getLastChild(String type);

    public com.sap.conn.idoc.IDocSegment getLastChild(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getLastChild(String type, int fieldNumber, String value);

    public com.sap.conn.idoc.IDocSegmentIterator getChildrenIterator(String type);

    public com.sap.conn.idoc.IDocSegment[] getChildren(String type);

    public com.sap.conn.idoc.IDocSegment getNext(String type);

    public com.sap.conn.idoc.IDocSegment getNext(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getNext(String type, int fieldNumber, String value);

    public com.sap.conn.idoc.IDocSegment getPrevious(String type);

    public com.sap.conn.idoc.IDocSegment getPrevious(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getPrevious(String type, int fieldNumber, String value);

    public com.sap.conn.idoc.IDocSegment getNextSibling(String type);

    public com.sap.conn.idoc.IDocSegment getNextSibling(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getNextSibling(String type, int fieldNumber, String value);

    public com.sap.conn.idoc.IDocSegment getPreviousSibling(String type);

    public com.sap.conn.idoc.IDocSegment getPreviousSibling(String type, String fieldName, String value)
             throws com.sap.conn.idoc.IDocFieldNotFoundException;

    public com.sap.conn.idoc.IDocSegment getPreviousSibling(String type, int fieldNumber, String value);

    /**
     * Enabling and disabling are separate methods, each taking a recursive flag like the one the
     * add methods accept.
     */
    public void enableFieldValueChecking(boolean recursive);

    public void disableFieldValueChecking(boolean recursive);

    public void checkSyntax()
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocSyntaxException;

    /**
     * This overload takes maxErrors, which lets the caller bound the check; checkSyntax() takes no
     * limit.
     */
    public void checkSyntax(int maxErrors)
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocSyntaxException;

    /**
     * These two checks declare the same exceptions as checkSyntax, so a caller can run them on
     * their own with the same handling.
     */
    public void checkMandatoryChildSegments()
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocSyntaxException;

    public void checkChildSegmentsOccurrenceLimits()
             throws com.sap.conn.idoc.IDocMetaDataUnavailableException,
                    com.sap.conn.idoc.IDocSyntaxException;
}
