/*
 * Response listener that stores the GetRemoteFoldersMethod$FieldsChangedListener passed to its
 * constructor in the public field this$1; handleResponse has an empty body, so responses have no
 * effect.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class GetRemoteFoldersMethod$FieldsChangedListener$1
    extends ResponseListener
{
  public final GetRemoteFoldersMethod$FieldsChangedListener this$1;

  public GetRemoteFoldersMethod$FieldsChangedListener$1(GetRemoteFoldersMethod$FieldsChangedListener listener)
  {
    super();
    this$1 = listener;
  }

  @Override
  public void handleResponse(RpcMethodResponse response)
  {
  }
}
