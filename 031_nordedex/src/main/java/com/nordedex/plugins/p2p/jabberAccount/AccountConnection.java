/*
 * Logs one Jabber account into an XMPP server, optionally through a SOCKS proxy, and holds the
 * subscription, file transfer and download helpers built on that connection. The constructor pins
 * the login resource in user preferences. The first login stores whatever resource the server
 * bound, and later logins must get that same resource back or construction throws. A static
 * registry counts instances to scale the connection timeout, and an instance leaves the registry
 * when the connection-established hook fires.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.utilities.Utils;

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

public class AccountConnection
{
    private final static Logger LOG = Logger.getLogger(AccountConnection.class.getName());
    private XMPPConnection connection;
    private final ConnectionConfiguration configuration;
    private final SubscriptionManager subscriptionManager;
    private final FileTransferManager fileTransferManager;
    private final DocumentDownloadManager documentDownloadManager;
    private static Collection connections = new ArrayList();
    /**
     * Counts registrations since the registry was last empty. Removals do not lower it; only an
     * empty registry resets it to zero.
     */
    private static int connectionCount = 0;

    public AccountConnection(final JabberAccount account, ConnectionListener connectionListener) throws XMPPException
    {
        register(this);
        configuration = new ConnectionConfiguration(account.getHost(), account.getPort(), account.getService());
        if (account.useSocksProxy())
        {
            LOG.fine(account.getSocksProxyHost() + ":" + Integer.toString(account.getSocksProxyPort()));
            connection = new XMPPConnection(configuration, new ProxySocketFactory(account.getSocksProxyHost(), account.getSocksProxyPort()));
        }
        else
        {
            connection = new XMPPConnection(configuration);
        }
        subscriptionManager = new SubscriptionManager(connection);

        Preferences prefs = Preferences.userNodeForPackage(AccountConnection.class);
        // Falls back to JabberId.PROGRAM_NAME when nothing is stored for this username and host.
        String lastLoginResource = prefs.get(buildResourceKey(account, connection), JabberId.PROGRAM_NAME);

        PeerServiceManager.registerPacketListeners(account, connection);

        Utils.sleep(1000);
        connection.login(
                account.getUsername(),
                account.getPassword(),
                lastLoginResource,
                false
        );

        String bindHint = "Couldn't bind resource: " + connection.getUser();
        String fullJID = connection.getUser();

        int pos = fullJID.indexOf('/');
        pos++;
        if (pos == 0)
            throw new XMPPException(bindHint);
        
        String actualResource = fullJID.substring(pos);

        // Only a login still using the default name stores the bound resource. After that, the
        // stored name is required and a mismatch aborts construction.
        if(lastLoginResource.equals(JabberId.PROGRAM_NAME)) {
            prefs.put(buildResourceKey(account, connection), actualResource);
        }
        else
        {
            if(!actualResource.equals(lastLoginResource))
                throw new XMPPException("Bound to different resource for " + account.jid() + ": requested " + lastLoginResource + " but returned " + actualResource);
        }

        connection.addConnectionListener(connectionListener);

        fileTransferManager = new FileTransferManager(connection);
        documentDownloadManager = new DocumentDownloadManager(fileTransferManager);
        // Registered through XMPPConnection's static hook. When the hook fires, this instance is
        // removed from the timeout registry.
        XMPPConnection.addConnectionListener(new ConnectionEstablishedListener() {
            public void connectionEstablished(XMPPConnection connection)
            {
                AccountConnection.onConnectionEstablished(AccountConnection.this);
            }
        });
    }

    public boolean isConnected()
    {
        // Returns false after disconnect, because disconnect clears the reference.
        return connection != null && connection.isAuthenticated();
    }

    public void disconnect()
    {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private String buildResourceKey(JabberAccount account, XMPPConnection connection)
    {
        return "resource_" + account.getUsername() + '@' + account.getHost() + '_' + JabberId.PROGRAM_NAME;
    }

    /**
     * This method and the other connection-backed methods require that disconnect has not been
     * called, since disconnect sets connection to null.
     */
    public Roster getRoster()
    {
        return connection.getRoster();
    }

    public Writer sendFile(String fileName, long fileSize, String description, String recipient) throws XMPPException {
        final OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(recipient);
        OutputStream os = transfer.sendFile(fileName, fileSize, description);
        // A null stream is treated as a timeout: it is logged and null is returned, so callers
        // must check for null.
        if(os == null) {
            AccountConnection.LOG.warning("timeout sending file " + fileName + " to " + recipient);
            return null;
        }
        return new OutputStreamWriter(os);
    }

    public DocumentDownloadManager getDocumentDownloadManager()
    {
        return documentDownloadManager;
    }

    /**
     * @return the connection
     */
    public XMPPConnection getConnection()
    {
        return connection;
    }

    public Map getAccountAttributes()
    {
        Map result = new HashMap();
        // Each attribute name reported by the account manager is looked up again by name to fill
        // the map.
        for(Iterator it = connection.getAccountManager().getAccountAttributes(); it.hasNext();)
        {
            String attrName = (String)it.next();
            result.put(attrName, connection.getAccountManager().getAccountAttribute(attrName));
        }
        return result;
    }

    public void setAccountAttributes(Map attrs)
    {
        // Sends a registration IQ of type SET from the current user to the server host with the
        // given attributes, without waiting for a reply.
        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        reg.setFrom(connection.getUser());
        reg.setTo(connection.getHost());

        reg.setAttributes(attrs);
        connection.sendPacket(reg);
    }

    private static void register(AccountConnection connection)
    {
        connections.add(connection);
        connectionCount += 1;
    }

    private static void unregister(AccountConnection connection)
    {
        connections.remove(connection);
        if (connections.isEmpty())
        {
            connectionCount = 0;
        }
    }

    public static int getConnectionTimeout()
    {
        // Allows 20000 ms per counted registration, or 20000 ms when the registry is empty. For
        // example, three registrations give 60000 ms, and that value holds after one unregisters
        // until the registry empties.
        return connections.isEmpty() ? 20000 : connectionCount * 20000;
    }

    public static void onConnectionEstablished(AccountConnection connection)
    {
        unregister(connection);
    }
}
