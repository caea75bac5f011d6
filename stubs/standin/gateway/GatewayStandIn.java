/*
 * Stand-in for the gateway (and the message server) of a backend system, the partner of the native
 * stand-in in stubs/native. Servers register by program id (server settings gwhost, gwserv,
 * progid); a client conversation addressed to a program id (client settings gwhost, gwserv, tpname,
 * type R) is relayed to a free registration of it, frame by frame and unchanged, both ways; one
 * waits up to five seconds for a free registration. A registration whose conversation the client
 * ended is not handed out again: the server closes it and registers anew. There is no backend
 * system behind it: a conversation to an application server (ashost/sysnr, or one found through the
 * message server) is answered with an error. As message server it names this gateway as the only
 * application server and the only logon group. The frames are described in stubs/native/standin.h.
 *
 * Start: java -cp <classes> standin.gateway.GatewayStandIn [port]
 * Settings (system properties): gateway.port (default 3300, used when no argument is given),
 * gateway.host (default 127.0.0.1), gateway.sid (default GWS), gateway.group (default PUBLIC).
 */
package standin.gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GatewayStandIn implements Closeable {

    private static final int MAX_FRAME = 64 * 1024 * 1024;
    /** How long a conversation waits for a free registration of its program id. */
    private static final long REGISTRATION_WAIT_MS = 5000;

    private final ServerSocket serverSocket;
    private final String host;
    private final String sid;
    private final String group;
    private final Object lock = new Object();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private int nextConversation = 1;
    private volatile boolean closed;

    public GatewayStandIn(String host, int port) throws IOException {
        this(host, port, System.getProperty("gateway.sid", "GWS"), System.getProperty("gateway.group", "PUBLIC"));
    }

    public GatewayStandIn(String host, int port, String sid, String group) throws IOException {
        this.host = host;
        this.sid = sid;
        this.group = group;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("gateway.host", "127.0.0.1");
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("gateway.port", "3300"));
        GatewayStandIn gateway = new GatewayStandIn(host, port);
        System.out.println("Gateway stand-in listening on " + host + ':' + gateway.getPort());
        gateway.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts connections on a daemon thread and returns.
     */
    public GatewayStandIn start() {
        Thread t = new Thread(this::run, "GatewayStandIn-" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    /**
     * Accepts connections until the gateway is closed.
     */
    public void run() {
        while (!closed) {
            Socket s;
            try {
                s = serverSocket.accept();
                s.setTcpNoDelay(true);
            } catch (IOException e) {
                if (closed)
                    return;
                continue;
            }
            Thread t = new Thread(() -> serve(s), "GatewayStandIn-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        List<Peer> open;
        synchronized (lock) {
            open = new ArrayList<>(peers);
        }
        for (Peer p : open)
            p.close();
    }

    // ------------------------------------------------------------------------------------------

    private static final class Frame {
        final char type;
        final int conv;
        final byte[] data;

        Frame(char type, int conv, byte[] data) {
            this.type = type;
            this.conv = conv;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One connection from the native stand-in. */
    private final class Peer {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            synchronized (lock) {
                peers.add(this);
            }
        }

        /** The next frame, or null at the end of the connection. */
        Frame read() throws IOException {
            int type;
            try {
                type = in.read();
            } catch (SocketException e) {
                return null;
            }
            if (type < 0)
                return null;
            int conv = in.readInt();
            int len = in.readInt();
            if (len < 0 || len > MAX_FRAME)
                throw new IOException("invalid frame length " + len);
            byte[] data = new byte[len];
            in.readFully(data);
            return new Frame((char) type, conv, data);
        }

        /** Writes a frame; false if the connection is gone. */
        synchronized boolean write(char type, int conv, byte[] data) {
            try {
                out.write(type);
                out.writeInt(conv);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        boolean write(char type, int conv, String text) {
            return write(type, conv, text.getBytes(StandardCharsets.UTF_8));
        }

        /** Ends the sending side; the partner still reads what was sent. */
        void shutdownOutput() {
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                // already closed
            }
        }

        void close() {
            synchronized (lock) {
                peers.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A server connection registered for a program id. */
    private static final class Registration {
        final Peer peer;
        final String progid;
        /** The conversation relayed to this registration, or null while it is free. */
        Conversation conversation;

        Registration(Peer peer, String progid) {
            this.peer = peer;
            this.progid = progid;
        }
    }

    private static final class Conversation {
        final int number;
        final Peer client;
        final Registration registration;

        Conversation(int number, Peer client, Registration registration) {
            this.number = number;
            this.client = client;
            this.registration = registration;
        }
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try {
            peer = new Peer(socket);
            Frame first = peer.read();
            if (first == null)
                return;
            switch (first.type) {
                case 'R':
                    serveRegistration(peer, first.text());
                    break;
                case 'C':
                    serveClient(peer, fields(first.data, 4));
                    break;
                case 'N':
                    peer.write('K', 0, countRegistrations(first.text()));
                    break;
                case 'M':
                    answerMessageServerRequest(peer, fields(first.data, 2));
                    break;
                default:
                    peer.write('E', 0, "unknown request '" + first.type + "' at the gateway stand-in");
                    break;
            }
        } catch (IOException e) {
            // connection broken; the relay loops clean up their conversations
        } finally {
            if (peer != null)
                peer.close();
            else
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
        }
    }

    private static String[] fields(byte[] data, int count) {
        String[] result = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = start;
            while (end < data.length && data[end] != 0)
                end++;
            result[i] = start < data.length ? new String(data, start, end - start, StandardCharsets.UTF_8) : "";
            start = end + 1;
        }
        return result;
    }

    // --- registered servers --------------------------------------------------------------------

    private void serveRegistration(Peer peer, String progid) throws IOException {
        if (progid.isEmpty()) {
            peer.write('E', 0, "registration without a program id refused");
            return;
        }
        Registration reg = new Registration(peer, progid);
        // acknowledged before a conversation can be relayed to it
        peer.write('K', 0, new byte[0]);
        synchronized (lock) {
            registrations.add(reg);
            lock.notifyAll();
        }
        Frame f = null;
        try {
            while ((f = peer.read()) != null) {
                if (f.type != 'D' && f.type != 'T' && f.type != 'X' && f.type != 'A')
                    continue;
                Conversation c;
                boolean last = f.type == 'X' || f.type == 'A';
                synchronized (lock) {
                    c = reg.conversation;
                    // frames of a conversation that already ended are dropped
                    if (c == null || c.number != f.conv)
                        continue;
                    if (last) {
                        reg.conversation = null;
                        lock.notifyAll();
                    }
                }
                c.client.write(f.type, f.conv, f.data);
                if (last)
                    c.client.shutdownOutput();
            }
        } finally {
            Conversation c;
            synchronized (lock) {
                registrations.remove(reg);
                c = reg.conversation;
                reg.conversation = null;
            }
            if (c != null) {
                c.client.write('A', c.number, "registered server program " + progid + " disconnected");
                c.client.shutdownOutput();
            }
        }
    }

    private byte[] countRegistrations(String progid) {
        int total = 0;
        int busy = 0;
        synchronized (lock) {
            for (Registration r : registrations) {
                if (r.progid.equals(progid)) {
                    total++;
                    if (r.conversation != null)
                        busy++;
                }
            }
        }
        int[] counts = { total, total - busy, busy, 0 };
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i * 4] = (byte) (counts[i] >>> 24);
            b[i * 4 + 1] = (byte) (counts[i] >>> 16);
            b[i * 4 + 2] = (byte) (counts[i] >>> 8);
            b[i * 4 + 3] = (byte) counts[i];
        }
        return b;
    }

    // --- client conversations ------------------------------------------------------------------

    /** f = prot, tp, lu, dest */
    private void serveClient(Peer client, String[] f) throws IOException {
        String prot = f[0];
        String tp = f[1];
        if (!"R".equals(prot)) {
            String what = "I".equals(prot) ? "an application server (" + (f[2].isEmpty() ? "" : f[2] + ", ") + tp + ')'
                    : "an external program (" + tp + ')';
            client.write('E', 0, "the gateway stand-in on " + host + ':' + getPort() + " has no backend system: "
                    + "a conversation to " + what + " is not possible");
            return;
        }
        Conversation conv = null;
        int registered = 0;
        long deadline = System.currentTimeMillis() + REGISTRATION_WAIT_MS;
        synchronized (lock) {
            for (long left = REGISTRATION_WAIT_MS; conv == null && left > 0; left = deadline - System.currentTimeMillis()) {
                registered = 0;
                for (Registration r : registrations) {
                    if (!r.progid.equals(tp))
                        continue;
                    registered++;
                    if (r.conversation == null) {
                        conv = new Conversation(nextConversation++, client, r);
                        r.conversation = conv;
                        break;
                    }
                }
                if (conv == null)
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
            }
        }
        if (conv == null) {
            client.write('E', 0, registered == 0 ? "TP " + tp + " not registered at the gateway stand-in"
                    : "all " + registered + " registrations of TP " + tp + " are busy");
            return;
        }
        Registration reg = conv.registration;
        client.write('K', conv.number, new byte[0]);
        reg.peer.write('I', conv.number, joinFields(f));
        boolean ended = false;
        try {
            Frame fr;
            while ((fr = client.read()) != null) {
                if (fr.conv != conv.number || (fr.type != 'D' && fr.type != 'T' && fr.type != 'X' && fr.type != 'A'))
                    continue;
                boolean last = fr.type == 'X' || fr.type == 'A';
                synchronized (lock) {
                    if (reg.conversation != conv)
                        continue;
                    // the server closes a registration whose conversation the client ended
                    if (last) {
                        reg.conversation = null;
                        registrations.remove(reg);
                    }
                }
                reg.peer.write(fr.type, fr.conv, fr.data);
                if (last) {
                    ended = true;
                    break;
                }
            }
        } catch (EOFException e) {
            // treated like the end of the connection
        } finally {
            if (!ended) {
                boolean attached;
                synchronized (lock) {
                    attached = reg.conversation == conv;
                    if (attached) {
                        reg.conversation = null;
                        registrations.remove(reg);
                    }
                }
                if (attached)
                    reg.peer.write('A', conv.number, "client of the conversation disconnected");
            }
        }
    }

    private static byte[] joinFields(String[] f) {
        return String.join("\0", f).getBytes(StandardCharsets.UTF_8);
    }

    // --- message server ------------------------------------------------------------------------

    /**
     * f = request, argument. Answers list entries one a line, each entry as key=value rows separated
     * by tabs: "groups" gives the logon group, "servers" the application servers (of the logon group
     * in the argument, none for another group), "sid" the system ID.
     */
    private void answerMessageServerRequest(Peer peer, String[] f) {
        String server = "asname=" + host + "\thostname=" + host + "\tport=" + getPort() + '\n';
        switch (f[0]) {
            case "groups":
                peer.write('K', 0, "group=" + group + '\n');
                break;
            case "servers":
                peer.write('K', 0, f[1].isEmpty() || f[1].equals(group) ? server : "");
                break;
            case "sid":
                peer.write('K', 0, sid);
                break;
            default:
                peer.write('E', 0, "unknown message server request '" + f[0] + '\'');
                break;
        }
    }
}
