/*
 * Response listener that keeps the GetPluginDocumentMethod$FileSender given to its constructor;
 * handleResponse has an empty body, so every response is dropped.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class GetPluginDocumentMethod$FileSender$1
    extends ResponseListener
{
  public final GetPluginDocumentMethod$FileSender this$1;

  public GetPluginDocumentMethod$FileSender$1(GetPluginDocumentMethod$FileSender sender)
  {
    super();
    this$1 = sender;
  }

  @Override
  public void handleResponse(RpcMethodResponse response)
  {
  }
}
