package belrabex;

/**
 * One session of an Application with a connected device.
 */
public class Session
{
    public final long id;
    public final String deviceId;
    public final Application sender;

    public Session(long id, String deviceId, Application sender)
    {
        this.id = id;
        this.deviceId = deviceId;
        this.sender = sender;
    }
}
