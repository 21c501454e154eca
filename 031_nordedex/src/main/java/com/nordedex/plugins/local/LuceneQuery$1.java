/*
 * Lookup table from each Condition ordinal to a case number from 1 to 9, used by a switch in
 * LuceneQuery over nine comparison conditions. The array has one slot per Condition constant, and
 * constants not listed keep 0, which matches no case. Each assignment sits in its own try, so a
 * constant absent from Condition at run time raises NoSuchFieldError only for that entry. That
 * entry stays 0 while the rest are still filled.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.Condition;

// Maps Condition ordinals to switch case indices for LuceneQuery
public class LuceneQuery$1 {
    /**
     * Filled once, by the static block below, when the class is loaded.
     */
    public static final int[] $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition = new int[Condition.values().length];

    static {
        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.NOT_EQUAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.NOT_CONTAINS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.GREATER_THAN.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.GREATER_THAN_OR_EQUAL_TO.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.LESS_THAN.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.LESS_THAN_OR_EQUAL_TO.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.DATE_AFTER_OR_ON.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.DATE_BEFORE_OR_ON.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$nordedex$geneious$publicapi$documents$Condition[Condition.IN_RANGE.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {
        }
    }
}
