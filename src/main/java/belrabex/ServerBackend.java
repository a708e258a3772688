package belrabex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Handles connections to the clients and gateways on a single TCP socket.
 * Incoming data is passed to the receiver; outgoing data is queued with send()
 * and written when the socket becomes writable.
 *
 * The server gets internally multiplexed by using SocketChannel and
 * Selector so only one thread handles all the connections.
 *
 * Each control connection starts its life as an unverified connection. The
 * device id is temporarily set to an increasing counter. Once the connection
 * has been verified, the verified id is set using deviceVerified() and the
 * socket is no longer stored inside unverifiedSockets and the id is used as a
 * key in sockets.
 */
public class ServerBackend implements ServerBackendInterface {
    private static Logger log = Logger.getLogger(ServerBackend.class);

    private ServerSocketChannel server;
    private Selector selector;

    private ServerBackendReceiverInterface receiver;

    /**
     * Sockets that are not verified yet, by their temporary id
     */
    private ConcurrentHashMap<String, SocketChannel> unverifiedSockets = new ConcurrentHashMap<String, SocketChannel>();

    /**
     * The hash map used to fetch the current socket for an endpoint by it's id
     */
    private ConcurrentHashMap<String, SocketChannel> sockets   	 = new ConcurrentHashMap<String, SocketChannel>();

    /**
     * Pending outgoing data for clients/gateways
     */
    private HashMap<SocketChannel, List<ByteBuffer>> pendingData = new HashMap<SocketChannel, List<ByteBuffer>>();

    /**
     * Socket channels that have to be closed
     */
    private Set<SocketChannel> closePending 					 = Collections.synchronizedSet(new HashSet<SocketChannel>());

    /**
     * The id of the last unverified socket
     */
    private long lastUnverifiedSocketId 					 = 0;

    /**
     * Bound by the network thread when it starts, not in the constructor.
     */
    final int Port;
    final int BufferSize = 2048;
    final String IPAddress;
    boolean running = true;

    /**
     * Default of 900 seconds; the constructor replaces it with its interval argument.
     */
    private long checkPeriodSeconds = 15*60;
    private int backlog = 1024;

    public void setCheckPeriodSeconds(long checkPeriodSeconds)
	{
		this.checkPeriodSeconds = checkPeriodSeconds;
	}

	/**
	 * Clearing running comes first so that both loops stop. wakeup() unblocks a select() that is
	 * waiting, and interrupt() cuts short the purge thread's sleep. Only then are both threads
	 * joined.
	 */
	public void beanDestroyed()
	{
        this.running = false;
        if (selector != null) this.selector.wakeup();
        networkThread.interrupt();
        purgeThread.interrupt();

        try {
			networkThread.join();
			purgeThread.join();
        } 
        catch (InterruptedException e)
		{
	        e.printStackTrace();
        }
    }
	
	/**
     * Thread that periodically purges dead devices.
     */
    private Thread purgeThread = new Thread()
    {
        @Override
        public void run()
        {
        	super.setName("GDServerBackendPurgeThread");
  
        	try
	        {
		        while (running)
		        {				  		        	
		        	// Devices are purged after twice the check period, and the check runs once per
		        	// period. With the 900 s default, the threshold is 1800 and a check runs every
		        	// 900 s. Any exception ends this loop, and no purging happens after that.
		        	receiver.purgeDeadDevices(checkPeriodSeconds * 2);
		        	Thread.sleep(checkPeriodSeconds * 1000);
		        }
	        }
        	catch (InterruptedException ex)
        	{
        		log.debug("Interrupted purge thread", ex);
        	}
	        catch (Exception exception)
	        {	        	  
	        	log.debug("Exception in purge thread", exception);
	        }
        }
    };
    
    /**
     * Thread that listens for new connections, receives incoming data and
     * responds to requests for disconnecting and sending outgoing data.
     */
    private Thread networkThread = new Thread() {
        @Override
        public void run() {
            // Initialize network variables
            super.setName("GDServerBackendCommThread");
            // An IOException or an interrupt stops the thread. Any other exception closes the
            // clients, reopens the server socket and the selector and tries again.
            while (true) {
                if (!running) break;
                try {
                    server = ServerSocketChannel.open();
                    server.configureBlocking(false);

                    // Allow the port to be reused immediately after it is released
                    server.socket().setReuseAddress(true);

                    // bind and listen
                    server.socket().bind(new InetSocketAddress(IPAddress, Port), backlog);
                    selector = Selector.open();
                    server.register(selector, SelectionKey.OP_ACCEPT);
                    while (true) {
                        if (!running) break;
                        // listen() returns after every select, including a wakeup with no ready
                        // keys, so running is checked again after each one.
                        listen();
                    }
                    closeClients();
                    selector.close();
                    server.close();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Falls through to the finally block, then the outer loop rebinds.
                    e.printStackTrace();
                } finally
                {
                    // Runs on every exit path, including after the normal close above, and
                    // before the selector exists when the bind fails.
                    try {
                        closeClients();
                        if (selector != null) selector.close();
                        server.close();
                    } catch (IOException e) {
                    }

                }

            }

        }
    };

