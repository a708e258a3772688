package belrabex.wififinder;

import belrabex.GDErrorCode;

/**
 * Asks a gateway device for the WLAN access points that a camera sees.
 */
public interface WifiFinderInterface
{
    public long createSession(String deviceID, WifiReceiverInterface receiver);

    public GDErrorCode send(long sessionID, String cameraIpAddress);
}
