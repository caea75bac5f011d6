package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.jco.rt.DefaultJCoIDocServer;
import com.sap.conn.idoc.jco.rt.DefaultJCoIDocServerFactory;
import com.sap.conn.idoc.jco.rt.JCoIDocDocumentList;
import com.sap.conn.idoc.jco.rt.JCoIDocRuntime;
import com.sap.conn.idoc.jco.rt.RawTable;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.idoc.rt.util.Int;
import com.sap.conn.idoc.rt.util.Utils;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.rt.CPICServerManager;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.ServerInternal;
import com.sap.conn.jco.rt.StandaloneServerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerState;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p><font face="monospaced" size="+0">JCoIDoc</font> plays a central role in the SAP Java IDoc Class Library API. It is used to get the <a href="../../../com/sap/conn/idoc/IDocFactory.html">IDocFactory</a>
 * instance, containing factory methods for the classes needed to compose <a href="../../../com/sap/conn/idoc/IDocDocument.html">IDocDocument</a>
 * instances. Further, <font face="monospaced" size="+0">JCoIDoc</font> can be used to get IDoc repositories and listening IDoc servers and to
 * send IDocs to the connected SAP system.</p>
 */
public abstract class JCoIDoc {

	/**
	 * The version of the IDoc library.
	 */
	public static final String VERSION = "3.0.14 (2019-10-01)";

	/*
	 * The minimum required version of SAP Java Connector.
	 */
	private static final String MIN_REQUIRED_JCO_VERSION = "3.0.20";

  /**
   * The required file name of the archive containing the IDoc library.
   */
	private static final String IDOC_SA_JARNAME = "sapidoc3.jar";

	/**
   * The allowed name prefix of an OSGi bundle archive containing the IDoc library.
   */
	private static final String IDOC_OSGI_BASENAME = "com.sap.conn.idoc";

	/**
	 * This subclass only delegates to super. It makes the protected runtime methods callable from
	 * JCoIDoc, and its instance is also returned as the IDocFactory.
	 */
	static class DefaultJCoIDocRuntime extends JCoIDocRuntime {

		public String getVersion() {
			return VERSION;
		}

		protected IDocRepository createIDocRepository(JCoDestination destination) throws JCoException {
			return super.createRepository(destination);
		}

		protected JCoFunction createJCoFunction(IDocDocument document, char iDocVersion, int options, JCoAttributes attributes, String qname) {
			return super.createJCoFunction(document, iDocVersion, options, attributes, qname);
		}

		protected JCoFunction createJCoFunction(IDocDocument[] documents, char iDocVersion, int options, JCoAttributes attributes, String qname) {
			return super.createJCoFunction(documents, iDocVersion, options, attributes, qname);
		}

		protected JCoFunction createJCoFunction(IDocDocumentList documents, char iDocVersion, int options, JCoAttributes attributes, String qname) {
			return super.createJCoFunction(documents, iDocVersion, options, attributes, qname);
		}

		protected JCoIDocDocumentList[] createIDocDocumentListArray(IDocRepository repository, RawTable controlTable, RawTable dataTable, boolean dataTableContainsTypes, String binaryDataCharset,
																																boolean usePartnerProfileRelease) throws IDocMetaDataUnavailableException {
			return super.createIDocDocumentListArray(repository, controlTable, dataTable, dataTableContainsTypes, binaryDataCharset, usePartnerProfileRelease);
		}

		protected void readSystemProperties() {
			super.readSystemProperties();
		}

	}

	/**
	 * This is assigned once in the static initializer. If initialization fails, the class cannot
	 * be used, so the field is never seen as null.
	 */
	private static DefaultJCoIDocRuntime runtime = null;

	/**
	 * This is created on the first getServer call and reused afterwards.
	 */
	private static StandaloneServerFactory idocStandaloneServerFactory = null;


