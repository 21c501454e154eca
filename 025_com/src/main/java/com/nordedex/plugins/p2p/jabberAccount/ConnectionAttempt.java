package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.global.AccountSetService;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;

/**
 * A connection attempt
 */
class ConnectionAttempt {
    @SuppressWarnings({"serial"})
    class ConnectionAttemptFailedException extends RuntimeException {
        ConnectionAttemptFailedException() {
        }

        public ConnectionAttemptFailedException(Throwable cause) {
            super(cause);
        }
    }

    private final JabberAccount account;
    private final ConnectionListener connectionListener;

    /**
     * Volatile because cancel() may be called from another thread while connect() is blocked.
     */
    private volatile boolean cancelled = false;
    private XMPPException lastException = null;
    private boolean attempted = false;
    private boolean usedAlternateCredentials = false;

    ConnectionAttempt(JabberAccount account) {
        this.account = account;
        this.connectionListener = createConnectionListener();
    }

    /**
     * Attempts to create a connection with the current account settings.
     *
     * May block if the end point specified in the account settings is not connecting in a timely manner.
     *
     * @return A JabberConnection, or null if this connection attempt was cancelled.
     * @throws ConnectionAttemptFailedException If the connection attempt failed for some reason.
     */
    JabberConnection connect() throws ConnectionAttemptFailedException {
        // The password is tried first. The old password is tried only if the first try fails with
        // an authentication error and an old password exists.
        JabberConnection connection = null;
        XMPPException exception;
        try {
            try {
                connection = new JabberConnection(account, account.getPassword(), connectionListener);
                // A cancel that arrives while the connection is being made still lets it finish.
                // The new connection is then closed and null is returned.
                if(cancelled) {
                    connection.disconnect();
                    connection = null;
                }
            } catch(XMPPException e){
                exception = ConnectionErrors.translate(e);
                if(exception instanceof ConnectionErrors.AuthenticationException && account.getOldPassword() != null) {
                    try {
                        // Unlike the first try, this path never checks the cancelled flag, so a
                        // connection made with the old password is returned even after cancel().
                        connection = new JabberConnection(account, account.getOldPassword(), connectionListener);
                        usedAlternateCredentials = true;
                    } catch (XMPPException ex) {
                        lastException = ConnectionErrors.translate(ex);
                        throw new ConnectionAttemptFailedException(ex);
                    }
                } else {
                    lastException = exception;
                    throw new ConnectionAttemptFailedException(exception);
                }
            } catch (IllegalStateException e) {
                exception = new XMPPException(e.getMessage());
                lastException = exception;
                throw new ConnectionAttemptFailedException(e);
            }
        } finally {
            // Set in finally, so hasAttempted() is true after a failure as well as after a
            // success.
            attempted = true;
        }
        return connection;
    }

    /**
     * Will not cancel the connection attempt but if an attempt to connect is made then this ConnectionAttempt will attempt to disconnect the
     * generated connection and will not return it.
     */
    void cancel() {
        cancelled = true;
    }

    /**
     * @return True if an attempt to {@link #connect()} has been made, regardless of that attempts success or failure.
     */
    boolean hasAttempted() {
        return attempted;
    }

    XMPPException getLastException() {
        return lastException;
    }

    boolean isUsingAlternateCredentials() {
        return usedAlternateCredentials;
    }

    private ConnectionListener createConnectionListener() {
        return new ConnectionListener() {
            public void connectionClosed() {
            }

            // Only unexpected closes ask the user whether to reconnect. A normal close is ignored.
            public void connectionClosedOnError(Exception e) {
                account.disconnect();
                String message = AccountSetService.NAME + " account '" + account + "' has been disconnected. Do you want to reconnect?";
                if (e.getMessage() != null) {
                    message += "<br>Error: " + e.getMessage();
                }
                if (Dialogs.showYesNoDialog(message, "Connection error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR)) {
                    account.connect();
                }
            }
        };
    }
}
