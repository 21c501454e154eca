package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;

import java.util.Arrays;
import java.util.List;

/**
 * Unknown means we don't actually know if its Heavy or Light
 * Other possibilities are:
 * a) that we have apriori knowledge and are certain it is only heavy or light
 * b) We are actually trying to detect which chain it is
 * TwoHeavyNoLinker is when we consider a repeated VH to be Hallmarks of HCAb
 * TwoHeavyWithLinker is for when we are considering an scFv as a HCAb
 * Both* means one heavy and one light
 */
public enum BiologicsChain {

    Unknown, Heavy, Light, BothNoLinker, BothNoLinkerOppositeDirections, BothWithLinker, TwoHeavyNoLinker, TwoHeavyWithLinker,Alpha, Beta,Gamma, Delta;

    /**
     * This returns null when includeMultiple is false for a multi-chain value, and also for
     * Unknown.
     */
    public BiologicsTableMetaData.Chain getMetaDataChain(boolean includeMultiple) {
        return isHeavy()?BiologicsTableMetaData.Chain.Heavy:isLight()?BiologicsTableMetaData.Chain.Light:includeMultiple&&isMultipleChainsInSameSequence()?BiologicsTableMetaData.Chain.Multiple:null;
    }

    public boolean isBothChains() {
        return this == BothNoLinker || this == BothWithLinker || this == BothNoLinkerOppositeDirections;
    }

    public boolean isMultipleChainsInSameSequence() {
        return this == BothNoLinker || this == BothWithLinker || this == BothNoLinkerOppositeDirections || this == TwoHeavyWithLinker || this == TwoHeavyNoLinker;
    }

    public boolean hasLinker() {return this == BothWithLinker || this == TwoHeavyWithLinker;}


    public boolean isHeavy() {
        // Beta and Delta are counted as heavy, and Alpha and Gamma as light. This affects
        // prefixing and hasDSegment.
        return this == Heavy || this == Beta || this == Delta;
    }

    public boolean isLight() {
        return this == Light || this == Alpha  || this == Gamma ;
    }

    public boolean isSpecificChain() {
        return isHeavy() || isLight();
    }

    /**
     * Throws for Unknown and for every multi-chain value, so only call it on a value where
     * isSpecificChain() is true.
     */
    public boolean hasDSegment() {
        if(isHeavy()){
            return true;
        }
        if (isLight()){
            return false;
        }
        throw new IllegalStateException();
    }

    /**
     * The nice name is the enum constant name. It becomes a name prefix, so renaming a constant
     * changes the stored and displayed names.
     */
    public String getNiceName() {
        return toString();
    }

    public static List<BiologicsChain> singleChains() {
        return Arrays.asList(Heavy, Light,Alpha,Beta,Gamma,Delta);
    }


}
