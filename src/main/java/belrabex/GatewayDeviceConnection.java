/*
 * Parses each gateway connection's byte stream into frames and routes them. A login registers a
 * GatewayDevice under its MAC, a keep-alive refreshes it, and data and close frames go to the
 * Application that owns the session. Partial frames wait in buffers between calls, keyed by the
 * connection's id, and that id changes from the temporary one to the MAC at login. Applications
 * open sessions with createSession, send tagged payloads with send and end them with closeSession.
 * Each session sits both in the global sessions map and in its device's list, and removeSession
 * and disconnect keep the two in step.
 */
package belrabex;

import com.weldenor.gdserver.service.impl.Blockades;
import com.weldenor.util.SharedCache;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The device protocol on the ServerBackend's connections. Frames, both ways:
 * type (1 byte) | session id (4 bytes) | tag (1 byte) | payload length (4 bytes) | payload,
 * big-endian. A login verifies the connection under the device's MAC; data frames belong to the
 * sessions of Applications.
 */
@Component
public class GatewayDeviceConnection implements ServerBackendReceiverInterface, GatewayDeviceConnectionInterface
{
    /**
     * Frame types, read from the first byte of each frame; any other value is logged and skipped.
     * The type arrives as a signed byte, so a value above 127 is negative and also falls to the
     * default branch.
     */
    private static final int LOGIN = 1;
    private static final int KEEP_ALIVE = 2;
    private static final int DATA = 3;
    private static final int SESSION_CLOSED = 4;
    /**
     * Header size is type 1 + session id 4 + tag 1 + length 4 = 10, so the length field starts at
     * offset 6 and the payload at offset 10.
     */
    private static final int HEADER_SIZE = 10;

    private static Logger log = Logger.getLogger(GatewayDeviceConnection.class);

    private ServerBackendInterface serverBackend;
    private Blockades blockades;
    private SharedCache sharedCache;
    private String restUrl;

    /**
     * Server URLs by device id, shared by the cluster. An entry stays after the device leaves.
     */
    private ConcurrentMap<String, String> serverUrls;
    /**
     * Logged-in devices by verified id, the MAC from login; a connection still under its temporary
     * id has no entry.
     */
    private final Map<String, GatewayDevice> devices = new ConcurrentHashMap<String, GatewayDevice>();
    /**
     * Open sessions of all devices by session id; each one is also in its device's sessions list.
     */
    private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    /**
     * Received bytes that do not make a whole frame yet, by connection id
     */
    private final Map<String, byte[]> buffers = new ConcurrentHashMap<String, byte[]>();
    /**
     * Source of session ids. incrementAndGet starts at 1, so 0 never names a session and
     * createSession can return it for failure.
     */
    private final AtomicLong lastSessionId = new AtomicLong();

    /**
     * Injected lazily, so the backend bean is resolved on first use rather than when this bean is
     * built.
     */
    @Autowired
    public void setServerBackend(@Lazy ServerBackendInterface serverBackend)
    {
        this.serverBackend = serverBackend;
    }

    @Autowired
    public void setBlockades(Blockades blockades)
    {
        this.blockades = blockades;
    }

    @Autowired
    public void setSharedCache(SharedCache sharedCache)
    {
        this.sharedCache = sharedCache;
    }

    @Value("${GDConnection.restUrl}")
    public void setRestUrl(String restUrl)
    {
        this.restUrl = restUrl;
    }

    /**
     * Runs after the setters, so sharedCache is present; serverUrls is null until then, and login
     * and getServerUrl rely on it.
     */
    @PostConstruct
    public void initialize()
    {
        serverUrls = sharedCache.getMap("serverUrls");
    }

    /**
     * ByteBuffer is big-endian by default. For example, type DATA, session 7, tag 0x31 and a
     * 3-byte payload give 13 bytes: 03, 00 00 00 07, 31, 00 00 00 03, then the payload. Only the
     * low 32 bits of the session id are written; receivedData reads them back unsigned.
     */
    private static byte[] frame(int type, long sessionId, int tag, byte[] payload)
    {
        return ByteBuffer.allocate(HEADER_SIZE + payload.length).put((byte) type).putInt((int) sessionId)
                .put((byte) tag).putInt(payload.length).put(payload).array();
    }

    /**
     * Null until the device has logged in, and again after it disconnects or is purged.
     */
    public GatewayDevice findById(String id)
    {
        return devices.get(id);
    }

