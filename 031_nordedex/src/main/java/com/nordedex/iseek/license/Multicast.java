/*
 * Lets instances of a program exchange short text messages over UDP multicast, each sent as
 * "<instanceId>:<payload>". create allows only one live instance at a time through a static flag
 * that close clears. The constructor joins the group and starts a reader thread. That thread drops
 * the instance's own messages and hands every other one to the listener as an object with data and
 * senderId fields. If the group or socket cannot be set up, no reader runs and send returns false.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.ResultListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Multicast {
    private InetAddress group;
    private MulticastSocket socket;

    private static final AtomicBoolean initialised = new AtomicBoolean(false);

    public static synchronized Multicast create(ResultListener onReceive, String instanceId) {
        // The colon separates id from payload, so an id containing one would be split wrongly by
        // readers and its own echoes would not be recognised.
        if(instanceId.contains(":")) {
            throw new IllegalArgumentException(
                    instanceId+" contains "+":"+", which it must not do."
            );
        }
        synchronized(initialised) {
            // Both the class lock and the flag's lock are held here, and close takes the flag's
            // lock, so create and close cannot interleave.
            if(initialised.get()) {
                throw new IllegalStateException("Multicast can only be initialised once");
            }
            initialised.set(true);
            return new Multicast(onReceive, instanceId);
        }
    }

    public void close() {
        synchronized(initialised) {
            try {
                // Cleared before leaveGroup so a new instance can be created even if leaving
                // throws.
                initialised.set(false);
                if(socket != null) {
                    socket.leaveGroup(group);
                    socket = null;
                }
                // With group null, later send calls log a warning and return false.
                group = null;
            } catch(IOException e) {
                // nothing: already left or didn't join or something
            }
        }
    }

    private Multicast(final ResultListener onReceive, final String instanceId) {
        // Set first because the reader thread compares incoming ids with it.
        this.instanceId = instanceId;

        try {
            group = InetAddress.getByName("230.42.23.1");
        } catch (UnknownHostException e) {
            Logs.logWarning("Could not obtain multicast group: "+e.getMessage());
        }
        try {
            socket = new MulticastSocket(9017);
            // A 10-second receive timeout lets the reader log and pause instead of blocking
            // forever.
            socket.setSoTimeout(10000);
            socket.joinGroup(group);
        } catch (IOException e) {
            Logs.logWarning("Could not get multicast socket: "+e.getMessage());
        }

        // Setup failures were only logged; unless both fields are set, no reader thread starts.
        if(group == null || socket == null) {
            return;
        }

        Logs.logFine("Starting read thread");
        createReaderThread(socket, onReceive).start();
    }

    private Thread createReaderThread(MulticastSocket socket, final ResultListener listener) {
        final MulticastSocket sck = socket;
        return new Thread("Multicast Reader") {
            private final int maxFailures = 30;

            public void run() {
                String s;
                if(sck == null) {
                    Logs.logWarning("Could not multicast: group/socket not initialised");
                }
                int consecutiveFailures = 0;
                // Timeouts never count as failures but other errors do; 30 in a row end the
                // thread, and any successful read resets the count.
                while(consecutiveFailures < maxFailures) {
                    try {
                        // With a 512-byte buffer a longer datagram is truncated, and getLength
                        // trims the string to the bytes actually received.
                        final byte[] bytes = new byte[512];
                        final DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length); 
                        sck.receive(datagramPacket);
                        s = new String(datagramPacket.getData()).substring(0, datagramPacket.getLength());
                    } catch(SocketTimeoutException ste) {
                        try {
                            Logs.logFine("Multicast Socket timed out...");
                            sleep(20000L);
                        } catch(InterruptedException ie) {
                            // ignore
                        }
                        continue;
                    } catch(Exception e) {
                        try {
                            Logs.logWarning("Exception in read thread: "+e);
                            e.printStackTrace();
                            ++consecutiveFailures;
                            sleep(20000L);
                        } catch(InterruptedException ie) {
                            // ignore
                        }
                        continue;
                    }
                    // parse the message
                    consecutiveFailures = 0;
                    // split the <uid>:<message> parts
                    final int sepIdx = s.indexOf(":");
                    // Needs a colon with something after it: "a:" is skipped, "a:b" gives id a and
                    // payload b, and "x:y:z" gives id x and payload y:z.
                    if(sepIdx < 0 || sepIdx+1 >= s.length()) {
                        continue;
                    }
                    final String instanceId = s.substring(0, sepIdx);
                    final String payload = s.substring(sepIdx+1);

                    // Drops messages this instance sent itself, which multicast loopback can
                    // deliver back to it.
                    if(instanceId.equals(Multicast.this.instanceId)) {
                        continue;
                    }
                    listener.accept(new Object() {
                        public final String data = payload;
                        public final String senderId = instanceId;
                        public String toString() {
                            return "data: "+data+" instance id: "+senderId;
                        }
                    });
                }
                Logs.logWarning("> "+maxFailures+" successive failures - giving up.");
            }
        };
    }

    private final String instanceId;

    public boolean send(final String data) {
        boolean result = false;
        if(group != null && socket != null) {
            final String s = instanceId+":"+data;
            // Sent to the same port the reader listens on.
            final DatagramPacket datagramPacket =
                    new DatagramPacket(s.getBytes(), s.length(), group, 9017);
            Logs.logFine("Sending: "+s);
            try {
                socket.send(datagramPacket);
                // True only once the socket accepts the packet; I/O errors are logged and give
                // false.
                result = true;
            } catch(IOException e) {
                Logs.logWarning("Failed to send multicast packet: "+e);
            }
        } else {
            Logs.logWarning("group/socket is null");
        }
        return result;
    }
}
