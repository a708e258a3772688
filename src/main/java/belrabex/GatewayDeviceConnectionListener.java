package belrabex;

/**
 * Connect and disconnect callbacks get the session's id and the gateway's id separately, along
 * with the gateway's addresses and serial number.
 */
public interface GatewayDeviceConnectionListener
{
	/**
     * Called when a session is connected to a gateway
     */
    public void connected(String sessionDeviceId, String deviceId, String publicIpAddress, String localIpAddress, String serialNumber);

    /**
     * Called when a session is disconnected from a gateway
     */
    public void disconnected(String sessionDeviceId, String deviceId, String publicIpAddress, String localIpAddress, String serialNumber);

    /*
     * Called when logs are received from a device
     */
    public void receivedLogs(String deviceId, String message);


    /*
     * Called when a keep-alive message is received
     */
     public void keepAliveReceived(String deviceId);
}