    /**
     * Reads the cluster-wide map, so it also answers for devices that logged in on other nodes.
     */
    public String getServerUrl(String id)
    {
        return serverUrls.get(id);
    }

    /**
     * Appends the new bytes to what this connection left over, handles each whole frame in order
     * and keeps the rest. For example, 25 bytes arrive with nothing left over and the first header
     * says length 5, so 15 bytes make a frame. The next 10 bytes form a header saying length 20,
     * which needs 30, so those 10 bytes wait for the next call.
     */
    @Override
    public void receivedData(String ip, String id, ByteBuffer data)
    {
        // The leftover is removed rather than read, so it is never used twice; the remainder is
        // put back at the end.
        byte[] old = buffers.remove(id);
        if (old == null) old = new byte[0];
        byte[] all = Arrays.copyOf(old, old.length + data.limit());
        // Reading through a duplicate leaves the caller's position and limit untouched; position 0
        // matches the rule that the data run from index 0 to limit.
        ByteBuffer read = data.duplicate();
        read.position(0);
        read.get(all, old.length, data.limit());

        int pos = 0;
        // Stops when fewer bytes than a header remain.
        while (all.length - pos >= HEADER_SIZE)
        {
            int length = Utility.byteArrayToInt(all, pos + 6, 4);
            // An incomplete payload leaves pos at its header, so the whole frame is parsed again
            // once more bytes come.
            if (all.length - pos - HEADER_SIZE < length) break;
            byte[] payload = Arrays.copyOfRange(all, pos + HEADER_SIZE, pos + HEADER_SIZE + length);
            // Masked to an unsigned value, so an id with the top bit set still matches its
            // positive long key in sessions.
            long sessionId = Utility.byteArrayToInt(all, pos + 1, 4) & 0xFFFFFFFFL;
            // A login frame changes the id to the device's MAC. Later frames in the same chunk,
            // and the leftover, are then keyed by the verified id.
            id = received(ip, id, all[pos], sessionId, all[pos + 5] & 0xFF, payload);
            pos += HEADER_SIZE + length;
        }
        // Stores an empty array when every byte was used.
        buffers.put(id, Arrays.copyOfRange(all, pos, all.length));
    }

    /**
     * Handles one frame and gives the connection's id after it.
     */
    private String received(String ip, String id, int type, long sessionId, int tag, byte[] payload)
    {
        log.trace("Frame type " + type + " from " + id + ", session " + sessionId + ", tag " + tag);
        switch (type)
        {
        case LOGIN:
            return login(ip, id, payload);
        // A keep-alive from a connection that has not logged in finds no device and is ignored.
        case KEEP_ALIVE:
            GatewayDevice device = devices.get(id);
            if (device != null) device.updateAlive();
            break;
        // Data for an unknown or already closed session is dropped.
        case DATA:
            Session session = sessions.get(sessionId);
            if (session != null) session.sender.receivedData(session.deviceId, tag, sessionId, payload);
            break;
        // The device ended the session: it is taken out of every record, including the
        // Application's, before the Application is told.
        case SESSION_CLOSED:
            session = removeSession(sessionId);
            if (session != null) session.sender.sessionDisconnected(session.deviceId, sessionId);
            break;
        default:
            log.warn("Unknown frame type " + type + " from " + id);
        }
        return id;
    }

    /**
     * Payload: versionMajor, versionMinor, buildNo (2 bytes), deviceType, deviceHash,
     * supportedServices, then mac \0 localIp \0 serialNumber in ASCII.
     */
    private String login(String ip, String tempId, byte[] payload)
    {
        // The first 7 bytes are the binary fields. The rest is split on NUL with limit -1, so
        // empty trailing fields are kept and an empty serial appears as an empty string at index
        // 2.
        String[] texts = Utility.byteArrayASCIIToString(payload, 7).split("\0", -1);
        String id = texts[0];
        // A missing or empty serial number becomes null.
        String serial = texts.length > 2 && !texts[2].isEmpty() ? texts[2] : null;
        // The build number is bytes 2 and 3 of the payload, narrowed to a short.
        GatewayDevice device = new GatewayDevice(id, ip, texts.length > 1 ? texts[1] : null, payload[0], payload[1],
                (short) Utility.byteArrayToInt(payload, 2, 2), payload[4], payload[5], payload[6], serial);
        log.debug("Login of " + id + " from " + ip + ", serial number " + serial);

        // A second login under the same MAC replaces the first connection.
        GatewayDevice old = devices.remove(id);
        if (old != null)
        {
            log.warn("Device " + id + " is already connected from " + old.getPublicIpAddress());
            // This close runs while the new connection is still under tempId, so it reaches only
            // the old one; deviceVerified later moves the new connection to the same id.
            serverBackend.close(id);
            disconnect(old);
            // A block is recorded when the serials differ or the old login had none; a matching
            // serial counts as the same device reconnecting.
            if (old.getSerialNumber() == null || !old.getSerialNumber().equals(serial))
                blockades.block(id, old.getSerialNumber(), old.getPublicIpAddress(), serial, ip);
        }
        // If no block is ongoing, a login that brings a serial number releases it.
        if (serial != null && !blockades.isBlockOngoing(id))
            blockades.releaseSerialNumber(id, serial);

        // The device is put into devices only after deviceVerified, so findById stays null until
        // the connection answers to its MAC.
        serverBackend.deviceVerified(tempId, id);
        devices.put(id, device);
        // Records this node's REST URL as the place where the device is served, for all nodes to
        // read.
        serverUrls.put(id, restUrl);
        return id;
    }

