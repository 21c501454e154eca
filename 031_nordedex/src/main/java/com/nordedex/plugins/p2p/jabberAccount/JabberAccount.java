package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.jabberAccount.listeners.AccountListener;
import com.nordedex.plugins.p2p.jabberAccount.listeners.CompositeAccountListener;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.PasswordHelper;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Class to handle the various aspects of an Jabber account, e.g. connecting, disconnecting.
 */
public final class JabberAccount {
    /** The state of the connection between the local host and the remote host. */
    public static enum ConnectionState {
        /** Local host connected to remote host. */
        CONNECTED,
        /** Local host in the process of connecting to remote host. */
        CONNECTING,
        /** Local host is not connected to remote host. */
        DISCONNECTED,
        /** Local host in the process of disconnecting from remote host. */
        DISCONNECTING,
    }

    private static final Logger logger = Logger.getLogger(JabberAccount.class.getName());

    public static final int DEFAULT_SOCKS_PORT = 1080;
    public static final String DEFAULT_HOST = UrlStrings.getInstance().getString("JABBER_HOST");
    public static final int DEFAULT_PORT = 5222;
    private boolean autoConnect;

    private AccountConnection connection = null;
    private String host;
    private final CompositeAccountListener listeners = new CompositeAccountListener();
    private String name;
    private String password;
    private String email;
    private int port = 5222;
    private Roster roster = null;
    private String username;
    private String service;

    private final Mutable connectionState = new Mutable(ConnectionState.DISCONNECTED);
    public boolean accountKnownToExistOnServer;
    private Map pendingChanges; // Contains string->string map of change that will be made next time the connection is opened
    private String oldPassword;

    private boolean useSocksProxy = false;
    private String socksProxyHost = "";
    private int socksProxyPort = DEFAULT_SOCKS_PORT;

    private boolean connectionFlag = false;

    private String spareText = null;
    private String spareValue = null;
    private Mode presenceMode;

    public Mode getPresenceMode() {
        return presenceMode;
    }

    public void setPresenceMode(Mode newMode) {
        this.presenceMode = newMode;
        // The mode is stored under "<username>_mode" so it can be restored when the account
        // connects next time.
        Preferences.userNodeForPackage(JabberAccount.class).put(getModeKey(), newMode.toString());
        if(isConnected()) {
            Presence oldPresence = new Presence(Type.AVAILABLE, null, -1, newMode);
            getConnection().sendPacket(oldPresence);
        }
    }

