package com.sap.conn.idoc;

import java.io.Serializable;

/**
 * Describes a segment type within an IDoc type: its fields, how often it may occur below its
 * parent, and which child segment types it may have, in the order they must appear. The root
 * segment metadata stands for the IDoc type itself; it has no fields, hierarchy level 0, and its
 * children are the top-level segments. IDoc type, extension and releases are those of the root.
 */
public interface IDocSegmentMetaData extends Serializable {

    public String getType();

    public String getDefinition();

    public String getDescription();

    public int getHierarchyLevel();

    public boolean isRoot();

    public boolean isMandatory();

    public long getMinOccurrence();

    public long getMaxOccurrence();

    public IDocRecordMetaData getRecordMetaData();

    public IDocSegmentMetaData getParent();

    public int getNumChildren();

    public IDocSegmentMetaData getChild(int index);

    /**
     * @return the child segment type of that name, or null if it is not a child of this one
     */
    public IDocSegmentMetaData getChild(String type);

    public IDocSegmentMetaData[] getChildren();

    public String getIDocType();

    public String getIDocTypeExtension();

    public String getSystemRelease();

    public String getApplicationRelease();
}
