/*
 * Keeps one UnacceptedCharacterManager per sequence alphabet and hands it out by alphabet.
 * Subclasses supply the protein and nucleotide managers.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.HashMap;
import java.util.Map;

public abstract class UnacceptedCharacterManagerGetter {
    private final Map<SequenceDocument.Alphabet, UnacceptedCharacterManager> managers = createManagerMap();

    /**
     * Returns null for any alphabet other than PROTEIN or NUCLEOTIDE, since only those two keys
     * are put into the map.
     */
    UnacceptedCharacterManager getManager(SequenceDocument.Alphabet alphabet) {
        return managers.get(alphabet);
    }

    private Map<SequenceDocument.Alphabet, UnacceptedCharacterManager> createManagerMap() {
        return new HashMap<SequenceDocument.Alphabet, UnacceptedCharacterManager>() {{
            put(SequenceDocument.Alphabet.PROTEIN, getProteinManager());
            put(SequenceDocument.Alphabet.NUCLEOTIDE, getNucleotideManager());
        }};
    }

    protected abstract UnacceptedCharacterManager getNucleotideManager();

    protected abstract UnacceptedCharacterManager getProteinManager();
}
