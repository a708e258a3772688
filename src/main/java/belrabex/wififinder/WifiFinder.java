package belrabex.wififinder;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * WifiFinder is used to ask for WLAN access points the camera has detected.
 */
@Deprecated
public class WifiFinder extends Application implements WifiFinderInterface {

	/**
	 * Tag of message to ask for finding WLAN access points.
	 */
	private final static int FINDWIFI_TAG = 0x12;

	/**
	 * Tag for response with the found WLAN access points.
	 */
	private final static int FOUNDWIFI_TAG = 0x13;

	/**
	 * Logging.
	 */
	private static Logger log = Logger.getLogger(WifiFinder.class);
	
	/**
	 * Connection to gateway device for communication.
	 */
	private GatewayDeviceConnectionInterface connection;

	/**
	 * SessionHandlers stores the WifiReceiverInterface for each session
	 */
	private HashMap<Long, WifiReceiverInterface> sessionHandlers = new HashMap<Long, WifiReceiverInterface>();

	/**
	 * Constructor for WifiFinder.
	 * 
	 * @param connection
	 *            Connection to the gateway device.
	 */
	public WifiFinder(GatewayDeviceConnectionInterface connection) {
		this.connection = connection;
	}
	

	/**
	 * Handles response from gateway device.
	 */
	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		WifiReceiverInterface response;
		// Only the lookup runs under the lock; the receiver callbacks below run without holding
		// it.
		synchronized (this.sessionHandlers) {
			response = sessionHandlers.get(sessionId);
		}
		
		// Tag 0 is a status reply and is handled before the closed-session check, so errors are
		// logged even without a receiver. A zero status byte is ignored.
		if (tag == 0){
			if(data[0] != 0){
				log.warn("WifiFinder got Status Error (" + data[0] + ") from GD.");
				if (response != null) {
					// A status error reaches the receiver as null, which is the same value it gets
					// for a found-access-points reply without data.
					response.received(null);
				}
			}
		}
		else if(response == null) {
			log.warn("WifiFinder received response when session " + sessionId + " closed already.");
		}
		else
		{
			String foundWlanAccessPoints = null;
			switch (tag) {
			case FOUNDWIFI_TAG:
				log.debug("Received FOUNDWIFI tag.");
				if (data != null) {
					foundWlanAccessPoints = Utility.byteArrayASCIIToString(data);
				}
				log.debug("Received found wlan acess points: " + foundWlanAccessPoints + ".");
				response.received(foundWlanAccessPoints);
				break;
			default:
				log.warn("Received unknown identifier: " + tag + ".");
				break;
			}
		}
	}

	/**
	 * Create GD session to connect to the gateway device.
	 */
	@Override
	public long createSession(String deviceID, WifiReceiverInterface receiver) {
		long sessionID = this.connection.createSession(deviceID, this);	
		// A session ID of 0 is never registered, so send always rejects it with WrongSessionID.
		if (sessionID != 0) {
			synchronized (this.sessionHandlers) {
				this.sessionHandlers.put(sessionID, receiver);
			}
		}
		this.sessionAdd(deviceID, sessionID);
		return sessionID;
	}

	/**
	 * Ask for WLAN access points that the camera can detect.
	 * 
	 * @param sessionID
	 *            Session to the gateway device.
	 * @param cameraIpAddress
	 *            IP address of the camera.
	 * @return Status if the send was fine or not.
	 */
	@Override
	public GDErrorCode send(long sessionID, String cameraIpAddress) {
		log.debug("start send(sessionID=" + sessionID + ", cameraIpAddress=" + cameraIpAddress + ")");
		
		synchronized (this.sessionHandlers) {
			// Only the check is locked; the session may still disconnect before the send below.
			if (!this.sessionHandlers.containsKey(sessionID) || sessionID == 0) {
				log.warn("No device connected.");
				return GDErrorCode.WrongSessionID;
			}
		}
		
		byte[] payload = preparePayload(cameraIpAddress);
		GDErrorCode status = this.connection.send(FINDWIFI_TAG, sessionID, payload);
		
		log.debug("exit send(sessionID=" + sessionID + ", cameraIpAddress=" + cameraIpAddress + "): " + status);
		return status;
	}
	
	/**
	 * Create payload to send to the gateway device. It creates the bytestream
	 * to ask for the WLAN access points of the camera.
	 * 
	 * @param cameraIpAddress
	 *            IP address of the camera.
	 * @return Byte stream as payload.
	 */
	private byte[] preparePayload(String cameraIpAddress) {
		return Utility.ipAddressToByteArray(cameraIpAddress);
	}


	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		synchronized (this.sessionHandlers) {
			// Removing the handler means any later response for this session finds no receiver and
			// is only logged. The receiver is told at most once, since a second disconnect finds
			// nothing to remove.
			WifiReceiverInterface receiver = this.sessionHandlers.remove(sessionId);
			if (receiver != null)
			{
				receiver.deviceDisconnected();
			}
		}
	}
	

}
