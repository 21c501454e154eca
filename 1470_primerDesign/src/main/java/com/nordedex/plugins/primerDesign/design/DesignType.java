/*
 * Names the two design modes, consensus and several sequences, each with a display name.
 */
package com.nordedex.plugins.primerDesign.design;

enum DesignType {
    CONSENSUS("Consensus"), SEVERAL_SEQUENCES("Several Sequences");
    DesignType(String name) {
        this.name = name;
    }
    private final String name;
    String getName() { return name; }
}
