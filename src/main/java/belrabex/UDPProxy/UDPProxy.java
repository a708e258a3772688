/*
 * Relays UDP through a gateway. createSession registers a handler per session, and bind and send
 * encode tagged frames through the connection. receivedData decodes RECEIVED_TAG payloads into
 * calls to the handler's received. sessionDisconnected removes the handler and tells it, whether
 * the device closed the session or the base reported the device lost.
 */
package belrabex.UDPProxy;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP proxy through gateway devices. Tags: bind (port), send (address, port, datagram) and, from
 * the device, received (source address, source port, datagram); addresses take 4 bytes and ports 2.
 */
public class UDPProxy extends Application implements UDPProxyInterface
{
    public static final int BIND_TAG = 0x20;
    public static final int SEND_TAG = 0x21;
    public static final int RECEIVED_TAG = 0x22;

    private GatewayDeviceConnectionInterface connection;
    private Map<Long, UDPProxyResponseInterface> handlers = new ConcurrentHashMap<Long, UDPProxyResponseInterface>();

    public UDPProxy(GatewayDeviceConnectionInterface connection)
    {
        this.connection = connection;
    }

    @Override
    public long createSession(String gatewayMac, UDPProxyResponseInterface handler)
    {
        // Only a real session gets a handler and base bookkeeping; 0 is passed back unchanged.
        long sessionId = connection.createSession(gatewayMac, this);
        if (sessionId != 0)
        {
            handlers.put(sessionId, handler);
            sessionAdd(gatewayMac, sessionId);
        }
        return sessionId;
    }

    @Override
    public void bind(long sessionId, int port)
    {
        // Port as 2 big-endian bytes, e.g. 5000 as 13 88.
        connection.send(BIND_TAG, sessionId, ByteBuffer.allocate(2).putShort((short) port).array());
    }

    @Override
    public GDErrorCode send(long sessionId, long address, int port, byte[] data)
    {
        byte[] payload = ByteBuffer.allocate(6 + data.length).putInt((int) address).putShort((short) port).put(data).array();
        return connection.send(SEND_TAG, sessionId, payload);
    }

    @Override
    public void close(long sessionId)
    {
        // The handler is removed first, so datagrams arriving during the close are dropped.
        // closeSession does not call sessionDisconnected, so the handler's deviceDisconnected is
        // not invoked.
        handlers.remove(sessionId);
        connection.closeSession(sessionId);
    }

    @Override
    public void receivedData(String deviceId, int tag, long sessionId, byte[] data)
    {
        UDPProxyResponseInterface handler = handlers.get(sessionId);
        // Needs at least the 6 bytes of address and port; shorter payloads, other tags and unknown
        // sessions are dropped.
        if (handler != null && tag == RECEIVED_TAG && data.length >= 6)
            handler.received(Utility.byteArrayToInt(data, 0, 4), Utility.byteArrayToInt(data, 4, 2),
                             Arrays.copyOfRange(data, 6, data.length));
    }

    @Override
    protected void sessionDisconnected(String deviceId, Long sessionId)
    {
        // Removing the handler makes the notice one-shot: a second call for the same session finds
        // no handler.
        UDPProxyResponseInterface handler = handlers.remove(sessionId);
        if (handler != null) handler.deviceDisconnected(sessionId);
    }
}
