/*
 * Holds a method name string in a final field; toString returns it unchanged.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

public class MethodName {
    public final String name;

    public MethodName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
