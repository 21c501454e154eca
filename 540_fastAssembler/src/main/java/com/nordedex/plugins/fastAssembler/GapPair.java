/*
 * Pairs a left and right gaps field, both starting as com.nordedex.geneious.common.a.a.a.
 */
package com.nordedex.plugins.fastAssembler;

class GapPair {
    com.nordedex.geneious.common.a.a leftGaps = com.nordedex.geneious.common.a.a.a;
    com.nordedex.geneious.common.a.a rightGaps = com.nordedex.geneious.common.a.a.a;
}
