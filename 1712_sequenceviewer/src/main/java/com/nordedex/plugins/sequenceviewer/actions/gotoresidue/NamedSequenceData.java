/*
 * Describes a contig to the parser. Every row reports the contig's column count, taken as row 0's
 * length at construction. The reference sequence, if any, acts as the selected sequence, and
 * gapped/ungapped conversions are delegated to the manager's property retriever. Above 1,000 rows,
 * name lookup and the name list shrink to just the reference sequence.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.Collections;
import java.util.List;

/**
 * {@link SequenceData} implementation for a contig viewer, which may have one selected sequence
 */
class NamedSequenceData extends SequenceData {
    private final String selectedName;
    private final int selectedIndex;
    private final int columnCount;

    NamedSequenceData(SequenceViewerManager manager) {
        super(manager);
        selectedIndex = manager.referenceSequence.getIndex();
        // An index of -1 means there is no reference sequence, so no name is recorded.
        selectedName = selectedIndex == -1 ? null : manager.names.getName(selectedIndex);
        columnCount = manager.residues.getSequenceLength(0);
    }

    @Override
    public int getSequenceLength2(int sequenceIndex) {
         return columnCount;
    }

    @Override
    public int findSequence(String name) {
        if(!isLarge()) {
            return super.findSequence(name);
        }
        // When large, only an exact, case-sensitive match with the reference name is found. With
        // no reference, selectedName is null, equals fails and -1 is returned.
        return name.equals(selectedName) ? selectedIndex : -1;
    }

    @Override
    public boolean isCircular() {
        return false;
    }

    @Override
    public int getMaxLength(Interval sequenceInterval) {
        return columnCount;
    }

    @Override
    boolean isLarge() {
        // The threshold here is 1,000 rows, lower than the 10,000 used by the other variants.
        return getSequenceCount(false) > 1000;
    }

    @Override
    public List<String> getSequenceNames() {
        if(!isLarge()) {
            return super.getSequenceNames();
        } else {
            // An empty list when there is no reference sequence, otherwise a list holding only its
            // name.
            return selectedName == null ? Collections.<String>emptyList(): Collections.singletonList(selectedName);
        }
    }

    @Override
    public int getSelectedSequenceIndex() {
        return selectedIndex;
    }

    @Override
    public int getUngappedIndex(int sequenceIndex, int columnIndex, boolean nextIfGap) {
        // nextIfGap decides whether a gap column resolves to the following or the preceding
        // residue's ungapped index.
        if (nextIfGap) {
            return manager.propertyRetriever.getUngappedIndexOfThisOrNextResidue(sequenceIndex, columnIndex, true, null);
        } else {
            return manager.propertyRetriever.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, columnIndex, true, null);
        }
    }

    @Override
    public int getGappedIndex(int sequenceIndex, int residueIndex) {
        return manager.propertyRetriever.getGappedIndex(sequenceIndex, residueIndex, true, null);
    }
}
