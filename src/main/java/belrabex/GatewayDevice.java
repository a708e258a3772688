/*
 * Holds the state of one connected device: its addresses and version data, a byte of
 * supported-service flags, UPnP check settings, key material and its sessions. The constructor
 * fills the service byte from the version and stamps lastAlive. lastAlive is written and read only
 * through synchronized methods. disconnect() tells each session's sender about the disconnect and
 * then empties the session list under the list's own lock.
 */
package belrabex;

import java.util.ArrayList;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class GatewayDevice
{

    public String mac;
    public String publicIpAddress;
    public String reportedIpAddress;

    public String localIpAddress = null;
    public final byte versionMajor;
    public final byte versionMinor;
    public short buildNo;
    public byte deviceType;
    public byte deviceHash;
    public long lastAlive;
    public Date connectedDate;
    /**
     * disconnect() iterates and clears this list while holding its monitor, so other code that
     * changes it should hold the same monitor.
     */
    ArrayList<Session> sessions = new ArrayList<Session>();

    /**
     * The types of service that the device may support. Each ordinal is a bit in supportedServices.
     */
    private static enum ServiceType
    {
    	NAS			  ,
    	Gateway		  ,
    	Embedded	  ,
    	Stargate	  ,
    	UpnpIgd		  ,
    	Starlite		;
    }

    /**
     * Bit n is set when the ServiceType with ordinal n is supported. For example, 19 sets bits 0,
     * 1 and 4, which are NAS, Gateway and UpnpIgd.
     */
    private byte supportedServices = 0;

    /**
     * The upnp port on which the gateway is listening
     */
    private short upnpPort = 15800;
    private boolean upnpOldPort = false;
    /**
     * Starts at construction time instead of 0.
     */
    private long upnpLastCheck = System.currentTimeMillis();

    /**
     * Whether the control connection is encrypted
     */
    public boolean encryptedControlConnection = false;

    /**
     * Public key of the gateway
     */
    byte[] PublicKey = new byte[32];

    /**
     * Symmetric key shared between the gateway and the client
     */
    byte[] sharedSecretKey = new byte[32];
    SecretKeySpec secretKey = null; // Used during the gateway communication

    /**
     * The serial number of the device
     */
    private String serialNumber;

    /**
     * Is the device blocked
     */
    private boolean blocked = false;

    /**
     * Starts true until setUsesMacAsId changes it.
     */
    private boolean macAsId = true;

    /**
     * Builds a device with empty strings and version 0.0, so the constructor gives it the default
     * service bits.
     */
    static GatewayDevice createStub() {
        return new GatewayDevice("", "", "");
    }

    public GatewayDevice(String mac,
                         String publicIpAddress,
                         String localIpAddress)
    {
        this(mac, publicIpAddress, localIpAddress, (byte)0, (byte)0, (short)0, (byte)0, (byte)0, (byte)0, null);
    }

    public GatewayDevice(String mac,
                   String publicIpAddress,
                   String localIpAddress,
                   byte verMaj,
                   byte verMin,
                   short build,
                   byte devType,
                   byte devHash,
                   byte supportedServices,
                   String serialNo)
    {
        this.mac = mac;
        this.publicIpAddress = publicIpAddress;
        this.localIpAddress = localIpAddress;
        this.versionMajor = verMaj;
        this.versionMinor = verMin;
        this.buildNo = build;
        this.deviceType = devType;
        this.deviceHash = devHash;
        this.connectedDate = new Date();
        this.serialNumber = serialNo;

        // Versions above 3.5 send the supported services. Earlier versions assume default services
        if (verMaj > 2 && !(verMaj == 3 && verMin <= 5))
        {
        	// For example, 3.6 and 4.0 take the passed byte, while 3.5 and 2.9 fall back to the
        	// defaults below.
        	this.supportedServices = supportedServices;
        }
        else
        {
        	// The bits for UpnpIgd, Gateway and NAS respectively.
        	this.supportedServices = 16 + 2 + 1;
        }

        // Starts lastAlive at the creation time rather than 0.
        updateAlive();
    }

    /**
     * Marks the specified gateway as recently alive
     */
    public synchronized void updateAlive()
    {
        // Synchronized together with getLastAlive, so a read on another thread sees the latest
        // stamp.
        this.lastAlive = System.currentTimeMillis();
    }

    /**
     * Disconnects the gateway by removing all of its sessions and
     * notifying their senders that it has been disconnected.
     */
    public synchronized void disconnect()
    {
        synchronized (sessions)
        {
            for (Session session : sessions)
            {
                // A session with no sender is dropped without notification.
                if (session.sender != null)
                    session.sender.deviceDisconnected(session.deviceId);
            }

            sessions.clear();
        }
    }

    public boolean isGateway()
    {
        return getServiceField(ServiceType.Gateway);
    }

    private boolean getServiceField(ServiceType type)
    {
    	// Shifts the flag's bit down to the lowest position and masks it. With 19, UpnpIgd
    	// (ordinal 4) gives 19>>4 = 1, which is true, while Embedded (ordinal 2) gives 19>>2 = 4,
    	// and 4&1 = 0, which is false.
    	return ((supportedServices >> type.ordinal()) & 1) == 1;
    }

    public boolean isEmbedded()
    {
    	return getServiceField(ServiceType.Embedded);
    }

    public boolean isNAS()
    {
    	return getServiceField(ServiceType.NAS);
    }

    public boolean isStargate()
    {
    	return getServiceField(ServiceType.Stargate);
    }

    public boolean hasUpnpIgd()
    {
    	return getServiceField(ServiceType.UpnpIgd);
    }

	public String getMac()
	{
		return mac;
	}

	public String getPublicIpAddress()
	{
		return publicIpAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}


	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public int getBuildNo()
	{
		return buildNo;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public synchronized long getLastAlive()
	{
		return lastAlive;
	}

	public Date getConnectedDate()
	{
		return connectedDate;
	}

	public boolean isEncryptedControlConnection()
	{
		return encryptedControlConnection;
	}

	public short getUpnpPort()
	{
		return upnpPort;
	}

	public void setUpnpPort(short upnpPort)
	{
		this.upnpPort = upnpPort;
	}

	public boolean isUpnpOldPort()
	{
		return upnpOldPort;
	}

	public void setUpnpOldPort(boolean upnpOldPort)
	{
		this.upnpOldPort = upnpOldPort;
	}

	public long getUpnpLastCheck()
	{
		return upnpLastCheck;
	}

	public void setUpnpLastCheck(long upnpLastCheck)
	{
		this.upnpLastCheck = upnpLastCheck;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}

	public boolean usesMacAsId() {
		return macAsId;
	}

	public void setUsesMacAsId(boolean value)
	{
		this.macAsId = value;
	}

	/**
	 * Starlite has ordinal 5, so it is the bit with value 32.
	 */
	public boolean isStarlite()
	{
		return getServiceField(ServiceType.Starlite);
	}
}