    /**
     * listens for new connections, receives incoming data, accepts pending
     * connections, and closes ready connections
     */
    private void listen() throws Exception
    {
        // Block until at least one key is selected or the selector is woken up
        if (selector.select() == 0) return;

        // Get keys
        Set<SelectionKey> keys = selector.selectedKeys();
        Iterator<SelectionKey> i = keys.iterator();

        // For each key...
        while (i.hasNext()) {
            // The selector never removes keys from the selected set itself. Each key is therefore
            // removed before it is handled; otherwise it would be handled again on the next
            // select.
            SelectionKey key = i.next();

            // Remove the current key
            i.remove();

            try
            {
	            // If key is acceptable, accept the connection
	            if (key.isAcceptable())
	            {
	                // A new connection is registered for reading only. OP_WRITE is added later by
	                // send().
	                SocketChannel client = server.accept();
	                client.configureBlocking(false);
	
	                // Add it to the selector for reading and set the temporary id
	                // so that it can be identified on incoming data
	                SelectionKey newKey = client.register(selector, SelectionKey.OP_READ);
	                // Temporary ids count up from 1. The one after Long.MAX_VALUE - 1 is 0,
	                // because of the modulo.
	                lastUnverifiedSocketId = (lastUnverifiedSocketId + 1) % Long.MAX_VALUE;
	                String unvId = "" + lastUnverifiedSocketId;
	                newKey.attach(unvId);
	                unverifiedSockets.put(unvId, client);
	                log.trace("Connected device with temp id: " + unvId);
	            }
	
	            // If key is readable, read the data!
	            else if (key.isReadable())
	            {
	                SocketChannel client = (SocketChannel) key.channel();
	                
	                // A close request is handled here when the socket becomes readable with no data
	                // waiting to be written, as well as in the write branch below.
	                if (closePending.contains(client) && (key.interestOps() & SelectionKey.OP_WRITE) == 0) // The client must be closed
	                {
	                    // Find the id of the connection and remove it from the appropriate socket pool
	                    String id = key.attachment().toString();
	
	                    synchronized (sockets)
	                    {
	                        // An entry is removed only if the id still maps to this same channel,
	                        // so another socket now held under that id is left in place.
	                        if(client.equals(sockets.get(id))) {
	                            sockets.remove(id);
	                        }
	                    }
	                    synchronized (unverifiedSockets)
	                    {
	                        if(client.equals(unverifiedSockets.get(id))) {
	                            unverifiedSockets.remove(id);
	                        }
	                    }
	
	                    // Clean up and close the socket
	                    synchronized (pendingData)
	                    {
	                        pendingData.remove(client);
	                    }
	                    synchronized (closePending)
	                    {
	                        closePending.remove(client);
	                    }
	
	                    // The key is cancelled before the channel is closed, so the selector drops
	                    // it on its next select.
	                    key.cancel();
	                    client.close();
	                }
	                else // There is stuff to read
	                {
	                    // A new 2048-byte buffer is used for each read, so a larger message
	                    // arrives over several receivedData calls.
	                    ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
	    
	                    // Receive data
	                    int numRead;
	                    try
	                    {
	                        numRead = client.read(buffer);
	                        // After this, position and limit both equal numRead. The receiver has
	                        // to read from index 0 up to the limit, not from the current position.
	                        if (numRead != -1)
	                            buffer.limit(numRead);
	                    }
	                    catch (IOException exception)
	                    {
	                        // Only verified ids reach the receiver's deviceDisconnected. For an
	                        // unverified id, the id is just dropped from its pool.
	                        deviceDisconnected((String)key.attachment(), client);
	                        key.cancel();
	                        client.close();
	                        continue;
	                    }
	                    catch (Exception exception)
	                    {	                  
	                       exception.printStackTrace();
	                       deviceDisconnected((String)key.attachment(), client);
	                       key.cancel();
	                       client.close();
	                       continue;
	                    }
	    
	                    // If client disconnected, trash key
	                    if (numRead == -1)
	                    {
	                        // Disconnect the gateway
	                    	deviceDisconnected((String)key.attachment(), client);
	                        key.cancel();
	                        client.close();
	                    }
	                    else
	                    {
	                        log.trace("SB received from device: " + numRead);
	                        // The id is the temporary counter until deviceVerified() attaches the
	                        // verified id.
	                        receiver.receivedData(client.socket().getInetAddress().getHostAddress(),
	                                        key.attachment().toString(),
	                                        buffer);
	                    }
	                }
	            }
	            else if (key.isWritable())
	            {
	                // If the key is writable, send stored data
	                SocketChannel socket = (SocketChannel) key.channel();
	
	                // Send the data
	                try
	                {
	                	// Becomes OP_WRITE only if data is still queued after this write.
	                	int writeSelectionKey = 0;
	                    synchronized (pendingData)
	                    {
	                        // Make sure that it won't throw in case the socket in this iteration contains an expired or unknown id
	                        List<ByteBuffer> queue = pendingData.get(socket);
	                        // Inside the loop, continue leaves the synchronized block and moves to
	                        // the next key, leaving the interest set unchanged.
	                        if (queue == null) continue;
	                        if (!queue.isEmpty())
	                        {
	                        	// At most one buffer is written per writable event. A partial
	                        	// write leaves the rest at the head of the queue for the next
	                        	// event.
	                        	ByteBuffer buffer = queue.get(0);
	                            socket.write(buffer);
	                            log.trace("SB sent to device: " + buffer.position());
	                            // An empty buffer, such as the one queued by addToClosePending,
	                            // has nothing remaining and is removed at once.
	                            if (buffer.remaining() == 0)
	                            {
	                                // Data was completely written
	                                queue.remove(0);
	                            }
	                        }
	                        if(!queue.isEmpty())
	                        {
	                        	writeSelectionKey = SelectionKey.OP_WRITE;
	                        }
	                        // Reading is always enabled again here, because send() sets the
	                        // interest set to OP_WRITE alone.
	                        key.interestOps(SelectionKey.OP_READ + writeSelectionKey);	                        
	                    }
	                    
	                    // The socket is closed once its queue is empty, so all queued data is sent first.
	                    if (closePending.contains(socket) && writeSelectionKey == 0)
	                    {
	                        String id = key.attachment().toString();
	
	                        synchronized (sockets)
	                        {
	                            if(socket.equals(sockets.get(id))) {
	                                sockets.remove(id);
	                            }
	                        }
	                        synchronized (unverifiedSockets)
	                        {
	                            if(socket.equals(unverifiedSockets.get(id))) {
	                                unverifiedSockets.remove(id);
	                            }
	                        }
	
	                        // Clean up and close the socket
	                        synchronized (pendingData)
	                        {
	                            pendingData.remove(socket);
	                        }
	                        synchronized (closePending)
	                        {
	                            closePending.remove(socket);
	                        }
	
	                        key.cancel();
	                        socket.close();
	                    }
	                }
	                catch(IOException ioException)
	                {
	                    // On this path, the id is removed from a pool only while it still maps to this
	                    // channel, so a newer socket verified under the id stays.
	                    String id = (String) key.attachment();
	                    boolean removed;
	                    log.debug("Recovered from exception " 
	                          + ioException.getMessage() 
	                          + " : closing connection with the device: " + id);
	                    
	                    synchronized (unverifiedSockets)
	                    {
	                        removed = unverifiedSockets.remove(id, socket);
	                    }
	
	                    synchronized (sockets)
	                    {
	                        removed |= sockets.remove(id, socket);
	                    }
	
	                    // Clean up and close the socket
	                    synchronized (pendingData)
	                    {
	                        pendingData.remove(socket);
	                    }
	
	                    synchronized (closePending)
	                    {
	                        closePending.remove(key.channel());
	                    }
	
	                    key.cancel();
	                    socket.close();
	                    
	                    // The receiver is told here for unverified ids too, unlike in
	                    // deviceDisconnected(), but not for an id that is now another socket's.
	                    if (removed) receiver.deviceDisconnected(id);
	                }
	            }
            }
            catch(CancelledKeyException ex)
            {
            	// Another path cancelled the key during this iteration, so the loop moves on to
            	// the next key.
            	log.debug("Attempt to use selection key that is no longer valid: " + ex.getMessage());
            }
            catch(IOException ex)
            {
            	// A failed accept or close ends this key's turn, not the network thread.
            	log.warn("I/O error on a connection: " + ex.getMessage());
            }
        }
    }

