/*
 * Opens an authenticated XMPP session for a Jabber account through Smack, keeps the resource the
 * server binds in user preferences, and exposes the roster, outgoing file transfers and account
 * registration attributes. The constructor registers the instance in a static list, builds the
 * connection, installs peer-service listeners, pauses one second, logs in, checks the bound
 * resource, then attaches the caller's listener and sets up file transfer. The static list and
 * counter give a port number, and a global Smack listener removes the instance once any connection
 * is established.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionEstablishedListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class JabberConnection {

    private static final Logger log = Logger.getLogger(JabberConnection.class.getName());

    private XMPPConnection connection;
    private final ConnectionConfiguration configuration;
    private final RosterPresenceHandler messageHandler;
    private final FileTransferManager fileTransferManager;
    private final PacketSender fileTransferService;

    /**
     * Registration comes first, so getPortForInstance counts this instance while it is still
     * connecting.
     */
    JabberConnection(JabberAccount account, String password, ConnectionListener connectionListener) throws XMPPException {
        registerInstance(this);
        configuration = new ConnectionConfiguration(account.getHost(), account.getPort(), account.getService());
        connection = new XMPPConnection(configuration);
        messageHandler = new RosterPresenceHandler(connection);
        Preferences preferences = Preferences.userNodeForPackage(JabberConnection.class);
        // PROGRAM_NAME is the default and marks that no resource has been stored for this account
        // yet.
        String resourceId = preferences.get(resourcePreferenceKey(account, connection), JabberId.PROGRAM_NAME);
        PeerServiceManager.installListeners(account, connection);
        ThreadUtilities.sleep(1000L);
        connection.login(account.getUsername(), password, resourceId, false);
        String fullUserName = connection.getUser();
        // indexOf gives -1 when there is no slash, so the index becomes 0 and the check below
        // throws; for "alice@host/Work" the resource is "Work".
        int resourceIdx = fullUserName.indexOf('/') + 1;
        if(resourceIdx == 0) {
            throw new XMPPException("Couldn't bind resource: " + connection.getUser());
        }
        String actualResourceId = fullUserName.substring(resourceIdx);
        // The first login keeps whatever resource the server bound; on later logins a different
        // resource throws instead of being accepted.
        if(resourceId.equals(JabberId.PROGRAM_NAME)) {
            //no resource stored yet: remember the one the server bound
            preferences.put(resourcePreferenceKey(account, connection), actualResourceId);
        }
        else if(!actualResourceId.equals(resourceId)) {
            throw new XMPPException("Bound to different resource for "
                    + account.getJid() + ": requested " + resourceId + " but returned " + actualResourceId
            );
        }

        connection.addConnectionListener(connectionListener);

        fileTransferManager = new FileTransferManager(connection);
        fileTransferService = new PacketSender(fileTransferManager);

        // As soon as any connection is established, unregister this instance.
        XMPPConnection.addConnectionListener(new ConnectionEstablishedListener() {
            public void connectionEstablished(XMPPConnection connection) {
                unregisterInstance(JabberConnection.this);
            }
        });
    }

    boolean isConnected() {
        return connection != null && connection.isAuthenticated();
    }

    /**
     * Clearing the field makes isConnected return false; the methods that use connection need it
     * to be non-null.
     */
    void disconnect() {
        if(connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * The key is built from the username, host and program name only; the connection argument is
     * not used.
     */
    private String resourcePreferenceKey(JabberAccount account, XMPPConnection connection) {
        return "resource_" + account.getUsername() +"@" + account.getHost() + "_" + JabberId.PROGRAM_NAME;
    }

    Roster getRoster() {
        return connection.getRoster();
    }

    /**
     * Returns null when the transfer gives no stream, so callers must check for it; the writer
     * uses the platform default charset.
     */
    Writer sendFile2(String filename, long filesize, String description, String recipient) throws XMPPException {

        OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(recipient);

        OutputStream stream = transfer.sendFile(filename, filesize, description);
        if(stream == null) {
            log.warning("timeout sending file " + filename + " to " + recipient);
            return null;
        }
        else {
            return new OutputStreamWriter(stream);
        }
    }


    PacketSender getFileTransferService() {
        return fileTransferService;
    }

    XMPPConnection getConnection() {
        return connection;
    }


    /**
     * Reads the attribute names from the account manager, then looks up each value one by one.
     */
    Map<String, String> getAccountAttributes2() {
        Map <String, String> attributes= new HashMap<String,String>();
        Iterator<String> it= connection.getAccountManager().getAccountAttributes();
        while(it.hasNext()){
            String attribute= it.next();
            attributes.put(attribute, connection.getAccountManager().getAccountAttribute(attribute));
        }
        return attributes;
    }

    /**
     * Sends a set-type Registration IQ to the server and does not wait for any reply.
     */
    void setAccountAttributes(Map<String,String> attributes){
        Registration reg = new Registration();
        reg.setType( IQ.Type.SET );
        reg.setFrom( connection.getUser() );
        reg.setTo( connection.getHost() );
        reg.setAttributes( attributes );
        connection.sendPacket( reg );
    }


    private static Collection<JabberConnection> instances = new ArrayList<JabberConnection>();
    /**
     * Counts registrations and is reset only when the list empties, so it can be larger than the
     * list size.
     */
    private static int instanceCount;

    private static void registerInstance(JabberConnection connection) {
        instances.add(connection);
        ++instanceCount;
    }

    private static void unregisterInstance(JabberConnection connection) {
        instances.remove(connection);
        if(instances.isEmpty()) {
            instanceCount = 0;
        }
    }
    

    /**
     * With no instances the result is 20000; with two registered it is 40000, and it stays 40000
     * if one of them is then removed, because the counter is not decremented.
     */
    public static int getPortForInstance() {
        if(instances.isEmpty()) {
            return 20000;
        }

        return 20000 * instanceCount;
    }
}
