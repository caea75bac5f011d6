/*
 * Segments form a tree held together by m_parent and m_children, and every walk over that tree
 * goes through successor (pre-order forward, optionally bounded by a top segment) and predecessor
 * (pre-order backward). The public search methods wrap these walks with a Filter, and
 * getFirstDescendant and getNextDescendant share the per-segment m_descendantCursor. New children
 * are created through insertChild, which places them with insertPosition so that existing children
 * stay in metadata type order, and which passes on this segment's document and its field checking
 * flag. The syntax checks compare children against the child types in m_segmentMetaData and
 * collect every message into a single IDocSyntaxException.
 */
package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentIterator;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.rt.record.MetaDataBase;
import com.sap.conn.idoc.rt.record.impl.AbstractRecord;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * A segment of an IDoc document: a record of the segment type's fields and a node of the segment
 * tree. Children are kept in the order of the child segment types in the metadata; within one type
 * in the order they were added.
 * <p>
 * Navigation: getNext and getPrevious walk the document in pre-order (a segment, then its
 * children), getNextSibling and getPreviousSibling stay below the same parent. getFirstDescendant
 * searches this segment's subtree and remembers the hit; getNextDescendant continues after the
 * hit remembered by the last call on this segment (from the start when there is none). The forms
 * with a field name or number only accept segments whose field has the given value (trailing
 * blanks are not compared).
 * <p>
 * Records compare by content, so segments are always found by identity here.
 */
public class DefaultIDocSegment extends AbstractRecord implements IDocSegment {

    static final long serialVersionUID = 1000L;

    /**
     * The document given at construction; insertChild hands it to every new child and, when it is
     * a DefaultIDocDocument, asks it to create the child.
     */
    protected IDocDocument m_document;
    protected IDocSegmentMetaData m_segmentMetaData;
    /**
     * Null for a segment that has no parent: a root, or one that removeChild has detached.
     */
    protected DefaultIDocSegment m_parent = null;
    /**
     * Created on the first insertChild; null and an empty list both mean no children, which is why
     * isParent and getNumChildren test for both.
     */
    protected ArrayList<DefaultIDocSegment> m_children = null;
    /**
     * Copied into each child when it is inserted; setFieldValueChecking can change it later.
     */
    protected boolean m_checkFieldValues;

    /** The last hit of getFirstDescendant or getNextDescendant on this segment. */
    private transient DefaultIDocSegment m_descendantCursor = null;

    /**
     * @param checkFieldValues whether setting a field value checks it (see DefaultIDocFieldMetaData)
     */
    protected DefaultIDocSegment(IDocDocument document, IDocSegmentMetaData segmentMetaData, boolean checkFieldValues) {
        // The record layout comes from the segment metadata, and the cast means that layout must
        // be a MetaDataBase or construction fails with ClassCastException.
        super(SEGMENT, (MetaDataBase) segmentMetaData.getRecordMetaData());
        m_document = document;
        m_segmentMetaData = segmentMetaData;
        m_checkFieldValues = checkFieldValues;
    }

    /**
     * Selects segments by type (null: any) and optionally by the value of a field.
     */
    private static final class Filter {
        private final String type;
        private final String fieldName;
        private final int fieldNumber;
        /**
         * Needed because fieldName null alone cannot tell a field-number filter from a type-only
         * filter.
         */
        private final boolean byNumber;
        private final String value;

        Filter(String type) {
            this(type, null, -1, false, null);
        }

        Filter(String type, String fieldName, int fieldNumber, boolean byNumber, String value) {
            this.type = type;
            this.fieldName = fieldName;
            this.fieldNumber = fieldNumber;
            this.byNumber = byNumber;
            // Only trailing ' ' characters are cut, not tabs; for example "AB  " is stored as
            // "AB", and a null value becomes "".
            int end = (value == null) ? 0 : value.length();
            while (end > 0 && value.charAt(end - 1) == ' ') {
                end--;
            }
            this.value = (value == null) ? "" : value.substring(0, end);
        }

