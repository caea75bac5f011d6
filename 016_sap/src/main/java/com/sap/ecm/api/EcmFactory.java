package com.sap.ecm.api;

import com.sap.ecm.api.auth.EcmAuthenticationProvider;
import com.sap.ecm.api.internal.SessionLookup;
import com.sap.ecm.api.internal.cert.ClientCertificate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static entry points for creating, deleting and connecting to document service repositories over
 * OpenCMIS and plain HTTP requests.
 */
public class EcmFactory {

	/**
	 * Session parameter keys that configure the connect retry loop. They are read and removed
	 * before the parameters reach OpenCMIS.
	 */
	private final static String MAX_RETRIES = "maxRetries";

	private final static String SLEEP_DURATION = "sleepDuration";
	
	private static final Logger log = Logger.getLogger(EcmFactory.class);

	private static final String SYSTEM_PROPERTY_ECM_APP_UNIQUE_NAME = "ecm.application.triple";
	
	/**
	 * Marks a repository id that carries the unique name instead of a service-assigned id.
	 */
	private static final String REPID_PREFIX_FOR_UNIQENAME = "@";
	
	private static final String JSON_APPLICATION_ID = "appId";
	
	private static final String JSON_REPO_KEY = "key";
	
	private static final String JSON_REPO_DISPLAY_NAME = "displayName";
	
	private static final String JSON_REPO_DESCRIPTION = "description";
	
	private static final String JSON_REPO_VISIBILITY = "visibility";
	
	private static final String JSON_REPO_MULTITENANT_CAPABLE = "multiTenancy";

	private static final String JSON_REPO_VIRUS_SCANNING = "virusScanning";
	
	private static final String JSON_REPO_ID = "repositoryId";

	// Exception Codes
	
	private static final String CODE_PREFIX = "Error code ";

	/**
	 * Codes matched after CODE_PREFIX at the start of an error response body, e.g. "Error code
	 * 002".
	 */
	private static final String CODE_QUOTA_EXCEEDED = "001";

	private static final String CODE_ALREADY_EXISTS = "002";

	private static final String CODE_NOT_EMPTY = "003";

	// ----------------------------------------------------------
	// Session Creation
	// ----------------------------------------------------------
    
