package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

public interface RpcCallableMethod
{
    String getName();

    /**
     * Will be called when an RPC call comes in.
     * @param account the account through which the call came in
     * @param source the peer who sent the call
     * @param args the arguments for the call
     * @return the return values for the call
     */
    RpcMethodArguments invoke(JabberAccount account, String source, RpcMethodArguments args);
}
