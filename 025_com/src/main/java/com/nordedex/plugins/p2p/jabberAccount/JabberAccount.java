/*
 * Holds one XMPP account's settings and runs its connection lifecycle through Smack. Settings come
 * either from a Preferences node, where the password is already PasswordHelper-encrypted, or from
 * plain constructor arguments; saveAccount writes them back to a child node. connect, disconnect
 * and applyAccountChanges move a shared atomic ConnectionState between its four values.
 * connectExisting and register do the blocking Smack work on a helper thread while the caller
 * polls every 100 ms until success, an error or a deadline. The composite notifier reports each
 * stage to listeners, and email or password edits wait in pendingChanges until a connected account
 * pushes them to the server.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.utilities.PasswordHelper;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

import unnamed.AccountListener;
import unnamed.CompositeAccountListener;

public final class JabberAccount {

    /**
     * The two transitional values block re-entry: connect proceeds only from DISCONNECTED, and
     * disconnect proceeds only from CONNECTED.
     */
    private enum ConnectionState {
        CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING
    }

    private static final Logger logger = Logger.getLogger(JabberAccount.class.getName());

    /**
     * Fan-out point for every AccountListener callback; listeners registered through addListener
     * receive connection, login, roster, presence and status-message events.
     */
    private final CompositeAccountListener notifier = new CompositeAccountListener();
    /**
     * connect and disconnect synchronize on this object so that their check-and-set into a
     * transitional state is atomic; updateConnectionState and the finally block of disconnect
     * write it without the lock.
     */
    private final AtomicReference<ConnectionState> connectionState = new AtomicReference<ConnectionState>(ConnectionState.DISCONNECTED);
    /**
     * True once the server is known to hold the account. register sets it after creating the
     * account and connectExisting sets it after a login; connect uses it to decide whether to
     * offer registration or show a dialog after a failure.
     */
    public boolean registered;

    private String username;
    /**
     * Holds the encrypted form. getPassword decrypts it on every call, and saveAccount stores it
     * unchanged.
     */
    private String password;
    private String email;
    private String host;
    /**
     * When empty, getJid and buildJid use host in its place as the server part of the JID.
     */
    private String service;
    /**
     * 5222 is also the default used when reading preferences and the port that buildJid leaves out
     * of the identifier.
     */
    private int port = 5222;
    /**
     * When non-empty, toString returns this instead of the built identifier.
     */
    private String accountName;
    private boolean autoConnect;

    private JabberConnection connection = null;
    private Roster roster = null;

    /**
     * Server attribute updates queued by applyAccountChanges under the keys "email" and
     * "password", with the password stored encrypted. pushPendingChanges merges them into the
     * server attributes and resets the map to null, so null means nothing is waiting.
     */
    private Map<String, String> pendingChanges;
    /**
     * Encrypted previous password, kept while a password change has not yet been confirmed by a
     * login. saveAccount persists it, and a successful connectExisting clears it.
     */
    private String oldPassword;

    private boolean autoReconnect = true;

    /**
     * Parent Preferences node taken from the configuration; handleFailedPasswordChange saves the
     * account under it.
     */
    private Preferences preferences;

    /**
     * Cached presence mode, also persisted in the package preferences node under getPresenceKey().
     */
    private Presence.Mode presenceMode;

    // Packet reply timeout of 10 seconds for all Smack connections
    static {
        // Runs once when the class loads, so the timeout applies to every connection opened later,
        // including the ones made in register and deleteAccount2.
        SmackConfiguration.setPacketReplyTimeout(10 * 1000);
    }

    Presence.Mode getPresenceMode() {
        return presenceMode;
    }

    /**
     * The mode is stored in memory and in the package preferences node keyed by username, so
     * connectExisting can restore it after the next login. An available presence carrying the mode
     * is sent right away only while the account is CONNECTED.
     */
    void setPresenceMode(Presence.Mode presenceMode) {
        this.presenceMode = presenceMode;
        Preferences.userNodeForPackage(JabberAccount.class).put(getPresenceKey(), presenceMode.toString());
        if (isConnected2()) {
            getXmppConnection().sendPacket(new Presence(Presence.Type.AVAILABLE, null, -1, presenceMode));
        }
    }

    /**
     * The stored password is passed through unchanged because it was saved encrypted; the other
     * constructor encrypts a plain value instead. An empty stored oldPassword is treated as absent
     * and leaves the field null.
     */
    public JabberAccount(Preferences parentNode, Preferences node) {
        applyConfiguration(
                node.get("username", ""),
                node.get("password", ""),
                node.get("email", ""),
                node.get("host", ""),
                node.get("service", ""),
                node.getInt("port", 5222),
                node.get("accountname", ""),
                node.getBoolean("autoconnect", false),
                node.getBoolean("accountKnownToExistOnServer", false),
                parentNode
        );

        String oldPw = node.get("oldPassword", "");
        if (!oldPw.equals("")) {
            oldPassword = oldPw;
        }
    }

    /**
     * The plain password is encrypted before it is stored, so getPassword later returns the same
     * text that was passed in.
     */
    public JabberAccount(String username, String password, String email, String host,
                         String service, int port, String accountName, boolean autoConnect,
                         boolean accountKnownToServer, Preferences parentNode) {
        this.applyConfiguration(username, PasswordHelper.encrypt(password), email, host, service, port,
                accountName, autoConnect, accountKnownToServer, parentNode);
    }

    /**
     * Adds a contact to the roster. The account's own JID is never added.
     *
     * @param jid  the contact's JID
     * @param name the name shown for the contact
     * @return true if the entry was created, false if not.
     */
    public boolean addContact(String jid, String name) {
        logger.fine(jid);
        // roster is only set by connectExisting, so no contact can be added before the first
        // successful login.
        if (roster == null) {
            return false;
        }
        // The comparison ignores case and any "/resource" suffix, and it builds the account side
        // from username@host rather than the service name.
        if (isSameAccountJid(jid)) {
            return false;
        }
        try {
            roster.createEntry(jid, name, null);
            return true;
        } catch (XMPPException e) {
            // Both failure types are logged and the method falls through to return false.
            logger.severe(e.toString());
        } catch (IllegalStateException e) {
            logger.severe(e.toString());
        }
        return false;
    }

    /**
     * @return username@server, where the server is the service name or the host if no service is set
     */
    public String getJid() {
        // Example: username "u", host "h" and service "" give "u@h"; with service "s" the result
        // is "u@s".
        return username + "@" + ("".equals(service) ? host : service);
    }

    public void addListener(AccountListener listener) {
        logger.fine(listener.toString());
        notifier.addListener(listener);
    }

    public void removeListener(AccountListener listener) {
        notifier.removeListener(listener);
    }

    public PacketSender getPacketSender() {
        // Delegates to the current JabberConnection. connection stays null until connectExisting
        // has assigned it, so this needs a prior connect.
        return connection.getFileTransferService();
    }

    public Writer openTransferWriter(String destinationId, long length, String description, String id) throws XMPPException {
        // Uses the same connection field as getPacketSender and passes every argument straight
        // through to the connection's send call.
        return connection.sendFile2(destinationId, length, description, id);
    }

    /**
     * Builds a single message and hands it to listeners through resourceUnavailable. For an
     * XMPPException it appends the XMPP error when one exists and then the exception message. For
     * any other exception it appends only a non-null message, and a null exception leaves the text
     * as given. Example: "Upload failed" plus an XMPPException with message "timeout" and no XMPP
     * error becomes "Upload failed: timeout".
     */
    public void reportError(String ioErrorMsg, Exception exception) {
        if (exception instanceof XMPPException) {
            XMPPException xmppException = (XMPPException) exception;
            XMPPError xmppError = xmppException.getXMPPError();
            if (xmppError != null) {
                ioErrorMsg += " " + xmppError;
            }
            ioErrorMsg += ": " + xmppException.getMessage();
        } else if (exception != null && exception.getMessage() != null) {
            ioErrorMsg += ": " + exception.getMessage();
        }
        this.notifier.resourceUnavailable(ioErrorMsg);
    }

    /**
     * Get the connection to the Jabber server on this account.
     *
     * @return the connection to the Jabber server
     */
    public XMPPConnection getXmppConnection() {
        // Like getPacketSender, this dereferences connection and so needs a completed
        // connectExisting.
        return connection.getConnection();
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return PasswordHelper.decrypt(password);
    }

    public String getEmail() {
        return email;
    }

    public int getPort() {
        return port;
    }

    public Roster getRoster() {
        return roster;
    }

    public String getService() {
        return service;
    }

    public String getAccountName() {
        return accountName;
    }

    private boolean hasAccountName() {
        // Null and empty both count as having no account name.
        return accountName != null && !accountName.equals("");
    }

    public String getUsername() {
        return username;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    /**
     * Shared by both constructors and by applyAccountChanges; it overwrites every setting, and
     * password must already be encrypted. The presence mode is re-read using the new username, so
     * a change of username switches to that user's saved mode (null when none was saved).
     */
    private void applyConfiguration(String username, String password, String email, String host,
                                    String service, int port, String accountName, boolean autoConnect,
                                    boolean accountKnownToExistOnServer, Preferences parentNode) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.host = host;
        this.service = service;
        this.port = port;
        this.accountName = accountName;
        this.autoConnect = autoConnect;
        this.registered = accountKnownToExistOnServer;
        this.preferences = parentNode;
        presenceMode = Presence.Mode.fromString(Preferences.userNodeForPackage(JabberAccount.class).get(getPresenceKey(), ""));
    }

    /**
     * Has a connection to the server been successfully established for this
     * account?
     *
     * @return true if the account is connected, false if not.
     */
    public boolean isConnected2() {
        // Only CONNECTED counts; CONNECTING and DISCONNECTING both report false.
        return this.connectionState.get() == ConnectionState.CONNECTED;
    }

    /**
     * Removes the specified JID from the roster after first alerting the user
     * that they are about to do so.
     *
     * @param entry the contact to be deleted from the roster.
     * @return true if the entry was removed from the roster, false if not.
     */
    public boolean removeContact(RosterEntry entry) {
        logger.fine(entry.getUser());
        // The prompt shows the entry's name, or its JID when no name is set.
        String entryString = (entry.getName() == null) ? entry.getUser() : entry.getName();
        // Cancelling the dialog returns false and leaves the roster untouched.
        if (!Dialogs.showOkCancelDialog("Remove " + entryString + "?", "Remove Contact", null, Dialogs.DialogIcon.QUESTION)) {
            return false;
        }

        try {
            // roster is assigned by connectExisting, so this needs an earlier login.
            this.roster.removeEntry(entry);
            return true;
        } catch (XMPPException e) {
            logger.severe(e.toString());
        } catch (IllegalStateException e) {
            logger.severe(e.toString());
        }
        return false;
    }

    /**
     * disconnect returns early unless the state is CONNECTED, and connect returns early unless it
     * is DISCONNECTED. On an account that is connecting or disconnecting, a step therefore does
     * nothing.
     */
    public void resetConnection() {
        logger.warning(this.getUsername() + " has reset");
        this.disconnect();
        this.connect();
    }

    /**
     * The node name comes from username, host and port, so after any of these change the account
     * is written to a different node, and this method does not touch the earlier one. clear()
     * drops keys from earlier saves, so an email or oldPassword that is now null is not left
     * behind. flush forces the write and may throw BackingStoreException.
     */
    public void saveAccount(Preferences parentNode) throws BackingStoreException {
        Preferences node = getAccountPreferences(parentNode);
        logger.fine("Saving " + this + " to " + node);
        node.clear();
        node.put("username", username);
        node.put("password", password);
        if (oldPassword != null) {
            node.put("oldPassword", oldPassword);
        }
        if (email != null) {
            node.put("email", email);
        }
        node.put("host", host);
        node.put("service", service);
        node.putInt("port", port);
        node.put("accountname", accountName);
        node.putBoolean("autoconnect", autoConnect);
        node.putBoolean("accountKnownToExistOnServer", registered);
        node.flush();
    }

    /**
     * Returns null on success, or an error message. Email and password differences are queued in
     * pendingChanges and pushed at once if connected. When the identity (username, host, service,
     * port) is unchanged, or the account is offline, the new settings are just applied. Otherwise
     * the method disconnects, registers the new identity (an account that already exists is
     * accepted), logs into it, and on success deletes the old server account with the saved
     * credentials.
     */
    public String applyAccountChanges(JabberAccount newAccount) {
        // A null current email skips queueing here; applyConfiguration below still copies the new
        // email.
        if (this.email != null && !this.email.equals(newAccount.getEmail())) {
            if (this.pendingChanges == null) {
                this.pendingChanges = new HashMap<String, String>();
            }
            this.pendingChanges.put("email", newAccount.getEmail());
        }
        // Passwords are compared in plain text, after both sides are decrypted.
        if (!getPassword().equals(newAccount.getPassword())) {
            if (this.oldPassword == null) {
                // Only the first unconfirmed change records the previous password, so repeated
                // edits before a login still fall back to the last password that was in use before
                // the edits.
                this.oldPassword = this.password;
            }
            if (this.pendingChanges == null) {
                this.pendingChanges = new HashMap<String, String>();
            }
            this.pendingChanges.put("password", PasswordHelper.encrypt(newAccount.getPassword()));
        }
        else {
            // An unchanged password drops any recorded previous password, so connectExisting has
            // no older credential to fall back on.
            this.oldPassword = null;
        }

        if (this.isConnected2()) {
            this.pushPendingChanges();
        }

        //if the account identity has not changed or we are offline, just apply the new settings
        if (this.equals(newAccount) || !isConnected2()) {
            // The password is re-encrypted from newAccount's decrypted value because
            // applyConfiguration expects the encrypted form.
            applyConfiguration(
                    newAccount.username,
                    PasswordHelper.encrypt(newAccount.getPassword()),
                    newAccount.email,
                    newAccount.host,
                    newAccount.service,
                    newAccount.port,
                    newAccount.accountName,
                    newAccount.autoConnect,
                    newAccount.registered,
                    newAccount.preferences
            );

            // Listeners are told reconnected on this path even though no new connection was made.
            notifier.reconnected();
            return null;
        }

        // The previous identity and encrypted password are captured before applyConfiguration
        // overwrites them; they are used to roll back on failure and to delete the old account
        // afterwards.
        String oldUsername = username;
        String oldHost = host;
        String oldService = service;
        int oldPort = port;
        String oldPassword = password;

        // registered is forced to false below because the new identity is not yet known to exist
        // on the server.
        this.disconnect();
        applyConfiguration(
                newAccount.username,
                PasswordHelper.encrypt(newAccount.getPassword()),
                newAccount.email,
                newAccount.host,
                newAccount.service,
                newAccount.port,
                newAccount.accountName,
                newAccount.autoConnect,
                false, // registered
                newAccount.preferences
        );

        try {
            try {
                // An AccountAlreadyExistsException from register is swallowed, so an account that
                // already exists under the new identity is simply logged into.
                this.register();
            } catch (ConnectionErrors.AccountAlreadyExistsException e) {
                //continue
            }
            this.connectExisting();
        } catch (XMPPException e) {
            // Reapply previous config
            username = oldUsername;
            host = oldHost;
            service = oldService;
            port = oldPort;

            // The previous username, host, service and port are restored before connect is called,
            // so the reconnect targets the old server account.
            connect();
            // The translated exception's message is returned to the caller as the error text.
            XMPPException error = ConnectionErrors.translate(e);
            return error.getMessage();

        } finally {
            // Runs on both the success and the rollback path, so the state is recomputed from
            // whatever connection now exists.
            updateConnectionState();
        }

        //Delete the old account
        try {
            // Deletion logs in on a fresh connection with the old credentials; any failure is
            // ignored and the method still returns null.
            deleteAccount2(oldUsername, oldPassword, oldHost, oldPort, oldService);
        } catch (XMPPException e) {
            // ignore - no user feedback
        }

        return null;
    }

    private Preferences getAccountPreferences(Preferences parentNode) {
        // Example: username "u", host "h" and port 5222 give the child node "u_h_5222".
        return parentNode.node(this.getUsername() + "_" + this.getHost() + "_" + this.getPort());
    }

    /**
     * Opens its own connection to the old server, logs in with the decrypted password and asks the
     * server to delete that account; any Smack failure propagates to the caller.
     */
    private static void deleteAccount2(String username, String encryptedPassword, String host, int port, String service) throws XMPPException {
        ConnectionConfiguration conf = new ConnectionConfiguration(host, port, service);
        XMPPConnection c = new XMPPConnection(conf);
        c.login(username, PasswordHelper.decrypt(encryptedPassword));
        AccountManager accountManager = c.getAccountManager();
        accountManager.deleteAccount();
    }

    /**
     * Compares bare JIDs: each string is cut at its first '/' and the rest is compared ignoring
     * case. Example: "U@H/Home" and "u@h" are equal. A null argument throws NullPointerException
     * at indexOf.
     */
    public static boolean equalsIgnoringResource(String jid1, String jid2) {
        int slashIndex = jid1.indexOf('/');
        if (slashIndex != -1) {
            jid1 = jid1.substring(0, slashIndex);
        }
        slashIndex = jid2.indexOf('/');
        if (slashIndex != -1) {
            jid2 = jid2.substring(0, slashIndex);
        }
        return jid1.equalsIgnoreCase(jid2);
    }

    public boolean isSameAccountJid(String jid) {
        return equalsIgnoringResource(getUsername() + "@" + getHost(), jid);
    }

    /**
     * Compare two Jabber Accounts to find what properties have been changed.
     *
     * @param compareTo The jabber account to compare with
     * @return a list of friendly names describing the properties that have changed in this account compared to compareTo.
     */
    public List<String> getChangedFields(JabberAccount compareTo) {
        // Only the four identity fields are compared, and the names added are fixed display
        // strings. Email, password, account name and auto-connect are never reported.
        List<String> changedFields = new ArrayList<String>();

        if (!this.username.equals(compareTo.username)) {
            changedFields.add("username");
        }

        if (!this.host.equals(compareTo.host)) {
            changedFields.add("server");
        }

        if (!this.service.equals(compareTo.service)) {
            changedFields.add("jabber service name");
        }

        if (this.port != compareTo.port) {
            changedFields.add("port number");
        }

        return changedFields;
    }

    /**
     * Two accounts are equal when their username, host, service and port are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false.
        if (!(obj instanceof JabberAccount)) {
            return false;
        }
        JabberAccount account = ((JabberAccount) obj);
        // These are the same four fields that getChangedFields checks, so with non-null fields
        // equals is true exactly when that list would be empty.
        return this.username.equals(account.username) && this.host.equals(account.host) &&
                this.service.equals(account.service) && this.port == account.port;
    }

    @Override
    public int hashCode() {
        // These values all reflect the value of equals()
        int res = 0;
        // Accounts that are equal share username, host and port, so they get the same hash even
        // though service is not mixed in.
        res = 23 * res + getUsername().hashCode();
        res = 23 * res + getHost().hashCode();
        res = 23 * res + getPort();
        return res;
    }

    /**
     * Attempt to connect to the given server with the given credentials.  Upon failure, shows a dialog with
     * details of the error to the user
     */
    public void connect() {
        // The lock makes the check-then-set atomic, so two concurrent callers cannot both start
        // connecting. Any state other than DISCONNECTED means a connection is already in progress
        // or made.
        synchronized (connectionState) {
            if (connectionState.get() != ConnectionState.DISCONNECTED) {
                return;
            }
            connectionState.set(ConnectionState.CONNECTING);
        }

        try {
            // Listeners hear connected before the login is attempted.
            notifier.connected();
            connectExisting();

        } catch (ConnectionErrors.AuthenticationException e) {
            logger.fine(e.toString());
            // On an authentication failure for an account not yet known to the server, the user is
            // offered registration. A registered account only logs the failure here.
            if (!registered) {
                StringBuilder message = new StringBuilder();
                message.append("Server did not allow the account ").append(username).append(" to connect.\n");
                if (e.getMessage() != null) {
                    message.append(e.getMessage()).append("\n");
                }
                message.append("Attempt to register this account with the server?");
                if (Dialogs.YES.equals(Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO, "Connection Failed", null, Dialogs.DialogIcon.INFORMATION), message.toString()))) {
                    try {
                        // On success register also logs in through connectExisting, so the finally
                        // block below sees the new connection.
                        register();
                    } catch (XMPPException xmppException) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Account Error", null, Dialogs.DialogIcon.ERROR), xmppException.getMessage());
                    }
                }
            }
            
        } catch (ConnectionErrors.ConnectionException e) {
            logger.fine(e.toString());
            // Connection errors are shown to the user only for accounts that are not yet
            // registered.
            if (!registered) {
                String message = "";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Connection Failed", null, Dialogs.DialogIcon.ERROR), message);
            }   
        } catch (XMPPException e) {
            // Any other XMPP failure always gets a dialog, and the word "new" marks an account
            // that is not yet registered.
            logger.fine(e.toString());
            StringBuilder message = new StringBuilder();
            message.append("Server did not allow the ");
            if(!registered) {
                message.append("new ");
            }
            message.append("account ").append(username).append(" to connect.\n");
            if (e.getMessage() != null) {
                message.append(e.getMessage());
            }
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Connection Failed", null, Dialogs.DialogIcon.ERROR), message.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } finally {
            // Whatever happened above, this recomputes the state from the actual connection, which
            // is what moves it out of CONNECTING.
            updateConnectionState();
        }
    }

    /**
     * Derives the state from the live connection. On success it also starts reconnectTimer if it
     * is not already running and reports loggedIn; otherwise it reports reconnecting.
     */
    private void updateConnectionState() {
        if (connection != null && connection.isConnected()) {
            connectionState.set(ConnectionState.CONNECTED);
            if (!reconnectTimer.isRunning()) {
                reconnectTimer.start();
            }
            notifier.loggedIn();
        } else {
            connectionState.set(ConnectionState.DISCONNECTED);
            notifier.reconnecting();
        }
    }

    /**
     * Register the account with the configured server using the current user/password combination
     *
     * @return true if the account is properly registered.  Failure will have thrown an exception.
     * @throws XMPPException thrown if the account details are incorrect or registration is not possible due to
     *                       other network difficulties.
     */
    public boolean register() throws XMPPException {
        // resourceUnavailable serves here as the channel for progress and status messages.
        notifier.resourceUnavailable("Registering account " + this + " on server...");

        // The atomic references hand the connection or the error from the helper thread to this
        // polling thread.
        final AtomicReference<XMPPConnection> conn = new AtomicReference<XMPPConnection>();
        final AtomicReference<XMPPException> exception = new AtomicReference<XMPPException>();
        final ConnectionConfiguration configuration = new ConnectionConfiguration(host, port, service);

        long timeoutTime = System.currentTimeMillis() + 20000; // 20 second timeout
        final AtomicBoolean isThreadFinished = new AtomicBoolean(false);

        // Constructing an XMPPConnection may block or throw, so it runs on a helper thread while
        // the loop below enforces the 20-second deadline.
        Thread connector = new Thread("Newly created JabberAccount connector") {
            @Override
            public void run() {
                try {
                    conn.set(new XMPPConnection(configuration));
                } catch (XMPPException e) {
                    exception.set(e);
                } finally {
                    isThreadFinished.set(true);
                }
            }
        };

        startThread(connector);
        logger.fine("connector started");

        // Keeps polling while there is no connected connection and the helper has not finished
        // with an error. A helper that ends with neither an error nor a connected connection keeps
        // the loop going until the deadline.
        while ((conn.get() == null || !conn.get().isConnected()) && !(isThreadFinished.get() && exception.get() != null)) {
            // On timeout the helper is interrupted and a translated timeout error is recorded, and
            // the check below then throws it.
            if (System.currentTimeMillis() > timeoutTime) {
                connector.interrupt();
                //Just fake it
                XMPPException xmppException = new XMPPException("connection timeout");
                exception.set(ConnectionErrors.translate(xmppException));
                break;
            }
            ThreadUtilities.sleep(100);
        }

        if (exception.get() != null) {
            // Each error passes through ConnectionErrors.translate, is reported to listeners and
            // is then thrown.
            XMPPException thrown = ConnectionErrors.translate(exception.get());
            notifier.resourceUnavailable(thrown.getMessage());
            throw thrown;
        }

        if (conn.get() != null && conn.get().isConnected()) {

            try {
                // A non-empty email is sent as an "email" attribute when the account is created;
                // otherwise only the name and password are sent.
                if (this.email.length() != 0) {
                    Map<String, String> attribs = new HashMap<String, String>();
                    attribs.put("email", this.email);
                    conn.get().getAccountManager().createAccount(username, getPassword(), attribs);
                } else {
                    conn.get().getAccountManager().createAccount(username, getPassword());
                }
                String msg = "Account " + this + " successfully registered.";
                notifier.resourceUnavailable(msg);
                // Set before the login below so the account counts as registered as soon as the
                // server has created it.
                this.registered = true;

                // need to login for pushPendingChanges() to work
                this.connectExisting();

            } catch (XMPPException e) {
                XMPPException thrown = ConnectionErrors.translate(e);
                notifier.resourceUnavailable(thrown.getMessage());
                throw thrown;

            } catch (IllegalStateException e) {
                e.printStackTrace();
                logger.severe(e.toString());
                notifier.resourceUnavailable(e.getMessage());
                throw new XMPPException(e);
            }
            // The registration connection is closed only after the login on the account's own
            // connection succeeds; the exception paths above skip this.
            conn.get().close();
        }

        notifier.resourceUnavailable("Account " + this.getUsername() + "@" +
                this.getHost() + " created on server.");

        return true;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean getAutoReconnect() {
        return this.autoReconnect;
    }

    /**
     * Any state other than CONNECTED, including CONNECTING, leads to connect, which returns at
     * once unless the state is DISCONNECTED.
     */
    public void toggleConnection() {
        if (this.isConnected2()) {
            this.disconnect();
        } else {
            this.connect();
        }
    }

    /**
     * Only CONNECTED proceeds, and under the lock the state moves to DISCONNECTING so a second
     * caller returns. The finally block sets DISCONNECTED and reports loggedOut even if the
     * disconnect throws.
     */
    public void disconnect() {
        logger.fine(connectionState.toString());
        synchronized (connectionState) {
            if (connectionState.get() != ConnectionState.CONNECTED) {
                return;
            }
            connectionState.set(ConnectionState.DISCONNECTING);
        }

        try {
            notifier.disconnected();
            this.connection.disconnect();

        } finally {
            connectionState.set(ConnectionState.DISCONNECTED);
            notifier.loggedOut();
        }
    }

    /**
     * Create a connection for this account.  Throw an exception if we can't connect.
     *
     * @throws ConnectionErrors.AuthenticationException
     *          thrown if the account cannot log in with the given username and password.
     * @throws XMPPException     thrown if an error has occurred connecting to the server
     *                           or if the server timed out the connection attempt
     */
    private void connectExisting() throws XMPPException {
        // A previous connection is closed before a new attempt replaces the field.
        if (this.connection != null) {
            this.connection.disconnect();
        }

        // The attempt is built from this account. The polling below asks it whether it has run and
        // for its last exception, and the code after login asks whether it fell back to alternate
        // credentials.
        final ConnectionAttempt connectionAttempt = new ConnectionAttempt(this);

        // The helper assigns the connection field directly. A failed attempt is reported to
        // listeners through reportError, interruptions are ignored, and any other exception is
        // rethrown on the helper thread as a RuntimeException.
        Thread connector = new Thread("Connect existing JabberAccount") {
            @Override
            public void run() {
                try {
                    connection = connectionAttempt.connect();
                } catch (ConnectionAttempt.ConnectionAttemptFailedException e) {
                    reportError("Could not connect account " + this + " \n" +
                            e.getMessage(), (Exception) e.getCause());
                } catch (Exception e) {
                    // interruptions are ignored
                    if (!(e instanceof InterruptedException)) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        long timeoutTime = System.currentTimeMillis() + JabberConnection.getPortForInstance();

        startThread(connector);
        logger.fine("connector started");

        // Polls every 100 ms until the helper has set a connected connection. Once the attempt has
        // run, its last exception, if any, is thrown; without one the loop keeps waiting. The
        // deadline is checked only while no attempt has run.
        while (JabberAccount.this.connection == null || !JabberAccount.this.connection.isConnected()) {
            if (connectionAttempt.hasAttempted()) {
                XMPPException xe = connectionAttempt.getLastException();
                if (xe != null) {
                    throw xe;
                }
            } else if (System.currentTimeMillis() > timeoutTime) {
                // On timeout the helper is interrupted and the attempt cancelled before the
                // translated timeout error is thrown.
                connector.interrupt();
                connectionAttempt.cancel();
                //Just fake it
                throw ConnectionErrors.translate(new XMPPException("connection timeout"));
            }
            ThreadUtilities.sleep(100);
        }

        // Must run before oldPassword is cleared below, because it restores the password from that
        // field.
        handleFailedPasswordChange(connectionAttempt);

        // Adds this host to the shared list of known servers in preferences, writing the list only
        // when the host is new.
        Set<String> jabberServers = JabberAccount.loadHosts();
        if (!jabberServers.contains(this.host)) {
            jabberServers.add(this.host);
            JabberAccount.saveHosts(jabberServers);
        }

        // A successful login proves the account exists and confirms the current password, so the
        // previous one is dropped.
        this.registered = true;
        oldPassword = null;

        // A queued email change is pushed now, together with any queued password. Otherwise the
        // local email is refreshed from the server's account attributes.
        if (this.pendingChanges != null && (this.pendingChanges.get("email") != null)) {
            if (this.pendingChanges != null) {
                this.pushPendingChanges();
            }
        } else {
            this.email = (String) JabberAccount.this.connection.getAccountAttributes2().get("email");
        }

        Map<String, Presence> contacts = new HashMap<String, Presence>();
        // The roster is replaced for each new connection, and a listener from the notifier is
        // attached to it for later updates.
        roster = JabberAccount.this.connection.getRoster();
        roster.addRosterListener(notifier.createRosterListener(roster));

        //Procedure to save and restore presence:
        // 1.  Presence mode is saved into a preference store (persistent) every time user changes their presence (Triggered from this.setPresenceMode(...)
        // 2.  When the connection is established it reads the last presence from the persistent store
        Presence.Mode presenceMode = Presence.Mode.fromString(Preferences.userNodeForPackage(JabberAccount.class).get(getPresenceKey(), ""));
        //Assume that presence type is available (default) as connection has just been made
        connection.getConnection().sendPacket(new Presence(Presence.Type.AVAILABLE, null, -1, presenceMode));
        // Collects the current presence of each valid roster JID and then passes each one to
        // listeners; invalid JIDs are logged and skipped. The map is keyed by JID, so duplicate
        // entries collapse into one.
        for (final Iterator<RosterEntry> iter = roster.getEntries(); iter.hasNext();) {
            RosterEntry entry = iter.next();
            final String user = entry.getUser();
            if (JabberId.isValid(user)) {
                contacts.put(user, this.roster.getPresence(user));
            } else {
                logger.severe("Invalid JID: " + user);
            }
        }

        for (Map.Entry<String, Presence> presenceEntry : contacts.entrySet()) {
            logger.fine(presenceEntry.getKey() + ":" + presenceEntry.getValue());
            this.notifier.presenceChanged2(presenceEntry.getKey(), presenceEntry.getValue());
        }
    }

    /**
     * True when the attempt logged in with the previous credentials, meaning the new password was
     * rejected. The encrypted old password is restored and saved (storage failures are ignored),
     * and the user is told.
     */
    private void handleFailedPasswordChange(ConnectionAttempt connectionAttempt) {
        if (connectionAttempt.isUsingAlternateCredentials()) {
            password = oldPassword;
            try {
                saveAccount(preferences);
            } catch (BackingStoreException ignored) {
            }
            Dialogs.showMessageDialog("Your new password was incorrect.  The password has been reset to the previous password.\n" +
                    "You can change your password on the server by logging in and then changing it.",
                    "Invalid Password Change");
        }
    }

    String getOldPassword() {
        return PasswordHelper.decrypt(oldPassword);
    }

    /**
     * With Smack debugging enabled, the runnable is queued on the Swing event thread instead of
     * starting a new thread; callers poll the shared state either way.
     */
    private void startThread(Thread connector) {
        if (XMPPConnection.DEBUG_ENABLED) {
            SwingUtilities.invokeLater(connector);
        } else {
            connector.start();
        }
    }

    private String getPresenceKey() {
        // Example: username "u" gives the key "u_mode", so accounts with the same username on
        // different hosts share one saved presence.
        return getUsername() + "_mode";
    }

    /**
     * Fires every 3 seconds once updateConnectionState has started it. When License.isProVersion()
     * is false, the first tick disconnects a connected account and stops the timer.
     */
    private Timer reconnectTimer = new Timer(3000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (License.isProVersion()) {
                return;
            }

            //We connected => we disconnect and terminate the timer
            if (isConnected2()) {
                disconnect();
            }
            //The timer only runs once
            reconnectTimer.stop();
        }
    });

    /**
     * The package-level node, which also holds the presence modes; the known host list is kept
     * under the key "HOSTS".
     */
    private static Preferences hostPreferences = Preferences.userNodeForPackage(JabberAccount.class);

    /**
     * The default Jabber host.
     */
    public static final String defaultHost = UrlStrings.get().getUrlString("JABBER_HOST");

    /**
     * Merges the queued changes into the server's current attribute map and writes that map back.
     * It returns without effect when nothing is queued or the connection is down, which leaves the
     * queue for a later login. The queue is cleared before the write, so a failed write is not
     * retried.
     */
    private void pushPendingChanges() {
        if (this.pendingChanges == null) {
            return;
        }
        if (!this.connection.isConnected()) {
            return;
        }

        Map<String, String> existingAttributes = this.connection.getAccountAttributes2();
        String password = pendingChanges.get("password");
        if (password != null) {
            // The queued password is decrypted so that the server receives plain text.
            pendingChanges.put("password", PasswordHelper.decrypt(password));
        }
        existingAttributes.putAll(pendingChanges);
        this.pendingChanges = null;

        this.connection.setAccountAttributes(existingAttributes);
        // The local password still holds the encrypted value; here it only signals that a password
        // change was sent.
        if (password != null) {
            Dialogs.showMessageDialog("Your password has been updated on the server", "Password Updated", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Joins the hosts with single spaces, in the set's iteration order. Example: {"a", "b"} may be
     * stored as "a b".
     */
    public static void saveHosts(Set<String> jabberServers) {
        StringBuffer fullJabberServerList = new StringBuffer();
        for (String uri : jabberServers) {
            if (fullJabberServerList.length() > 0) {
                fullJabberServerList.append(" ");
            }
            fullJabberServerList.append(uri);
        }
        JabberAccount.hostPreferences.put("HOSTS", fullJabberServerList.toString());
    }

    public static Set<String> loadHosts() {

        String storedJabberServers = JabberAccount.hostPreferences.get("HOSTS", "");
        // Pattern.quote makes the split happen on a literal space.
        String[] tempServers = storedJabberServers.split(Pattern.quote(" "));

        // Splitting an empty string yields one empty element, so this case returns an empty set
        // instead of a set that holds "".
        if (tempServers.length == 1 && tempServers[0].equals("")) {
            return new HashSet<String>();
        }
        else {
            return new HashSet<String>(Arrays.asList(tempServers));
        }
    }

    private String buildJid() {

        String jid = this.username;


        Integer portAsInt = this.getPort();
        String hostAsStr = "".equals(this.service) ? this.host : this.service;

        if (!hostAsStr.equals(defaultHost) ||
                (portAsInt.intValue() != 5222)) {
            jid += "@" + hostAsStr;
            if (portAsInt.intValue() != 5222) {
                jid += ":" + portAsInt;
            }
        }

        return jid;
    }

    @Override
    public String toString() {
        return hasAccountName() ? getAccountName() : buildJid();
    }
}
