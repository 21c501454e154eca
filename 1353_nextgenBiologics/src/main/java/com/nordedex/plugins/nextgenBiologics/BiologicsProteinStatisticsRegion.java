/*
 * Six fixed constants naming biologics region groupings, with no behavior.
 */
package com.nordedex.plugins.nextgenBiologics;

public enum BiologicsProteinStatisticsRegion {
    VDJ_OR_VJ, VDJC_OR_VJC, Fab, Mab, TwoChainsWithLinker, HCAb;

}