    /**
     * Called when a connection drops: its partial frame is discarded, and if the id belongs to a
     * logged-in device, that device's sessions go too. A connection that never logged in has only
     * a buffer to drop.
     */
    @Override
    public void deviceDisconnected(String id)
    {
        buffers.remove(id);
        GatewayDevice device = devices.remove(id);
        if (device != null) disconnect(device);
    }

    /**
     * For example, seconds 60 at time 1,000,000 ms gives a limit of 940,000, so a device last
     * alive at 930,000 is purged.
     */
    @Override
    public void purgeDeadDevices(long seconds)
    {
        long limit = System.currentTimeMillis() - seconds * 1000;
        for (Map.Entry<String, GatewayDevice> entry : devices.entrySet())
        {
            GatewayDevice device = entry.getValue();
            // The two-argument remove succeeds only if the entry still maps to this same object,
            // so a device that logged in again meanwhile under the same id is left alone.
            if (device.getLastAlive() < limit && devices.remove(entry.getKey(), device))
            {
                log.debug("Purging dead device " + entry.getKey());
                serverBackend.close(entry.getKey());
                buffers.remove(entry.getKey());
                disconnect(device);
            }
        }
    }

    /**
     * Drops the device's sessions from the global map while holding the list's lock, so no session
     * is added or removed during the walk; the Applications are not called here.
     */
    private void disconnect(GatewayDevice device)
    {
        synchronized (device.sessions)
        {
            for (Session session : device.sessions)
                sessions.remove(session.id);
        }
        device.disconnect();
    }

    /**
     * Returns 0 when the device has not logged in on this node.
     */
    @Override
    public long createSession(String deviceId, Application application)
    {
        GatewayDevice device = devices.get(deviceId);
        if (device == null) return 0;
        Session session = new Session(lastSessionId.incrementAndGet(), deviceId, application);
        // The device's list is locked because disconnect and removeSession use it from other
        // threads.
        synchronized (device.sessions)
        {
            device.sessions.add(session);
        }
        sessions.put(session.id, session);
        return session.id;
    }

    /**
     * Frames go out on the connection of the session's device. The backend queues the bytes, so
     * NoError means only that they were handed over.
     */
    @Override
    public GDErrorCode send(int tag, long sessionId, byte[] payload)
    {
        Session session = sessions.get(sessionId);
        if (session == null) return GDErrorCode.WrongSessionID;
        serverBackend.send(session.deviceId, frame(DATA, sessionId, tag, payload));
        return GDErrorCode.NoError;
    }

    /**
     * Closing an unknown or already closed session sends nothing, so a second close does nothing.
     */
    @Override
    public void closeSession(long sessionId)
    {
        Session session = removeSession(sessionId);
        if (session != null)
            serverBackend.send(session.deviceId, frame(SESSION_CLOSED, sessionId, 0, new byte[0]));
    }

    /**
     * Takes the session out of the global map, its device's list and its Application's records,
     * and returns it, or null if it was already gone. Only the first of two concurrent callers
     * gets the session back.
     */
    private Session removeSession(long sessionId)
    {
        Session session = sessions.remove(sessionId);
        if (session == null) return null;
        // The device may already be gone, and then only the other records are cleared.
        GatewayDevice device = devices.get(session.deviceId);
        if (device != null)
        {
            synchronized (device.sessions)
            {
                device.sessions.remove(session);
            }
        }
        session.sender.sessionRemove(session.deviceId, sessionId);
        return session;
    }
}