	static {
		// Check the IDoc JAR file, its version and the SAP Java Connector.

		// detect and verify the name of the class loader resource that refers
		// the JAR file containing the IDoc library
		URL myUrl = null;
		String myResourceName = null;
		String myUrlProtocol = null;
		try {
			// Eclipse: convert BundleReference to "ordinary" reference
			final Class<?> myClass = DefaultJCoIDocRuntime.class;
			myResourceName = myClass.getName().replace('.','/')+".class";
			// If the resource is not found, getResource returns null. The following getProtocol
			// call then throws, the catch below swallows it, the protocol stays null, and the
			// archive check is skipped.
			myUrl = myClass.getClassLoader().getResource(myResourceName);
			myUrlProtocol = myUrl.getProtocol();
			// Eclipse plugins report a "bundleresource" URL. It is resolved into a real file or
			// jar URL so the archive name can be checked.
			if( "bundleresource".equals(myUrlProtocol) ) {
				// Eclipse plugin: resolve the bundle URL
				Class<?> classURLResolver;
				try {
					// Both classes are loaded reflectively, so there is no compile-time dependency
					// on Eclipse. FileLocator is tried first, and Platform is the fallback.
					classURLResolver = myClass.getClassLoader().loadClass("org.eclipse.core.runtime.FileLocator");
				} catch( Throwable t ) {
					classURLResolver = myClass.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
				}
				Method methodResolve = classURLResolver.getDeclaredMethod("resolve",URL.class); // same name and signature for both classes
				// resolve is static, so the receiver passed to invoke is ignored.
				myUrl = (URL)methodResolve.invoke(classURLResolver,myUrl);
				myUrlProtocol = myUrl.getProtocol();
			}
		}
		catch( Throwable t ) {}

		// Only classes loaded from an archive are checked. Class folders and other protocols pass
		// through.
		if( "jar".equals(myUrlProtocol) ) {
			String jarname = null;
			try {
				// Decoding turns escapes such as "%20" back into characters before the name is
				// compared. The raw file part is the fallback.
				jarname = URLDecoder.decode(myUrl.getFile(),"UTF-8");
			} catch( UnsupportedEncodingException uee ) {}
			if( jarname == null )
				jarname = myUrl.getFile();
			// Separators are normalized so the '/' search below also works for platform-specific
			// paths.
			if( File.separatorChar != '/' )
				jarname = jarname.replace(File.separatorChar,'/');
			// analyze URL, find file name...
			int endIndex = jarname.lastIndexOf('!');
			// A jar URL file part has the form "<archive>!/<entry>", so '!' marks the end of the
			// archive path. Without it, the code assumes the resource name fills the tail of the
			// string and cuts it off.
			if( endIndex < 0 ) {
				// not expected, anyway fallback
				endIndex = jarname.length()-myResourceName.length();
			}
			// The file name starts after the last '/' before the archive end. For
			// "file:/opt/lib/sapidoc3.jar!/com/sap/..." this yields "sapidoc3.jar". With no '/' at
			// all, lastIndexOf gives -1, so startIndex becomes 0 and the branch below takes over.
			int startIndex = jarname.lastIndexOf('/',endIndex)+1;
			// No directory part was found, so skip a leading "jar:" and then "file:" prefix by
			// hand. For "file:sapidoc3.jar!/..." the start moves to 5.
			if( startIndex < 1 ) {
				startIndex = jarname.startsWith("jar:") ? 4 : 0;
				startIndex += jarname.startsWith("file:",startIndex) ? 5 : 0;
			}
			jarname = jarname.substring(startIndex,endIndex);
			// ...and verify it
			if( !jarname.equals(IDOC_SA_JARNAME) &&
					!jarname.startsWith(IDOC_OSGI_BASENAME) &&
						// Maven surefire
						Package.getPackage("org.apache.maven.surefire.booter") == null &&
						// Eclipse JUnit test
						Package.getPackage("org.eclipse.jdt.internal.junit.runner") == null ) {
				// Throwing from the static initializer leaves the class unusable. Every later use
				// in this class loader fails with NoClassDefFoundError.
				throw new ExceptionInInitializerError(
					"Illegal IDoc library archive \""+jarname+"\". It is not allowed to rename "+
					"or repackage the original archive \""+IDOC_SA_JARNAME+"\"."
				);
			}
		}
		// else: not located in a JAR file

		try {
			// check the SAP Java Connector version
			Class<?> jcoClass = Class.forName("com.sap.conn.jco.JCo");
			// JCo is reached through reflection, so a missing JCo surfaces as the
			// ClassNotFoundException handled below.
			Method getVersionM = jcoClass.getMethod("getVersion",(Class[])null);
			String jcoVersion = (String)getVersionM.invoke(null);
			// Only the part before the first blank is compared. For example, "3.0.20 xyz" becomes
			// "3.0.20".
			int index = jcoVersion.indexOf(' ');
			if( index >= 0 )
				jcoVersion = jcoVersion.substring(0,index);
			if( Utils.versionsCompare(jcoVersion,MIN_REQUIRED_JCO_VERSION) < 0 ) {
				// The own version is reported without the text after the first blank.
				index = VERSION.indexOf(' ');
				String ownVersion = index >= 0 ? VERSION.substring(0,index) : VERSION;
				throw new IDocRuntimeException(
						"Initialization of the SAP Java IDoc Class Library "+ownVersion+" failed. "+
								"Found the SAP Java Connector version "+jcoVersion+" but "+
								"version "+MIN_REQUIRED_JCO_VERSION+" or a higher patch level is required."
				);
			}
			// Versions from "6" upward are reported as the embedded variant. This check runs
			// before the "3.2" one, so such versions get their own message rather than the generic
			// release one.
			if( Utils.versionsCompare(jcoVersion,"6") >= 0 ) {
				index = VERSION.indexOf(' ');
				String ownVersion = index >= 0 ? VERSION.substring(0,index) : VERSION;
				throw new IDocRuntimeException(
						"Initialization of the SAP Java IDoc Class Library "+ownVersion+" failed. "+
					"Found the SAP Java Connector NetWeaver AS Java embedded version "+jcoVersion+" "+
					"but the standalone version "+MIN_REQUIRED_JCO_VERSION+" "+
					"or a higher patch level is required."
				);
			}
			// Together with the check above, this accepts only JCo versions from 3.0.20 up to, but
			// not including, 3.2.
			if( Utils.versionsCompare(jcoVersion,"3.2") >= 0 ) {
				index = VERSION.indexOf(' ');
				String ownVersion = index >= 0 ? VERSION.substring(0,index) : VERSION;
				throw new IDocRuntimeException(
					"Initialization of the SAP Java IDoc Class Library "+ownVersion+" failed. "+
					"Found the SAP Java Connector version "+jcoVersion+" but only releases 3.0 and 3.1 are supported. "+
					"JCo version "+MIN_REQUIRED_JCO_VERSION+" or a higher release 3.0 or 3.1 patch level is required."
				);
			}
		} catch( ClassNotFoundException cnfe ) {
			int index = VERSION.indexOf(' ');
			String ownVersion = index >= 0 ? VERSION.substring(0,index) : VERSION;
			throw new IDocRuntimeException(
				"Initialization of the SAP Java IDoc Class Library "+ownVersion+" failed. "+
				"The SAP Java Connector either cannot be found or cannot be initialized.",
				cnfe
			);
		} catch( NumberFormatException nfe ) {
			// version string cannot be compared, ignore silently
		} catch( IDocRuntimeException ire ) {
			// This is rethrown here so the generic Exception handler below does not wrap the
			// version errors a second time.
			throw ire;  // we quit intentionally here, not proceed
		} catch( Exception e ) {
			// Covers other reflection failures, such as a missing getVersion method, an exception
			// thrown inside it, or a null result.
			int index = VERSION.indexOf(' ');
			String ownVersion = index >= 0 ? VERSION.substring(0,index) : VERSION;
			throw new IDocRuntimeException(
				"Initialization of the SAP Java IDoc Class Library "+ownVersion+" failed. "+
				"The IDoc runtime environment cannot be initialized.", e
			);
		}

		// The runtime is created only after every check has passed. A failure leaves no
		// half-initialized runtime behind.
		runtime = new DefaultJCoIDocRuntime();
		// System properties are read here, once, while the class is initialized.
		runtime.readSystemProperties();
	}


