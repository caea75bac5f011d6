/*
 * Forwards CMIS requests (AtomPub, Browser/JSON and Web Services bindings) that arrive under this
 * servlet's mapping to a document-service base URL, streaming the bodies both ways and relaying
 * status, headers and cookies. service() checks the HTTP method and the path below the mapping and
 * may enforce read-only mode. It then resolves the target base URL through findEcmUrl,
 * authenticates, and builds an HttpURLConnection carrying the allowed client headers plus the
 * repository, proxy-base-URL and user headers. Target base URLs are cached in a static map keyed
 * by repository name and request host, shared by every instance, and rewritten when the backend
 * answers 200 from another host after a redirect. Backend cookies are kept as one string in the
 * HTTP session and replayed on later requests. Subclasses supply the repository name and key and
 * may override binding support, authentication, read-only mode and timeouts.
 */
package com.sap.ecm.api;

import com.sap.ecm.api.auth.EcmAuthenticationProvider;
import com.sap.ecm.api.internal.SessionLookup;
import com.sap.ecm.api.internal.cert.ClientCertificate;
import com.sap.security.auth.login.LoginContextFactory;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * This servlet forwards all HTTP requests to the cmis URL from the destination.
 */
public abstract class AbstractCmisProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    // random ID generated once per class load, used to build the fallback repository name
    private static final String uuid = UUID.randomUUID().toString();

    /**
     * It is possible that the user of this proxy servlet don't give a unique name at all. Then we just use the plain string "null_" + uuid as the
     * name!
     */
    private static final String NO_UNIQUE_REPO_NAME = "null_" + uuid;

    private static final Logger LOG = Logger.getLogger(AbstractCmisProxyServlet.class);

    /**
     * Request header sent to the backend with the repository unique name after passing it through
     * encodeUTF8; it is set only when the name is non-null.
     */
    private static final String HTTPHEADER_X_ECMREPUNIQUENAME = "X-EcmRepUniqueNameEnc";

    private static final String HTTPHEADER_X_ECMREPKEY = "X-EcmRepKeyEnc";

    private static final String HTTPHEADER_X_CMIS_BASE_URL = "X-CmisBaseUrl";

    private static final String HTTPHEADER_X_ECM_USER = "X-EcmUserEnc";

    /**
     * Lowercased names of client headers that are never copied to the backend; headers starting
     * with x- or sap- are blocked separately in isHeaderAllowedToForward.
     */
    private static final List<String> NO_FORWARD_HEADERS = new ArrayList<String>(Arrays.asList("host", "cookie", "authorization", "connection",
            "keep-alive"));

    /**
     * Session attribute that holds the backend cookies as one "name=value; name=value" string,
     * written by storeCookiesInSession and read by setCookies.
     */
    private static final String SESSION_ECM_COOKIES = "com.sap.ecm.api.ecm.cookies";

    private static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000; // default
                                                                  // connection
                                                                  // timeout (ms)
    private static final int DEFAULT_READ_TIMEOUT = 5 * 60 * 1000; // default
                                                                  // read
                                                                  // timeout
                                                                  // (ms)

    private static final int BUFFER_SIZE = 4096; // buffer used to stream every
                                                 // data

    private SSLSocketFactory sslSocketFactory;

    /**
     * Static, so it is shared by all subclasses and instances loaded by this class loader; every
     * read and write synchronizes on the map itself. Keys come from generateCacheKey, and entries
     * are only added or overwritten, never removed.
     */
    private static Map<String, String> repoNameUrlMap = new HashMap<>();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The factory is applied to HTTPS connections in getConnection; if it is null, each
        // connection keeps its default factory.
        sslSocketFactory = new ClientCertificate().getSSLSocketFactory();
        logInfoOrDebugWithStacktrace("Successfully initialised AbstractCmisProxyServlet");
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        logInfoOrDebugWithStacktrace("service method called");
        String method = request.getMethod();
        LOG.debug("http method=" + method);

        // Only GET, POST, PUT and DELETE get past this point; anything else gets a 400 before any
        // path or repository work is done.
        if (!checkMethod(method)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The path is relative to the servlet mapping, e.g. context /app, servlet /cmis and URI
        // /app/cmis/json/repo give /json/repo.
        String path = extractPath(request);
        LOG.debug("path=" + path);

        // Unknown paths and bindings disabled by the support flags or by read-only mode are
        // answered with 404.
        if (!checkPath(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // check if read-only mode is enabled (special case for Browser Binding)
        if (readOnlyMode() && !method.equals("GET")) {
            LOG.info("enforcing read-only");
            // Only Browser Binding paths can reach this point in read-only mode, because checkPath
            // rejects AtomPub and Web Services when readOnlyMode() is true, so the body is a JSON
            // CMIS error.
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json; charset=utf-8");
            PrintWriter pw = response.getWriter();
            pw.println("{\"exception\": \"notSupported\", \"message\": \"Only read operations are supported!\"}");
            return;
        }

        String url = null;

        try {
            // Both checks throw ServiceException on invalid values; the outer catch turns this
            // into a 500 proxy error in the binding's format.
            String repositoryUniqueName = getAndCheckRepoName();
            String repositoryKey = getAndCheckRepoKey(repositoryUniqueName);
            // getSession() creates a session if none exists; it is needed both to replay stored
            // cookies and to store new ones.
            HttpSession session = request.getSession();

            String query = request.getQueryString();
            LOG.debug("query=" + query);

            String reqHost = request.getServerName();
            LOG.debug("reqHost=" + reqHost);

            // On a cache miss this can make an extra HTTP round trip to the backend (see
            // findEcmUrl).
            String ecmBaseUrl = findEcmUrl(repositoryUniqueName, repositoryKey, reqHost);
            LOG.debug("ecmBaseUrl=" + ecmBaseUrl);
            url = ecmBaseUrl + path + (query != null ? "?" + query : "");

            LOG.info("Forwarding request to url=" + url);

            String user = null;
            // Web Services description fetches skip authentication, so the user header is not set
            // for them.
            final boolean isWsdlRequest = isWebServicesWsdl(method, path);

            if (!isWsdlRequest && requireAuthentication()) {
                try {
                    // A LoginException ends the request without writing an error body here; any
                    // other exception yields a 500 proxy error.
                    user = authenticate(request, response);
                } catch (LoginException le) {
                    LOG.info("Login error. URL: " + url, le);
                    return;
                } catch (Exception e) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Authentication error. URL: " + url, e);
                    }
                    sendCMISProxyError(request, response, "CMIS Proxy login error.");
                    return;
                }
            }

            // create connection for the target server
            URL oldURL = new URL(url);
            // A new connection is opened for every request, using the method already checked by
            // checkMethod.
            HttpURLConnection conn = getConnection(request.getMethod(), oldURL);

            // Client headers are copied first; the repository, base-URL, user and cookie headers
            // follow.
            setRequestHeader(request, conn);

            // Name and key are added only when a repository unique name is configured.
            addNameAndKeyHeader(conn, repositoryUniqueName, repositoryKey);

            // also set the custom baseUrl header
            conn.setRequestProperty(HTTPHEADER_X_CMIS_BASE_URL, EcmAuthenticationProvider.encodeUTF8(getProxyBaseUrl(request)));

            // Add the principal of the current user to the request if available
            if (null != user && !user.isEmpty()) {
                // user is non-null only when authentication ran and reported a remote user.
                conn.setRequestProperty(HTTPHEADER_X_ECM_USER, EcmAuthenticationProvider.encodeUTF8(user));
            }

            // set cookie from session, if available
            setCookies(session, conn);

            // forward request stream
            forwardRequestStream(request, conn);

            // connect, i.e. send request to server
            LOG.debug("forwarding now...");
            // Has no effect when the body write in forwardRequestStream has already opened the
            // connection.
            conn.connect();
            // For 4xx and 5xx answers this returns the code instead of throwing, so backend errors
            // are relayed to the client as they are.
            final int responseCode = conn.getResponseCode();
            LOG.debug("got responseCode=" + responseCode + " from ecm, will forward it back");
            // The backend status is passed to the client unchanged.
            response.setStatus(responseCode);
            // getURL() returns the final URL after any redirects the connection followed, which is
            // what the host comparison below relies on.
            URL newUrl = conn.getURL();
            LOG.debug("newUrl=" + newUrl);
            if (repositoryUniqueName != null && responseCode == HttpURLConnection.HTTP_OK && !oldURL.getHost().equals(newUrl.getHost())) {
                // remember the new mapping
                URL ecmBaseUrlAsURL = new URL(ecmBaseUrl);
                // improve performance by caching the ecmBaseUrl so that next time, we don't face to 302 redirect
                URL newEcmBaseUrl = new URL(ecmBaseUrlAsURL.getProtocol(), newUrl.getHost(), ecmBaseUrlAsURL.getPort(), ecmBaseUrlAsURL.getFile());

                setBaseUrlToCache(repositoryUniqueName, reqHost, newEcmBaseUrl.toExternalForm());

                if (LOG.isInfoEnabled()) {
                    LOG.info("followed redirect, oldEcmBaseUrl=" + ecmBaseUrl + ", new=" + newEcmBaseUrl.toExternalForm());
                }
            }

            // copy relevant response headers & get cookie information from
            // response
            List<String> cookies = copyResponseHeaderAndGetCookies(response, conn);

            // add cookie information to the session
            storeCookiesInSession(session, cookies);

            // forward response, this could be binary (download/upload)
            LOG.debug("backwarding now...");
            // Headers and status are set before the body is streamed, because writing the body can
            // commit the response.
            forwardResponseStream(response, conn);

        } catch (SocketTimeoutException ste) {
            // Both catches answer 500 with a body whose shape depends on the binding of the
            // request path (see sendCMISProxyError).
            LOG.error("Timeout while reading or writing bytes (check stacktrace to see whether it was read or write; ecm server url is " + url
                    + ")",
                    ste);
            sendCMISProxyError(request, response, "CMIS Proxy timeout during read or write.");
        } catch (final Exception e) {
            LOG.error("Communication error during reading or writing bytes (check stacktrace to see whether it was read or write; ecm server url is "
                    + url + ")", e);
            sendCMISProxyError(request, response, "CMIS Proxy communication error during read or write.");
        }
    }

    /**
     * getAndCheckRepoKey guarantees the key is non-null whenever the name is non-null, so both
     * headers are always sent together.
     */
    private void addNameAndKeyHeader(HttpURLConnection conn, String repositoryUniqueName, String repositoryKey) {
        if (repositoryUniqueName != null) {
            conn.setRequestProperty(HTTPHEADER_X_ECMREPUNIQUENAME, EcmAuthenticationProvider.encodeUTF8(repositoryUniqueName));
            conn.setRequestProperty(HTTPHEADER_X_ECMREPKEY, EcmAuthenticationProvider.encodeUTF8(repositoryKey));
        }
    }

    /**
     * A content length of 0 means there is no body to copy; -1 (unknown length) is still streamed.
     * The error stream is tried first because it is non-null for error responses, for which
     * getInputStream would throw, so backend error bodies reach the client too.
     */
    private void forwardResponseStream(HttpServletResponse response, HttpURLConnection conn) throws IOException {
        if (conn.getContentLength() != 0) {
            InputStream stream = conn.getErrorStream();
            if (stream == null) {
                stream = conn.getInputStream();
            }
            if (stream != null) {
                try {
                    OutputStream out = response.getOutputStream();
                    copyStream(stream, out, false);
                    out.flush();
                } finally {
                    stream.close();
                }
            }
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie value and joins them with "; ", e.g. "A=1;
     * Path=/" and "B=2" become "A=1; B=2". The attribute is replaced as a whole, so stored cookies
     * absent from this response are dropped. An empty list leaves the attribute unchanged.
     */
    private void storeCookiesInSession(HttpSession session, List<String> cookies) {
        if (!cookies.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final String cookie : cookies) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }

                final int x = cookie.indexOf(';');
                if (x >= 0) {
                    sb.append(cookie.substring(0, x).trim());
                } else {
                    sb.append(cookie.trim());
                }
            }
            session.setAttribute(SESSION_ECM_COOKIES, sb.toString());
        }
    }

    /**
     * Copies backend response headers to the client except framing and hop headers, which the
     * servlet container sets itself. Set-Cookie values are withheld from the client and returned
     * so they can be stored in the session instead.
     */
    private List<String> copyResponseHeaderAndGetCookies(HttpServletResponse response, HttpURLConnection targetConnection) {
        List<String> cookies = new ArrayList<String>();

        for (final Map.Entry<String, List<String>> header : targetConnection.getHeaderFields().entrySet()) {
            // the http status has no key
            if (null == header.getKey()) {
                continue;
            }

            final String lowerHeaderName = header.getKey().toLowerCase(Locale.ENGLISH);

            if ("transfer-encoding".equals(lowerHeaderName) || "connection".equals(lowerHeaderName) || "content-length".equals(lowerHeaderName)
                    || "via".equals(lowerHeaderName)) {
                continue;
            }

            for (final String value : header.getValue()) {
                if ("set-cookie".equals(lowerHeaderName)) {
                    cookies.add(value);
                } else {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        return cookies;
    }

    /**
     * Only POST and PUT bodies are forwarded. Chunked streaming with chunks of up to 65535 bytes
     * sends the body without buffering it or knowing its length. setDoOutput must come before
     * getOutputStream.
     */
    private void forwardRequestStream(HttpServletRequest sourceRequest, HttpURLConnection targetConnection) throws IOException {
        if (mayHaveContent(sourceRequest)) {
            targetConnection.setDoOutput(true);
            targetConnection.setChunkedStreamingMode(65535);

            OutputStream out = targetConnection.getOutputStream();
            // For form-urlencoded bodies an empty stream is only logged as an error, since the
            // body may already have been read as request parameters.
            copyStream(sourceRequest.getInputStream(), out, isFormUrlencodedContent(sourceRequest));
            out.flush();
        } else {
            targetConnection.setDoOutput(false);
        }
    }

    /**
     * Replays the stored backend cookies as one Cookie header; the client's own Cookie header is
     * never copied (see NO_FORWARD_HEADERS).
     */
    private void setCookies(HttpSession session, HttpURLConnection targetConnection) {
        String cookieStr = (String) session.getAttribute(SESSION_ECM_COOKIES);
        if (cookieStr != null && !cookieStr.isEmpty()) {
            targetConnection.setRequestProperty("Cookie", cookieStr);
        }
    }

    /**
     * A null key passes checkNameOrKey and is accepted only when no repository unique name is set.
     */
    private String getAndCheckRepoKey(String repositoryUniqueName) {
        String repositoryKey = getRepositoryKey();
        if (!checkNameOrKey(repositoryKey)) {
            throw new com.sap.ecm.api.internal.ServiceException("Invalid repository key!");
        }
        // if repositoryUniqueName is set also repositoryKey has to be set
        if (repositoryUniqueName != null && repositoryKey == null) {
            throw new com.sap.ecm.api.internal.ServiceException("Repository key not set!");
        }
        return repositoryKey;
    }

    private String getAndCheckRepoName() {
        String repositoryUniqueName = getRepositoryUniqueName();
        if (!checkNameOrKey(repositoryUniqueName)) {
            throw new com.sap.ecm.api.internal.ServiceException("Invalid repository unique name!");
        }
        return repositoryUniqueName;
    }

    /**
     * Each value of a repeated header is added with addRequestProperty, so multiple values are all
     * kept.
     */
    private void setRequestHeader(HttpServletRequest sourceRequest, HttpURLConnection targetConnection) {
        Enumeration<String> headerNames = sourceRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            LOG.debug("checking headerName=" + headerName);
            if (isHeaderAllowedToForward(headerName)) {
                LOG.debug("forwarding header as it is allowed");
                Enumeration<String> values = sourceRequest.getHeaders(headerName);
                while (values.hasMoreElements()) {
                    String value = values.nextElement();
                    targetConnection.addRequestProperty(headerName, value);
                }
            } else {
                LOG.debug("won't forward this header, not allowed");
            }
        }
    }

    /**
     * Timeouts come from the overridable getters, and HTTPS connections get the factory created in
     * init().
     */
    private HttpURLConnection getConnection(String method, URL url) throws IOException, ProtocolException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method); // -> POST, GET, ...
        conn.setDoInput(true);
        conn.setAllowUserInteraction(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(getConnectTimeout());
        conn.setReadTimeout(getReadTimeout());
        if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        return conn;
    }

    private String getBaseUrlFromCache(String repositoryUniqueName, String reqHost) {
        String key = generateCacheKey(repositoryUniqueName, reqHost);
        String cachedEntry;
        synchronized (repoNameUrlMap) {
            cachedEntry = repoNameUrlMap.get(key);
            if (LOG.isDebugEnabled()) {
                LOG.debug("cache lookup with key=" + key + " and result=" + cachedEntry);
            }
        }
        return cachedEntry;
    }

    private void setBaseUrlToCache(String repositoryUniqueName, String reqHost, String ecmBaseUrl) {
        String key = generateCacheKey(repositoryUniqueName, reqHost);
        synchronized (repoNameUrlMap) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("cache insert with key=" + key + " and ecmBaseUrl=" + ecmBaseUrl);
            }
            repoNameUrlMap.put(key, ecmBaseUrl);
        }
    }

    /**
     * A null repository name is replaced by the per-class-load placeholder, and keys take the form
     * "repo,host", e.g. "myRepo,proxy.local".
     */
    private String generateCacheKey(String repositoryUniqueName, String reqHost) {
        if (repositoryUniqueName == null) {
            repositoryUniqueName = NO_UNIQUE_REPO_NAME;
        }
        return repositoryUniqueName + "," + reqHost;
    }

    /**
     * The X-EcmAddPrincipals check runs before the prefix rule, so it is the only x- header that
     * passes. For example, Accept is forwarded while X-Foo, Cookie and Authorization are not.
     */
    private boolean isHeaderAllowedToForward(String headerName) {
        if (headerName == null || headerName.length() == 0) {
            return false;
        }

        // Convert to lower case for case-insensitive checks
        String lowerHeaderName = headerName.toLowerCase(Locale.ENGLISH);
        if ("X-EcmAddPrincipals".toLowerCase(Locale.ENGLISH).equals(lowerHeaderName)) {
            return true;
        }
        if (lowerHeaderName.startsWith("x-") || lowerHeaderName.startsWith("sap-") || NO_FORWARD_HEADERS.contains(lowerHeaderName)) {
            return false;
        }

        return true;

    }

    /**
     * Passed to SessionLookup in findEcmUrl; by default it is null.
     */
    protected String getDestinationName() {
        return null;
    }

    /**
     * Validated by checkNameOrKey; null means no repository headers are sent and cache entries use
     * the placeholder name.
     */
    protected abstract String getRepositoryUniqueName();

    /**
     * Must be non-null whenever getRepositoryUniqueName() returns a value, or service() fails with
     * a 500.
     */
    protected abstract String getRepositoryKey();

    protected boolean supportWebServicesBinding() {
        return true;
    }

    protected boolean supportAtomPubBinding() {
        return true;
    }

    protected boolean supportBrowserBinding() {
        return true;
    }

    protected boolean supportCMIS_1_0() {
        return true;
    }

    protected boolean supportCMIS_1_1() {
        return true;
    }

    /**
     * Returning false skips authenticate() entirely, so no user header is sent.
     */
    protected boolean requireAuthentication() {
        return true;
    }

    /**
     * Uses the container's remote user if one is set; otherwise it runs a BASIC login context and
     * reads the remote user again. The result may still be null, in which case no user header is
     * added.
     */
    protected String authenticate(HttpServletRequest request, HttpServletResponse response) throws LoginException {
        String user = request.getRemoteUser();

        if (user == null) {
            // only try to authenticate if not already by the system
            LoginContext loginContext = LoginContextFactory.createLoginContext("BASIC");
            loginContext.login();
            user = request.getRemoteUser();
        }

        return user;
    }

    /**
     * When true, only GET requests on the Browser Binding are served; other bindings get 404 and
     * other methods get 405.
     */
    protected boolean readOnlyMode() {
        return false;
    }

    protected int getConnectTimeout() {
        return DEFAULT_CONNECT_TIMEOUT;
    }

    protected int getReadTimeout() {
        return DEFAULT_READ_TIMEOUT;
    }

    /**
     * Copies until read() returns -1, using a single 4096-byte buffer. An empty input is detected
     * by seeing no positive read count, and when failOnEmptyInputStream is set it is only logged,
     * never thrown.
     */
    private void copyStream(InputStream in, OutputStream out, boolean failOnEmptyInputStream) throws IOException {
        boolean streamIsEmpty = true;
        byte[] buffer = new byte[BUFFER_SIZE];
        int b = 0;
        while ((b = in.read(buffer)) > -1) {
            out.write(buffer, 0, b);
            if (streamIsEmpty && b > 0) {
                streamIsEmpty = false;
            }
        }
        if (failOnEmptyInputStream && streamIsEmpty) {
            LOG.error("The body of the request was empty, although this is not allowed in this case. Maybe you consumed the body by accident? In any case, this request will fail on the document service ...");
        }
    }

    private boolean mayHaveContent(HttpServletRequest request) {
        return request.getMethod().equals("POST") || request.getMethod().equals("PUT");
    }

    private String extractPath(final HttpServletRequest request) {
        int prefixLength = request.getContextPath().length() + request.getServletPath().length();
        return request.getRequestURI().substring(prefixLength);
    }

    private String getProxyBaseUrl(final HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());
        sb.append(':');
        sb.append(request.getServerPort());
        sb.append(request.getContextPath());
        sb.append(request.getServletPath());

        return sb.toString();
    }

    /**
     * Matches /atom exactly or anything under /atom/ for CMIS 1.0, and the same under /1.1 for
     * CMIS 1.1; /atomx does not match.
     */
    private boolean isAtomBinding(String path) {
        return path != null
                && ((supportCMIS_1_0() && (path.equals("/atom") || path.startsWith("/atom/"))) || (supportCMIS_1_1() && (path.equals("/1.1/atom") || path
                        .startsWith("/1.1/atom/"))));
    }

    private boolean isBrowserBinding(String path) {
        return path != null
                && ((supportCMIS_1_0() && (path.equals("/json") || path.startsWith("/json/"))) || (supportCMIS_1_1() && (path.equals("/1.1/json") || path
                        .startsWith("/1.1/json/"))));
    }

    /**
     * Unlike the other bindings, a slash after "services" is required, so a bare /services path
     * does not match.
     */
    private boolean isWebServicesBinding(String path) {
        return path != null && ((supportCMIS_1_0() && path.startsWith("/services/")) || (supportCMIS_1_1() && path.startsWith("/1.1/services/")));
    }

    /**
     * GET requests in the Web Services binding whose path ends in ?wsdl, ?core or ?msg count as
     * description fetches and skip authentication in service().
     */
    private boolean isWebServicesWsdl(String method, String path) {
        return "GET".equals(method) && isWebServicesBinding(path)
                && (path.endsWith("?wsdl") || path.endsWith("?core") || path.endsWith("?msg"));
    }

    /**
     * Read-only mode disables AtomPub and Web Services, leaving only the Browser Binding routable.
     */
    private boolean checkPath(String path) {
        return ((supportAtomPubBinding() && !readOnlyMode()) && isAtomBinding(path)) || (supportBrowserBinding() && isBrowserBinding(path))
                || ((supportWebServicesBinding() && !readOnlyMode()) && isWebServicesBinding(path));
    }

    private boolean checkMethod(String method) {
        return method.equals("GET") || method.equals("POST") || method.equals("PUT") || method.equals("DELETE");
    }

    /**
     * Always answers 500, shaping the body so the client's binding can parse it: HTML with comment
     * markers for AtomPub, JSON for Browser Binding, a SOAP fault for non-GET Web Services calls,
     * and plain text otherwise.
     */
    private void sendCMISProxyError(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        // set HTTP status code
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        response.setCharacterEncoding("UTF-8");
        PrintWriter pw = response.getWriter();

        String path = extractPath(request);

        if (isAtomBinding(path)) {
            response.setContentType("text/html; charset=utf-8");
            pw.print("<html><head><title>CMIS Proxy Error</title></head><body>");
            pw.print("<h1>HTTP Status 500 - <!--exception-->runtime<!--/exception--></h1>");
            pw.print("<p><!--message-->" + message + "<!--/message--></p>");
            pw.println("</body></html>");
        } else if (isBrowserBinding(path)) {
            response.setContentType("application/json; charset=utf-8");
            pw.println("{\"exception\": \"runtime\", \"message\": \"" + message + "\"}");
        } else if (isWebServicesBinding(path)) {
            // SOAP binding
            if (request.getMethod().equals("GET")) {
                response.setContentType("text/plain; charset=utf-8");
                pw.println(message);
            } else {
                response.setContentType("text/xml; charset=utf-8");
                pw.println("<?xml version='1.0' encoding='UTF-8'?>");
                pw.println("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                pw.println("<S:Body>");
                pw.println("<S:Fault>");
                pw.println("<faultcode>S:Server</faultcode>");
                pw.println("<faultstring>" + message + "</faultstring>");
                pw.println("<detail>");
                pw.println("<cmisFault xmlns=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">");
                pw.println("<type>runtime</type>");
                pw.println("<code>0</code>");
                pw.println("<message>" + message + "</message>");
                pw.println("</cmisFault>");
                pw.println("</detail>");
                pw.println("</S:Fault>");
                pw.println("</S:Body>");
                pw.println("</S:Envelope>");
            }
        } else {
            response.setContentType("text/plain; charset=utf-8");
            pw.println(message);
        }
        pw.flush();
    }

    /**
     * null means "not configured" and is accepted; other values must be 1 to 1024 characters long
     * and free of CR and LF, because they are sent as HTTP header values.
     */
    private boolean checkNameOrKey(String s) {
        if (s == null) {
            return true;
        }

        if (s.length() < 1 || s.length() > 1024) {
            return false;
        }

        if (s.indexOf('\n') > -1 || s.indexOf('\r') > -1) {
            return false;
        }

        return true;
    }

    private String findEcmUrl(String repositoryUniqueName, String repositoryKey, String reqHost) throws ProtocolException, IOException {
        // we first check the cache, if we find something, we continue with that
        // server:port
        // otherwise, we need to consult the session lookup
        String ecmBaseUrl = getBaseUrlFromCache(repositoryUniqueName, reqHost);
        if (ecmBaseUrl != null) {
            LOG.debug("cache hit");
            return ecmBaseUrl;
        }

        LOG.debug("cache miss, asking SessionLookup");
        // SessionLookup is created per cache miss with the destination name from
        // getDestinationName().
        SessionLookup sessionLookup = new SessionLookup(getDestinationName(), null, null);
        ecmBaseUrl = sessionLookup.getEcmServerUrl().trim();

        if (ecmBaseUrl.endsWith("/")) {
            ecmBaseUrl = ecmBaseUrl.substring(0, ecmBaseUrl.length() - 1);
        }
        // remove the last path segment
        int x = ecmBaseUrl.lastIndexOf('/');
        ecmBaseUrl = ecmBaseUrl.substring(0, x);

        // check the repository status
        if (repositoryUniqueName == null) {
            // cache the URL
            setBaseUrlToCache(repositoryUniqueName, reqHost, ecmBaseUrl);
        } else {
            // The probe carries the repository name and key headers so the backend can answer for
            // that repository, possibly through a redirect to another host.
            final URL url = new URL(ecmBaseUrl + "/json");
            LOG.debug("check for redirect on url=" + url.toExternalForm());
            HttpURLConnection conn = getConnection("GET", url);
            addNameAndKeyHeader(conn, repositoryUniqueName, repositoryKey);

            final int responseCode;
            final URL newUrl;
            try {
                conn.connect();
                responseCode = conn.getResponseCode();
                newUrl = conn.getURL();
            } finally {
                // The probe connection is closed even if connect or getResponseCode throws, and
                // that exception still reaches service().
                conn.disconnect();
            }
            LOG.debug("newUrl=" + newUrl + " from responseCode=" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK && !url.getHost().equals(newUrl.getHost())) {
                // remember the new mapping
                final URL ecmBaseUrlAsURL = new URL(ecmBaseUrl);

                // improve performance by caching the ecmBaseUrl so that next time, we don't face to 302 redirect
                final URL newEcmBaseUrl = new URL(ecmBaseUrlAsURL.getProtocol(), newUrl.getHost(), ecmBaseUrlAsURL.getPort(),
                        ecmBaseUrlAsURL.getFile());
                if (LOG.isInfoEnabled()) {
                    LOG.info("followed redirect, oldEcmBaseUrl=" + ecmBaseUrl + ", new=" + newEcmBaseUrl.toExternalForm());
                }
                ecmBaseUrl = newEcmBaseUrl.toExternalForm();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                setBaseUrlToCache(repositoryUniqueName, reqHost, ecmBaseUrl);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                LOG.warn("repository with unique name " + repositoryUniqueName + " not found");
            } else {
                LOG.error("requesting repository with unique name " + repositoryUniqueName + " returned: " + responseCode);
            }
        }

        return ecmBaseUrl;
    }

    /**
     * The prefix test is case-insensitive, so content types with parameters such as ";
     * charset=UTF-8" still match.
     */
    private static final boolean isFormUrlencodedContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) {
            return true;
        }
        return false;
    }

    /**
     * Logs a string at DEBUG level together with a stacktrace if DEBUG is enabled, otherwise at INFO level.
     * 
     * @param message the message to log
     */
    private static void logInfoOrDebugWithStacktrace(String message) {
        if (LOG.isDebugEnabled()) {
            // The new Exception is never thrown; it only attaches the caller's stack trace to the
            // debug entry.
            LOG.debug(message, new Exception());
        } else if (LOG.isInfoEnabled()) {
            LOG.info(message);
        }
    }
}
