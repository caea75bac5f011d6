/*
 * Runs a server and a client destination in the same JVM through RfcLoopback and checks the order
 * in which the runtime calls the transaction, unit, session and security handlers. Each test
 * builds a function handler factory and gets an unstarted server and its destination from
 * serverAndDestination. It then sets any further handler on the server, starts it and makes client
 * calls. The handlers append to thread-safe lists, and the test compares those lists with an exact
 * expected sequence. The loopback providers are registered once for the class, and stopServer
 * stops each test's server afterwards; the last test checks the repository map parser without a
 * server.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerAuthenticationException;
import com.sap.conn.jco.server.JCoServerAuthorizationData;
import com.sap.conn.jco.server.JCoServerAuthorizationException;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.server.JCoServerUserContext;

/**
 * Transactional calls, callbacks, stateful sessions and the security handler of a WebSocket
 * server, called from client destinations on loopback.
 */
class ServerFeaturesTest
{
    /**
     * Set by serverAndDestination and stopped by stopServer; JUnit makes a new instance for each
     * test, so it stays null in the parser test.
     */
    private JCoServer server;
    /**
     * Kept so the security test can build more destinations that reach the same server.
     */
    private Properties serverProperties;

    @BeforeAll
    static void registerProviders() throws Exception
    {
        RfcLoopback.register();
    }

    @AfterAll
    static void unregisterProviders()
    {
        RfcLoopback.unregister();
    }

    @AfterEach
    void stopServer()
    {
        // Only the parser test leaves the server null.
        if (server != null)
            server.stop();
    }

    /**
     * The server gets the name plus "_SRV" and is limited to one connection. The TID test relies
     * on that single connection: its later synchronous call must reach the same server. The
     * destination properties come from the same server properties, so the client reaches this
     * server. The server is returned unstarted so that callers can set handlers before start.
     */
    private JCoDestination serverAndDestination(String name, DefaultServerHandlerFactory.FunctionHandlerFactory factory) throws Exception
    {
        serverProperties = RfcLoopback.serverProperties();
        serverProperties.setProperty("jco.server.connection_count", "1");
        server = RfcLoopback.server(name + "_SRV", serverProperties, factory);
        return RfcLoopback.destination(name, RfcLoopback.destinationProperties(serverProperties));
    }

