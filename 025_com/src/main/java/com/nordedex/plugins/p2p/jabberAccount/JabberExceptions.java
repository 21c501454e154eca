/*
 * Maps a Smack XMPPException to one of six subclasses with user-facing messages, chosen by the
 * exception's message text. The subclass constructors are private, so translate is the only way to
 * create them, and each is built around the original exception.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import org.jivesoftware.smack.XMPPException;

public class JabberExceptions {
    public static class AuthenticationException extends XMPPException {
        private AuthenticationException(XMPPException e) {
            super("Account with this username does not exist on the server or password is incorrect.", e);
        }
    }

    public static class InvalidUsernameException extends XMPPException {
        private InvalidUsernameException(XMPPException e) {
            super("Username is invalid (Tip: Usernames cannot contain spaces or certain unusual characters)", e);
        }
    }

    public static class AccountAlreadyExistsException extends XMPPException {
        private AccountAlreadyExistsException(XMPPException e) {
            super("Account already exists on the server", e);
        }
    }

    public static class ConnectionTimeoutException extends XMPPException {
        private ConnectionTimeoutException(XMPPException e) {
            super("Connection attempt timed out", e);
        }
    }

    public static class ConnectionException extends XMPPException {
        private ConnectionException(XMPPException e) {
            super(e);
        }
    }

    public static class UnknownXMPPException extends XMPPException {
        private UnknownXMPPException(XMPPException e) {
            super(e);
        }
    }

    /**
     * Checks run in order and the first match wins. Exact messages "(400)" and "(409)" give the
     * invalid-username and account-exists errors, and the exact SASL failure text gives
     * AuthenticationException. Text containing either connecting phrase gives ConnectionException,
     * the three exact timeout or failure texts give ConnectionTimeoutException, and anything else
     * gives UnknownXMPPException.
     */
    public static XMPPException translate(XMPPException e) {
        if(e.getMessage().equals("(400)")) {
            return new InvalidUsernameException(e);
        } else if(e.getMessage().equals("(409)")) {
            return new AccountAlreadyExistsException(e);
        } else if(e.getMessage().equals("SASL authentication failed")) {
            return new AuthenticationException(e);
        } else if(e.getMessage().contains("Could not connect to") || e.getMessage().contains("XMPPError connecting to")) {
            return new ConnectionException(e);
        } else if(e.getMessage().equals("Connection attempt timed out")
                || e.getMessage().equals("connection timeout")
                || e.getMessage().equals("connection failed")
        ) {
            return new ConnectionTimeoutException(e);
        }
        // The fallback keeps the original exception, so unrecognised errors are still returned as
        // an XMPPException rather than dropped.
        return new UnknownXMPPException(e);
    }

}
