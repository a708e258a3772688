package belrabex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A service that talks to gateway devices through sessions. It records the sessions of each device,
 * so that a lost device ends each of them.
 */
public abstract class Application
{
    private final Map<String, Set<Long>> sessions = new HashMap<String, Set<Long>>();

    public abstract void receivedData(String deviceId, int tag, long sessionId, byte[] data);

    protected abstract void sessionDisconnected(String deviceId, Long sessionId);

    public void sessionAdd(String deviceId, long sessionId)
    {
        synchronized (sessions)
        {
            sessions.computeIfAbsent(deviceId, id -> new HashSet<Long>()).add(sessionId);
        }
    }

    /**
     * Forgets a session that has ended.
     */
    void sessionRemove(String deviceId, long sessionId)
    {
        synchronized (sessions)
        {
            Set<Long> ids = sessions.get(deviceId);
            if (ids != null && ids.remove(sessionId) && ids.isEmpty())
                sessions.remove(deviceId);
        }
    }

    public void deviceDisconnected(String deviceId)
    {
        Set<Long> ids;
        synchronized (sessions)
        {
            ids = sessions.remove(deviceId);
        }
        if (ids == null) return;
        for (Long sessionId : ids)
        {
            sessionDisconnected(deviceId, sessionId);
        }
    }
}
