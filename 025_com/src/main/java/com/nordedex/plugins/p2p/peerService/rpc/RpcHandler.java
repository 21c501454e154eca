/*
 * Contract for a named RPC method that turns a caller's arguments into results.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

public interface RpcHandler {
    String getName();
    RpcParams invoke(final JabberAccount account, final String remoteJid, final RpcParams arguments);
}
