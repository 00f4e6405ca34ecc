/*
 * Runs a background polling loop that exchanges binary packets with an HTTP server. Callers queue
 * outgoing packets with enqueue and collect replies with pollResponse. Each cycle the worker
 * thread takes one queued packet and posts it to the login or in endpoint; with nothing queued and
 * a session open, it issues a GET for pending data instead. Every reply body becomes a Packet in
 * the inbox, a failure becomes a synthetic error packet there, and cycles are paced to intervalMs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkSync implements Runnable
{
    public static NetworkSync instance = new NetworkSync();
    private Vector outbox = new Vector();
    private Vector inbox = new Vector();
    public String username = "";
    public String baseUrl = "";

    public static int bytesReceived = 0;
    public static int bytesSent = 0;
    public static int overhead = 0;
    /**
     * -2 marks no session: needsLogin is true while this holds -2 or username is empty, and a
     * reset puts it back.
     */
    public int requestId  = -2;
    public int sequence  = -2;
    public int intervalMs = 3000;
    public long lastLoopTime = System.currentTimeMillis();
    /**
     * Full length in milliseconds of the last cycle, sleep included.
     */
    public long lastElapsed = 0;

    private boolean stopped = true;
    private Packet resetPacket = null;
    private Thread thread;

    public void waitForThread()
    {
        try {
            thread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startThread()
    {
        stopped = false;
        thread = null;
        thread = new Thread(this);
        thread.start();
    }

    public void stop()
    {
        stopped = true;
    }

    public void enqueue(Packet packet)
    {
        outbox.addElement(packet);
    }

    public synchronized boolean needsLogin()
    {
        return requestId == -2 || username.equals("");
    }

    private synchronized Packet dequeue()
    {
        if (outbox.size() > 0) {
            Packet firstPacket = (Packet) outbox.elementAt(0);
            outbox.removeElement(firstPacket);
            return firstPacket;
        }
        return null;
    }

    private static HttpConnection postRequest(byte bytes[], String url) throws Exception
    {
        HttpConnection httpcon = (HttpConnection) Connector.open(url);
        httpcon.setRequestMethod(HttpConnection.POST);
        httpcon.setRequestProperty("Connection", "close");
        httpcon.setRequestProperty("Content-Type", "application/octet-stream");
        httpcon.setRequestProperty("ms-ua", "nokia/6310i");
        httpcon.setRequestProperty("Content-Length", Integer.toString(bytes.length));
        // overhead is a flat per-request estimate added on top of the body size.
        bytesSent += bytes.length + overhead;
        OutputStream o = httpcon.openOutputStream();
        o.write(bytes);
        o.flush();
        o.close();

        return httpcon;
    }

    private static HttpConnection getRequest(String url) throws Exception
    {
        HttpConnection session = (HttpConnection) Connector.open(url);
        bytesSent += overhead;
        session.setRequestMethod(HttpConnection.GET);
        session.setRequestProperty("Connection", "close");
        session.setRequestProperty("ms-ua", "nokia/6310i");
        return session;
    }

    public Packet pollResponse()
    {
	if (inbox.size() == 0) return null;

        Packet firstPacket = (Packet) inbox.elementAt(0);
        inbox.removeElement(firstPacket);
        return firstPacket;
    }

    private void readResponse(HttpConnection conn) throws Exception
    {
        int status = conn.getResponseCode();

        if (status != HttpConnection.HTTP_OK) {
            conn.close();
            throw new Exception("Network error: " + status);
        }
        DataInputStream stream = conn.openDataInputStream();

        // getLength gives -1 when the server sends no length, which readBody treats as
        // read-until-end.
        int length = (int) conn.getLength();

        byte[] bytes = readBody(stream, length);
        bytesReceived += bytes.length + overhead;
        Packet packet = new Packet(bytes);
        inbox.addElement(packet);

        try {
            if (stream != null) {
                stream.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
        }

    }
    /**
     * Reads exactly length bytes in 1024-byte chunks, or everything up to the end of the stream
     * when length is negative; for length 2500 it asks for 1024, 1024 and then 452, and a stream
     * that ends early throws EOFException.
     */
    private static byte[] readBody(DataInputStream stream, int length) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;

        while (length < 0 || remaining > 0) {
            int want = length < 0 ? chunk.length : Math.min(chunk.length, remaining);
            int read = stream.read(chunk, 0, want);
            if (read == -1) {
                if (length < 0) {
                    break;
                }
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private void processNext() throws Exception
    {
        HttpConnection session = null;
        // Picks the route: with a queued packet, POST to login while no session exists, otherwise
        // to in; with nothing queued, GET in only when a session exists, otherwise this cycle does
        // nothing.
        boolean needsLogin = needsLogin();
        Packet packet = dequeue();

        if (packet == null) {
            if (needsLogin) {
                // nothing to do right now
            } else {
                session = getRequest(baseUrl + "in?id=" + requestId);
                readResponse(session);
            }
        } else {
            byte[] bytes = packet.toBytes();

            if (needsLogin) {
                session = postRequest(bytes, baseUrl + "login");
                readResponse(session);
            } else {
                session = postRequest(bytes, baseUrl + "in");
                readResponse(session);
            }
        }
        // the reset packet has left the queue; clear the session
        if (resetPacket != null && !outbox.contains(resetPacket)) {
            // Because this runs after the send, the reset request still goes out with the old id
            // before these fields are cleared.
            resetPacket = null;
            username = "";
            requestId = -2;
            sequence = -2;
        }
    }
    public void requestReset()
    {
        // Type 1, action 5, carrying the current id; it is remembered so processNext can clear the
        // session once it leaves the outbox.
        Packet packet = new Packet(1, NetworkSync.instance.requestId, 5);
        enqueue(packet);
        resetPacket = packet;
    }
    public void run()
    {
        Packet edgeCase = null;

        // stop only sets the flag, so the loop ends after the current cycle finishes.
        while (stopped == false) {
	    this.lastLoopTime = System.currentTimeMillis();
            try {
                processNext();
            } catch (Exception ex) {
                try {
                    // Errors reach the reader as an inbox packet of type 5, action 13 holding the
                    // exception text; reload makes it readable like a received packet.
                    edgeCase = new Packet(5, NetworkSync.instance.requestId, 13);
                    edgeCase.writeString(ex.toString());
                    edgeCase.reload();
                    inbox.addElement(edgeCase);
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            long elapsed = System.currentTimeMillis() - this.lastLoopTime;

            // Pads each cycle to intervalMs: a request taking 1200 ms with the default 3000 sleeps
            // 1800 ms, and a cycle already over the interval starts the next one at once.
            if (elapsed < intervalMs) {
                try {
                    Thread.sleep(intervalMs - elapsed);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
	    this.lastElapsed = System.currentTimeMillis() - this.lastLoopTime;
        }
    }
}
