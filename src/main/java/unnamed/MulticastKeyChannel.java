/*
 * Sends and receives short text messages among program instances over a UDP multicast group,
 * tagging each outgoing message with the sender's instance id. create builds a channel that joins
 * the group and starts a reader thread. The reader hands each message from another instance to the
 * supplied listener as a Message. send adds the "instanceId:" prefix and transmits. close leaves
 * the group and clears the socket, after which send only logs a warning and returns false.
 */
package unnamed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.ResultListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

final class MulticastKeyChannel {

    private InetAddress groupAddress;
    private MulticastSocket socket;
    /**
     * A static flag shared by every channel, also used as the lock in create and close.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private final String instanceId;

    public synchronized static MulticastKeyChannel create(ResultListener<Message> listener, String instanceId) {
        // Receivers split the id from the payload at the first colon, so an id containing one
        // would be cut short.
        if (instanceId.contains(":")) {
            throw new IllegalArgumentException(instanceId+" contains "+":"+", which it must not do.");
        }
        synchronized (running) {
            if (!running.get()) {
                running.set(true);
            }

            return new MulticastKeyChannel(listener, instanceId);
        }
    }

    public void close() {
        synchronized (running) {
            try {
                running.set(false);
                if (socket != null) {
                    socket.leaveGroup(groupAddress);
                    socket = null;
                }
                groupAddress = null;
            } catch (IOException e) {
                //ignore
            }
        }
    }

    private MulticastKeyChannel(ResultListener<Message> listener, String instanceId) {
        this.instanceId = instanceId;
        try {
            // The group address and port 9017 are fixed, and both sending and receiving use them;
            // receives time out after 10 seconds.
            groupAddress = InetAddress.getByName("230.42.23.1");
        } catch (UnknownHostException e) {
            Logs.warning("Could not obtain multicast group: " + e.getMessage());
        }

        try {
            socket = new MulticastSocket(9017);
            socket.setSoTimeout(10000);
            socket.joinGroup(groupAddress);
        } catch (IOException e) {
            Logs.warning("Could not get multicast socket: " + e.getMessage());
        }

        // The reader starts only when both the address and the socket were obtained.
        if (groupAddress != null && socket != null) {
            Logs.fine("Starting read thread");
            startReader(socket, listener).start();
        }
    }

    static class Message {
        final String data;
        final String senderId;

        Message(String data, String senderId) {
            this.data = data;
            this.senderId = senderId;
        }

        @Override
        public String toString() {
            return "data: " + data + " instance id: " + senderId;
        }
    }

    private Thread startReader(final MulticastSocket socket, final ResultListener<Message> listener) {
        return new Thread("Multicast Reader") {
            @Override
            public void run() {
                if (socket == null) {
                    Logs.warning("Could not multicast: group/socket not initialised");
                }
                
                int failures = 0;
                // Ends after 30 consecutive non-timeout failures, each followed by a 20 s pause,
                // so roughly ten minutes of errors. A successful receive resets the count;
                // timeouts neither count nor reset but also pause 20 s.
                while (failures < 30) {
                    try {
                        byte[] buf = new byte[512];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        // The buffer holds 512 bytes, so longer datagrams are cut; bytes are
                        // decoded with the default charset and trimmed to the packet length.
                        String data = new String(packet.getData()).substring(0, packet.getLength());

                        int id = data.indexOf(":");
                        // Requires a colon with at least one character after it, so "id:" or text
                        // without a colon is dropped.
                        if (id >= 0 && id + 1 < data.length()) {
                            String instanceId = data.substring(0, id);
                            String message = data.substring(id + 1);

                            // Packets carrying this channel's own id are skipped, so an instance
                            // does not count itself.
                            if (!instanceId.equals(MulticastKeyChannel.this.instanceId)) {
                                listener.resultAccepted(new Message(message, instanceId));
                            }
                        }
                        failures = 0;
                    } catch (SocketTimeoutException e) {
                        try {
                            Logs.fine("Multicast Socket timed out...");
                            sleep(20000);
                        } catch (InterruptedException e1) {
                        }
                    } catch (Exception e) {
                        try {
                            Logs.warning("Exception in read thread: " + e);
                            e.printStackTrace();
                            failures++;
                            sleep(20000);
                        } catch (InterruptedException e1) {
                            //do nothing
                        }
                    }
                }
                Logs.warning("> 30 successive failures - giving up.");
            }
        };
    }

    /**
     * Returns true only when the socket accepted the datagram; e.g. id "A" and message "h:5" go
     * out as "A:h:5".
     */
    public boolean send(String mesesage) {
        boolean success = false;
        if (groupAddress == null || socket == null) {
            Logs.warning("group/socket is null");
        } else {
            mesesage = instanceId + ":" + mesesage;
            DatagramPacket datagramPacket = new DatagramPacket(mesesage.getBytes(), mesesage.length(), groupAddress, 9017);
            Logs.fine("Sending: " + mesesage);
            try {
                socket.send(datagramPacket);
                success = true;
            } catch (IOException e) {
                Logs.warning("Failed to send multicast packet: " + e);
            }
        }
        return success;
    }
}
