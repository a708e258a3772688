package belrabex;

/**
 * Sessions of Applications with connected gateway devices.
 */
public interface GatewayDeviceConnectionInterface
{
    /**
     * @return the new session's id, above 0, or 0 when the device is not connected
     */
    public long createSession(String deviceId, Application application);

    /**
     * @return NoError, or WrongSessionID for an unknown session
     */
    public GDErrorCode send(int tag, long sessionId, byte[] payload);

    public void closeSession(long sessionId);
}
