/*
 * Provides a CPIC-based JCo server that receives IDocs. The constructor resolves IDoc
 * repositories, either a single default one through the repository destination or one per system
 * through mapping rules parsed from the server properties, and reads the partner-profile-release
 * switch. Repositories live in a RepositoryBox, which may be swapped for a keyed map box when
 * mapping rules are added; getIDocRepository(serverCtx) selects one per incoming call. start
 * requires a repository to exist, fills in default handler and call-handler factories, and hands
 * work to DefaultJCoIDocServerWorker instances.
 */
package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.AbstractServerWorker;
import com.sap.conn.jco.rt.CPICServer;
import com.sap.conn.jco.rt.IServerManager;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.ServerInternal;
import com.sap.conn.jco.server.JCoServerContext;

import java.util.Properties;

/**
 * JCoIDocServer implementation for
 * the IDoc JCo runtime.
 */
public class DefaultJCoIDocServer extends CPICServer implements JCoIDocServer {
    /**
     * Null until a repository is first set; it holds either one repository or a keyed mapping, and
     * it is replaced by whatever setRepository(key, ...) returns.
     */
    private RepositoryBox<IDocRepository> idocRepositoryBox;
    private JCoIDocHandlerFactory idocHandlerFactory;
    private boolean usePartnerProfileRelease;
    /**
     * When true, start throws instead of substituting DefaultIDocHandlerFactory for a missing
     * handler factory.
     */
    private boolean enforceIDocHandlerFactory = false;

