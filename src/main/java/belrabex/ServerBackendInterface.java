package belrabex;

/**
 * What the device connection asks of the TCP server: queue data for a connection, close it, and
 * move it from its temporary id to its verified id.
 */
public interface ServerBackendInterface
{
    public void send(String id, byte[] data);

    public void close(String deviceId);

    public void deviceVerified(String oldId, String newId);
}