	// only internally
	JCoIDoc() {
	}

	/**
	 * <p>Gets the <a href="../../../com/sap/conn/idoc/IDocFactory.html">IDocFactory</a> instance.</p>
	 *
	 * @return      The <a href="../../../com/sap/conn/idoc/IDocFactory.html">IDocFactory</a>.
	 *
	 * @see         com.sap.conn.idoc.IDocFactory
	 * @see         com.sap.conn.idoc.IDocDocument
	 */
	public static IDocFactory getIDocFactory() {
		return runtime;
	}


	/**
	 * <p>Retrieves the version of the <cite>SAP Java IDoc Class Library</cite>.</p>
	 *
	 * @return  The version of the <cite>SAP Java IDoc Class Library</cite>. A String value.
	 */
	public static String getVersion() {
		return runtime.getVersion();
	}

	// *****************************************************
	// ********* Operations *****************
	// *****************************************************

	/**
	 * Creates an <a href="../../../com/sap/conn/idoc/IDocRepository.html">IDocRepository</a>
	 * instance for the given JCo destination.
	 *
	 * @param  destination   The JCo destination to the SAP system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 *
	 * @return  An <a href="../../../com/sap/conn/idoc/IDocRepository.html">IDocRepository</a> instance.
	 *
	 * @throws  JCoException            If a failure occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocRepository
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
		return runtime.createIDocRepository(destination);
	}

	/**
	 * <p>Gets a {@link com.sap.conn.idoc.jco.JCoIDocServer} instance
	 * with the specified server name.
	 * This instance can then be used to listen for inbound IDocs.</p>
	 * <p>If a plain JCo server instance with this name already exists, it is replaced by
	 * a {@link com.sap.conn.idoc.jco.JCoIDocServer} instance taking over its configuration.
	 * The replacement is started unless the replaced server was stopped or stopping.</p>
	 *
	 * @param    serverName   The name of the server. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 *
	 * @return  A {@link com.sap.conn.idoc.jco.JCoIDocServer} instance for the
	 *          specified server name.
	 *
	 * @throws  JCoException            If a failure occurred.
	 *
	 * @see     com.sap.conn.idoc.jco.JCoIDocServer
	 */
	public static JCoIDocServer getServer(String serverName) throws JCoException {
		if (idocStandaloneServerFactory == null) {
			JCoRuntime.getJCoServerManager().addManagerToMonitorAndReplace(new CPICServerManager(new DefaultJCoIDocServerFactory()), CPICServerManager.class);
			idocStandaloneServerFactory = StandaloneServerFactory.get();
		}
		DefaultJCoIDocServer idocServer = null;
		JCoServer jcoServer = idocStandaloneServerFactory.getServerInstance(serverName);
		if (jcoServer instanceof DefaultJCoIDocServer) // new-born JCoIDocServer instance
			idocServer = (DefaultJCoIDocServer) jcoServer;
		else { // may happen if a JCo server with this name has been used before
			// The state is read before the old instance is deleted, so the replacement can be
			// started only if the old one was running.
			JCoServerState state = jcoServer.getState();
			if (Trace.isOn(4, true))
				Trace.fireTrace(4, new StringBuilder(100+serverName.length()).append("[IDocAPI] JCoIDoc.getServer(").append(serverName).append(") replacing an already existing JCoServer instance in state ").append(state).toString());
			// The replacement is reported to both the IDoc trace and the JCo trace.
			if (com.sap.conn.jco.rt.Trace.isOn(4, true))
				com.sap.conn.jco.rt.Trace.fireTrace(4, new StringBuilder(100+serverName.length()).append("[IDocAPI] JCoIDoc.getServer(").append(serverName).append(") replacing an already existing JCoServer instance in state ").append(state).toString());
			// The old instance is removed from the factory so the next lookup creates a
			// DefaultJCoIDocServer under the same name.
			idocStandaloneServerFactory.deleted(serverName);
			// replace JCoServer instance
			idocServer = (DefaultJCoIDocServer) idocStandaloneServerFactory.getServerInstance(serverName);
			// The replacement takes over the configuration of the server it replaces.
			idocServer.updateOnChange((ServerInternal) jcoServer);
			// check whether JCoServer instance configuration has been modified and update replacement
			if (idocServer.getConnectionCount() != jcoServer.getConnectionCount())
				idocServer.setConnectionCount(jcoServer.getConnectionCount());
			// Every state other than STOPPED or STOPPING causes the replacement to start.
			if (state != JCoServerState.STOPPED && state != JCoServerState.STOPPING)
				idocServer.start();
		}
		// This applies to both new and replacing instances.
		idocServer.setEnforceIDocHandlerFactory(true);
		return idocServer;
	}

