/*
 * Lists the regions offered for protein statistics, each constant paired with the display name
 * that getName returns.
 */
package com.nordedex.plugins.nextgenBiologics;

@SuppressWarnings("WeakerAccess")
public enum BiologicsProteinStatisticsRegion {
    VDJ_OR_VJ("V(D)J Region"),
    VDJC_OR_VJC("V(D)JC Region"),
    Fab("fAb"),
    Mab("mAb"),
    TwoChainsWithLinker("Two Chains with Linker"),
    HCAb("HCAb");
    private final String name;

    BiologicsProteinStatisticsRegion(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