    /**
     * Called when an active connection is disconnected
     *
     * if the connection wasn't verified yet, the session is removed and
     * listeners aren't notified
     *
     * @param deviceId
     *            the client/gateway id
     * @param client
     *            the connection's channel; the id is dropped only while it still maps to it
     */
    private void deviceDisconnected(String deviceId, SocketChannel client)
    {
    	// Each socket is taken out of closePending and pendingData as well, so that a later close
    	// request does not find a stale entry.
    	closePending.remove(client);
    	synchronized (pendingData)
    	{
    		pendingData.remove(client);
    	}
        if (sockets.remove(deviceId, client))
        {
            receiver.deviceDisconnected(deviceId);
        }
        
        if (unverifiedSockets.remove(deviceId, client))
        {
            log.trace("Disconnected device with temp id: " + deviceId);
        }
    }

    /**
     * Closes the clients' channels, which only the selector's keys lead to, and drops their ids.
     */
    private void closeClients() throws IOException
    {
        if (selector == null || !selector.isOpen()) return;
        for (SelectionKey key : selector.keys())
        {
            if (key.channel() instanceof SocketChannel)
            {
                deviceDisconnected((String) key.attachment(), (SocketChannel) key.channel());
                key.channel().close();
            }
        }
    }

    /**
     * Closes a connection.
     *
     * @param deviceId
     *            the id of the gateway or socket
     */
    @Override
    public void close(String deviceId)
    {
        //Determine the appropriate socket pool and attempt to find their pool by the id
        SocketChannel sock = null;

        // First search in the verified sockets
        if((sock = sockets.get(deviceId)) != null)
        {
            // The socket is not closed here. The selector thread closes it when the key next
            // becomes readable or writable.
            addToClosePending(deviceId, sock);
        }

        // Now check the unverified sockets
        if((sock = unverifiedSockets.get(deviceId)) != null)
        {
            addToClosePending(deviceId, sock);
        }
    }