    /**
     * create a new instance from the given server properties.
     */
    protected DefaultJCoIDocServer(Properties serverProperties, IServerManager serverManager) throws JCoException {
        super(serverProperties, serverManager);
        usePartnerProfileRelease = false;
        String repositoryDestination = getRepositoryDestination();
        if (repositoryDestination != null) {
            JCoDestination destination = JCoDestinationManager.getDestination(repositoryDestination);
            setIDocRepository(JCoIDocRepositoryManager.getIDocRepository(destination));
        }
        // Each rule names one destination, and that destination's repository is registered under
        // every system key the rule lists; a null parser means no rules are configured.
        MappingRuleParser rulesParser = MappingRuleParser.parse(serverProperties);
        if (rulesParser != null) {
            while (rulesParser.hasNextRule()) {
                rulesParser.nextRule();
                String dest = rulesParser.getCurrentDestination();
                JCoDestination rDest = JCoDestinationManager.getDestination(dest);
                IDocRepository repository = JCoIDocRepositoryManager.getIDocRepository(rDest);
                while (rulesParser.hasNextSystem()) {
                    setIDocRepositoryMappingRule(rulesParser.nextSystem(), repository);
                }
            }
        }
        String value = JCoRuntime.findProperty("idoc.jco.server.usePartnerProfileRelease", serverProperties);
        // Only absence, "0" or "1" are accepted: null or "0" leaves the flag false, "1" sets it
        // true, and any other value such as "true" throws JCoException 131.
        if (value != null && !value.equals("0")) {
            if (value.equals("1"))
                usePartnerProfileRelease = true;
            else
                throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The specified value \"" + value + "\" is invalid for the property \"idoc.jco.server.usePartnerProfileRelease\". Allowed values are \"0\" or \"1\".");
        } else {
            usePartnerProfileRelease = false;
        }
    }

    @Override
    public void updateOnChange(ServerInternal oldInstance) throws JCoException {
        super.updateOnChange(oldInstance);
        // Only the handler factory is carried over from the replaced server, so a configuration
        // change keeps the application's factory.
        if (oldInstance instanceof DefaultJCoIDocServer) {
            DefaultJCoIDocServer jcoIDocOldInstance = (DefaultJCoIDocServer)oldInstance;
            this.idocHandlerFactory = jcoIDocOldInstance.idocHandlerFactory;
        }
    }

    public void setIDocRepository(IDocRepository idocRep) {
        // A box is created only if none exists, so an existing box, including one built from
        // mapping rules, is reused and given this repository.
        if (this.idocRepositoryBox == null) {
            this.idocRepositoryBox = new RepositoryBox<IDocRepository>(new IDocRepositoryIdProvider());
        }
        this.idocRepositoryBox.setRepository(idocRep);
    }

    /**
     * Builds the mapping key from a trimmed 3-character sid and an optional 3-digit client, for
     * example " ABC " and "001" give "ABC(001)", while a null client gives "ABC".
     */
    public void setIDocRepository(String sid, String client, IDocRepository idocRepository) throws IDocRuntimeException{
        if (sid ==  null)
            throw new IDocRuntimeException("sid equals null is not allowed in JCoIDocServer.setIDocRepository(sid, client, repository)");
        sid = sid.trim();
        if (sid.length() != 3)
            throw new IDocRuntimeException("Illegal sid  [" + sid + "] is encountered in JCoIDocServer.setIDocRepository(sid, client, repository). sid should contain exactly 3 letters");
        if (client != null) {
            client = client.trim();
            if ((client.length() != 3) || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1)) || !Character.isDigit(client.charAt(2)))
                throw new IDocRuntimeException("Illegal client  [" + client + "] is encountered in JCoIDocServer.setIDocRepository(sid, client, repository). client should contain exactly 3 numbers");
        }
        String key = sid;
        if (client != null)
            key = key + "(" + client + ")";
        setIDocRepositoryMappingRule(key, idocRepository);
    }

    private void setIDocRepositoryMappingRule(String key, IDocRepository idocRepository) {
        // With no box yet, a map box is created directly so that keyed entries have somewhere to
        // go.
        if (this.idocRepositoryBox == null)
            this.idocRepositoryBox = (RepositoryBox<IDocRepository>)new RepositoryMapBox(new IDocRepositoryIdProvider());
        // setRepository(key, ...) returns the box to keep, so the field must be reassigned or a
        // newly returned box would be lost.
        this.idocRepositoryBox = this.idocRepositoryBox.setRepository(key, idocRepository);
    }

    public IDocRepository getIDocRepository() {
        if (idocRepositoryBox == null)
            return null;
        return idocRepositoryBox.getRepository();
    }

    /**
     * Precondition: a repository must already have been set, because the box is dereferenced
     * without a null check.
     */
    public IDocRepository getIDocRepository(JCoServerContext serverCtx) {
        return idocRepositoryBox.getRepository(serverCtx);
    }

    public void setIDocHandlerFactory(JCoIDocHandlerFactory idocHandlerFact) {
        idocHandlerFactory = idocHandlerFact;
    }

    public JCoIDocHandlerFactory getIDocHandlerFactory() {
        return idocHandlerFactory;
    }

    @Override
    public void start() {
        // The handler factory is settled first, then the repository is checked; the default
        // call-handler factory is installed only when a repository exists and no factory was set.
        if (idocHandlerFactory == null) {
            if (enforceIDocHandlerFactory) {
                throw new IDocRuntimeException("IDocHandlerFactory was not set, but this is required for an IDocServer");
            } else {
                idocHandlerFactory = new DefaultIDocHandlerFactory();
            }
        }
        if (idocRepositoryBox == null || idocRepositoryBox.isEmpty()) {
            throw new IDocRuntimeException("IDocRepository was not set externally nor was one configured");
        } else if (getCallHandlerFactory() == null) {
            setCallHandlerFactory(new DefaultJCoIDocCallHandlerFactory());
        }
        super.start();
    }

    public void setEnforceIDocHandlerFactory(boolean enforceIDocHandlerFactory) {
        this.enforceIDocHandlerFactory = enforceIDocHandlerFactory;
    }

    /**
     * Called by the superclass to create workers, which keep this server so they can reach its
     * repositories and settings.
     */
    protected AbstractServerWorker createServerWorkerInstance() {
        return new DefaultJCoIDocServerWorker(this);
    }

    boolean usesPartnerProfileRelease() {
        return usePartnerProfileRelease;
    }

    /**
     * Identifies a repository by its name.
     */
    static class IDocRepositoryIdProvider implements IdProvider<IDocRepository> {
        public String getID(IDocRepository rep) {
            return rep.getName();
        }
    }

    /**
     * Re-resolves the default repository from the configured destination; it does nothing when no
     * destination is configured or none is found.
     */
    void refreshIDocRepository() throws JCoException {
        String repositoryDestination = getRepositoryDestination();
        if (repositoryDestination != null) {
            JCoDestination destination = JCoDestinationManager.getDestination(repositoryDestination);
            if(destination != null) {
                setIDocRepository(JCoIDocRepositoryManager.getIDocRepository(destination));
            }
        }
    }
}
