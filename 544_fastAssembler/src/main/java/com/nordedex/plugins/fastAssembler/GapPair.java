/*
 * Holds a left and a right set of gaps, both starting as ContigGaps.NONE.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.ContigGaps;

class GapPair {

    ContigGaps leftGaps = ContigGaps.NONE;
    ContigGaps rightGaps = ContigGaps.NONE;
}