        /**
         * A null type accepts any type; a field name takes precedence over a field number, and
         * with neither only the type decides. An unknown field name makes getString throw
         * IDocFieldNotFoundException, which leaves the whole search.
         */
        boolean matches(DefaultIDocSegment segment) throws IDocFieldNotFoundException {
            if (type != null && !type.equals(segment.getType())) {
                return false;
            }
            if (fieldName != null) {
                return value.equals(segment.getString(fieldName));
            }
            if (byNumber) {
                return value.equals(segment.getString(fieldNumber));
            }
            return true;
        }
    }

    private static Filter filter(String type, String fieldName, String value) {
        return new Filter(type, fieldName, -1, false, value);
    }

    private static Filter filter(String type, int fieldNumber, String value) {
        return new Filter(type, null, fieldNumber, true, value);
    }

    // ------------------------------------------------------------------ record

    public IDocRecordMetaData getRecordMetaData() {
        // The inherited metaData field holds the same object the constructor took from the segment
        // metadata, cast back to the public interface.
        return (IDocRecordMetaData) metaData;
    }

    /**
     * With field value checking on, a value that does not suit the field throws
     * IDocSyntaxException before anything is changed.
     */
    @Override
    public void setValue(int index, String value) throws IDocConversionException, IDocSyntaxException {
        // Null or empty values skip the check, so a field can always be cleared; the check runs
        // before super.setValue, so a rejected value leaves the field as it was.
        if (m_checkFieldValues && value != null && value.length() > 0) {
            DefaultIDocFieldMetaData.checkValue(metaData, index, value, "segment " + getType());
        }
        super.setValue(index, value);
    }

    public void enableFieldValueChecking(boolean recursive) {
        setFieldValueChecking(true, recursive);
    }

    public void disableFieldValueChecking(boolean recursive) {
        setFieldValueChecking(false, recursive);
    }

    /**
     * The recursive walk reaches only children that exist now; children added afterwards take the
     * flag from their parent in insertChild.
     */
    private void setFieldValueChecking(boolean check, boolean recursive) {
        m_checkFieldValues = check;
        if (recursive && m_children != null) {
            for (DefaultIDocSegment child : m_children) {
                child.setFieldValueChecking(check, true);
            }
        }
    }

    // ------------------------------------------------------------------ metadata

    public String getDefinition() {
        return m_segmentMetaData.getDefinition();
    }

    public String getDescription() {
        return m_segmentMetaData.getDescription();
    }

    public IDocDocument getDocument() {
        return m_document;
    }

    public int getHierarchyLevel() {
        return m_segmentMetaData.getHierarchyLevel();
    }

    public IDocSegmentMetaData getSegmentMetaData() {
        return m_segmentMetaData;
    }

    public String getType() {
        return m_segmentMetaData.getType();
    }

    // ------------------------------------------------------------------ tree

    public boolean isRoot() {
        return m_segmentMetaData.isRoot();
    }

    public boolean isParent() {
        return m_children != null && !m_children.isEmpty();
    }

    public boolean isChild() {
        return m_parent != null;
    }

    public boolean isLeaf() {
        return !isParent();
    }

    public IDocSegment getParent() {
        return m_parent;
    }

    public int getNumChildren() {
        return (m_children == null) ? 0 : m_children.size();
    }

    /**
     * Testing against getNumChildren also covers a null m_children, and it gives a message naming
     * the segment type instead of the list's own exception.
     */
    public IDocSegment getChild(int index) {
        if (index < 0 || index >= getNumChildren()) {
            throw new IndexOutOfBoundsException("Segment " + getType() + " has no child at index " + index);
        }
        return m_children.get(index);
    }

    /**
     * Returns a new array, so changing it does not change the tree.
     */
    public IDocSegment[] getChildren() {
        return (m_children == null) ? new IDocSegment[0] : m_children.toArray(new IDocSegment[m_children.size()]);
    }

    public IDocSegment getFirstChild() {
        return isParent() ? m_children.get(0) : null;
    }

    public IDocSegment getLastChild() {
        return isParent() ? m_children.get(m_children.size() - 1) : null;
    }

