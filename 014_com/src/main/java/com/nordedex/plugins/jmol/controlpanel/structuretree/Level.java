/*
 * Tree depth from All to Atom, so Chain.isHigherThan(Atom) holds.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

enum Level {
    All, Chain, Residue, Atom;

    boolean isHigherThan(Level other) {
        return this.ordinal() < other.ordinal();
    }
}
