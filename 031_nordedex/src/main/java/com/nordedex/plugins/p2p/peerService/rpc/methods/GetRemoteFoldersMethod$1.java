/*
 * Empty public class with no fields, methods or constructors declared.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

public class GetRemoteFoldersMethod$1
{
}