    /**
     * Fires 3 seconds after start and then stops itself; when License.isProVersion() is false it
     * disconnects a connected account, and when it is true it returns early without stopping the
     * timer.
     */
    private Timer reconnectTimer = new Timer(3000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(License.isProVersion()) {
                return;
            }

            if(isConnected()) {
                disconnect();
            }
            JabberAccount.this.reconnectTimer.stop();
        }
    });

    private ConnectionListener connectionListener = new ConnectionListener() {
        public void connectionClosed() {
        }

        // On a connection error the account is disconnected first, so the connect below starts
        // again from DISCONNECTED.
        public void connectionClosedOnError(Exception e) {
            disconnect();
            if (Dialogs.showQuestionDialog("Account '" + JabberAccount.this
                    + "' has been disconnected. Do you want to reconnect?<br>"
                    + "Error: " + e.getMessage(), "Connection error", GuiUtils.getMainFrame(), 0)) {
                connect();
            }
        }
    };

    private boolean createAccountInitially = true;
    private static Preferences hostPreferences;

    static {
        // The reply timeout is raised to 10000 ms for every smack request made in this process.
        SmackConfiguration.setPacketReplyTimeout(10000);
        hostPreferences = Preferences.userNodeForPackage(JabberAccount.class);
    }

    /**
     * Create an empty Jabber account.
     */
    public JabberAccount() {
        // The empty constructor still encodes the empty password, so getPassword() decodes it the
        // same way as for any other account.
        this("", "", "", "", "", DEFAULT_PORT, "", false, false, false, "", 0);
    }

    /**
     * Construct a JabberAccount based on all the parameters required.
     *
     * @param username username for account
     * @param password password for account
     * @param email email address for account
     * @param host host where server should be
     * @param service Jabber service name
     * @param port port number that the server listen on
     * @param name name of the account, i.e. what to display
     * @param autoConnect whether this account should be connected to when geneious starts up
     * @param accountKnownToExistOnServer whether this is a new account to be connected to or has already been connected to
     * @param useSocksProxy whether Socks should be used to connect to the jabber account
     * @param socksProxyHost host to use for socks proxy (which may be different to the host of the account)
     * @param socksProxyPort port to use for socks proxy (which may be different to the host of the account)
     */
    public JabberAccount(String username, String password, String email, String host, String service, int port,
                  String name, boolean autoConnect, boolean accountKnownToExistOnServer, boolean useSocksProxy,
                  String socksProxyHost, int socksProxyPort) {
        // The password is stored only in encoded form; getPassword() decodes it.
        assignFields(username, PasswordHelper.encode(password), email, host, service, port, name, autoConnect,
                accountKnownToExistOnServer, useSocksProxy, socksProxyHost, socksProxyPort);
    }

    /**
     * Adds contact to the roster, sending a "remote jid" request which will result in a "friendship" request at the other end
     * @param jid jabber id
     * @param name human readable name associated with the jabber id, can be null
     * @return true if added without exception
     */
    public boolean addContact(String jid, String name) {
        logger.fine(jid);
        boolean rc = false;

        if (roster == null) {
            return rc;
        }

        // Adding your own JID as a contact is refused.
        if (jidIsEqualTo(jid)) {
            return rc;
        }

        try {
            roster.createEntry(jid, name, null);
            rc = true;
        } catch (XMPPException e) {
            logger.severe(e.toString());
        } catch (IllegalStateException e) {
            logger.severe(e.toString());
        }
        return rc;
    }

    /**
     * @return the kind of string that the user puts into jabber to send messages to this account
     */
    public String jid() {
        return username + "@" + host;
    }

    /**
     * add an {@link AccountListener} that will be notified of changes in the account activity
     * @param listener
     */
    public void addListener(AccountListener listener) {
        logger.fine(listener.toString());
        listeners.addListener(listener);
    }

    /**
     * This method should wait in a different thread and should block until the connection is successful but then
     * return. The connectionListener should be notified of this.
     */
    public void connect() {
        // The check and the change to CONNECTING happen under one lock so that concurrent calls
        // cannot both start a connection; any state other than DISCONNECTED makes this call do
        // nothing.
        synchronized (connectionState) {
            if (connectionState.get() != ConnectionState.DISCONNECTED) {
                return;
            }
            connectionState.set(ConnectionState.CONNECTING);
        }
        try {
            // respond to the 'connecting' event
            listeners.onConnected();
            openConnection();
        }
        catch (XMPPExceptionGenerator.AuthenticationException e) {
            logger.fine(e.toString());

            // The offer to register is made only for accounts not yet known to exist on the
            // server; for known accounts an authentication failure is just logged.
            if (!accountKnownToExistOnServer) {
                StringBuilder sb = new StringBuilder("Server did not allow the account ");
                sb.append(username);
                sb.append(" to connect.\n");
                if (e.getMessage() != null) {
                    sb.append(e.getMessage()).append("\n");
                }
                sb.append("Attempt to register this account with the server?");
                if (Dialogs.YES.equals(Dialogs.showDialog(new Dialogs.DialogOptions(null, Dialogs.YES_NO, "Connection Failed", 1), sb.toString()))) {
                    try {
                        createAccountOnServer();
                    } catch (XMPPException e1) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(null, Dialogs.OK_ONLY, "Account Error", 0), e1.getMessage());
                    }
                }
            }
        } catch (XMPPExceptionGenerator.ConnectionException e) {
            logger.fine(e.toString());
            if (!accountKnownToExistOnServer) {
                String message = "";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }

                Dialogs.showDialog(new Dialogs.DialogOptions(null, Dialogs.OK_ONLY, "Connection Failed", 0), message);
            }
        } catch (XMPPException e) {
            logger.fine(e.toString());
            StringBuilder sb = new StringBuilder("Server did not allow the ");
            if (!accountKnownToExistOnServer) {
                sb.append("new ");
            }
            sb.append("account ");
            sb.append(username);
            sb.append(" to connect.\n");
            if (e.getMessage() != null) {
                sb.append(e.getMessage());
            }
            Dialogs.showDialog(new Dialogs.DialogOptions(null, Dialogs.OK_ONLY, "Connection Failed", 0), sb.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } finally {
            // The state is always brought back to CONNECTED or DISCONNECTED from the actual
            // connection, including after a failure.
            updateConnectionState();
        }
    }

    /**
     * Derives the state from whether a connection exists and is connected; this also starts the 3
     * second reconnect timer when it is not already running.
     */
    private void updateConnectionState() {
        if (connection != null && connection.isConnected()) {
            connectionState.set(ConnectionState.CONNECTED);
            if(!reconnectTimer.isRunning()) {
                reconnectTimer.start();
            }
            listeners.onReconnecting();
        } else {
            connectionState.set(ConnectionState.DISCONNECTED);
            listeners.onAuthenticated();
        }
    }
    /**
     * Registers this account on the server.
     *
     * @throws org.jivesoftware.smack.XMPPException on an error
     * @return true if account successfully created, else throws exception
     */
    public boolean createAccountOnServer() throws XMPPException {
        listeners.presenceRemoved("Registering account " + this + " on server...");

        final Mutable connector = new Mutable();
        final ConnectionConfiguration config = new ConnectionConfiguration(host, port, service);
        final long timeOut = System.currentTimeMillis() + 20 * 1000;
        final Mutable done = new Mutable(Boolean.valueOf(false));
        final Mutable errorRef = new Mutable();
        Thread connect = new Thread() {
            public void run() {
                try {
                    XMPPConnection connection = new XMPPConnection(config);
                    connector.set(connection);
                } catch (XMPPException e) {
                    errorRef.set(e);
                } finally {
                    done.set(Boolean.valueOf(true));
                }
            }
        };
        if (XMPPConnection.DEBUG_ENABLED) {
            SwingUtilities.invokeLater(connect);
        } else {
            connect.start();
        }

        logger.fine("connector started");
        // Waits until the connection is up, or until the worker has finished and recorded an
        // error; polling is every 100 ms and the limit is 20 seconds.
        while ((!connector.hasValue() || !((XMPPConnection) connector.get()).isConnected()) &&
                (!((Boolean) done.get()).booleanValue() || !errorRef.hasValue())) {
            // On timeout the worker is interrupted and a timeout error is recorded, which is then
            // thrown below.
            if (System.currentTimeMillis() > timeOut) {
                connect.interrupt();
                XMPPException e = new XMPPException("connection timeout");
                errorRef.set(XMPPExceptionGenerator.wrap(e));
                break;
            }
            Utils.sleep(100);
        }

        if (errorRef.hasValue()) {
            XMPPException xmppException = (XMPPException)errorRef.get();
            XMPPException wrappedException = (XMPPException)XMPPExceptionGenerator.wrap(xmppException);
            listeners.presenceRemoved(wrappedException.getMessage());
            throw wrappedException;
        }
        if(connector.hasValue() && ((XMPPConnection) connector.get()).isConnected()) {
            try {
                // The email attribute is sent with the registration only when it is non-empty.
                if (email.length() != 0) {
                    Map map = new HashMap();
                    map.put("email", email);
                    ((XMPPConnection) connector.get()).getAccountManager().createAccount(username, getPassword(), map);
                } else {
                    ((XMPPConnection) connector.get()).getAccountManager().createAccount(username, getPassword());
                }
                String msg = "Account " + this + " successfully registered.";
                listeners.presenceRemoved(msg);
                accountKnownToExistOnServer = true;

                // After a successful registration the account connection is opened; the temporary
                // registration connection is closed afterwards.
                openConnection();
            } catch (XMPPException e) {
                XMPPException customException = (XMPPException) XMPPExceptionGenerator.wrap(e);
                listeners.presenceRemoved(customException.getMessage());
                throw customException;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                logger.severe(e.toString());
                listeners.presenceRemoved(e.getMessage());
                throw new XMPPException(e);
            }
            ((XMPPConnection)connector.get()).close();
        }

        listeners.presenceRemoved("Account " + getUsername() + "@" + getHost() + " created on server.");
        return true;
    }

    /** Toggles the connection state (connect if disconnected, disconnect if connected) */
    public void connectOrDisconnect() {
        if (isConnected()) {
            disconnect();
        } else {
            connect();
        }
    }

    /**
     * This method should block until the connection is successfully disconnected but then return. When it finished
     * the connectionListener should be notified of this.
     */
    public void disconnect() {
        logger.fine(connectionState.toString());
        // Only a CONNECTED account is disconnected; the state goes to DISCONNECTED even if
        // connection.disconnect throws.
        synchronized (connectionState) {
            if (connectionState.get() != ConnectionState.CONNECTED) {
                return;
            }
            connectionState.set(ConnectionState.DISCONNECTING);
        }
        try {
            listeners.onDisconnected();
            connection.disconnect();
        } finally {
            connectionState.set(ConnectionState.DISCONNECTED);
            listeners.onConnectionError();
        }
    }

    private void openConnection() throws XMPPException {
        if (connection != null) {
            connection.disconnect();
        }

        final Mutable done = new Mutable(Boolean.valueOf(false));
        // The worker thread reports through these holders while this thread polls them; done marks
        // that the attempt has ended, errorRef holds its failure and cancelled tells a
        // late-finishing worker that the caller already gave up.
        final Mutable errorRef = new Mutable();
        final Mutable cancelled = new Mutable(Boolean.valueOf(false));
        Runnable run = new Runnable() {
                public void run() {
                    try {
                        connection = new AccountConnection(JabberAccount.this, connectionListener);
                        // A connection that completes after the caller timed out is torn down here
                        // so it does not survive as a stray open connection.
                        if (((Boolean) cancelled.get()).booleanValue()) {
                            connection.disconnect();
                            connection = null;
                        }
                    } catch (XMPPException e) {
                        XMPPException faultException = XMPPExceptionGenerator.wrap(e);
                        // When a password change was pending and authentication fails with the new
                        // password, one retry is made with the previous password, restoring the
                        // new one in the finally block; this covers the case where the server
                        // still holds the old password.
                        if((faultException instanceof XMPPExceptionGenerator.AuthenticationException)
                                && oldPassword != null) {
                            String rawPassword = password;
                            password = oldPassword;
                            try {
                                connection = new AccountConnection(JabberAccount.this, connectionListener);
                            } catch (XMPPException e2) {
                                errorRef.set(XMPPExceptionGenerator.wrap(e2));
                                error("Could not connect account " + JabberAccount.this + " \n" + ((XMPPException) errorRef.get()).getMessage(), null);
                            } finally {
                                password = rawPassword;
                            }
                            // After the fallback attempt this returns without setting errorRef
                            // from the first failure, so the caller keeps polling until the
                            // fallback connection is up, until its own failure is recorded, or
                            // until the timeout.
                            return;
                        }

                        errorRef.set(faultException);
                        error("Could not connect account " + JabberAccount.this + " \n" + ((XMPPException) errorRef.get()).getMessage(), null);
                    } catch (IllegalStateException e) {
                        errorRef.set(new XMPPException(e.getMessage()));
                        error("Could not connect account " + JabberAccount.this + " \n", e);
                    } finally {
                        done.set(Boolean.valueOf(true));
                    }
                }
            };

        Thread connector = new Thread(run);
        long timeOut = System.currentTimeMillis() + AccountConnection.getConnectionTimeout();
        // With smack debugging enabled, the attempt runs on the Swing event thread instead of a
        // separate thread.
        if (XMPPConnection.DEBUG_ENABLED) {
            SwingUtilities.invokeLater(run);
        } else {
            connector.start();
        }

        logger.fine("connector started");
        // Polls every 100 ms; when the worker has finished without an error but the connection is
        // not yet connected, the loop keeps waiting until the timeout expires.
        while (connection == null || !connection.isConnected()) {
            if (((Boolean) done.get()).booleanValue()) {
                if (errorRef.hasValue()) {
                    XMPPException e = (XMPPException) errorRef.get();
                    throw e;
                }
            }
            else if (System.currentTimeMillis() > timeOut) {
                connector.interrupt();
                XMPPException e = new XMPPException("connection timeout");
                cancelled.set(Boolean.valueOf(true));
                throw XMPPExceptionGenerator.wrap(e);
            }
            Utils.sleep(100);
        }
        // Each host that has connected successfully is added to the known-hosts list kept in
        // preferences.
        Set knownHosts = getKnownHosts();
        if (!knownHosts.contains(host)) {
            knownHosts.add(host);
            setKnownHosts(knownHosts);
        }
        // Reaching this point means the login succeeded, so the account is marked as existing and
        // any remembered previous password is dropped.
        accountKnownToExistOnServer = true;
        oldPassword = null;
        // A pending email change is pushed to the server; otherwise the local email is refreshed
        // from the server's account attributes.
        if(pendingChanges != null && pendingChanges.get("email") != null) {
            if(pendingChanges != null) {
                pushPendingChanges();
            }
        } else {
            email = (String)connection.getAccountAttributes2().get("email");
        }

        final Map contacts = new HashMap();
        roster = connection.getRoster();
        roster.addRosterListener(listeners.createRosterListener(roster));

        // The presence mode stored for this username is restored and announced right after login.
        Mode newPresenceMode = Mode.fromString(Preferences.userNodeForPackage(JabberAccount.class).get(getModeKey(), ""));
        Presence presence = new Presence(Type.AVAILABLE, null, -1, newPresenceMode);
        connection.getConnection().sendPacket(presence);

        Iterator entries = roster.getEntries();
        while (entries.hasNext()) {
            RosterEntry entry = (RosterEntry) entries.next();

            String key = entry.getUser();

            // Roster entries whose user is not a valid JID are logged and skipped, so listeners
            // only ever receive valid JIDs.
            if(JabberId.isValid(key)) {
                contacts.put(key, roster.getPresence(key));
            }
            else {
                logger.severe("Invalid JID: "+key);
            }
        }

        Iterator contactNames = contacts.entrySet().iterator();
        while (contactNames.hasNext()) {
            Map.Entry key = (Map.Entry) contactNames.next();
            logger.fine(key.getKey() + ":" + key.getValue());

            listeners.presenceChanged2((String) key.getKey(), (Presence) key.getValue());
        }
    }

    private String getModeKey() {
        return getUsername() + "_mode";
    }

    /**
     * @return document download manager for receiving files
     */
    public DocumentDownloadManager getDownloadManager() {
        return connection.getDocumentDownloadManager();
    }

    public Writer getSendFileWriter(String fileName, long length, String to, String explain) throws XMPPException {
        return connection.sendFile2(fileName, length, to, explain);
    }

    public void error(String message, Exception e) {
        if(e instanceof XMPPException) {
            XMPPException xmppException = (XMPPException)e;
            XMPPError error = xmppException.getXMPPError();
            if (error != null) {
                message = message + " " + error;
            }

            message = message + ": " + xmppException.getMessage();
        }
        else if (e != null && e.getMessage() != null) {
            message = message + ": " + e.getMessage();
        }

        listeners.presenceRemoved(message);
    }

    /**
     * @return the connection to the server, can be null if there is no connection (or it has been terminated)
     */
    public XMPPConnection getConnection() {
        return connection.getConnection();
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    /**
     * @return the string representing the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the password string
     */
    public String getPassword() {
        return PasswordHelper.decode(password);
    }

    public String getEmail() {
        return email;
    }

    /**
     * @return the port (sometimes 5222)
     */
    public int getPort() {
        return port;
    }

    public Roster getRoster() {
        return roster;
    }

    public String getService() {
        return service;
    }

    /**
     * @return the account name
     */
    public String getName() {
        return name;
    }

    private boolean hasName() {
        return name != null && !name.equals("");
    }

    public String getUsername() {
        return username;
    }

    public boolean accountKnownToExistOnServer() {
        return accountKnownToExistOnServer;
    }

    private void assignFields(String username, String password, String email, String host, String service, int port,
                              String name, boolean autoConnect, boolean accountKnownToExistOnServer,
                              boolean useSocksProxy, String socksProxyHost, int socksProxyPort) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.host = host;
        this.service = service;
        this.port = port;
        this.name = name;
        this.autoConnect = autoConnect;
        this.accountKnownToExistOnServer = accountKnownToExistOnServer;
        this.useSocksProxy = useSocksProxy;
        this.socksProxyHost = socksProxyHost;
        this.socksProxyPort = socksProxyPort;
        presenceMode = Mode.fromString(Preferences.userNodeForPackage(JabberAccount.class).get(getModeKey(), ""));
    }

    public boolean isConnected() {
        return connectionState.get() == ConnectionState.CONNECTED;
    }

    public void load(Preferences prefs) {
        assignFields(prefs.get("username", ""),
                        prefs.get("password", ""),
                        prefs.get("email", ""),
                        prefs.get("host", ""),
                        prefs.get("service", ""),
                        prefs.getInt("port", DEFAULT_PORT),
                        prefs.get("accountname", ""),
                        prefs.getBoolean("autoconnect", false),
                        prefs.getBoolean("accountKnownToExistOnServer", false),
                        prefs.getBoolean("useSocksProxy", false),
                        prefs.get("socksProxyHost", ""),
                        prefs.getInt("socksProxyPort", DEFAULT_SOCKS_PORT));

        // An empty stored oldPassword means there is none, and oldPassword is then left unchanged.
        String rPassword = prefs.get("oldPassword", "");
        if(!rPassword.equals("")) {
            oldPassword = rPassword;
        }
    }

    public boolean removeContact(RosterEntry rosterEntry) {
        logger.fine(rosterEntry.getUser());
        String name = rosterEntry.getName() == null ? rosterEntry.getUser() : rosterEntry.getName();

        if (!Dialogs.showConfirmDialog("Remove " + name + "?", "Remove Contact", 3)) {
            return false;
        }
        boolean rc;
        try {
            roster.removeEntry(rosterEntry);
            rc = true;
        } catch (XMPPException e) {
            logger.severe(e.toString());
            rc = false;
        } catch (IllegalStateException e) {
            logger.severe(e.toString());
            rc = false;
        }
        return rc;
    }

    public void resetConnection() {
        logger.warning(getUsername() + " has reset");
        disconnect();
        connect();
    }

    public void save(Preferences prefs) throws BackingStoreException {
        logger.fine("Saving "+this+" to "+prefs);

        // The node is cleared first so that keys left from an earlier save, such as an oldPassword
        // that has since been dropped, do not remain.
        prefs.clear();
        prefs.put("username", username);
        prefs.put("password", password);
        if(oldPassword != null) {
            prefs.put("oldPassword", oldPassword);
        }

        if(email != null) {
            prefs.put("email", email);
        }
        prefs.put("host", host);
        prefs.put("service", service);
        prefs.putInt("port", port);
        prefs.put("accountname", name);
        prefs.putBoolean("autoconnect", autoConnect);

        prefs.putBoolean("accountKnownToExistOnServer", accountKnownToExistOnServer);

        prefs.putBoolean("useSocksProxy", useSocksProxy);
        if(socksProxyHost == null) {
            socksProxyHost = "";
        }
        prefs.put("socksProxyHost", socksProxyHost);
        prefs.putInt("socksProxyPort", socksProxyPort);

        prefs.flush();
    }

    /**
     * This sets the new values passed in to the settings for this JabberAccount.
     * It may not equal the passed in value if the jabber account is not able to change property x synchronously,
     * e.g. if you have no internet connection
     * @param newData this should be an edited copy of this account, i.e. new values
     * @return a user readable explanation of why the data could not be set, or null if the data was set successfully
     */
    public String setData(JabberAccount newData) {

        // Email and password changes are queued in pendingChanges and sent to the server once the
        // account is connected.
        if((this.email != null && !this.email.equals(newData.getEmail()))) {
            if(pendingChanges == null) {
                pendingChanges = new HashMap();
            }
            pendingChanges.put("email", newData.getEmail());
        }

        if(!this.getPassword().equals(newData.getPassword())) {
            // Only the first previous password is kept, so after several edits made before
            // reconnecting, the fallback still uses the password the server last accepted.
            if(oldPassword == null) {
                oldPassword = this.password;
            }
            if(pendingChanges == null) {
                pendingChanges = new HashMap();
            }
            // A pending password is stored encoded; pushPendingChanges decodes it before sending.
            pendingChanges.put("password", PasswordHelper.encode(newData.getPassword()));
        }
        else {
            oldPassword = null;
        }

        if(isConnected()) {
            pushPendingChanges();
        }

        // Connection settings differ (equals compares only username, host, service and port):
        // while connected, the new account is registered on the server and connected to, and the
        // old account is then deleted.
        if(!this.equals(newData) && isConnected()) {
            // connection settings have changed (host, port, username)
            String oldUsername = this.username;
            String oldHost = this.host;
            String oldService = this.service;
            int oldPort = this.port;
            String oldPassword = this.password;

            disconnect();
            assignFields(newData.username, PasswordHelper.encode(newData.getPassword()), newData.email, newData.host,
                    newData.service, newData.port, newData.name, newData.autoConnect, false, newData.useSocksProxy,
                    newData.socksProxyHost, newData.socksProxyPort);
            try {
                try {
                    createAccountOnServer();
                } catch(XMPPExceptionGenerator.AccountAlreadyExistsException ignore) {
                    // ignore
                }
                openConnection();
            } catch (XMPPException e) {
                // assign old settings again (and attempt to reconnect)
                this.username = oldUsername;
                this.host = oldHost;
                this.service = oldService;
                this.port = oldPort;
                this.connect();
                XMPPException wrapped = (XMPPException)XMPPExceptionGenerator.wrap(e);
                return wrapped.getMessage();
            } finally {
                updateConnectionState();
            }
            try {
                // attempt to delete old account but don't care if it works or not
                deleteAccount2(oldUsername, oldPassword, oldHost, oldPort, oldService);
            }
            catch (XMPPException e) {
                // do nothing on error
            }
        } else {
            assignFields(newData.username, PasswordHelper.encode(newData.getPassword()), newData.email, newData.host,
                    newData.service, newData.port, newData.name, newData.autoConnect, newData.accountKnownToExistOnServer,
                    newData.useSocksProxy, newData.socksProxyHost, newData.socksProxyPort);
            // When not connected, or when the connection settings are unchanged, the values are
            // copied without touching the server.
            listeners.onRosterLoaded();
        }
        return null;
    }

    private static void deleteAccount2(String username, String password, String host, int port, String service) throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, service);
        XMPPConnection con = new XMPPConnection(config);
        con.login(username, PasswordHelper.decode(password));
        con.getAccountManager().deleteAccount();
    }

    /**
     * @return true if this jid has the same username and host as this JabberAccount.
     */
    public static boolean fromSameAccount(String jidOne, String jidTwo) {
        int index;
        // The resource after '/' is ignored and the comparison is case-insensitive, for example
        // "Bob@Host/home" matches "bob@host".
        if ((index = jidOne.indexOf('/')) != -1) {
            jidOne = jidOne.substring(0, index);
        }

        if ((index = jidTwo.indexOf('/')) != -1) {
            jidTwo = jidTwo.substring(0, index);
        }
        return jidOne.equalsIgnoreCase(jidTwo);
    }

    /**
     * @param jid
     * @return true if this jabberID is from the same account as this JabberAccount.
     */
    public boolean jidIsEqualTo(String jid) {
        return fromSameAccount(getUsername() + "@" + getHost(), jid);
    }

    /**
     * Takes another JabberAccount and returns a list of the changes for this JabberAccount needed to make it the same
     * as {@param account}. The changes are only considered for 'offline changes'.
     *
     * @param account JabberAccount to compare to
     * @return list of strings, one for each change
     */
    public List getOfflineChanges(JabberAccount account) {
        List l = new ArrayList();
        if (!username.equals(account.username)) {
            l.add("username");
        }
        if (!host.equals(account.host)) {
            l.add("server");
        }
        if (!service.equals(account.service)) {
            l.add("jabber service name");
        }
        if (port != account.port) {
            l.add("port number");
        }
        return l;
    }

    /**
     * @return true if all the required fields are the same between the two JabberAccounts
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof JabberAccount)) {
            return false;
        }

        JabberAccount other = (JabberAccount) obj;

        return username.equals(other.username) &&
                host.equals(other.host) &&
                service.equals(other.service) &&
                port == other.port;
    }

    /**
     * Uses username, host and port, all of which equals also compares, so equal accounts get the
     * same hash; service is compared in equals but left out here.
     */
    public int hashCode() {
        int result = getUsername().hashCode();
        result = 23 * result + getHost().hashCode();
        result = 23 * result + getPort();
        return result;
    }

    private String buildDisplayJid() {
        String result = username;
        String host = getHost();
        Integer port = getPort();
        // The host is shown only when the host or the port differs from the defaults, and the port
        // only when it is not 5222, for example "bob@other:5223" or "bob" alone.
        if(!host.equals(DEFAULT_HOST) || port.intValue() != DEFAULT_PORT) {
            result += "@" + host;
            if(port.intValue() != DEFAULT_PORT) {
                result += ":" + port;
            }
        }
        return result;
    }

    /**
     * @return the jid of the account that a user can give to another user to send jabber messages to this account
     */
    public String toString() {
        return hasName() ? getName() : buildDisplayJid();
    }

    public void setCreateAccountInitially(boolean createAccountInitially) {
        this.createAccountInitially = createAccountInitially;
    }

    public boolean isCreateAccountInitially() {
        return createAccountInitially;
    }

    private void pushPendingChanges() {
        if(pendingChanges == null) {
            return;
        }
        if(!connection.isConnected()) {
            return;
        }

        // The pending values overwrite the server's current attributes, and the whole map is
        // written back; the queue is cleared before the write is made.
        Map oldAttributes = connection.getAccountAttributes2();
        String passwordChange = (String) pendingChanges.get("password");
        if(passwordChange != null) {
            pendingChanges.put("password", PasswordHelper.decode(passwordChange));
        }
        oldAttributes.putAll(pendingChanges);
        pendingChanges = null;
        connection.setAccountAttributes(oldAttributes);
        if(passwordChange != null) {
            Dialogs.showMessageDialog(null, "Your password has been updated on the server", "Password Updated", 1);
        }
    }

    public boolean useSocksProxy() {
        return useSocksProxy;
    }

    public String getSocksProxyHost() {
        return socksProxyHost;
    }

    public int getSocksProxyPort() {
        return socksProxyPort;
    }

    public static void setKnownHosts(Set knownHosts) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = knownHosts.iterator(); it.hasNext();) {
            String knownHost = (String) it.next();
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(knownHost);
        }
        hostPreferences.put("HOSTS", sb.toString());
    }

    public static Set getKnownHosts() {
        // Hosts are stored joined by single spaces; an empty stored value gives an empty set
        // rather than a set holding "".
        String[] hosts = hostPreferences.get("HOSTS", "").split(Pattern.quote(" "));
        if (hosts.length == 1 && hosts[0].equals("")) {
            return new HashSet();
        }
        return new HashSet(Arrays.asList(hosts));
    }
}
