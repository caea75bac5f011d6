/*
 * Stand-in for the information-provider base class of the IDE's support collector, which no registry serves.
 * The collector asks each provider for the data of a data id; a provider answers with the files it has for that
 * id (path in the collected bundle, open stream), or null for an id it does not serve. This base serves none.
 */
package com.sap.ide.support.collector;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class InformationProviderAdapter {

    public Map<IPath, InputStream> getData(String dataId, IProgressMonitor monitor) throws InformationProviderException {
        return null;
    }
}
