/*
 * Performs a blocking HTTP GET on a gateway's LAN. get opens a session, sends the connect frame
 * and the request, then waits on the reply buffer until sessionDisconnected removes the buffer's
 * entry and wakes it, or until the timeout. receivedData appends incoming bytes to that buffer,
 * and result turns the collected bytes into a status and a body. Writes and the final read both
 * lock the buffer, because data arrive on another thread.
 */
package belrabex.HTTPClient;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult.Result;

import belrabex.Application;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP/1.0 GET through a gateway device's TCP proxy. Tags: connect (address 4 bytes, port 2) and
 * bytes, which go both ways. The reply ends when the device closes the session or TIMEOUT passes.
 */
public class TCPProxyHTTPClient extends Application implements HTTPClientService
{
    public static final int CONNECT_TAG = 0x30;
    public static final int BYTES_TAG = 0x31;
    /**
     * Bound on the whole wait for a reply, counted from after the request is sent.
     */
    private static final int TIMEOUT = 5000; // in milliseconds
    /**
     * Without MULTILINE, ^ anchors at the start of the reply, so the status line must come first;
     * group 1 is the three-digit code.
     */
    private static final Pattern STATUS_LINE = Pattern.compile("^HTTP/\\d\\.\\d (\\d{3})");

    private GatewayDeviceConnectionInterface connection;
    /**
     * Replies gathered so far, by session id, until the session ends
     */
    private Map<Long, ByteArrayOutputStream> replies = new ConcurrentHashMap<Long, ByteArrayOutputStream>();

    public TCPProxyHTTPClient(GatewayDeviceConnectionInterface connection)
    {
        this.connection = connection;
    }

    @Override
    public HTTPClientServiceResult get(String gatewayMac, URL url)
    {
        // 0 means the device is not connected here, which is reported as ERROR.
        long sessionId = connection.createSession(gatewayMac, this);
        if (sessionId == 0) return new HTTPClientServiceResult(Result.ERROR);
        // Registered with the Application base, so a lost device ends this session through
        // sessionDisconnected.
        sessionAdd(gatewayMac, sessionId);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // An entry in replies means a reply is still awaited; sessionDisconnected removes it to
        // end the wait.
        replies.put(sessionId, reply);
        try
        {
            // getPort gives -1 when the URL names no port; HTTP's default, 80, is used then.
            int port = url.getPort() == -1 ? 80 : url.getPort();
            // Six bytes: the host's address bytes, then the port as a big-endian short, e.g. port
            // 8080 as 1F 90.
            connection.send(CONNECT_TAG, sessionId,
                            ByteBuffer.allocate(6).put(Utility.ipAddressToByteArray(url.getHost())).putShort((short) port).array());
            // getFile keeps the path and query, and an empty one becomes /. HTTP/1.0 without
            // keep-alive lets the server close after the reply, which ends the session.
            String request = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\n"
                             + "Host: " + url.getHost() + "\r\n\r\n";
            connection.send(BYTES_TAG, sessionId, Utility.stringToByteArray(request));
            long end = System.currentTimeMillis() + TIMEOUT;
            synchronized (reply)
            {
                long left;
                // The deadline is fixed, so each wait lasts only the time left. The check runs
                // under the buffer's lock and wait releases that lock atomically. A
                // sessionDisconnected that removes the entry after the check must take the lock to
                // notify, so the wakeup cannot be lost.
                while (replies.containsKey(sessionId) && (left = end - System.currentTimeMillis()) > 0)
                    reply.wait(left);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; whatever reply has arrived is still returned.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // If the entry is still present, the device did not end the session (timeout or
            // interrupt), so this side closes it. If sessionDisconnected already removed it, there
            // is nothing to close.
            if (replies.remove(sessionId) != null) connection.closeSession(sessionId);
        }
        // Locked so that a write from receivedData that fetched the buffer before its removal
        // finishes before the bytes are read.
        synchronized (reply)
        {
            return result(reply.toByteArray());
        }
    }

    private static HTTPClientServiceResult result(byte[] reply)
    {
        // Nothing came back at all.
        if (reply.length == 0) return new HTTPClientServiceResult(Result.NOANSWER);
        // ISO-8859-1 maps each byte to one char, so indexes in text equal indexes in reply and
        // headerEnd can cut the byte array.
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        Matcher matcher = STATUS_LINE.matcher(text);
        if (!matcher.find()) return new HTTPClientServiceResult(Result.ERROR);

        int statusCode = Integer.parseInt(matcher.group(1));
        // For example, 204 gives OK, 403 gives NOACCESS, and 302 or 500 give ERROR; the code is
        // set in every case.
        HTTPClientServiceResult result = new HTTPClientServiceResult(statusCode / 100 == 2 ? Result.OK
                : statusCode == 401 || statusCode == 403 ? Result.NOACCESS : Result.ERROR);
        result.setStatusCode(statusCode);
        int headerEnd = text.indexOf("\r\n\r\n");
        // The body is what follows the first blank line; without one, the body is empty.
        result.setBody(headerEnd < 0 ? new byte[0] : Arrays.copyOfRange(reply, headerEnd + 4, reply.length));
        return result;
    }

    @Override
    public void receivedData(String deviceId, int tag, long sessionId, byte[] data)
    {
        ByteArrayOutputStream reply = replies.get(sessionId);
        // Other tags are ignored, as are bytes for a session whose wait has ended.
        if (reply == null || tag != BYTES_TAG) return;
        synchronized (reply)
        {
            reply.write(data, 0, data.length);
        }
    }

    @Override
    protected void sessionDisconnected(String deviceId, Long sessionId)
    {
        ByteArrayOutputStream reply = replies.remove(sessionId);
        if (reply == null) return;
        synchronized (reply)
        {
            reply.notifyAll();
        }
    }
}
