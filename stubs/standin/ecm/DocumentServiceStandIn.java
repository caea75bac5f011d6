/*
 * Stand-in for the document service (ECM) that EcmFactory and AbstractCmisProxyServlet talk to, which can't be
 * had here. One small HTTP program on 127.0.0.1: it keeps the repositories it is asked to create (in memory),
 * answers the repository PUT/DELETE requests with the status codes and "Error code NNN" bodies EcmFactory reads,
 * and serves the parts of the CMIS browser binding that OpenCMIS needs to find a repository and open a session
 * on it, plus document creation in a repository's root folder.
 *
 * Service URL for SessionLookup (system property ecm.service.url): http://127.0.0.1:<port>/ecm/cmis/json
 * Start: java -cp target/classes:<dependencies> standin.ecm.DocumentServiceStandIn [port]
 */
package standin.ecm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocumentServiceStandIn {

    static final String REPO_PATH = "/ecm/repo/";

    static final String CMIS_PATH = "/ecm/cmis/json";

    static final class Repository {
        final String id = UUID.randomUUID().toString();
        final String uniqueName;
        final String key;
        final String displayName;
        final String description;
        final List<String> documents = new ArrayList<>();

        Repository(String uniqueName, String key, String displayName, String description) {
            this.uniqueName = uniqueName;
            this.key = key;
            this.displayName = displayName;
            this.description = description;
        }
    }

    private final Map<String, Repository> repositories = new LinkedHashMap<>();

    private final HttpServer server;

    public DocumentServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REPO_PATH, this::handleRepo);
        server.createContext(CMIS_PATH, this::handleCmis);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The CMIS browser binding URL to configure as ecm.service.url. */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + getPort() + CMIS_PATH;
    }

    public static void main(String[] args) throws IOException {
        DocumentServiceStandIn standIn = new DocumentServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.start();
        System.out.println("document service stand-in at " + standIn.getServiceUrl());
    }

    // PUT /ecm/repo/<name> creates, DELETE /ecm/repo/<name>[/force[/full]] deletes
    private synchronized void handleRepo(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().substring(REPO_PATH.length()).split("/");
        String name = URLDecoder.decode(parts[0], "UTF-8");
        boolean force = parts.length > 1 && "force".equals(parts[1]);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            JSONObject request;
            try {
                request = (JSONObject) new JSONParser().parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, 400, "Error code 000: request body is no JSON object");
                return;
            }
            if (repositories.containsKey(name)) {
                send(exchange, 409, "Error code 002: repository " + name + " already exists");
                return;
            }
            Repository repo = new Repository(name, (String) request.get("key"), (String) request.get("displayName"),
                    (String) request.get("description"));
            repositories.put(name, repo);
            JSONObject answer = new JSONObject();
            answer.put("repositoryId", repo.id);
            send(exchange, 201, answer.toJSONString());
        } else if ("DELETE".equals(method)) {
            Repository repo = repositories.get(name);
            if (repo == null) {
                send(exchange, 404, "Error code 004: repository " + name + " not found");
            } else if (repo.key != null && !repo.key.equals(header(exchange, "X-EcmRepKeyEnc"))) {
                send(exchange, 403, "Error code 005: wrong repository key");
            } else if (!force && !repo.documents.isEmpty()) {
                send(exchange, 403, "Error code 003: repository " + name + " is not empty");
            } else {
                repositories.remove(name);
                send(exchange, 200, "deleted " + name);
            }
        } else {
            send(exchange, 405, "Error code 000: method not allowed");
        }
    }

    // GET /ecm/cmis/json[/<repositoryId>[/root]] and POST .../<repositoryId>/root?cmisaction=createDocument
    private synchronized void handleCmis(HttpExchange exchange) throws IOException {
        Repository repo = repositories.get(header(exchange, "X-EcmRepUniqueNameEnc"));
        if (repo != null && repo.key != null && !repo.key.equals(header(exchange, "X-EcmRepKeyEnc"))) {
            repo = null;
        }
        String rest = exchange.getRequestURI().getRawPath().substring(CMIS_PATH.length());
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (repo == null || !rest.equals("/" + repo.id + "/root") || !"createDocument".equals(form.get("cmisaction"))) {
                sendJson(exchange, 404, error("objectNotFound", "no such folder"));
                return;
            }
            // Only the document name is kept, taken from the second property value or numbered by
            // the list size. The content and other properties sent with createDocument are
            // dropped, unlike a CMIS repository, which stores the content stream. Object ids are
            // the repository id plus a running count, so the second document gets "<id>-2".
            String docName = form.getOrDefault("propertyValue[1]", "document-" + (repo.documents.size() + 1));
            repo.documents.add(docName);
            JSONObject props = new JSONObject();
            props.put("cmis:objectId", repo.id + "-" + repo.documents.size());
            props.put("cmis:name", docName);
            JSONObject answer = new JSONObject();
            answer.put("succinctProperties", props);
            sendJson(exchange, 201, answer.toJSONString());
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, error("notSupported", "method not allowed"));
            return;
        }
        if (rest.length() > 1 && (repo == null || !rest.startsWith("/" + repo.id))) {
            sendJson(exchange, 404, error("objectNotFound", "unknown repository"));
            return;
        }
        JSONObject answer = new JSONObject();
        if (repo != null) {
            answer.put(repo.id, repositoryInfo(repo));
        }
        sendJson(exchange, 200, answer.toJSONString());
    }

    private JSONObject repositoryInfo(Repository repo) {
        String repoUrl = getServiceUrl() + "/" + repo.id;
        JSONObject info = new JSONObject();
        info.put("repositoryId", repo.id);
        info.put("repositoryName", repo.uniqueName);
        info.put("repositoryDescription", repo.description != null ? repo.description : repo.displayName);
        info.put("vendorName", "stand-in");
        info.put("productName", "document service stand-in");
        info.put("productVersion", "1");
        // The root folder id is always the fixed string root and the capabilities are an empty
        // object, whereas a CMIS repository reports its own root folder id and its full capability
        // set.
        info.put("rootFolderId", "root");
        info.put("cmisVersionSupported", "1.1");
        info.put("repositoryUrl", repoUrl);
        info.put("rootFolderUrl", repoUrl + "/root");
        info.put("capabilities", new JSONObject());
        return info;
    }

    private static String error(String exception, String message) {
        JSONObject json = new JSONObject();
        json.put("exception", exception);
        json.put("message", message);
        return json.toJSONString();
    }

    private static String header(HttpExchange exchange, String name) throws IOException {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
