package com.nordedex.plugins.p2p.jabberAccount;

import org.jivesoftware.smack.XMPPConnection;

/**
 * A signed-in chat account: its connection and the account's own address.
 */
public class r {
    private final XMPPConnection connection;
    private final String user;

    public r(XMPPConnection connection, String user) {
        this.connection = connection;
        this.user = user;
    }

    /** @return the connection of this account */
    public XMPPConnection a_8() {
        return connection;
    }

    /** @return the address (user@host) of this account */
    public String a_2() {
        return user;
    }
}
