package belrabex.wififinder;

/**
 * Gets the answer of a WifiFinder session.
 */
public interface WifiReceiverInterface
{
    /**
     * @param foundWlanAccessPoints the access points, or null on a status error
     */
    public void received(String foundWlanAccessPoints);

    public void deviceDisconnected();
}
