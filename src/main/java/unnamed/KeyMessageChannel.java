package unnamed;

import com.nordedex.iseek.license.LicenseScope;
import com.nordedex.utilities.MessageHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Exchanges short text messages with the other running copies on the local network (UDP
 * multicast), each message sent as "senderId:text". Used to count the users of one licence key.
 */
final class KeyMessageChannel {
    private static final String GROUP = "230.42.23.1";
    private static final int PORT = 9017;
    private static final String SEPARATOR = ":";
    private static final String INSTANCE_ID_KEY = "inst";

    private final String instanceId;
    private volatile InetAddress groupAddress;
    private volatile MulticastSocket socket;

    /**
     * A message received from another copy.
     */
    static final class KeyMessage {
        final String text;
        final String senderId;

        KeyMessage(String text, String senderId) {
            this.text = text;
            this.senderId = senderId;
        }

        @Override
        public String toString() {
            return "text: " + text + " sender: " + senderId;
        }
    }

    /**
     * Joins the multicast group and starts passing received messages (other than our own) to the handler.
     *
     * @param scope whether copies are told apart per computer or per user
     */
    static KeyMessageChannel create(MessageHandler<KeyMessage> handler, LicenseScope scope) {
        return new KeyMessageChannel(handler, getInstanceId(scope));
    }

    private KeyMessageChannel(MessageHandler<KeyMessage> handler, String instanceId) {
        this.instanceId = instanceId;
        try {
            groupAddress = InetAddress.getByName(GROUP);
            socket = new MulticastSocket(PORT);
            socket.setSoTimeout(10000);
            socket.joinGroup(groupAddress);
        } catch (IOException e) {
            DebugLog.warning("Could not join multicast group: " + e.getMessage());
            socket = null;
        }
        if (socket != null) {
            startReader(socket, handler);
        }
    }

    private void startReader(final MulticastSocket socket, final MessageHandler<KeyMessage> handler) {
        Thread reader = new Thread("Multicast Reader") {
            @Override
            public void run() {
                int failures = 0;
                while (failures < 30 && KeyMessageChannel.this.socket == socket) {
                    try {
                        byte[] buffer = new byte[512];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        int separator = data.indexOf(SEPARATOR);
                        if (separator >= 0 && separator + 1 < data.length()) {
                            String senderId = data.substring(0, separator);
                            if (!senderId.equals(instanceId)) {
                                handler.handle(new KeyMessage(data.substring(separator + 1), senderId));
                            }
                        }
                        failures = 0;
                    } catch (SocketTimeoutException e) {
                        // nothing received; listen again
                    } catch (IOException e) {
                        if (KeyMessageChannel.this.socket != socket) {
                            return;
                        }
                        failures++;
                        DebugLog.warning("Multicast read failed: " + e);
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return whether the message was sent
     */
    boolean send(String text) {
        MulticastSocket current = socket;
        if (current == null) {
            return false;
        }
        byte[] bytes = (instanceId + SEPARATOR + text).getBytes(StandardCharsets.UTF_8);
        try {
            current.send(new DatagramPacket(bytes, bytes.length, groupAddress, PORT));
            return true;
        } catch (IOException e) {
            DebugLog.warning("Failed to send multicast packet: " + e);
            return false;
        }
    }

    /**
     * Leaves the multicast group and stops the reader.
     */
    void close() {
        MulticastSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.leaveGroup(groupAddress);
            } catch (IOException e) {
                // ignore
            }
            current.close();
        }
    }

    /**
     * The id of this installation (per computer, kept in the system preferences when they can be
     * written) or of this user (kept in the user preferences); made at random the first time.
     */
    private static synchronized String getInstanceId(LicenseScope scope) {
        if (scope == LicenseScope.COMPUTER) {
            try {
                return getOrCreateId(Preferences.systemNodeForPackage(KeyMessageChannel.class));
            } catch (BackingStoreException | SecurityException e) {
                // the system preferences cannot be written: fall back to the user's
            }
        }
        try {
            return getOrCreateId(Preferences.userNodeForPackage(KeyMessageChannel.class));
        } catch (BackingStoreException e) {
            return Long.toHexString(new Random().nextLong());
        }
    }

    private static String getOrCreateId(Preferences node) throws BackingStoreException {
        String id = node.get(INSTANCE_ID_KEY, "");
        if (id.isEmpty()) {
            id = Long.toHexString(new Random().nextLong());
            node.put(INSTANCE_ID_KEY, id);
            node.flush();
        }
        return id;
    }
}
