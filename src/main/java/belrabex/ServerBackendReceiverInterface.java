package belrabex;

import java.nio.ByteBuffer;

/**
 * Receives what the TCP server reads. The data of receivedData run from index 0 up to limit().
 */
public interface ServerBackendReceiverInterface
{
    public void receivedData(String ip, String id, ByteBuffer data);

    public void deviceDisconnected(String id);

    /**
     * Closes and disconnects each device silent for longer than the given seconds.
     */
    public void purgeDeadDevices(long seconds);
}