    @Test
    void queuedCallReachesTidHandler() throws Exception
    {
        List<String> events = new CopyOnWriteArrayList<String>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        // Records the text, the TID and the queue name, so the expected list shows whether the
        // call ran inside the transaction.
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            events.add("call " + function.getImportParameterList().getString("TEXT") + " in " + ctx.getTID() + " queue " + ctx.getQueueName());
            RfcLoopback.loop(function);
        });
        JCoDestination destination = serverAndDestination("SF_TRFC", factory);
        // checkTID answers true until a commit for the TID has been recorded. For the first
        // execute, check returns true, the function runs and commit follows. For the second
        // execute with the same TID, check finds "commit tid" and returns false, so the function
        // does not run again.
        server.setTIDHandler(new JCoServerTIDHandler() {
            public boolean checkTID(JCoServerContext ctx, String tid)
            {
                boolean first = !events.contains("commit " + tid);
                events.add("check " + tid);
                return first;
            }

            public void commit(JCoServerContext ctx, String tid)
            {
                events.add("commit " + tid);
            }

            public void rollback(JCoServerContext ctx, String tid)
            {
                events.add("rollback " + tid);
            }

            public void confirmTID(JCoServerContext ctx, String tid)
            {
                events.add("confirm " + tid);
            }
        });
        server.start();

        String tid = destination.createTID();
        // A TID created by the destination has 24 characters.
        assertEquals(24, tid.length(), tid);
        JCoFunction function = destination.getRepository().getFunction(RfcLoopback.FUNCTION);
        function.getImportParameterList().setValue("TEXT", "once");
        // The second execute repeats the same TID and queue, which tests that the handler
        // suppresses the duplicate.
        function.execute(destination, tid, "QUEUE");
        function.execute(destination, tid, "QUEUE");
        destination.confirmTID(tid);
        // the server's one worker handles the next synchronous call without the queue
        RfcLoopback.callLoop(destination, "sync", 1);
        // Only one call and one commit appear, even though there are two checks; the synchronous
        // call carries neither TID nor queue.
        assertEquals(List.of("check " + tid, "call once in " + tid + " queue QUEUE", "commit " + tid, "check " + tid, "confirm " + tid,
                "call sync in null queue null"), events);
    }

    @Test
    void functionUnitReachesUnitHandler() throws Exception
    {
        List<String> events = new CopyOnWriteArrayList<String>();
        Map<String, JCoFunctionUnitState> units = new ConcurrentHashMap<String, JCoFunctionUnitState>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            events.add("call " + function.getImportParameterList().getString("TEXT") + " of " + ctx.getUnitIdentifier().getID());
            RfcLoopback.loop(function);
        });
        JCoDestination destination = serverAndDestination("SF_BGRFC", factory);
        server.setUnitIDHandler(new JCoServerUnitIDHandler() {
            public boolean checkUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                events.add("check " + unit.getType());
                // putIfAbsent makes the check true only for the first sighting of a unit ID and
                // marks the unit IN_PROCESS at the same time.
                return units.putIfAbsent(unit.getID(), JCoFunctionUnitState.IN_PROCESS) == null;
            }

            public void commit(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                events.add("commit");
                units.put(unit.getID(), JCoFunctionUnitState.COMMITTED);
            }

            public void rollback(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                events.add("rollback");
                units.put(unit.getID(), JCoFunctionUnitState.ROLLED_BACK);
            }

            public void confirmUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                events.add("confirm");
                units.remove(unit.getID());
            }

            // A unit that is absent from the map, for instance after confirmUnitID removed it, is
            // reported as NOT_FOUND; this is what the client sees on its last state query.
            public JCoFunctionUnitState getFunctionUnitState(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                events.add("state");
                JCoFunctionUnitState state = units.get(unit.getID());
                return state == null ? JCoFunctionUnitState.NOT_FOUND : state;
            }
        });
        server.start();

        // the repository file holds no BGRFC_DEST_SHIP: the runtime knows its interface
        for (String queue : new String[] { null, "UNITQUEUE" }) {
            events.clear();
            JCoFunctionUnit unit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
            if (queue != null)
                unit.addQueueName(queue);
            for (String text : new String[] { "first", "second" }) {
                JCoFunction function = destination.getRepository().getFunction(RfcLoopback.FUNCTION);
                function.getImportParameterList().setValue("TEXT", text);
                unit.addFunction(function);
            }
            // Both functions travel in one unit, giving one check, two calls in insertion order
            // and one commit.
            unit.commit(destination);
            JCoUnitIdentifier id = unit.getIdentifier();
            // Each client state query reaches getFunctionUnitState, which is why "state" appears
            // before and after "confirm".
            assertEquals(JCoFunctionUnitState.COMMITTED, destination.getFunctionUnitState(id));
            destination.confirmFunctionUnit(id);
            assertEquals(JCoFunctionUnitState.NOT_FOUND, destination.getFunctionUnitState(id));
            assertEquals(List.of("check " + (queue == null ? "TYPE_T" : "TYPE_Q"), "call first of " + id.getID(), "call second of " + id.getID(), "commit",
                    "state", "confirm", "state"), events);
        }
    }

    @Test
    void systemFunctionsAnswer() throws Exception
    {
        JCoDestination destination = serverAndDestination("SF_SYSTEM", RfcLoopback.loopFactory());
        server.start();
        destination.ping();
        // The partner of the destination reports type 'W' and a positive release number.
        assertEquals('W', destination.getAttributes().getPartnerType());
        assertTrue(destination.getAttributes().getPartnerReleaseNumber() > 0);
    }

    @Test
    void callbackReachesCallingSide() throws Exception
    {
        List<String> events = new CopyOnWriteArrayList<String>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            try {
                // The handler runs on the server and opens the destination "BACK", so its ping
                // goes back to the calling side while the outer call is still open.
                JCoDestination back = JCoDestinationManager.getDestination("BACK");
                back.ping();
                events.add("pinged " + back.getDestinationName());
            } catch (JCoException e) {
                // A failed callback becomes an ABAP exception keyed FAILED, so the client sees the
                // failure as the result of its call.
                throw new AbapException("FAILED", e.toString());
            }
            RfcLoopback.loop(function);
        });
        JCoDestination destination = serverAndDestination("SF_CALLBACK", factory);
        server.start();
        // The input 3 gives TWICE 6, which shows that the loop still ran after the callback.
        assertEquals(6, RfcLoopback.callLoop(destination, "back", 3).getExportParameterList().getInt("TWICE"));
        assertEquals(List.of("pinged BACK"), events);
    }

    @Test
    void statefulSession() throws Exception
    {
        List<String> closed = new CopyOnWriteArrayList<String>();
        List<String> sessionEvents = new CopyOnWriteArrayList<String>();
        Map<String, Integer> counters = new ConcurrentHashMap<String, Integer>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory() {
            @Override
            public void sessionClosed(JCoServerContext ctx, String message, boolean error)
            {
                // Collects the session IDs the server reports as closed; the test waits on this
                // list.
                closed.add(ctx.getSessionID());
            }
        };
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            // Marks the server session stateful so that the same session ID comes back on later
            // calls.
            ctx.setStateful(true);
            // Counts calls per session ID. TWICE is then overwritten with that count, so call i
            // returns i only if all calls share one session: 1, 2, 3.
            int count = counters.merge(ctx.getSessionID(), 1, Integer::sum);
            RfcLoopback.loop(function);
            function.getExportParameterList().setValue("TWICE", count);
        });
        DefaultSessionReferenceProvider sessions = new DefaultSessionReferenceProvider() {
            @Override
            public JCoSessionReference jcoServerSessionStarted()
            {
                // Wraps the default provider only to record the start and finish of each server
                // session.
                JCoSessionReference reference = super.jcoServerSessionStarted();
                sessionEvents.add("started " + reference.getID());
                return reference;
            }

            @Override
            public void jcoServerSessionFinished(String sessionID)
            {
                sessionEvents.add("finished " + sessionID);
                super.jcoServerSessionFinished(sessionID);
            }
        };
        JCoDestination destination = serverAndDestination("SF_STATEFUL", factory);
        server.start();
        // Registered after start and removed in the finally block, so other tests run without it.
        Environment.registerSessionReferenceProvider(sessions);
        try {
            // begin makes the following client calls stateful until end.
            JCoContext.begin(destination);
            try {
                assertTrue(JCoContext.isStateful(destination));
                for (int i = 1; i <= 3; i++)
                    assertEquals(i, RfcLoopback.callLoop(destination, "step", i).getExportParameterList().getInt("TWICE"),
                            () -> "calls per session " + counters + ", " + sessionEvents + ", closed " + closed);
            } finally {
                JCoContext.end(destination);
            }
            assertFalse(JCoContext.isStateful(destination));
            assertEquals(1, counters.size(), "one session on the server");
            String session = counters.keySet().iterator().next();
            // Waits up to 50 × 100 ms, about 5 seconds, for the server to report the session
            // closed after end.
            for (int i = 0; i < 50 && closed.isEmpty(); i++)
                Thread.sleep(100);
            assertEquals(List.of(session), closed);
            // Exactly one session was started and finished, and it is the same one the handler
            // counted.
            assertEquals(List.of("started " + session, "finished " + session), sessionEvents);
        } finally {
            Environment.unregisterSessionReferenceProvider(sessions);
        }
    }

    @Test
    void securityHandlerAdmitsAndRejects() throws Exception
    {
        List<String> asked = new CopyOnWriteArrayList<String>();
        List<String> users = new CopyOnWriteArrayList<String>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            users.add(ctx.getConnectionAttributes().getUser());
            RfcLoopback.loop(function);
        });
        JCoDestination destination = serverAndDestination("SF_SECURITY", factory);
        server.setSecurityHandler(new JCoServerSecurityHandler() {
            public JCoServerUserContext authenticate(JCoServerContextInfo ctx, JCoServerAuthenticationData... data)
                    throws JCoServerAuthenticationException
            {
                // Only user/password data with the password "secret" authenticates. The returned
                // user context is a lambda giving the user from that data; anything else fails
                // authentication.
                for (JCoServerAuthenticationData item : data)
                    if (item.getType() == JCoServerAuthenticationData.Type.USERPWD && "secret".equals(new String(item.getPassword()))) {
                        String user = item.getUser();
                        return () -> user;
                    }
                throw new JCoServerAuthenticationException("wrong password");
            }

            // Records every question and admits only LOOPUSER, so an authenticated OTHERUSER is
            // refused per function.
            public void checkAuthorization(JCoServerContextInfo ctx, JCoServerUserContext user, String functionName)
                    throws JCoServerAuthorizationException
            {
                asked.add(functionName + " " + user.getUser());
                if (!"LOOPUSER".equals(user.getUser()))
                    throw new JCoServerAuthorizationException("not for " + user.getUser());
            }

            // This overload and the next one are empty, so they never reject.
            public void checkAuthentication(JCoServerContextInfo ctx, JCoServerAuthenticationData... data)
            {
            }

            public void checkAuthorization(JCoServerContextInfo ctx, String functionName, JCoServerAuthorizationData data)
            {
            }
        });
        server.start();

        // the client logs on once per pooled connection; every call on it runs as that user
        for (int i = 1; i <= 3; i++)
            RfcLoopback.callLoop(destination, "admitted", i);
        // Each of the three calls ran as LOOPUSER and was authorized once.
        assertEquals(List.of("LOOPUSER", "LOOPUSER", "LOOPUSER"), users);
        assertEquals(List.of(RfcLoopback.FUNCTION + " LOOPUSER", RfcLoopback.FUNCTION + " LOOPUSER", RfcLoopback.FUNCTION + " LOOPUSER"), asked);

        Properties otherUser = RfcLoopback.destinationProperties(serverProperties);
        otherUser.setProperty("jco.client.user", "OTHERUSER");
        JCoDestination other = RfcLoopback.destination("SF_SECURITY_OTHER", otherUser);
        // OTHERUSER keeps the password but changes the user, so authentication passes and the
        // authorization check fails with the expected message.
        JCoException denied = assertThrows(JCoException.class, () -> RfcLoopback.callLoop(other, "x", 1));
        assertTrue(denied.getMessage().contains("User OTHERUSER not authorized to call function " + RfcLoopback.FUNCTION),
                denied.toString());
        // the built-in system functions are answered before the authentication
        other.ping();

        Properties wrongPassword = RfcLoopback.destinationProperties(serverProperties);
        // The wrong password fails authentication, which the client sees as "User authentication
        // declined".
        wrongPassword.setProperty("jco.client.passwd", "guessed");
        JCoDestination intruder = RfcLoopback.destination("SF_SECURITY_WRONG", wrongPassword);
        JCoException declined = assertThrows(JCoException.class, () -> RfcLoopback.callLoop(intruder, "y", 1));
        assertTrue(declined.getMessage().contains("User authentication declined"), declined.toString());
    }

    @Test
    void repositoryMapRuleGivesEachSystemWithoutSpaces() throws Exception
    {
        Properties p = new Properties();
        // The systems before "=" are separated by a comma and padded with spaces. nextRule moves
        // to the rule, and nextSystem must return "ABC" and "DEF" with the spaces trimmed.
        p.setProperty("jco.server.repository_map", "ABC , DEF=D1");
        AbstractServer.MappingRuleParser rules = AbstractServer.MappingRuleParser.parse(p);
        rules.nextRule();
        assertEquals("ABC", rules.nextSystem());
        assertEquals("DEF", rules.nextSystem());
    }
}
