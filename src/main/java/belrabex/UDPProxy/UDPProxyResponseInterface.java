package belrabex.UDPProxy;

/**
 * Gets the datagrams that a gateway device relays for a UDP proxy session.
 */
public interface UDPProxyResponseInterface
{
    public void received(int srcAddress, int srcPort, byte[] data);

    public void deviceDisconnected(long sessionId);
}
