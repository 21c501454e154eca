/*
 * Joins a fixed multicast group and port, sends text prefixed with this instance's id and a colon,
 * and reads packets on a background thread. The constructor joins the group and starts the reader
 * only if both group lookup and socket creation succeeded. The reader splits each packet at the
 * first colon, ignores packets carrying its own id, and hands the rest to the callback with the
 * sender's address. close leaves the group and clears the fields that send checks.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.utilities.Callback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends and receives multicast messages used to count the concurrent users of a license
 */
final class MulticastMessenger {
    /**
     * Multicast group address
     */
    public static final String GROUP_ADDRESS = "230.42.23.1";

    /**
     * Multicast port
     */
    public static final int PORT = 9017;

    /**
     * Size of incoming buffer
     */
    public static final int BUFFER_SIZE = 512;

    /**
     * The receive timeout is half of this, 10 000 ms; after a timeout or an error the reader
     * sleeps the full 20 000 ms.
     */
    private static final int SOCKET_TIMEOUT = 20000;
    private static final String SEPARATOR = ":";

    private InetAddress group;
    private MulticastSocket socket;
    private static final AtomicBoolean created = new AtomicBoolean(false);
    private final String instanceId;

    public static synchronized MulticastMessenger create(
            Callback<Message> messageListener, String instanceId) {
        // The id must have no colon because readers split each packet at the first colon; an id
        // like 'a:b' would be cut to 'a'.
        if(instanceId.contains(SEPARATOR)) {
            throw new IllegalArgumentException(instanceId+" contains "+SEPARATOR+", which it must not do.");
        }
        MulticastMessenger messenger;
        synchronized(created) {
            if(!created.get()) {
                created.set(true);
            }
            messenger = new MulticastMessenger(messageListener, instanceId);
        }
        return messenger;
    }

    public void close() {
        synchronized(created) {
            // Takes the same lock as create; an IOException from leaving the group is ignored, and
            // it skips clearing socket and group.
            try {
                created.set(false);
                if (socket != null) {
                    socket.leaveGroup(group);
                    socket = null;
                }
                group = null;
            } catch (IOException e) {
                // Ignored
            }
        }
    }
    
    /**
     * Joins the multicast group and starts reading messages.
     *
     * @param messages receives each message from another instance
     * @param instanceId the id of this instance, sent with every message
     */
    private MulticastMessenger(Callback<Message> messages, String instanceId) {
        this.instanceId = instanceId;
        // If group is null or socket creation failed, the reader is not started and send returns
        // false; the IOExceptions here are only logged.
        try {
            group = InetAddress.getByName(GROUP_ADDRESS);
        } catch (UnknownHostException e) {
            ActivityLog.error("Could not obtain multicast group: " + e.getMessage());
        }
        try {
            socket = new MulticastSocket(PORT);
            socket.setSoTimeout(SOCKET_TIMEOUT / 2);
            socket.joinGroup(group);
        } catch (IOException e) {
            ActivityLog.error("Could not get multicast socket: " + e.getMessage());
        }
        if (group != null && socket != null) {
            ActivityLog.info("Starting read thread");
            startReader(socket, messages).start();
        }
    }

    /**
     * One received packet: data is the text after the sender's id, instanceId is that id, and
     * address is the sender's address text without a leading slash, or null.
     */
    static class Message {
        final String data;
        final String instanceId;
        final String address;

        Message(String data, String instanceId, String address) {
            this.data = data;
            this.instanceId = instanceId;
            this.address = address;
        }

        public String toString() {
            return "data: " + data + " instance id: " + instanceId;
        }
    }

    /**
     * Constructs a thread that reads messages from the socket, parses them and passes those from other instances on.
     * @param socket The socket on which to listen
     * @param messages receives the parsed messages
     * @return The thread, not yet started
     */
    private Thread startReader(final MulticastSocket socket, final Callback<Message> messages) {
        final Thread readThread = new Thread("Multicast Reader") {
            private static final int MAX_FAILURES = 30;

            public void run() {
                int failures = 0;
                if(socket == null) {
                    ActivityLog.error("Could not multicast: group/socket not initialised");
                }
                // Runs until 30 failures in a row. A received packet resets the count, while
                // timeouts neither add to it nor reset it.
                while (failures < MAX_FAILURES) {
                    try {
                        byte[] buf = new byte[BUFFER_SIZE];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        // Only the received length is kept, decoded with the platform default
                        // charset.
                        String data = new String(packet.getData()).substring(0, packet.getLength());
                        int sepIndex = data.indexOf(SEPARATOR);
                        // A packet needs a colon that is not its last character. For example,
                        // 'abc:KEY:90000' gives id 'abc' and data 'KEY:90000', while 'abc:' or
                        // 'abc' is dropped.
                        if (sepIndex >= 0 && sepIndex + 1 < data.length()) {
                            String sessionId = data.substring(0, sepIndex);
                            data = data.substring(sepIndex + 1);
                            if (!sessionId.equals(instanceId)) {//If this is not our own message
                                InetAddress address = packet.getAddress();
                                String hostName = address != null ? address.toString() : null;
                                // InetAddress.toString gives the host name, a slash, then the
                                // address; when no name is known the text starts with the slash,
                                // which is removed.
                                if(hostName != null && hostName.startsWith("/")) {
                                    hostName = hostName.substring(1);
                                }
                                messages.handle(new Message(data, sessionId, hostName));
                            }
                        }
                        failures = 0;
                    } catch (SocketTimeoutException e) {
                        try {
                            ActivityLog.info("Multicast Socket timed out...");
                            sleep(SOCKET_TIMEOUT);
                        } catch (InterruptedException ex) {

                        }

                    } catch (Throwable e) {
                        // Any other throwable, including one thrown by the callback, counts as a
                        // failure before the 20 s pause.
                        try {
                            ActivityLog.error("Exception in read thread: " + e);
                            e.printStackTrace();
                            failures++;
                            sleep(SOCKET_TIMEOUT);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                ActivityLog.error("> "+MAX_FAILURES+" successive failures - giving up.");
            }
        };
        return readThread;
    }


    /**
     * Sends the given text, prefixed with this instance's id, to the multicast group.
     * @param sinceInitialisation the text to send
     * @return if this send was successful. if it previously wasn't initialised successfully, then probably not
     */
    public boolean send(String sinceInitialisation) {
        boolean successful = false;
        // Reads socket once into a local so a concurrent close that nulls the field cannot change
        // it between the check and the send.
        MulticastSocket s = socket;
        if (group != null && s != null) {
            // On the wire this is the id, a colon, then the caller's text, which may hold further
            // colons of its own.
            String message = instanceId + SEPARATOR + sinceInitialisation;
            DatagramPacket packet = new DatagramPacket(message.getBytes(),
                    message.length(), group, PORT);
            ActivityLog.info("Sending: " + message);
            try {
                s.send(packet);
                successful = true;
            } catch (IOException e) {
                ActivityLog.error("Failed to send multicast packet: " + e);
            }
        } else {
            ActivityLog.error("group/socket is null");
        }
        return successful;
    }

}