    /**
     * Each child counts once plus its own descendants; for a child with two leaf children this
     * adds 3.
     */
    public int getNumDescendants() {
        int count = 0;
        if (m_children != null) {
            for (DefaultIDocSegment child : m_children) {
                count += 1 + child.getNumDescendants();
            }
        }
        return count;
    }

    /**
     * Compares by identity, so two siblings with equal field contents still have distinct
     * positions.
     */
    private int indexOfChild(Object segment) {
        if (m_children != null) {
            for (int i = 0; i < m_children.size(); i++) {
                if (m_children.get(i) == segment) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Offset 1 gives the next sibling and -1 the previous one; null when there is no parent or the
     * index falls outside the parent's children.
     */
    private DefaultIDocSegment siblingSegment(int offset) {
        if (m_parent == null) {
            return null;
        }
        final int index = m_parent.indexOfChild(this) + offset;
        return (index >= 0 && index < m_parent.m_children.size()) ? m_parent.m_children.get(index) : null;
    }

    /**
     * @return the pre-order successor that lies below top (anywhere in the document for null)
     */
    private DefaultIDocSegment successor(DefaultIDocSegment top) {
        if (isParent()) {
            return m_children.get(0);
        }
        // Climbs until a level has a next sibling, stopping at top so the walk stays inside top's
        // subtree. With root R having children A (child A1) and B, the successor of A1 is B for
        // top null, but null for top A, because the climb stops on reaching A.
        for (DefaultIDocSegment node = this; node != null && node != top; node = node.m_parent) {
            final DefaultIDocSegment sibling = node.siblingSegment(1);
            if (sibling != null) {
                return sibling;
            }
        }
        return null;
    }

    /**
     * @return the pre-order predecessor, never the root segment
     */
    private DefaultIDocSegment predecessor() {
        // With root R having children A (children A1, A2) and B: the predecessor of B is A2 (the
        // deepest last descendant of the previous sibling), that of A1 is A, and that of A is null
        // because A's parent is the root.
        DefaultIDocSegment node = siblingSegment(-1);
        if (node == null) {
            return (m_parent != null && !m_parent.isRoot()) ? m_parent : null;
        }
        while (node.isParent()) {
            node = node.m_children.get(node.m_children.size() - 1);
        }
        return node;
    }

    /**
     * Only strict ancestors count: a segment is not below itself.
     */
    private boolean isBelow(DefaultIDocSegment ancestor) {
        for (DefaultIDocSegment node = m_parent; node != null; node = node.m_parent) {
            if (node == ancestor) {
                return true;
            }
        }
        return false;
    }

    public IDocSegment getNext() {
        return successor(null);
    }

    public IDocSegment getPrevious() {
        return predecessor();
    }

    public IDocSegment getNextSibling() {
        return siblingSegment(1);
    }

    public IDocSegment getPreviousSibling() {
        return siblingSegment(-1);
    }

    public IDocSegmentIterator getChildrenIterator() {
        // The iterator copies the children into its own array, so removing through it does not
        // upset the iteration.
        return new SegmentIterator(m_children == null ? new ArrayList<DefaultIDocSegment>() : m_children);
    }

    public IDocSegmentIterator getDescendantsIterator() {
        final ArrayList<DefaultIDocSegment> descendants = new ArrayList<DefaultIDocSegment>();
        // Starting at successor(this) leaves this segment out, and top = this ends the walk at the
        // end of its subtree; the list is in pre-order.
        for (DefaultIDocSegment node = successor(this); node != null; node = node.successor(this)) {
            descendants.add(node);
        }
        return new SegmentIterator(descendants);
    }

    /**
     * Iterates over a copy of the segments taken when it was created; remove() takes the last
     * returned segment out of the document.
     */
    private static final class SegmentIterator implements IDocSegmentIterator {
        private final DefaultIDocSegment[] segments;
        private int index = 0;
        private DefaultIDocSegment last = null;

        SegmentIterator(ArrayList<DefaultIDocSegment> segments) {
            this.segments = segments.toArray(new DefaultIDocSegment[segments.size()]);
        }

        public boolean hasNext() {
            return index < segments.length;
        }

        public IDocSegment next() {
            if (index >= segments.length) {
                throw new NoSuchElementException();
            }
            // Remembers the returned segment for a following remove().
            return last = segments[index++];
        }

        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            // Detaches the segment from its current parent; clearing last makes a second remove()
            // without next() throw IllegalStateException.
            last.remove();
            last = null;
        }
    }

    // ------------------------------------------------------------------ changing the tree

    public boolean remove() {
        // False for a segment without a parent, so a root cannot be removed this way.
        return (m_parent != null) && m_parent.removeChild(this);
    }

    public boolean removeChild(IDocSegment segment) {
        final int index = indexOfChild(segment);
        if (index < 0) {
            return false;
        }
        // Only the link to the parent is cut; the detached segment keeps its own children.
        m_children.remove(index).m_parent = null;
        return true;
    }

    public IDocSegment addChild(String type) throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        return addChild(type, false);
    }

    /**
     * @param recursive also adds the mandatory segments below the new one, each as often as its
     *        minimum occurrence
     */
    public IDocSegment addChild(String type, boolean recursive)
      throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        // The metadata returns null for a type that is not allowed directly below this segment's
        // type.
        final IDocSegmentMetaData childMetaData = m_segmentMetaData.getChild(type);
        if (childMetaData == null) {
            throw new IDocIllegalTypeException("Segment type " + type + " is not allowed below " + describe());
        }
        return insertChild(childMetaData, insertPosition(type), recursive);
    }

