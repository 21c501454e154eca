/*
 * Supplies sequence facts for plain sequence documents and sequence lists, mostly by asking the
 * manager for them. For a sequence list in one particular state, per-sequence lengths are read
 * from the underlying SequenceListDocument instead of the manager's residue cache. getMaxLength
 * builds on getSequenceLength2, so it takes whichever of the two sources applies.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Standard implementation of {@link SequenceData} that fetches most values from the manager
 */
class DocumentListSequenceData extends SequenceData {

    DocumentListSequenceData(SequenceViewerManager manager) {
        super(manager);
    }

    @Override
    public int getSequenceLength2(int index) throws DocumentOperationException {
        // The list document is opened only when isSequenceListDocument(false) holds,
        // isSequenceListDocument(true) does not, and the index is non-negative; every other case
        // uses the manager's residue lengths.
        if(!manager.isSequenceListDocument(false) || manager.isSequenceListDocument(true) || index < 0) {
            return manager.residues.getSequenceLength(index);
        }
        return getSequenceLengthAt(manager.getDocumentAt(index, true, false), manager.getAlphabet(), index);
    }

    private static int getSequenceLengthAt(AnnotatedPluginDocument doc, SequenceDocument.Alphabet alphabet, int index) throws DocumentOperationException {
        SequenceListDocument sl = (SequenceListDocument) doc.getDocument();
        // The viewer's alphabet chooses between the nucleotide and amino acid lists, and index is
        // the position within that chosen list.
        SequenceDocument sequence = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                ? sl.getNucleotideSequences().get(index)
                : sl.getAminoAcidSequences().get(index);
        return  sequence.getSequenceLength();
    }


    @Override
    int findSequence(String name) {
        if(isLarge()) {
            return -1;
        }
        int result = lookupIndex(name);
        // Name lookup answers -2 as well as -1 for no match; both become -1, so callers test a
        // single not-found value.
        return result == -2 ? -1 : result;
    }

    private int lookupIndex(String name)  {
        return manager.names.findSequenceIndex(name, false);
    }


    @Override
    public int getMaxLength(Interval sequenceInterval) throws DocumentOperationException {
        int result = 0;
        // Visits every index in the interval, each possibly opening the list document, so cost
        // grows with the interval. An empty interval gives 0; lengths 300, 500, 200 over [0,3)
        // give 500.
        for (int i = sequenceInterval.getMin(); i < sequenceInterval.getMaxExclusive(); i++) {
            result = Math.max(getSequenceLength2(i), result);
        }
        return result;
    }



    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return manager.getAlphabet();
    }

    @Override
    public boolean isCircular() {
        // Circular only when all data holds exactly one sequence and the manager is in
        // single-sequence view.
        return getSequenceCount(true) == 1 && manager.isSingleSequenceView();
    }

    @Override
    boolean isLarge() {
        return getSequenceCount(false) > 10000;
    }
}
