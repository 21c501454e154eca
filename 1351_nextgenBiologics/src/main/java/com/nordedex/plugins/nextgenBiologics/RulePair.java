/*
 * Holds two ChainNumberingRules sets side by side, as the first and second rules.
 */
package com.nordedex.plugins.nextgenBiologics;

public class RulePair {

    ChainNumberingRules first;
    ChainNumberingRules second;

    public RulePair(ChainNumberingRules first, ChainNumberingRules second) {
        this.first = first;
        this.second = second;
    }
    
}