    /**
     * Connect as repository to DS based on uniqueName.
     * 
     * @param uniqueName The uniqueName of the repository as provided by create repository.
     * @param key The repository key of the repository as provided by create repository.
     * @return An OpenCMIS session which can be further used to access the connected repository.
     */
	public static Session connect(String uniqueName, String key) throws ServiceException, CmisObjectNotFoundException {
    	// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(null, null, null);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		
		// The repository id handed to OpenCMIS is the unique name with an "@" prefix, e.g. "docs"
		// becomes "@docs". connectInternalOnce later strips it again for the unique-name header.
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, null, null, sessionParams);
	}

	/**
	 * Connect a user to an ECM repository based on uniqueName.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param user The user name used when accessing the repository.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForUser(String uniqueName, String key, String user) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(null, null, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}
	
	/**
	 * Connect as repository to DS based on uniqueName.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connect(String uniqueName, String key, String destination) throws ServiceException, CmisObjectNotFoundException {
    	// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, null);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, null, null, sessionParams);
	}
	
	/**
	 * Connect as repository to DS based on uniqueName. It is possible to specify additional OpenCMIS properties.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @param openCmisProperties A map of additional OpenCMIS properties, added to the session parameters.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, null);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		
		// check for providedOpenCmisProperties		
		String user = null;
		// Caller properties overwrite the default binding parameters. Their X-EcmUserEnc value is
		// also passed as the user, which yields the same header.
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
			// The user is read after the merge, so it is null unless the caller's map supplies
			// X-EcmUserEnc.
			user = openCmisProperties.get("X-EcmUserEnc");
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}
	
	/**
	 * Connect as repository to DS based on uniqueName. It is possible to specify additional OpenCMIS properties.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @param openCmisProperties A map of additional OpenCMIS properties, added to the session parameters.
	 * @param additionalPrincipals The additional list of users/groups to be taken into account.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {

		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, null);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		
		// check for providedOpenCmisProperties		
		String user = null;
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
			user = openCmisProperties.get("X-EcmUserEnc");
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, additionalPrincipals, sessionParams);
	}
	
	/**
	 * Connect as repository to DS using an additional user parameter.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForUser(String uniqueName, String key, String destination, String user) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}

	/**
	 * Connect as repository to DS using an additional user parameter.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @param openCmisProperties Map of additional OpenCMIS properties.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForUser(String uniqueName, String key, String destination, String user, Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		// Caller properties overwrite the defaults. An X-EcmUserEnc entry here takes precedence
		// over the user argument when headers are built.
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}
	
	/**
	 * Connect as repository to DS using an additional user parameter.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param destination The ECM destination used for the repository service.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @param openCmisProperties Map of additional OpenCMIS properties.
	 * @param additionalPrincipals The additional list of users/groups to be taken into account.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForUser(String uniqueName, String key, String destination, String user, Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(destination, null, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, additionalPrincipals, sessionParams);
	}

	/**
	 * Connect as repository to DS using an additional user and tenantId parameter. There is no 
	 * need to provide a destination.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param tenantId The tenantId of a tenant in the application.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(null, tenantId, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}

	/**
	 * Connect as repository to DS using an additional user and tenantId parameter. There is no 
	 * need to provide a destination.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param tenantId The tenantId of a tenant in the application.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @param openCmisProperties Map of additional OpenCMIS properties.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user,	Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(null, tenantId, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, null, sessionParams);
	}
	
	/**
	 * Connect as repository to DS using an additional user and tenantId parameter. There is no 
	 * need to provide a destination.
	 * 
	 * @param uniqueName The uniqueName of the repository as provided by create repository.
	 * @param key The repository key of the repository as provided by create repository.
	 * @param tenantId The tenantId of a tenant in the application.
	 * @param user The user name used instead of the logged in one when accessing the repository.
	 * @param openCmisProperties Map of additional OpenCMIS properties.
	 * @param additionalPrincipals The additional list of users/groups to be taken into account.
	 * @return An OpenCMIS session which can be further used to access the connected repository.
	 */
	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user,	Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {
		// get OpenCMIS parameters to access session
		SessionLookup sessionLookup = new SessionLookup(null, tenantId, user);
		Map<String, String> sessionParams = buildSessionParams(sessionLookup);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
		return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sessionLookup, user, additionalPrincipals, sessionParams);
	}
    
	
	// ==========================================================
	//	Repository Creation and Deletion
	// ==========================================================
	
	/**
	 * Creates a new repository. The returned repositoryId is used (implicitly) for each subsequent connect calls for the repository.
	 * <p>
	 * All properties apart from repository uniqueName are optional and hence can be left <code>null</code>.
	 * <br>
	 * The system property ecm.application.triple is used for the application id of the repository.
	 * Otherwise the system information jpSpace, jpApp, component as contributed in the space.properties file is used.
	 * The fallback is the triple value local_space;local_app;local_comp.
	 * 
	 * Creates a new repository based on the uniqueName passed in options. 
	 * With visibility set to <code>PRIVATE</code> an exception is thrown, as 
	 * this feature is not implemented.
	 * Possible failures of the repo creation request:
	 * -- Repository with the requested uniqueName already exists.
	 * -- Quota is exceeded.
	 * 
	 * @param options Options used for the create request, amongst which uniqueName and visibility.
	 * @return The ECM repository id allowing access to the requested repository.  
	 */
	public static String createRepository(RepositoryOptions options) throws ServiceException, RepositoryAlreadyExistsException { 
		// Use default ECM destination for repo creation (i.e. the ECM service instance is determined by default).
		return createRepository(options, null);
	}
	
	/**
	 * Creates a new repository. The returned repositoryId is used (implicitly) for each subsequent connect calls for the repository.
	 * <p>
	 * All properties apart from repository uniqueName are optional and hence can be left <code>null</code>.
	 * <br>
	 * The system property ecm.application.triple is used for the application id of the repository.
	 * Otherwise the system information jpSpace, jpApp, component as contributed in the space.properties file is used.
	 * The fallback is the triple value local_space;local_app;local_comp.
	 * 
	 * Creates a new repository based on the uniqueName passed in options. 
	 * With visibility set to <code>PRIVATE</code> an exception is thrown, as 
	 * this feature is not implemented.
	 * Possible failures of the repo creation request:
	 * -- Repository with the requested uniqueName already exists.
	 * -- Quota is exceeded.
	 * 
	 * @param options Options used for the create request, amongst which uniqueName, visibility and multi tenancy switch.
	 * @param destination The ECM destination used to communicate with the service. If multiple ECM services instances 
	 * are available, this needs to be set to be deterministic on the instance being taken into account.
	 * @return The ECM repository id allowing access to the requested repository.  
	 */
	public static String createRepository(RepositoryOptions options, String destination) throws ServiceException, RepositoryAlreadyExistsException {
		// get destination used for repository lookup
		SessionLookup sessionLookup = new SessionLookup(destination, null, null);
		return createRepositoryInternal(options, sessionLookup);
	}
    
    
	private static String createRepositoryInternal(RepositoryOptions options, SessionLookup sessionLookup) throws ServiceException, RepositoryAlreadyExistsException, RepositoryQuotaExceededException {
		// A null options object is reported as CmisInvalidArgumentException. A validation error
		// from the options is reported as ServiceException.
		if (options == null) {
			throw new CmisInvalidArgumentException("Cannot create repository without any options. Parameter options cannot be null");
		}
		String error = options.validate();
		if (error != null) {
			throw new ServiceException("RepositoryOptions object not valid: " + error);
		}
		RepositoryOptions.Visibility visibility = options.getVisibility();
		// PRIVATE visibility is rejected before any request is made, right after the options are
		// validated.
		if (visibility == RepositoryOptions.Visibility.PRIVATE) {
			throw new ServiceException("Cannot create a repository with visibility Visibility.PRIVATE. Not implemented yet...");
		}

		String jsonString = buildJsonRequest(options);
		String uniqueRepositoryName = options.getUniqueName();
		// The name is form-encoded as UTF-8 before it goes into the URL path. For example, "my
		// repo" becomes "my+repo".
		uniqueRepositoryName = EcmFactory.urlEncode(uniqueRepositoryName);
		
		String repoCreationUrl = computeRepositoryUrl(sessionLookup, uniqueRepositoryName);

		HttpURLConnection connection = null;
		try {
			URL url = new URL(repoCreationUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8"); 
			connection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
			connection.setReadTimeout(REQUEST_READ_TIMEOUT);
			
			// A client certificate socket factory is used only for HTTPS connections. When none is
			// available, the connection keeps the JVM default.
			if (connection instanceof HttpsURLConnection) {
				ClientCertificate clientCert = new ClientCertificate();
				SSLSocketFactory socketFactory = clientCert.getSSLSocketFactory();
				if (socketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				}
			}

			// The JSON body is written before the response is read. getOutputStream opens the
			// connection, so the later connect() call does nothing more.
			OutputStream out = connection.getOutputStream();
			byte[] jsonBytes = jsonString.getBytes("utf-8");
			out.write(jsonBytes);
			out.close();

			connection.connect();
			int httpStatusCode = connection.getResponseCode();
			// Only 201 counts as success. A 409 is split by the service's "Error code NNN" prefix
			// into already-exists (002), quota (001), or a generic ServiceException. Any other
			// status becomes a ServiceException carrying the response body.
			if (httpStatusCode != 201) {
				String errorResponse = convertToStringAndClose(connection.getErrorStream());

				if (httpStatusCode == 409) {
					if (errorResponse.startsWith(CODE_PREFIX + CODE_ALREADY_EXISTS)) {
						log.info("Could not create repository with uniqueName " + options.getUniqueName()
								+ "as it already exists. Document service responded with http " + httpStatusCode
								+ " and error: " + errorResponse);
						throw new RepositoryAlreadyExistsException("Repository with uniqueName " + options.getUniqueName() + " already exists.");
					} else if (errorResponse.startsWith(CODE_PREFIX + CODE_QUOTA_EXCEEDED)) {
						log.info("Could not create repository with uniqueName " + options.getUniqueName()
								+ "as repository quota is exceeded. Document service responded with http " + httpStatusCode
								+ " and error: " + errorResponse);
						throw new RepositoryQuotaExceededException("Repository quota exceeded.");
					} else {
						log.error("Could not create repository with uniqueName " + options.getUniqueName()
								+ ". Unparsed error. Document service responded with http " + httpStatusCode
								+ " and error: " + errorResponse);
						throw new ServiceException("Could not create repository with uniqueName " + options.getUniqueName());
					}
				}
				log.error("Could not create repository, document service responded with http " + httpStatusCode + " and error: " + errorResponse);
				throw new ServiceException("Could not create repository. Document Service responded with http " + httpStatusCode + " and error: " + errorResponse + " (see the logs for details)");
			} else {
				// creation successful, response from document service is a json string,
				// from which we need the repository id
				String result = convertToStringAndClose(connection.getInputStream());
				// Any failure to read repositoryId from the 201 body is wrapped in a
				// ServiceException that carries the raw response.
				try {
					JSONObject jsonResult = parseJsonResponse(result);
					String repoId = (String) jsonResult.get("repositoryId");
					log.info("Created new repository with name '" + uniqueRepositoryName + "' with isolation '" + visibility.name() + "' and id '" + repoId + "'.");
					return repoId;
				} catch (Exception e) {
					log.error("Could not parse response to json: " + result, e);
					throw new ServiceException("Could not create repository. Got this response from document service: " + result, e);
				}
			}
		} catch (IOException e) {
			throw new ServiceException("Cannot process request to Document Service to create a new repository (see contained exception)", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void deleteRepositoryInternal(String uniqueName, String repositoryKey, String destination, String repositoryUrl, String tenantId) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
		// Name and key are checked before any request is sent. Null and empty are both rejected
		// with CmisInvalidArgumentException.
		if (uniqueName == null || uniqueName.length() <= 0) {
			throw new CmisInvalidArgumentException("Repository UniqueName mising.");
		}
		if (repositoryKey == null || repositoryKey.length() <= 0) {
			throw new CmisInvalidArgumentException("Repository Key mising.");
		}

		HttpURLConnection connection = null;
		try {
			URL url = new URL(repositoryUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("DELETE");
			connection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
			connection.setReadTimeout(REQUEST_READ_TIMEOUT);
			// The repository key travels as a request header. The tenant header is added only for
			// the tenant-specific force delete.
			connection.addRequestProperty("X-EcmRepKeyEnc", repositoryKey);
			if (tenantId != null) {
				connection.addRequestProperty("SAP-Tenant-Id", tenantId);
			}

			if (connection instanceof HttpsURLConnection) {
				ClientCertificate clientCert = new ClientCertificate();
				SSLSocketFactory socketFactory = clientCert.getSSLSocketFactory();
				if (socketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				}
			}

			connection.connect();
			int httpStatusCode = connection.getResponseCode();
			// Only 200 counts as success. 404 maps to CmisObjectNotFoundException, and 403 with
			// "Error code 003" maps to RepositoryNotEmptyException. Every other status becomes a
			// ServiceException.
			if (httpStatusCode != 200) {
				String errorResponse = convertToStringAndClose(connection.getErrorStream());

				if (httpStatusCode == 404) {
					log.info("Could not delete repository with uniqueName " + uniqueName
							+ "as it does not exist. Document service responded with http " + httpStatusCode
							+ " and error: " + errorResponse);
					throw new CmisObjectNotFoundException("Repository with uniqueName " + uniqueName + " does not exist.");
				}
				if (httpStatusCode == 403) {
					if (errorResponse.startsWith(CODE_PREFIX + CODE_NOT_EMPTY)) {
						log.info("Could not delete repository with uniqueName " + uniqueName
								+ "as it still contains content. Document service responded with http " + httpStatusCode
								+ " and error: " + errorResponse);
						throw new RepositoryNotEmptyException("Repository with uniqueName " + uniqueName + " is not empty.");
					}
					log.error("Could not delete repository, document service responded with http " + httpStatusCode + " and error: " + errorResponse);
					throw new ServiceException("Could not delete. Document Service responded with http " + httpStatusCode + "(see the logs for details)");
				}
				log.error("Could not delete repository, document service responded with http " + httpStatusCode + " and error: " + errorResponse);
				throw new ServiceException("Could not delete repository. Document Service responded with http " + httpStatusCode + "(see the logs for details)");
			} else {
				String result = convertToStringAndClose(connection.getInputStream());
				log.info("Deleted repository with name '" + uniqueName + " Response: " + result);
			}

		} catch (IOException e) {
			throw new ServiceException("Cannot process request to Document Service to delete a repository (see contained exception)", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

    /**
     * Deletes a repository based on uniqueName, using the default ECM destination.
     * 
	 * @param uniqueName The tenant concatenated uniqueName of the repository as stored in the repository descriptor.
	 * @param repositoryKey The non-empty key of the repository as stored in the repository descriptor. 
	 */
    public static void deleteRepository(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
		// Use default ECM destination for repo deletion
		deleteRepository(uniqueName, repositoryKey, null);
    }

    /**
     * Deletes a repository based on uniqueName. The destination is used to identify the ECM service.
     * 
	 * @param uniqueName The tenant concatenated uniqueName of the repository as stored in the repository descriptor.
	 * @param repositoryKey The non-empty key of the repository as stored in the repository descriptor. 
	 * @param destination The ECM destination used to communicate with the service. If multiple ECM services instances 
	 * are available, this needs to be set to be deterministic on the instance being taken into account.
     */
    public static void deleteRepository(String uniqueName, String repositoryKey, String destination) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
    	// determine repositoryUrl
    	SessionLookup sessionLookup = new SessionLookup(destination, null, null);
    	// The unique name is form-encoded as on creation before it is inserted into the URL.
    	String repositoryUrl = computeRepositoryUrl(sessionLookup, uniqueName == null ? null : EcmFactory.urlEncode(uniqueName));
    	deleteRepositoryInternal(uniqueName, repositoryKey, destination, repositoryUrl, null);
    }

    /**
	 * Force delete repository (deletes with content).
	 * 
	 * @param uniqueName The tenant concatenated uniqueName of the repository as stored in the repository descriptor.
	 * @param repositoryKey The non-empty key of the repository as stored in the repository descriptor.
	 */
    public static void forceDeleteRepository(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException {
    	// No destination or tenant is set, so the lookup's defaults determine the service URL.
    	SessionLookup lookup = new SessionLookup();
		String repositoryUrl = computeForceDeleteUrl(lookup, uniqueName);
		deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, null);
    }

    /**
	 * Force delete repository for a tenant, sending the tenant id with the request.
	 * 
	 * @param uniqueName The tenant concatenated uniqueName of the repository as stored in the repository descriptor.
	 * @param repositoryKey The non-empty key of the repository as stored in the repository descriptor.
	 * @param tenantId The tenantId of the corresponding subscribed instance.
	 */
    public static void forceDeleteRepositoryForTenant(String uniqueName, String repositoryKey, String tenantId) throws ServiceException, CmisObjectNotFoundException {
    	// The tenant id is used for the service lookup and is also sent as a header with the
    	// delete request.
    	SessionLookup lookup = new SessionLookup(null, tenantId, null);
		String repositoryUrl = computeForceDeleteUrl(lookup, uniqueName);
		deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, tenantId);
    }
    
    /**
	 * Force delete repositories for all tenants.
	 * 
	 * @param uniqueName The tenant concatenated uniqueName of the repository as stored in the repository descriptor.
	 * @param repositoryKey The non-empty key of the repository as stored in the repository descriptor.
	 */
    public static void forceDeleteRepositoryForAllTenants(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException {
    	SessionLookup lookup = new SessionLookup();
		String repositoryUrl = computeFullForceDeleteUrl(lookup, uniqueName);
		
		deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, null);
    }
    
	
	// ==========================================================
	//	Private Access Methods
	// ==========================================================
    
	/**
	 * Build JSON object containing all options for the repository.
	 * 
	 * @param options Set of options used for repository creation.
	 * @return JSON as string.
	 */
	@SuppressWarnings("unchecked")
	private static String buildJsonRequest(RepositoryOptions options) {

		// build json parameter string
		JSONObject json = new JSONObject();
		// Called with null, so the lookup starts at the system property.
		json.put(JSON_APPLICATION_ID, getAppId(null));

		// Visibility is sent lower-case. Locale.ENGLISH keeps the case mapping independent of the
		// default locale. Booleans are sent as the strings "true"/"false".
		json.put(JSON_REPO_VISIBILITY, options.getVisibility().name().toLowerCase(Locale.ENGLISH));
		json.put(JSON_REPO_MULTITENANT_CAPABLE, Boolean.toString(options.isMultiTenantCapable().booleanValue()));
		json.put(JSON_REPO_VIRUS_SCANNING, Boolean.toString(options.isVirusScannerEnabled()));

		// Optional fields are left out of the JSON when null, rather than sent as null values.
		if (options.getDisplayName() != null)
			json.put(JSON_REPO_DISPLAY_NAME, options.getDisplayName());
		if (options.getDescription() != null)
			json.put(JSON_REPO_DESCRIPTION, options.getDescription());
		if (options.getRepositoryKey() != null)
			json.put(JSON_REPO_KEY, options.getRepositoryKey());
		String jsonString = json.toJSONString();
		return jsonString;
	}

	/**
	 * Parse a string containing properties in JSON format.
	 * @param jsonString The JSON string.
	 * @return JSON data as JSON object.
	 */
	private static JSONObject parseJsonResponse(String jsonString) throws ParseException {
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject) parser.parse(jsonString);
		return json;
	}

	private static String computeRepositoryUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String ecmServerUrl = lookup.getEcmServerUrl();
		int index = ecmServerUrl.indexOf("/", "https://".length());
		if (index == -1) {
			index = ecmServerUrl.length();
		}
		index = ecmServerUrl.indexOf("/", index + 1);
		if (index == -1) {
			index = ecmServerUrl.length();
		}
		String repositoryUrl = ecmServerUrl.substring(0, index) + "/repo" + "/" + uniqueRepositoryName;
		return repositoryUrl;
	}
	
    /**
     * Creates a session to an ECM repository, including retry support.
     * 
     * @param repositoryId The ECM repository id to connect to.
     * @param uniqueName The uniqueName of the corresponding repository.
     * @param repKey The repository key.
     * @param sessionLookup The lookup providing user and tenant information.
     * @param user An alternate user, used instead of the one from the lookup.
     * @param additionalPrincipals The additional list of users/groups to be taken into account.
     * @param openCmisProperties Map of OpenCMIS session parameters.
     * @return An OpenCMIS session which can be further used to access the connected repository.
     */
    private static Session connectInternal(String repositoryId, String uniqueName, String repKey, 
    		SessionLookup sessionLookup, String user, List<String> additionalPrincipals, Map<String, String> openCmisProperties) {

    	// in order not be disturbed by caller, copy and modify params map
    	Map<String, String> sessionParams = new HashMap<>(openCmisProperties);

    	// Both retry settings are removed from the copy so they are not passed on to OpenCMIS as
    	// session parameters. The caller's map stays untouched.
    	int maxRetries = getAndRemoveMaxRetries(sessionParams);
    	long sleepDuration = getAndRemoveSleepDuration(sessionParams);
    	
    	int attempt = 0;
    	
    	// retry principle
    	while (attempt <= maxRetries) { 
  
        	// get a copy of the session params, allowing to iterate on them again and again
        	Map<String, String> tmpSessionParams = new HashMap<>(sessionParams);  
        	
        	// try to connect
    		try { 
        		return connectInternalOnce(repositoryId, uniqueName, repKey, sessionLookup, user, additionalPrincipals, tmpSessionParams);
    		} catch (CmisObjectNotFoundException objectNotFound) {
    			// should not be retried on
    			throw objectNotFound;
    		} catch (CmisConnectionException cmisException) {
    			// Only CmisConnectionException is retried. Any other runtime exception, including
    			// the more-than-one-repository error, is logged and rethrown on the first attempt.
    			if (attempt == maxRetries) {
    				log.error("last retry failed: " + attempt , cmisException);
    				throw cmisException;
    			}
    			log.error("intermediate try failed: " + attempt , cmisException);
    			
    			//sleep
				sleep(sleepDuration);
    			
    		} catch (RuntimeException runtimeException) {
				log.error(runtimeException);
				throw runtimeException;
    		}
    		attempt++;
    	}
    	// this should never happen -> before this line an exception should have been thrown
        CmisRuntimeException e = new CmisRuntimeException("should not happen");
		log.error(e.getMessage(), e);
		throw e;
	}

	/**
	 * Zero or negative durations return at once. An interrupt during the pause aborts the retry
	 * loop as a CmisRuntimeException.
	 */
	private static void sleep(long time) {
		if (time > 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException ignore) {
				throw new CmisRuntimeException("interrupted", ignore);
			}
		}
	}
    
	/**
	 * A missing, negative or non-numeric value keeps the default of 1000 ms. 0 is accepted and
	 * skips the pause between attempts.
	 */
	private static long getAndRemoveSleepDuration(Map<String, String> sessionParams) {
		long sleepDuration = 1000;
		String sleepDurationString = sessionParams.remove(SLEEP_DURATION);
		if (sleepDurationString != null) {
			try {
				long tmpSleepDuration = new Long(sleepDurationString);
				if (tmpSleepDuration < 0) {
					log.warn("sleepDuration is negative: " + sleepDurationString);
				} else {
					sleepDuration = tmpSleepDuration;
				}
			} catch (RuntimeException runtimeException) {
				log.warn("sleepDuration is not an integer: " + sleepDurationString, runtimeException);
			}
		}
		return sleepDuration;
	}

	/**
	 * A missing, negative or non-numeric value keeps the default of 2. 0 is accepted and means a
	 * single attempt with no retry.
	 */
	private static int getAndRemoveMaxRetries(Map<String, String> sessionParams) {
		int maxRetries = 2;
		String maxRetryString = sessionParams.remove(MAX_RETRIES);
		if (maxRetryString != null) {
			try {
				int tmpMaxRetries = new Integer(maxRetryString);
				if (tmpMaxRetries < 0) {
					log.warn("maxRetries is negative: " + maxRetryString);
				} else {
					maxRetries = tmpMaxRetries;
				}
			} catch (RuntimeException runtimeException) {
				log.warn("maxRetries is not an integer: " + maxRetryString, runtimeException);
			}
		}
		return maxRetries;
	}

	private static Session connectInternalOnce(String repositoryId, String uniqueName, String repKey, SessionLookup sessionLookup, String user, 
			List<String> additionalPrincipals, Map<String, String> sessionParams) {
		// Every header below is set only when the caller's parameters do not already hold it, so
		// values passed in openCmisProperties always win over the derived ones.
		if (!sessionParams.containsKey("org.apache.chemistry.opencmis.session.repository.id")) {
			sessionParams.put("org.apache.chemistry.opencmis.session.repository.id", repositoryId);
		}
		if (repKey != null && !sessionParams.containsKey("X-EcmRepKeyEnc")) {
			sessionParams.put("X-EcmRepKeyEnc", repKey);
		}

		// a repository id prefixed with @ carries the unique name, otherwise the given uniqueName is used
		if (!sessionParams.containsKey("X-EcmRepUniqueNameEnc")) {
			// An id starting with "@" carries the unique name after the prefix, e.g. "@docs" sends
			// "docs". Any other id falls back to the uniqueName argument.
			if (repositoryId.startsWith(REPID_PREFIX_FOR_UNIQENAME)) {
				sessionParams.put("X-EcmRepUniqueNameEnc", repositoryId.substring(1, repositoryId.length()));
			} else {
				sessionParams.put("X-EcmRepUniqueNameEnc", uniqueName);
			}
		}
		
		// An explicit user argument takes precedence over the user from the lookup. If both are
		// null, no user header is sent.
		if (!sessionParams.containsKey("X-EcmUserEnc")) {
			if (user != null) {
				// only save that value if not null
				sessionParams.put("X-EcmUserEnc", user);
			} else {
				user = sessionLookup.getUser();
				if (user != null) {
					sessionParams.put("X-EcmUserEnc", user);
				}
			}
		}
		
		if (sessionLookup.getTenantId() != null && !sessionParams.containsKey("SAP-Tenant-Id")) {
			sessionParams.put("SAP-Tenant-Id", sessionLookup.getTenantId());
		}
		
		if (!sessionParams.containsKey("X-EcmAddPrincipals")) {
			if (additionalPrincipals != null && !additionalPrincipals.isEmpty()) {
				// do not modify input param: String user and List<String> additionalPrincipals
				String encodeList = encodeList(additionalPrincipals);
				sessionParams.put("X-EcmAddPrincipals", encodeList);
			}
		}

		SessionFactory sessionFactory = SessionLookup.getOpenCmisSessionFactory();
		List<Repository> repositories = sessionFactory.getRepositories(sessionParams);

		int size = repositories.size();
		// Exactly one repository must match. None is reported as not found, which connectInternal
		// does not retry. More than one is a CmisRuntimeException.
		if (size != 1) {
			String message = "Unexpected amount of repositories received. Should be 1 but got " + size;
			log.error(message);
			if (size == 0) {
				throw new CmisObjectNotFoundException(message);
			}
			throw new CmisRuntimeException(message);
		}
		return repositories.get(0).createSession();
	}
	
	private static Map<String, String> buildSessionParams(SessionLookup sessionLookup) {
		Map<String, String> sessionParams = new HashMap<>();
		
		// set default OpenCMIS session parameters
		sessionParams.put("org.apache.chemistry.opencmis.binding.cookies", Boolean.toString(true));
		// Authentication is delegated to EcmAuthenticationProvider. OpenCMIS instantiates it from
		// this class name.
		sessionParams.put("org.apache.chemistry.opencmis.binding.auth.classname", EcmAuthenticationProvider.class.getName());
		
		// determine protocol 
		if (sessionLookup.getEcmServerUrl().endsWith("/json") || sessionLookup.getEcmServerUrl().endsWith("/json/")) {
			sessionParams.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
			sessionParams.put("org.apache.chemistry.opencmis.binding.browser.url", sessionLookup.getEcmServerUrl());
		} else {
			sessionParams.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
			sessionParams.put("org.apache.chemistry.opencmis.binding.atompub.url", sessionLookup.getEcmServerUrl());
		}
		return sessionParams;
	}
	

	/**
	 * Resolution order: the argument, then the ecm.application.triple system property, then
	 * space.properties, then a fixed local triple. An empty string is treated like null at every
	 * step.
	 */
	private static String getAppId(String applianceTriple) {
		if (applianceTriple == null || applianceTriple.length() == 0) {
			applianceTriple = System.getProperty(SYSTEM_PROPERTY_ECM_APP_UNIQUE_NAME);
		}
		
		// check the unique ID via the space.properties file
		if (applianceTriple == null || applianceTriple.length() == 0) {
			applianceTriple = getSystemTripleInformationInCloud();
		}
		
		// eventually, fallback to local triple information
		if (applianceTriple == null || applianceTriple.length() == 0) {
			applianceTriple = "local_space;local_app;local_comp";
		}
			
		return applianceTriple;
	}

	/**
	 * @return <jpSpace>;<jpApp>;<component> information from space.properties, null if it cannot be loaded.
	 */
	private static String getSystemTripleInformationInCloud() {
		Properties props = new Properties();
		String systemTripleInfo = null;
		try {
			// The file name is relative, so it is resolved against the process working directory.
			try (InputStream in = new FileInputStream("space.properties")) {
				props.load(in);
			}
			// A key missing from the file is concatenated as the text "null", e.g.
			// "space;null;comp". This string counts as present, so the local fallback is not used.
			systemTripleInfo = props.getProperty("jpSpace") + ";" + props.getProperty("jpApp") + ";" + props.getProperty("component");
		} catch (FileNotFoundException e) {
			log.info("Could not load triple info from space.properties (not found).", e);
		} catch (IOException e) {
			log.error("Could not load triple info from space.properties", e);
		}
		return systemTripleInfo;
	}
	
	/**
	 * Returns null for a null stream, otherwise the full content decoded as UTF-8. The stream is
	 * closed even when reading fails.
	 */
	private static String convertToStringAndClose(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			StringBuilder out = new StringBuilder();
			char[] buffer = new char[1024];
			try {
				Reader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.append(buffer, 0, count);
				}
			} finally {
				inputStream.close();
			}
			return out.toString();
		} else {
			return null;
		}
	}

	private static String urlEncode(String toEncode) {
		try {
			return URLEncoder.encode(toEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("UTF-8 is an unknown encoding...", e);
		}
	}

	/**
	 * Joins the encoded principals with a single space, e.g. ["a b", "c+d"] gives "a+&b c++d".
	 * After encoding, a space only ever appears as the separator. A null or empty list is
	 * rejected, so callers check for emptiness first.
	 */
	private static String encodeList(List<String> propList) {
        if (propList == null || propList.size() == 0) {
            throw new CmisInvalidArgumentException();
        }

        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = propList.iterator();

        while (iter.hasNext()) {
            String nextProp = iter.next();
            String encode = encode(nextProp);
            if (sb.length() > 0) {
                sb.append(REPLACED_CHAR);
            }
            sb.append(encode);
        }
        return sb.toString();
    }

    /**
     * Escapes a principal so it cannot contain the list separator: '+' becomes "++" and ' '
     * becomes "+&". Example: "a b" becomes "a+&b" and "c+d" becomes "c++d". A null or empty
     * principal is rejected.
     */
    private static String encode(String input) {
        if (input == null || input.length() == 0) {
            throw new CmisInvalidArgumentException();
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char next = input.charAt(i);
            if (next == ESCAPE_CHAR) {
                result.append(ESCAPE_CHAR);
                result.append(ESCAPE_CHAR);
            } else if (next == REPLACED_CHAR) {
                result.append(ESCAPE_CHAR);
                result.append(REPLACEMENT_CHAR);
            } else {
                result.append(next);
            }
        }
        return result.toString();
    }
    
	/**
	 * Repository create and delete requests wait up to 30 s to connect and 60 s for a response.
	 */
	private static final int REQUEST_CONNECT_TIMEOUT = 30 * 1000;

	private static final int REQUEST_READ_TIMEOUT = 60 * 1000;

	/**
	 * A space separates list entries. Inside an entry it is written as ESCAPE_CHAR followed by
	 * REPLACEMENT_CHAR, and ESCAPE_CHAR itself is doubled.
	 */
	private static final char REPLACED_CHAR = ' ';

	private static final char REPLACEMENT_CHAR = '&';

	private static final char ESCAPE_CHAR = '+';
    
	private static String computeFullForceDeleteUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String repositoryUrl = computeRepositoryUrl(lookup, uniqueRepositoryName == null ? null : EcmFactory.urlEncode(uniqueRepositoryName));
		repositoryUrl = repositoryUrl + "/force/full";
		return repositoryUrl;
	}
	
	private static String computeForceDeleteUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String repositoryUrl = computeRepositoryUrl(lookup, uniqueRepositoryName == null ? null : EcmFactory.urlEncode(uniqueRepositoryName));
		// Force delete targets "<repository url>/force". The delete request itself is the same as
		// a plain delete.
		repositoryUrl = repositoryUrl + "/force";
		return repositoryUrl;
	}

}
