package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegmentMetaData;

import java.util.ArrayList;

/**
 * Segment metadata built in code or by a repository reader. A tree starts with the root metadata
 * of an IDoc type (first constructor); segment types (second constructor) are hung below it with
 * addChild, in the order in which their segments must appear. Each segment type may occur only
 * once in a tree. The hierarchy level follows from the place in the tree; IDoc type, extension and
 * releases are read from the root.
 */
public class DefaultIDocSegmentMetaData implements IDocSegmentMetaData {

    static final long serialVersionUID = 1000L;

    private final boolean root;
    private final String type;
    private final String definition;
    private final String description;
    private final long minOccurrence;
    private final long maxOccurrence;
    private final DefaultIDocRecordMetaData recordMetaData;

    private DefaultIDocSegmentMetaData parent = null;
    private final ArrayList<DefaultIDocSegmentMetaData> children = new ArrayList<DefaultIDocSegmentMetaData>();

    // set on the root only
    private final String iDocType;
    private final String iDocTypeExtension;
    private final String systemRelease;
    private final String applicationRelease;

    /**
     * Root metadata of an IDoc type. null strings count as "". Its type is the extension if there is
     * one, else the IDoc type.
     */
    public DefaultIDocSegmentMetaData(String iDocType, String iDocTypeExtension, String systemRelease,
      String applicationRelease) {
        this.root = true;
        this.iDocType = (iDocType == null) ? "" : iDocType;
        this.iDocTypeExtension = (iDocTypeExtension == null) ? "" : iDocTypeExtension;
        this.systemRelease = (systemRelease == null) ? "" : systemRelease;
        this.applicationRelease = (applicationRelease == null) ? "" : applicationRelease;
        this.type = (this.iDocTypeExtension.length() > 0) ? this.iDocTypeExtension : this.iDocType;
        this.definition = this.type;
        this.description = "";
        this.minOccurrence = 1;
        this.maxOccurrence = 1;
        this.recordMetaData = new DefaultIDocRecordMetaData(this.type);
        this.recordMetaData.lock();
    }

    /**
     * Metadata of a segment type; the record metadata is locked here.
     *
     * @param definition the versioned segment definition name
     * @param minOccurrence how often the segment must at least occur below one parent segment;
     *        more than 0 makes it mandatory
     * @param maxOccurrence how often it may occur at most below one parent segment
     */
    public DefaultIDocSegmentMetaData(String type, String definition, String description, long minOccurrence,
      long maxOccurrence, DefaultIDocRecordMetaData recordMetaData) {
        if (type == null || type.length() == 0 || recordMetaData == null) {
            throw new IllegalArgumentException("A segment type needs a name and record metadata");
        }
        this.root = false;
        this.type = type;
        this.definition = (definition == null) ? type : definition;
        this.description = (description == null) ? "" : description;
        this.minOccurrence = minOccurrence;
        this.maxOccurrence = maxOccurrence;
        this.recordMetaData = recordMetaData;
        this.recordMetaData.lock();
        this.iDocType = null;
        this.iDocTypeExtension = null;
        this.systemRelease = null;
        this.applicationRelease = null;
    }

    /**
     * Appends a child segment type. It must not be a root, must not have a parent yet, and its
     * type (and those of its children) must not occur in this tree already.
     */
    public synchronized void addChild(DefaultIDocSegmentMetaData child) {
        if (child.root || child.parent != null) {
            throw new IDocRuntimeException("Segment type " + child.type + " cannot be added below " + type
              + ": it is a root or has a parent already");
        }
        final DefaultIDocSegmentMetaData top = getRootOfTree();
        for (DefaultIDocSegmentMetaData segment : child.collect(new ArrayList<DefaultIDocSegmentMetaData>())) {
            if (top.findSegment(segment.type) != null) {
                throw new IDocRuntimeException("Segment type " + segment.type + " occurs already in the structure of "
                  + top.type);
            }
        }
        child.parent = this;
        children.add(child);
    }

    DefaultIDocSegmentMetaData getRootOfTree() {
        DefaultIDocSegmentMetaData top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top;
    }

    /**
     * @return the segment type of that name in this subtree, this one included, or null
     */
    DefaultIDocSegmentMetaData findSegment(String segmentType) {
        if (type.equals(segmentType)) {
            return this;
        }
        for (DefaultIDocSegmentMetaData child : children) {
            final DefaultIDocSegmentMetaData found = child.findSegment(segmentType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Adds this segment type and all below it to the list, in pre-order.
     */
    ArrayList<DefaultIDocSegmentMetaData> collect(ArrayList<DefaultIDocSegmentMetaData> list) {
        list.add(this);
        for (DefaultIDocSegmentMetaData child : children) {
            child.collect(list);
        }
        return list;
    }

    public String getType() {
        return type;
    }

    public String getDefinition() {
        return definition;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return 0 for the root, 1 for top-level segments, and so on
     */
    public int getHierarchyLevel() {
        return (parent == null) ? 0 : parent.getHierarchyLevel() + 1;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean isMandatory() {
        return minOccurrence > 0;
    }

    public long getMinOccurrence() {
        return minOccurrence;
    }

    public long getMaxOccurrence() {
        return maxOccurrence;
    }

    public IDocRecordMetaData getRecordMetaData() {
        return recordMetaData;
    }

    public IDocSegmentMetaData getParent() {
        return parent;
    }

    public int getNumChildren() {
        return children.size();
    }

    public IDocSegmentMetaData getChild(int index) {
        return children.get(index);
    }

    public IDocSegmentMetaData getChild(String childType) {
        for (DefaultIDocSegmentMetaData child : children) {
            if (child.type.equals(childType)) {
                return child;
            }
        }
        return null;
    }

    public IDocSegmentMetaData[] getChildren() {
        return children.toArray(new IDocSegmentMetaData[children.size()]);
    }

    public String getIDocType() {
        final DefaultIDocSegmentMetaData top = getRootOfTree();
        return top.root ? top.iDocType : "";
    }

    public String getIDocTypeExtension() {
        final DefaultIDocSegmentMetaData top = getRootOfTree();
        return top.root ? top.iDocTypeExtension : "";
    }

    public String getSystemRelease() {
        final DefaultIDocSegmentMetaData top = getRootOfTree();
        return top.root ? top.systemRelease : "";
    }

    public String getApplicationRelease() {
        final DefaultIDocSegmentMetaData top = getRootOfTree();
        return top.root ? top.applicationRelease : "";
    }

    @Override
    public String toString() {
        return new StringBuilder(60).append(type).append(" (").append(definition).append(") [").append(minOccurrence)
          .append("..").append(maxOccurrence).append("] level ").append(getHierarchyLevel()).toString();
    }
}
