/*
 * Turns Jabber library exceptions into new XMPPExceptions with messages a user can read, by
 * checking the original message. Exact matches are tried first, then messages about failing to
 * connect, which keep their text, then timeout or failure texts, which become "The server is
 * unavailable". Anything else is copied across unchanged. The original exception is not chained to
 * the new one.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import org.jivesoftware.smack.XMPPException;

/**
 * Convert from the exceptions thrown by the Jabber library to human-readable exceptions
 */
public class XMPPExceptionGenerator {
    public static XMPPException generate(XMPPException e) {
        if (e.getMessage().equals("(400)")) {
            return new XMPPException() { public String getMessage() { return "Error connecting: incopatible versions of Jabber library."; }};
        } else if (e.getMessage().equals("(409)")) {
            return new XMPPException() { public String getMessage() { return "Exception: this username may already be in use."; }};
        } else if (e.getMessage().equals("SASL authentication failed")) {
            return new XMPPException() { public String getMessage() { return "Error connecting: SASL authentication failed."; }};
        } else if(e.getMessage().contains("Could not connect to") || e.getMessage().contains("XMPPError connecting to")) {
            return new XMPPException(e.getMessage()) {};
        }else if (e.getMessage().equals("Connection attempt timed out") || e.getMessage().equals("connection timeout") || e.getMessage().equals("connection failed")) {
            return new XMPPException() { public String getMessage() { return "The server is unavailable"; }};
        } else {
            return new XMPPException(e.getMessage()){
            };
        }
    }
}
