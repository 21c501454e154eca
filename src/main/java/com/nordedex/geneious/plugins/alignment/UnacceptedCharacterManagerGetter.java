/*
 * Holds one UnacceptedCharacterManager per sequence type, filled once from the two abstract
 * factory methods when the object is built. getManager returns null for any other type.
 */
package com.nordedex.geneious.plugins.alignment;

import java.util.HashMap;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public abstract class UnacceptedCharacterManagerGetter {
    private final Map<SequenceType, UnacceptedCharacterManager> managers;

    UnacceptedCharacterManager getManager(SequenceType sequenceType) {
        return managers.get(sequenceType);
    }

    protected abstract UnacceptedCharacterManager getNucleotideManager();
    protected abstract UnacceptedCharacterManager getProteinManager();

    private Map<SequenceType, UnacceptedCharacterManager> createManagers() {
        return new HashMap<SequenceType, UnacceptedCharacterManager>() {
            {
                put(SequenceType.AMINO_ACID, getProteinManager());
                put(SequenceType.NUCLEOTIDE, getNucleotideManager());
            }
        };
    }

    /**
     * Subclass overrides run here, before the subclass's own fields are initialized, so they must
     * not depend on those fields.
     */
    protected UnacceptedCharacterManagerGetter() {
        managers = createManagers();
    }
}