    public IDocSegment addSibling() throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        return addSibling(getType(), false);
    }

    public IDocSegment addSibling(boolean recursive) throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        return addSibling(getType(), recursive);
    }

    public IDocSegment addSibling(String type) throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        return addSibling(type, false);
    }

    /**
     * A sibling of this segment's type is placed right after it; one of another type where that
     * type belongs below the parent.
     */
    public IDocSegment addSibling(String type, boolean recursive)
      throws IDocMetaDataUnavailableException, IDocIllegalTypeException {
        if (m_parent == null) {
            throw new IDocIllegalTypeException("Segment type " + type + " cannot be added as a sibling of "
              + describe() + ", which has no parent");
        }
        final IDocSegmentMetaData siblingMetaData = m_parent.m_segmentMetaData.getChild(type);
        if (siblingMetaData == null) {
            throw new IDocIllegalTypeException("Segment type " + type + " is not allowed below " + m_parent.describe());
        }
        // With metadata child types [A, B] and parent children A1, A2, B1: a sibling of type A
        // added on A1 goes at index 1, directly after A1, while insertPosition would put it at
        // index 2, after A2.
        final int position = type.equals(getType()) ? m_parent.indexOfChild(this) + 1 : m_parent.insertPosition(type);
        return m_parent.insertChild(siblingMetaData, position, recursive);
    }

    private DefaultIDocSegment insertChild(IDocSegmentMetaData childMetaData, int position, boolean recursive) {
        final DefaultIDocSegment child;
        // The document is asked first so it can create the segment itself; any other IDocDocument
        // gets a plain DefaultIDocSegment. Either way the child shares this segment's document and
        // checking flag.
        if (m_document instanceof DefaultIDocDocument) {
            child = ((DefaultIDocDocument) m_document).createSegment(childMetaData, m_checkFieldValues);
        }
        else {
            child = new DefaultIDocSegment(m_document, childMetaData, m_checkFieldValues);
        }
        child.m_parent = this;
        if (m_children == null) {
            m_children = new ArrayList<DefaultIDocSegment>();
        }
        // The position comes from insertPosition or addSibling, so it lies between 0 and the
        // current size.
        m_children.add(position, child);
        if (recursive) {
            for (int k = 0, n = childMetaData.getNumChildren(); k < n; k++) {
                final IDocSegmentMetaData grandChild = childMetaData.getChild(k);
                // Adds getMinOccurrence copies of each child type, each placed by insertPosition
                // and filled in turn with its own mandatory children; a type with minimum 0 adds
                // nothing.
                for (long i = 0; i < grandChild.getMinOccurrence(); i++) {
                    child.insertChild(grandChild, child.insertPosition(grandChild.getType()), true);
                }
            }
        }
        return child;
    }

    /**
     * @return the position of the child segment type in this segment type's metadata, or -1
     */
    private int childTypeOrder(String type) {
        // Scans the child types in metadata order; a type unknown to the metadata gives -1.
        for (int k = 0, n = m_segmentMetaData.getNumChildren(); k < n; k++) {
            if (m_segmentMetaData.getChild(k).getType().equals(type)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * @return where a new child of the type goes: after the last child whose type comes not later
     */
    private int insertPosition(String type) {
        // With metadata child types [A, B, C] (orders 0, 1, 2) and children A, A, C, a new B
        // (order 1) skips C (2) and stops at the second A, returning 2, so it lands between the
        // A's and C. A new A also returns 2, after the last A. A type unknown to the metadata (-1)
        // goes after the last child that is also unknown, or at 0.
        final int order = childTypeOrder(type);
        for (int i = getNumChildren() - 1; i >= 0; i--) {
            if (childTypeOrder(m_children.get(i).getType()) <= order) {
                return i + 1;
            }
        }
        return 0;
    }

    private String describe() {
        // Used in exception and syntax error messages so the text can name the root differently
        // from other segments.
        return isRoot() ? "the root segment of IDoc type " + getType() : "segment " + getType();
    }

    // ------------------------------------------------------------------ searching

    private IDocSegment firstChild(Filter f) throws IDocFieldNotFoundException {
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            if (f.matches(m_children.get(i))) {
                return m_children.get(i);
            }
        }
        return null;
    }

    private IDocSegment lastChild(Filter f) throws IDocFieldNotFoundException {
        for (int i = getNumChildren() - 1; i >= 0; i--) {
            if (f.matches(m_children.get(i))) {
                return m_children.get(i);
            }
        }
        return null;
    }

    private IDocSegment descendant(Filter f, boolean first) throws IDocFieldNotFoundException {
        // A fresh search starts right after this segment; a continued one resumes after the
        // cursor, but only while the cursor is still below this, so after the cursor's segment has
        // been removed the search starts over. The cursor is shared by all filters, so a continued
        // search of another type resumes after the previous hit whatever its type.
        DefaultIDocSegment node = (!first && m_descendantCursor != null && m_descendantCursor.isBelow(this))
          ? m_descendantCursor.successor(this) : successor(this);
        for (; node != null; node = node.successor(this)) {
            if (f.matches(node)) {
                // Set on each hit and cleared on a miss, so the call after an unsuccessful search
                // starts from the beginning again.
                m_descendantCursor = node;
                return node;
            }
        }
        m_descendantCursor = null;
        return null;
    }

    private IDocSegment next(Filter f) throws IDocFieldNotFoundException {
        // Top null lets successor climb past this segment's parents, so the search covers the rest
        // of the document after this segment.
        for (DefaultIDocSegment node = successor(null); node != null; node = node.successor(null)) {
            if (f.matches(node)) {
                return node;
            }
        }
        return null;
    }

    private IDocSegment previous(Filter f) throws IDocFieldNotFoundException {
        // Goes through predecessor, so the backward search stops before the root segment.
        for (DefaultIDocSegment node = predecessor(); node != null; node = node.predecessor()) {
            if (f.matches(node)) {
                return node;
            }
        }
        return null;
    }

    private IDocSegment sibling(Filter f, int direction) throws IDocFieldNotFoundException {
        // Direction 1 walks toward later siblings and -1 toward earlier ones, staying under the
        // same parent.
        for (DefaultIDocSegment node = siblingSegment(direction); node != null; node = node.siblingSegment(direction)) {
            if (f.matches(node)) {
                return node;
            }
        }
        return null;
    }

    private static IDocRuntimeException unexpected(IDocFieldNotFoundException ex) {
        // a filter without a field name looks up no field
        return new IDocRuntimeException(ex);
    }

    public IDocSegment getFirstDescendant(String type) {
        try {
            return descendant(new Filter(type), true);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getNextDescendant(String type) {
        try {
            return descendant(new Filter(type), false);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getFirstDescendant(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return descendant(filter(type, fieldName, value), true);
    }

    public IDocSegment getNextDescendant(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return descendant(filter(type, fieldName, value), false);
    }

    public IDocSegment getFirstDescendant(String type, int fieldNumber, String value) {
        try {
            return descendant(filter(type, fieldNumber, value), true);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getNextDescendant(String type, int fieldNumber, String value) {
        try {
            return descendant(filter(type, fieldNumber, value), false);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    /**
     * Unlike the Filter-based searches, a null type matches nothing here, since equals(null) is
     * false; the same holds for getNumChildren(type), getChildrenIterator(type) and
     * getChildren(type).
     */
    public int getNumDescendants(String type) {
        int count = 0;
        for (DefaultIDocSegment node = successor(this); node != null; node = node.successor(this)) {
            if (node.getType().equals(type)) {
                count++;
            }
        }
        return count;
    }

    public IDocSegment getFirstChild(String type) {
        try {
            return firstChild(new Filter(type));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getFirstChild(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return firstChild(filter(type, fieldName, value));
    }

    public IDocSegment getFirstChild(String type, int fieldNumber, String value) {
        try {
            return firstChild(filter(type, fieldNumber, value));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public int getNumChildren(String type) {
        int count = 0;
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            if (m_children.get(i).getType().equals(type)) {
                count++;
            }
        }
        return count;
    }

    public IDocSegment getLastChild(String type) {
        try {
            return lastChild(new Filter(type));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getLastChild(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return lastChild(filter(type, fieldName, value));
    }

    public IDocSegment getLastChild(String type, int fieldNumber, String value) {
        try {
            return lastChild(filter(type, fieldNumber, value));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegmentIterator getChildrenIterator(String type) {
        final ArrayList<DefaultIDocSegment> children = new ArrayList<DefaultIDocSegment>();
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            if (m_children.get(i).getType().equals(type)) {
                children.add(m_children.get(i));
            }
        }
        return new SegmentIterator(children);
    }

    public IDocSegment[] getChildren(String type) {
        final ArrayList<IDocSegment> children = new ArrayList<IDocSegment>();
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            if (m_children.get(i).getType().equals(type)) {
                children.add(m_children.get(i));
            }
        }
        return children.toArray(new IDocSegment[children.size()]);
    }

    public IDocSegment getNext(String type) {
        try {
            return next(new Filter(type));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getNext(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return next(filter(type, fieldName, value));
    }

    public IDocSegment getNext(String type, int fieldNumber, String value) {
        try {
            return next(filter(type, fieldNumber, value));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getPrevious(String type) {
        try {
            return previous(new Filter(type));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getPrevious(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return previous(filter(type, fieldName, value));
    }

    public IDocSegment getPrevious(String type, int fieldNumber, String value) {
        try {
            return previous(filter(type, fieldNumber, value));
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getNextSibling(String type) {
        try {
            return sibling(new Filter(type), 1);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getNextSibling(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return sibling(filter(type, fieldName, value), 1);
    }

    public IDocSegment getNextSibling(String type, int fieldNumber, String value) {
        try {
            return sibling(filter(type, fieldNumber, value), 1);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getPreviousSibling(String type) {
        try {
            return sibling(new Filter(type), -1);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    public IDocSegment getPreviousSibling(String type, String fieldName, String value) throws IDocFieldNotFoundException {
        return sibling(filter(type, fieldName, value), -1);
    }

    public IDocSegment getPreviousSibling(String type, int fieldNumber, String value) {
        try {
            return sibling(filter(type, fieldNumber, value), -1);
        }
        catch (IDocFieldNotFoundException ex) {
            throw unexpected(ex);
        }
    }

    // ------------------------------------------------------------------ syntax check

    /**
     * Checks this segment and all below it; every error found is reported.
     */
    public void checkSyntax() throws IDocMetaDataUnavailableException, IDocSyntaxException {
        // Integer.MAX_VALUE as the limit means the collection of errors is never cut short.
        checkSyntax(Integer.MAX_VALUE);
    }

    /**
     * Checks this segment and all below it: mandatory child segments present, occurrence limits
     * kept, child segments in the order of their types. Stops after maxErrors errors (at least
     * one).
     */
    public void checkSyntax(int maxErrors) throws IDocMetaDataUnavailableException, IDocSyntaxException {
        // A limit of 0 or below becomes 1. The walk visits this segment and then its subtree in
        // pre-order, and both the walk and checkChildren stop adding once max messages are
        // collected.
        final int max = Math.max(1, maxErrors);
        final ArrayList<String> errors = new ArrayList<String>();
        for (DefaultIDocSegment node = this; node != null && errors.size() < max; node = node.successor(this)) {
            node.checkChildren(errors, max, true, true, true);
        }
        throwIfAny(errors);
    }

    /**
     * Checks only this segment's direct children; unlike checkSyntax it does not descend into the
     * subtree.
     */
    public void checkMandatoryChildSegments() throws IDocMetaDataUnavailableException, IDocSyntaxException {
        final ArrayList<String> errors = new ArrayList<String>();
        checkChildren(errors, Integer.MAX_VALUE, true, false, false);
        throwIfAny(errors);
    }

    /**
     * Like the mandatory check, this looks only at this segment's direct children.
     */
    public void checkChildSegmentsOccurrenceLimits() throws IDocMetaDataUnavailableException, IDocSyntaxException {
        final ArrayList<String> errors = new ArrayList<String>();
        checkChildren(errors, Integer.MAX_VALUE, false, true, false);
        throwIfAny(errors);
    }

    /**
     * All messages go into one exception, one per line, so a caller sees every collected error at
     * once.
     */
    private static void throwIfAny(ArrayList<String> errors) throws IDocSyntaxException {
        if (!errors.isEmpty()) {
            final StringBuilder sb = new StringBuilder(errors.size() * 100);
            for (String error : errors) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(error);
            }
            throw new IDocSyntaxException(sb.toString());
        }
    }

    private void checkChildren(ArrayList<String> errors, int max, boolean mandatory, boolean limits, boolean order) {
        if (mandatory || limits) {
            for (int k = 0, n = m_segmentMetaData.getNumChildren(); k < n && errors.size() < max; k++) {
                final IDocSegmentMetaData childMetaData = m_segmentMetaData.getChild(k);
                final int count = getNumChildren(childMetaData.getType());
                // The else-if means a type below its minimum is not also tested against its
                // maximum; for a minimum of 1 and a count of 0 the message reads "occurs 0 times
                // ... at least 1 are required".
                if (mandatory && count < childMetaData.getMinOccurrence()) {
                    errors.add(new StringBuilder(150).append("Mandatory segment ").append(childMetaData.getType())
                      .append(" occurs ").append(count).append(" times below ").append(describe())
                      .append(", at least ").append(childMetaData.getMinOccurrence()).append(" are required").toString());
                }
                else if (limits && count > childMetaData.getMaxOccurrence()) {
                    errors.add(new StringBuilder(150).append("Segment ").append(childMetaData.getType())
                      .append(" occurs ").append(count).append(" times below ").append(describe())
                      .append(", at most ").append(childMetaData.getMaxOccurrence()).append(" are allowed").toString());
                }
            }
        }
        if (order) {
            // lastOrder advances only on children that are in order, so for child types with
            // orders 0, 2, 1, 2 only the third is reported, as having to come before the second;
            // the fourth, again order 2, is accepted.
            int lastOrder = -1;
            String lastType = null;
            for (int i = 0, n = getNumChildren(); i < n && errors.size() < max; i++) {
                final String type = m_children.get(i).getType();
                final int typeOrder = childTypeOrder(type);
                if (typeOrder < 0) {
                    // A child whose type the metadata does not list is reported and leaves
                    // lastOrder unchanged, so the children after it are still compared with the
                    // last child that was in order.
                    errors.add("Segment " + type + " is not allowed below " + describe());
                }
                else if (typeOrder < lastOrder) {
                    errors.add("Segment " + type + " below " + describe() + " must come before segment " + lastType);
                }
                else {
                    lastOrder = typeOrder;
                    lastType = type;
                }
            }
        }
    }
}
