package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.jco.server.JCoServer;

/**
 * The <code>JCoIDocServer</code> interface specifies the API of a server for receiving IDocs.
 * <p>
 * To receive IDocs:
 * <ol>
 * <li>
 * In the <code>ServerDataProvider</code> set the connection properties for the server.
 * <li>
 * Get a server by calling {@link JCoIDoc#getServer(String)}.
 * <li>
 * Set a <code>JCoIDocHandlerFactory</code>
 * via {@link #setIDocHandlerFactory}.
 * <li>
 * Set an IDoc repository for the server
 * via {@link #setIDocRepository(IDocRepository)} or {@link #setIDocRepository(String, String, IDocRepository)}.
 * <li>
 * Start the server by calling {@link com.sap.conn.jco.server.JCoServer#start()}.
 * </ol>
 * <p>
 * To stop the server, call {@link com.sap.conn.jco.server.JCoServer#stop()}.
 */
public interface JCoIDocServer extends JCoServer {

	/**
	 * Name of the property that controls whether the release of the partner profile
	 * is used as release of the provided IDoc meta data.
	 */
	static public final String IDOC_USE_PARTNER_PROFILE_RELEASE = "idoc.jco.server.usePartnerProfileRelease";

	/**
	 * Sets the <code>IDocRepository</code>.
	 * @param iDocRepository The repository to set.
	 * @see #setIDocRepository(String, String, IDocRepository)
	 */
	void setIDocRepository(IDocRepository iDocRepository);

	/**
	 * Returns the repository of this server.
	 * @see #setIDocRepository(String, String, IDocRepository)
	 * @return The repository of this server.
	 */
	IDocRepository getIDocRepository();

	/**
	 * Sets the <code>IDocRepository</code> for a certain IDoc type and IDoc type extension.
	 * @param idocType The IDoc type.
	 * @param idocTypeExtension The IDoc type extension.
	 * @param idocRepository The repository to set.
	 * @see #setIDocRepository(IDocRepository)
	 * @throws IDocRuntimeException if the repository cannot be set.
	 */
	void setIDocRepository(String idocType, String idocTypeExtension, IDocRepository idocRepository) throws IDocRuntimeException;

	/**
	 * Sets the factory that creates the handlers for received IDocs.
	 * @param idocHandlerFactory A handler factory for received IDocs.
	 */
	void setIDocHandlerFactory(JCoIDocHandlerFactory idocHandlerFactory);

	/**
	 * Returns the handler factory for IDocs.
	 * @return The handler factory for IDocs.
	 */
	JCoIDocHandlerFactory getIDocHandlerFactory();

}
