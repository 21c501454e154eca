/*
 * Bundles the state shared by every task of one retrieve request: the account and peer to reply
 * to, the call id passed in as limit, and the cancellation flag.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.concurrent.atomic.AtomicBoolean;

class RetrieveContext {
    final JabberAccount account;
    final String jid;
    final Integer limit;
    final AtomicBoolean cancelled;

    RetrieveContext(JabberAccount account, String jid, Integer limit, AtomicBoolean cancelled) {
        this.account = account;
        this.jid = jid;
        this.limit = limit;
        this.cancelled = cancelled;
    }
}
