/*
 * Extends the JCo server with IDoc handling. It holds the IDoc repository and the IDoc handler
 * factory, and reads one on/off property when constructed. start completes the setup and then
 * delegates to the base server: the handler factory must already be set, and if no repository was
 * set, one is taken from the configured repository destination. The workers it creates are
 * DefaultJCoIDocServerWorker instances, which read the repository, the handler factory and the
 * partner-profile flag from this server.
 */
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.DefaultServer;
import com.sap.conn.jco.rt.DefaultServerWorker;
import com.sap.conn.jco.rt.JCoRuntime;

import java.util.Properties;

class DefaultJCoIDocServer extends DefaultServer implements JCoIDocServer {
    
    private IDocRepository idocRepository;
    private JCoIDocHandlerFactory idocHandlerFactory;
    private boolean usePartnerProfileRelease = false;

    protected DefaultJCoIDocServer(Properties serverProperties) throws JCoException {
        super(serverProperties);
        // Only null, "0" or "1" are accepted. A missing property or "0" gives false, "1" gives
        // true, and any other value such as "true" makes construction fail with JCoException code
        // 131.
        String value = JCoRuntime.findProperty("idoc.jco.server.usePartnerProfileRelease", serverProperties);
        if (value == null || value.equals("0")) {
            usePartnerProfileRelease = false;
        }
        else if (value.equals("1")) {
            usePartnerProfileRelease = true;
        }
        else {
            throw new JCoException(131,
                                   "JCO_ERROR_ILLEGAL_ARGUMENT",
                                   new StringBuilder(132)
                                      .append("The specified value \"")
                                      .append(value)
                                      .append("\" is invalid for the property \"")
                                      .append("idoc.jco.server.usePartnerProfileRelease")
                                      .append("\". Allowed values are \"0\" or \"1\".")
                                      .toString());
        }
    }
    
    public void setIDocRepository(IDocRepository idocRep) {
        idocRepository = idocRep;
    }
     
    public IDocRepository getIDocRepository() {
        return idocRepository;
    }

    public void setIDocHandlerFactory(JCoIDocHandlerFactory idocHandlerFact) {
        idocHandlerFactory = idocHandlerFact;
    }
            
    public JCoIDocHandlerFactory getIDocHandlerFactory() {
        return idocHandlerFactory;
    }
    
    public void start() {
        
        if (idocHandlerFactory == null) {
            throw new IDocRuntimeException("IDocHandlerFactory was not set");
        }

        // A repository set through setIDocRepository takes precedence. Only when it is null is one
        // looked up through JCoIDocRepositoryManager for the repository destination, and any
        // JCoException from that lookup is rethrown wrapped in an IDocRuntimeException.
        if (idocRepository == null) {
            try {
                String repositoryDestination = getRepositoryDestination();
                if (repositoryDestination == null) {
                    throw new IDocRuntimeException("IDocRepository was not set externally and no repository was configured");
                }

                JCoDestination destination = JCoDestinationManager.getDestination(getRepositoryDestination());
                idocRepository = JCoIDocRepositoryManager.getIDocRepository(destination);
            }
            catch (JCoException je) {
                throw new IDocRuntimeException("IDocRepository was not set externally and configured repository failed", je);
            }
        }

        // The IDoc call handler factory is installed only if none was set, and this happens before
        // super.start so that the base server starts with a factory in place.
        if (getCallHandlerFactory() == null) {
            setCallHandlerFactory(new DefaultJCoIDocCallHandlerFactory());
        }
        
        super.start();
    }

    protected DefaultServerWorker createServerWorkerInstance() {
        return new DefaultJCoIDocServerWorker(this);
    }
    
    boolean usesPartnerProfileRelease() {
        return usePartnerProfileRelease;
    }
}
