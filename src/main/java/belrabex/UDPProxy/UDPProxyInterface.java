package belrabex.UDPProxy;

import belrabex.GDErrorCode;

/**
 * Sends and receives UDP datagrams on a gateway device's LAN.
 */
public interface UDPProxyInterface
{
    /**
     * @return the session's id, or 0 when the device is not connected
     */
    public long createSession(String gatewayMac, UDPProxyResponseInterface handler);

    /**
     * Asks the device to receive datagrams on the given UDP port.
     */
    public void bind(long sessionId, int port);

    public GDErrorCode send(long sessionId, long address, int port, byte[] data);

    public void close(long sessionId);
}
