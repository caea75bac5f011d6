/*
 * Declares a serializable source of IDoc segment metadata, looked up by IDoc type, basic type,
 * release or extension and change date, together with a cache that callers can list or evict from.
 * Lookups return an IDocSegmentMetaData, either for the root or for a named segment type.
 */
package com.sap.conn.idoc;

import java.io.Serializable;

public interface IDocRepository extends Serializable {

    public String getName();


    public String getIDocCompoundType(String iDocType, String releaseOrExtension);

    
    public IDocSegmentMetaData getRootSegmentMetaData(String iDocType, String basicType, String releaseOrExtension, String dateOfChange) ;

    public IDocSegmentMetaData getSegmentMetaData(String iDocType, String basicType, String releaseOrExtension, String dateOfChange, String segmentType) ;



    /**
     * Removals keyed by strings return the evicted IDocSegmentMetaData, while those taking an
     * IDocSegmentMetaData return a boolean.
     */
    public IDocSegmentMetaData removeSegmentMetaDataFromCache(String iDocType, String basicType, String releaseOrExtension, String dateOfChange, String segmentType);

    public boolean removeSegmentMetaDataFromCache(IDocSegmentMetaData segmentMetaData);

    public IDocSegmentMetaData removeSegmentMetaDataTreeFromCache(String iDocType, String basicType, String releaseOrExtension, String dateOfChange, String segmentType);

    public boolean removeSegmentMetaDataTreeFromCache(IDocSegmentMetaData segmentMetaData);

    public IDocSegmentMetaData removeRootSegmentMetaDataFromCache(String iDocType, String basicType, String releaseOrExtension, String dateOfChange);

    public IDocSegmentMetaData removeRootSegmentMetaDataTreeFromCache(String iDocType, String basicType, String releaseOrExtension, String dateOfChange);

    public String[][] getCachedIDocTypes();

    public void clear();
}