	// *****************************************************
	// ********* IDoc Export methods *****************
	// *****************************************************

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer one IDoc
	 * to the partner system specified in {@code destination} and executes it.</p>
	 * <p>Same as {@link #send(IDocDocument, char, JCoDestination, String, String)} without a queue name.</p>
	 *
	 * @param  idoc            The IDoc to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  idocVersion     The IDoc version in which to send the IDoc.
	 * @param  destination     A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *                         system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid             The transaction ID under which the IDoc is sent.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocument idoc, char idocVersion, JCoDestination destination, String tid) throws JCoException {
		send(idoc, idocVersion, destination, tid, null);
	}

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer one IDoc to the partner system specified in
	 * {@code destination} via the given queue and executes it.</p>
	 * <p>For the IDoc versions {@code 'Q'} and {@code '8'} the queue name is only used for creating
	 * the function and is not passed when executing it.</p>
	 *
	 * @param  idoc            The IDoc to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  idocVersion     The IDoc version in which to send the IDoc.
	 * @param  destination     A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *                         system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid             The transaction ID under which the IDoc is sent.
	 * @param  queueName      The name of the (outgoing) queue, or <font face="monospaced" size="+0">null</font>.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocument idoc, char idocVersion, JCoDestination destination, String tid, String queueName) throws JCoException {
		JCoFunction function = runtime.createJCoFunction(idoc, idocVersion, 0, destination.getAttributes(), queueName);
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(128).append("[IDocAPI] Sending a single IDoc of type ").append(idoc.getIDocType());
			String iDocTypeExtension = idoc.getIDocTypeExtension();
			if (iDocTypeExtension != null && iDocTypeExtension.length() > 0)
				sb.append('|').append(iDocTypeExtension);
			// The root segment is not counted. An IDoc with 5 segments including the root is
			// traced as "4 segments".
			sb.append(" containing ").append(idoc.getNumSegments()-1).append(" segments.");
			IDocSegmentMetaData iDocMetaData = idoc.getRootSegment().getSegmentMetaData();
			String systemRelease = iDocMetaData.getSystemRelease();
			if (systemRelease != null && systemRelease.length() > 0) {
				sb.append(" The release of the IDoc is ").append(systemRelease);
				String applicationRelease = iDocMetaData.getApplicationRelease();
				if (applicationRelease != null && applicationRelease.length() > 0)
					sb.append('|').append(applicationRelease);
				sb.append('.');
			}
			Trace.fireTrace(8, sb.toString());
			sb.setLength(0);
			sb.append("[IDocAPI] The IDoc is sent to destination ").append(destination.getDestinationName());
			sb.append(" as version '").append(idocVersion);
			sb.append("' with TID ").append(tid);
			if (queueName != null && queueName.length() > 0)
				sb.append(" into queue ").append(queueName);
			sb.append('.');
			Trace.fireTrace(8, sb.toString());
		}
		// For 'Q' and '8' the queue name has already gone into the function creation, so it is not
		// passed again on execute.
		if (idocVersion == 'Q' || idocVersion == '8')
			function.execute(destination, tid);
		else
			function.execute(destination, tid, queueName);
	}

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer an array of IDocs to the partner
	 * system specified in {@code destination} and executes it.</p>
	 * <p>Same as {@link #send(IDocDocument[], char, JCoDestination, String, String)} without a queue name.</p>
	 *
	 * @param idocs  The IDocs to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>. A call with a zero length array
	 *               returns immediately.
	 * @param idocVersion    The IDoc version in which to send the IDocs.
	 * @param destination    A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *               system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid           The transaction ID under which the IDocs are sent.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocument[] idocs, char idocVersion, JCoDestination destination, String tid) throws JCoException {
		send(idocs, idocVersion, destination, tid, null);
	}

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer an array of IDocs to the partner
	 * system specified in {@code destination} via the given queue and executes it.</p>
	 * <p>An array with a single element is sent as a single IDoc. For the IDoc versions {@code 'Q'}
	 * and {@code '8'} the queue name is only used for creating the function and is not passed
	 * when executing it.</p>
	 *
	 * @param idocs  The IDocs to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>. A call with a zero length array
	 *               returns immediately.
	 * @param idocVersion    The IDoc version in which to send the IDocs.
	 * @param destination    A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *               system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid           The transaction ID under which the IDocs are sent.
	 * @param  queueName     The name of the (outgoing) queue, or <font face="monospaced" size="+0">null</font>.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocument[] idocs, char idocVersion, JCoDestination destination, String tid, String queueName) throws JCoException {
		// An empty array sends nothing. A single element is sent through the single-IDoc overload
		// rather than as a package.
		if (idocs.length <= 1) {
			if (idocs.length == 1)
				send(idocs[0], idocVersion, destination, tid, queueName);
			return;
		}
		JCoFunction function = runtime.createJCoFunction(idocs, idocVersion, 0, destination.getAttributes(), queueName);
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(128);
			// This counts documents per type key, either "TYPE" or "TYPE|EXTENSION". The builder
			// is used as scratch space here and is cleared after each key.
			HashMap<String,Int> numIDocTypes = new HashMap<String,Int>();
			String iDocTypeKey = null;
			int numSegments = 0;
			for (int i = 0; i < idocs.length; ++i) {
				IDocDocument document = idocs[i];
				iDocTypeKey = document.getIDocTypeExtension();
				if (iDocTypeKey != null && iDocTypeKey.length() > 0)
					iDocTypeKey = sb.append(document.getIDocType()).append('|').append(iDocTypeKey).toString();
				else
					iDocTypeKey = document.getIDocType();
				sb.setLength(0);
				Int numDocuments = numIDocTypes.get(iDocTypeKey);
				if (numDocuments != null)
					numDocuments.increment();
				else
					numIDocTypes.put(iDocTypeKey, new Int(1));
				numSegments += ( document.getNumSegments()-1 );
			}
			// With a single key, iDocTypeKey still holds the key set in the last loop pass, so it
			// names the only type in the map and the lookup cannot return null.
			if (numIDocTypes.size() == 1) {
				sb.append("[IDocAPI] Sending a homogeneous IDoc package with ");
				sb.append(numIDocTypes.get(iDocTypeKey).value()).append(" documents of type ").append(iDocTypeKey);
			} else {
				sb.append("[IDocAPI] Sending a mixed IDoc package with ");
				// Builds text such as "2 documents of type A, 1 document of type B and 3 documents
				// of type C". The type order follows HashMap iteration and is not fixed.
				Iterator<Map.Entry<String,Int>> it = numIDocTypes.entrySet().iterator();
				Map.Entry<String,Int> entry = it.next();
				int numDocs = entry.getValue().value();
				sb.append(numDocs).append(numDocs == 1 ? " document" : " documents").append(" of type ").append(entry.getKey());
				while (it.hasNext()) {
					entry = it.next();
					if (it.hasNext())
						sb.append(", ");
					else
						sb.append(" and ");
					numDocs = entry.getValue().value();
					sb.append(numDocs).append(numDocs == 1 ? " document" : " documents").append(" of type ").append(entry.getKey());
				}
			}
			// The total excludes the root segment of each document.
			sb.append(" containing ").append(numSegments).append(" segments in total.");
			Trace.fireTrace(8, sb.toString());
			sb.setLength(0);
			sb.append("[IDocAPI] The IDoc package is sent to destination ").append(destination.getDestinationName());
			sb.append(" as version '").append(idocVersion);
			sb.append("' with TID ").append(tid);
			if (queueName != null && queueName.length() > 0)
				sb.append(" into queue ").append(queueName);
			sb.append('.');
			Trace.fireTrace(8, sb.toString());
		}
		if (idocVersion == 'Q' || idocVersion == '8')
			function.execute(destination, tid);
		else
			function.execute(destination, tid, queueName);
	}

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer a collection of IDocs to the partner
	 * system specified in {@code destination} and executes it.</p>
	 * <p>Same as {@link #send(IDocDocumentList, char, JCoDestination, String, String)} without a queue name.</p>
	 *
	 * @param idocList  The collection of IDocs to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>. A call with
	 *               an empty collection returns immediately.
	 * @param idocVersion    The IDoc version in which to send the IDocs.
	 * @param destination    A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *               system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid           The transaction ID under which the IDocs are sent.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocumentList idocList, char idocVersion, JCoDestination destination, String tid) throws JCoException {
		send(idocList, idocVersion, destination, tid, null);
	}

	/**
	 * <p>Creates a {@link JCoFunction} instance to transfer a collection of IDocs to the partner
	 * system specified in {@code destination} via the given queue and executes it.</p>
	 * <p>A collection with a single document is sent as a single IDoc. For the IDoc versions {@code 'Q'}
	 * and {@code '8'} the queue name is only used for creating the function and is not passed
	 * when executing it.</p>
	 *
	 * @param idocList  The collection of IDocs to be sent. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>. A call with
	 *               an empty collection returns immediately.
	 * @param idocVersion    The IDoc version in which to send the IDocs.
	 * @param destination    A {@link com.sap.conn.jco.JCoDestination} for the connection to the targeted
	 *               system. May <strong>not</strong> be <font face="monospaced" size="+0">null</font>.
	 * @param  tid           The transaction ID under which the IDocs are sent.
	 * @param  queueName     The name of the (outgoing) queue, or <font face="monospaced" size="+0">null</font>.
	 *
	 * @throws  JCoException       If a conversion or a remote communication error occurred.
	 *
	 * @see     com.sap.conn.idoc.IDocDocument
	 * @see     com.sap.conn.jco.JCoDestination
	 */
	public static void send(IDocDocumentList idocList, char idocVersion, JCoDestination destination, String tid, String queueName) throws JCoException {
		int numDocuments = idocList.getNumDocuments();
		// An empty list sends nothing. A list with one document is sent as a single IDoc.
		if (numDocuments <= 1) {
			if (numDocuments == 1)
				send(idocList.first(), idocVersion, destination, tid, queueName);
			return;
		}
		JCoFunction function = runtime.createJCoFunction(idocList, idocVersion, 0, destination.getAttributes(), queueName);
		if (Trace.isOn(8)) {
			int numSegments = 0;
			for (int i = 0; i < numDocuments; ++i)
				numSegments += idocList.get(i).getNumSegments()-1;
			StringBuilder sb = new StringBuilder(128).append("[IDocAPI] Sending a homogeneous IDoc package with ");
			// The package is always traced as homogeneous, using the type, extension and release
			// of the list itself.
			sb.append(numDocuments).append(" documents of type ").append(idocList.getIDocType());
			String iDocTypeExtension = idocList.getIDocTypeExtension();
			if (iDocTypeExtension != null && iDocTypeExtension.length() > 0)
				sb.append('|').append(iDocTypeExtension);
			sb.append(" containing ").append(numSegments).append(" segments in total.");
			String systemRelease = idocList.getSystemRelease();
			if (systemRelease != null && systemRelease.length() > 0) {
				sb.append(" The release of the IDoc package is ").append(systemRelease);
				String applicationRelease = idocList.getApplicationRelease();
				if (applicationRelease != null && applicationRelease.length() > 0)
					sb.append('|').append(applicationRelease);
				sb.append('.');
			}
			Trace.fireTrace(8, sb.toString());
			sb.setLength(0);
			sb.append("[IDocAPI] The IDoc package is sent to destination ").append(destination.getDestinationName());
			sb.append(" as version '").append(idocVersion);
			sb.append("' with TID ").append(tid);
			if (queueName != null && queueName.length() > 0)
				sb.append(" into queue ").append(queueName);
			sb.append('.');
			Trace.fireTrace(8, sb.toString());
		}
		if (idocVersion == 'Q' || idocVersion == '8')
			function.execute(destination, tid);
		else
			function.execute(destination, tid, queueName);
	}

	public static void send(IDocDocumentList[] idocLists, char idocVersion, JCoDestination destination, String tid) throws JCoException {
		send(idocLists, idocVersion, destination, tid, null);
	}

	/**
	 * The documents of all lists are sent in one package under one TID and queue name, so mixed
	 * types go through the array overload. For example, lists holding 2, 0 and 3 documents give
	 * one array of 5.
	 */
	public static void send(IDocDocumentList[] idocLists, char idocVersion, JCoDestination destination, String tid, String queueName) throws JCoException {
		int numIDocLists = idocLists.length;
		// A single list keeps its list form and goes through the list overload.
		if (numIDocLists <= 1) {
			if (numIDocLists == 1)
				send(idocLists[0], idocVersion, destination, tid, queueName);
			return;
		}
		int numDocuments = 0;
		int idx;
		for (idx = 0; idx < numIDocLists; ++idx)
			numDocuments += idocLists[idx].getNumDocuments();
		// If every list is empty, nothing is sent.
		if (numDocuments == 0)
			return;
		// collect the documents of all lists into one array and send it as a single package
		IDocDocument[] idocs = new IDocDocument[numDocuments];
		idx = 0;
		for (int i = 0; i < numIDocLists; ++i) {
			IDocDocumentList idocList = idocLists[i];
			// numDocuments is reused here as the size of the current list. The total is no longer
			// needed once the array exists.
			numDocuments = idocList.getNumDocuments();
			for (int j = 0; j < numDocuments;)
				idocs[idx++] = idocList.get(j++);
		}
		send(idocs, idocVersion, destination, tid, queueName);
	}

}