    /**
     * Adds the specified socket to the close pending sockets and sends an empty message to notify the selector
     * that the selector has to be woken up.
     * @param deviceId
     * @param sock
     */
    private void addToClosePending(String deviceId, SocketChannel sock)
    {
        //Close the device's socket
        closePending.add(sock);

        //Let the selector close the socket once the pending data has been written
        send(deviceId, new byte[] {});
    }

    /**
     * Starts up the server on the specified port and IP address.
     *
     * @param ip
     *            the ip address of the server
     * @param port
     *            the port number the server is using
     * @param receiver
     *            the interface through which received data is processed
     */
    public ServerBackend(String ip, int port, ServerBackendReceiverInterface receiver, int backlog, int interval)
    {
        // Both threads start at the end of construction. The selector is assigned on the network
        // thread, not here.
        this.receiver = receiver;
        IPAddress = ip;
        Port = port;
        this.backlog = backlog;
        this.checkPeriodSeconds = interval;

        try
        {
            // Start the new thread
            networkThread.start();
            purgeThread.start();
        }
        catch (Exception exception)
        {            
            exception.printStackTrace();
        }
    }

    /**
     * Finds the socket by its id in the appropriate socket pool and queues
     * the data for sending
     *
     * @param id
     *            the id of the socket or gateway
     */
    @Override
    public void send(String id, byte[] data)
    {
        // Find the socket using the appropriate pool and the id
        SocketChannel socket = sockets.get(id);
        // Verified ids are looked up first, then temporary ids.
        if (socket == null)
            socket = unverifiedSockets.get(id);
        if (socket == null)
        {
            log.info("Cannot send to " + id + " (socket=null)");
            return;
        }

        // Find the correct key in the socket using the selector
        SelectionKey key = socket.keyFor(this.selector);
        // A key is null when the socket is not registered with this selector.
        if (key == null)
        {
            log.warn("Cannot send to " + id + " (no key for selector)");
            return;
        }

        synchronized (pendingData)
        {
            List<ByteBuffer> queue = pendingData.get(socket);
            if (queue == null)
            {
                queue = new ArrayList<ByteBuffer>();
                pendingData.put(socket, queue);
            }
            // The array is wrapped, not copied, so the caller must not change it until it has been
            // sent.
            queue.add(ByteBuffer.wrap(data));
        }

        // Set the interest to OP_WRITE
        key.interestOps(SelectionKey.OP_WRITE);
        // The interest set now holds only OP_WRITE. The wakeup lets a select() that is already
        // blocked see that change.
        this.selector.wakeup();
    }

    /**
     * Moves the socket from the unverified sockets to the verified sockets
     * under the new id
     */
    @Override
    public void deviceVerified(String oldId, String newId)
    {        
        // If oldId is unknown, nothing changes. Otherwise the key gets the new id, so all later
        // reads report the verified id.
        SocketChannel socket = unverifiedSockets.get(oldId);
        if (socket==null) return;
        
        //Find the correct key in the socket using the selector
        SelectionKey key = socket.keyFor(this.selector);

        //Attach the verified id to the key
        key.attach(newId);

        unverifiedSockets.remove(oldId);
        sockets.put(newId, socket);
    }
}
