package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegmentMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An IDoc repository that holds segment metadata trees in a cache. A tree is filled in code, or by
 * a reader of a backend system, and handed in with addRootSegmentMetaData. On a cache miss
 * loadRootSegmentMetaData is asked, which finds nothing here; a repository reading a backend
 * overrides it.
 * <p>
 * An IDoc type is looked up by four keys: IDoc type, extension, system release and application
 * release (null counts as ""). A segment lookup adds the segment type. When a lookup names no
 * system release or no application release, the cached tree of that type and extension with the
 * highest release is taken.
 */
public class DefaultIDocRepository implements IDocRepository {

    static final long serialVersionUID = 1000L;

    protected final String name;

    /** Root segment metadata by "type|extension|systemRelease|applicationRelease". */
    protected final TreeMap<String, DefaultIDocSegmentMetaData> rootSegments = new TreeMap<String, DefaultIDocSegmentMetaData>();
    /** Segment metadata by the root key plus "|segmentType". */
    protected final HashMap<String, IDocSegmentMetaData> segments = new HashMap<String, IDocSegmentMetaData>();

    public DefaultIDocRepository(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static String norm(String s) {
        return (s == null) ? "" : s;
    }

    private static String key(String iDocType, String extension, String systemRelease, String applicationRelease) {
        return new StringBuilder(40).append(norm(iDocType)).append('|').append(norm(extension)).append('|')
          .append(norm(systemRelease)).append('|').append(norm(applicationRelease)).toString();
    }

    private static String key(IDocSegmentMetaData root) {
        return key(root.getIDocType(), root.getIDocTypeExtension(), root.getSystemRelease(), root.getApplicationRelease());
    }

    /**
     * Puts the metadata tree of an IDoc type into the cache, replacing a cached tree with the same
     * type, extension and releases. This is where a repository reader hands in what it has read.
     *
     * @param rootSegmentMetaData root metadata with all segment types of the IDoc type below it
     */
    public synchronized void addRootSegmentMetaData(DefaultIDocSegmentMetaData rootSegmentMetaData) {
        if (!rootSegmentMetaData.isRoot()) {
            throw new IDocRuntimeException("Segment type " + rootSegmentMetaData.getType()
              + " is not the root of an IDoc type and cannot be added to repository " + name);
        }
        rootSegments.put(key(rootSegmentMetaData), rootSegmentMetaData);
        // segment lookups of this type and extension may resolve to the new tree from now on
        final String typePrefix = key(rootSegmentMetaData.getIDocType(), rootSegmentMetaData.getIDocTypeExtension(), "", "");
        final String prefix = typePrefix.substring(0, typePrefix.length() - 1);
        for (Iterator<String> it = segments.keySet().iterator(); it.hasNext();) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }

    /**
     * Reads the metadata tree of an IDoc type that is not cached. Here there is nothing to read.
     *
     * @return the root metadata, or null if the IDoc type is unknown
     */
    protected DefaultIDocSegmentMetaData loadRootSegmentMetaData(String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) {
        return null;
    }

    public synchronized String getIDocCompoundType(String iDocType, String releaseOrExtension) {
        final IDocSegmentMetaData root = getRootSegmentMetaData(iDocType, releaseOrExtension, "", "");
        if (root == null) {
            return null;
        }
        return (root.getIDocTypeExtension().length() > 0) ? root.getIDocType() + '|' + root.getIDocTypeExtension()
          : root.getIDocType();
    }

    public synchronized IDocSegmentMetaData getRootSegmentMetaData(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange) {
        if (iDocType == null || iDocType.length() == 0) {
            return null;
        }
        DefaultIDocSegmentMetaData root = rootSegments.get(key(iDocType, basicType, releaseOrExtension, dateOfChange));
        if (root != null) {
            return root;
        }
        final String systemRelease = norm(releaseOrExtension);
        final String applicationRelease = norm(dateOfChange);
        if (systemRelease.length() == 0 || applicationRelease.length() == 0) {
            // the cached tree of the highest release that matches the given keys
            for (DefaultIDocSegmentMetaData candidate : rootSegments.values()) {
                if (candidate.getIDocType().equals(iDocType) && candidate.getIDocTypeExtension().equals(norm(basicType))
                  && (systemRelease.length() == 0 || candidate.getSystemRelease().equals(systemRelease))
                  && (applicationRelease.length() == 0 || candidate.getApplicationRelease().equals(applicationRelease))
                  && (root == null || candidate.getSystemRelease().compareTo(root.getSystemRelease()) > 0
                      || (candidate.getSystemRelease().equals(root.getSystemRelease())
                          && candidate.getApplicationRelease().compareTo(root.getApplicationRelease()) > 0))) {
                    root = candidate;
                }
            }
            if (root != null) {
                return root;
            }
        }
        root = loadRootSegmentMetaData(iDocType, norm(basicType), systemRelease, applicationRelease);
        if (root != null) {
            addRootSegmentMetaData(root);
        }
        return root;
    }

    public synchronized IDocSegmentMetaData getSegmentMetaData(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange, String segmentType) {
        final String segmentKey = key(iDocType, basicType, releaseOrExtension, dateOfChange) + '|' + norm(segmentType);
        IDocSegmentMetaData segment = segments.get(segmentKey);
        if (segment == null) {
            final IDocSegmentMetaData root = getRootSegmentMetaData(iDocType, basicType, releaseOrExtension, dateOfChange);
            if (root instanceof DefaultIDocSegmentMetaData) {
                segment = ((DefaultIDocSegmentMetaData) root).findSegment(norm(segmentType));
                if (segment != null) {
                    segments.put(segmentKey, segment);
                }
            }
        }
        return segment;
    }

    public synchronized IDocSegmentMetaData removeSegmentMetaDataFromCache(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange, String segmentType) {
        return segments.remove(key(iDocType, basicType, releaseOrExtension, dateOfChange) + '|' + norm(segmentType));
    }

    public synchronized boolean removeSegmentMetaDataFromCache(IDocSegmentMetaData segmentMetaData) {
        boolean removed = false;
        for (Iterator<IDocSegmentMetaData> it = segments.values().iterator(); it.hasNext();) {
            if (it.next() == segmentMetaData) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized IDocSegmentMetaData removeSegmentMetaDataTreeFromCache(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange, String segmentType) {
        final IDocSegmentMetaData segment = getSegmentMetaData(iDocType, basicType, releaseOrExtension, dateOfChange,
          segmentType);
        if (segment != null) {
            removeSegmentMetaDataTreeFromCache(segment);
        }
        return segment;
    }

    public synchronized boolean removeSegmentMetaDataTreeFromCache(IDocSegmentMetaData segmentMetaData) {
        boolean removed = removeSegmentMetaDataFromCache(segmentMetaData);
        for (int i = 0, n = segmentMetaData.getNumChildren(); i < n; i++) {
            removed |= removeSegmentMetaDataTreeFromCache(segmentMetaData.getChild(i));
        }
        return removed;
    }

    public synchronized IDocSegmentMetaData removeRootSegmentMetaDataFromCache(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange) {
        final String rootKey = key(iDocType, basicType, releaseOrExtension, dateOfChange);
        final DefaultIDocSegmentMetaData root = rootSegments.remove(rootKey);
        if (root != null) {
            removeSegmentMetaDataFromCache(root);
        }
        return root;
    }

    public synchronized IDocSegmentMetaData removeRootSegmentMetaDataTreeFromCache(String iDocType, String basicType,
      String releaseOrExtension, String dateOfChange) {
        final String rootKey = key(iDocType, basicType, releaseOrExtension, dateOfChange);
        final DefaultIDocSegmentMetaData root = rootSegments.remove(rootKey);
        if (root != null) {
            removeSegmentMetaDataTreeFromCache(root);
        }
        return root;
    }

    /**
     * @return one row {IDoc type, extension, system release, application release} per cached IDoc
     *         type, ordered by these keys
     */
    public synchronized String[][] getCachedIDocTypes() {
        final ArrayList<String[]> rows = new ArrayList<String[]>(rootSegments.size());
        for (Map.Entry<String, DefaultIDocSegmentMetaData> entry : rootSegments.entrySet()) {
            final DefaultIDocSegmentMetaData root = entry.getValue();
            rows.add(new String[] { root.getIDocType(), root.getIDocTypeExtension(), root.getSystemRelease(),
              root.getApplicationRelease() });
        }
        return rows.toArray(new String[rows.size()][]);
    }

    public synchronized void clear() {
        rootSegments.clear();
        segments.clear();
    }

    @Override
    public String toString() {
        return "IDocRepository " + name;
    }
}
