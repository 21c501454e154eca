/*
 * Links the overhangs of neighbouring parts in a parts cloning assembly, flags mixed nucleotide
 * and protein input, and decides whether the product is circular. computeSummary walks
 * sequenceWrappers in order and pairs each wrapper's 3' reaction with the next wrapper's 5'
 * reaction, in both directions, wrapping from the last wrapper back to the first. When the
 * circular flag is false, that wrap-around pair is cleared instead. isCircular treats a selected
 * backbone as circular, and otherwise compares the overhangs at the two outer ends of the list.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloning.sharedCloning.AbstractCloningAssembler;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;

import java.util.List;

/**
 * A (sequence specific) manager class for the parts cloning functionality
 */
public class PartsCloningManager extends AbstractCloningAssembler<PartsSequenceListWrapper> {

    @Override
    public void recalculate(List<CloningTag> partsList, List<RestrictionEnzyme> candidateEnzymes, EnzymeSet enzymeSet, boolean annotatedEnzymesOnly, boolean usePredigestedOverhangs, boolean useExistingSticky, CloningOptions options) {
        super.recalculate(partsList, candidateEnzymes, enzymeSet, annotatedEnzymesOnly, usePredigestedOverhangs, useExistingSticky, options);
    }

    @Override
    public void applyOptions(CloningOptions newOptions) {

    }

    @Override
    protected void computeReactions() {
    }

    @Override
    protected void computeProducts() {

    }

    @Override
    protected void resetReactions() {

    }

    @Override
    protected void computeSummary() {
        // pair the 3' end of each sequence with the 5' end of the next one; the open ends of a linear product are reset
        for(int i = 0; i < sequenceWrappers.size(); i++) {
            CloningSequenceWrapper a = sequenceWrappers.get(i);
            CloningSequenceWrapper b = sequenceWrappers.get((i + 1) % sequenceWrappers.size());
            // True only on the last pass of a linear assembly, where the modulo index wraps back
            // to the first wrapper. With three wrappers, pass 2 pairs wrapper 2 with wrapper 0,
            // and that pair is cleared rather than linked. A single wrapper pairs with itself.
            boolean backbonePlaceholder = !circular && i == sequenceWrappers.size() - 1;
            CloningReaction ra = a.getThreePrimeReaction();
            CloningReaction rb = b.getFivePrimeReaction();

            if(!backbonePlaceholder) {
                ra.setPartnerOverhang(rb.getOverhang(), false);
                rb.setPartnerOverhang(ra.getOverhang(), false);
            } else {
                // b is the first wrapper and a is the last, which matches resetOverhangPair's
                // order: 5' end first, then 3' end.
                resetOverhangPair(b, a);
            }
        }
    }

    /**
     * Clears the partner overhang and the matched flag on end1's 5' reaction and end2's 3'
     * reaction, and leaves their own overhangs untouched.
     */
    private void resetOverhangPair(CloningSequenceWrapper end1, CloningSequenceWrapper end2) {
        end1.getFivePrimeReaction().setPartnerOverhang(null, true);
        end1.getFivePrimeReaction().setMatched(false);
        end2.getThreePrimeReaction().setPartnerOverhang(null, true);
        end2.getThreePrimeReaction().setMatched(false);
    }

    @Override
    public List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = super.getWarnings();
        boolean containsNucleotide = false;
        boolean containsAminoAcid = false;
        for(PartsSequenceListWrapper wrapper : sequenceWrappers) {
            AnnotatedPluginDocument pluginDocument = wrapper.getDocument();
            if(pluginDocument == null) {
                Logs.warning("The document contained in the sequence wrapper is null.");
                continue;
            }
            // Both field values are cast to Integer, so a non-Integer value throws
            // ClassCastException. In the conditions below, && binds tighter than ||, so the null
            // check guards only the cast.
            Object nFieldValue = pluginDocument.getFieldValue("nucleotideSequenceCount");
            Object aaFieldValue = pluginDocument.getFieldValue("proteinSequenceCount");
            if(pluginDocument.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) || pluginDocument.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE) || nFieldValue != null && (Integer)nFieldValue > 0) {
                containsNucleotide = true;
            }
            if(pluginDocument.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE) || pluginDocument.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) || aaFieldValue != null && (Integer)aaFieldValue > 0) {
                containsAminoAcid = true;
            }
        }
        // Only one warning is added, however many documents of each kind are present. Wrappers
        // with a null document were skipped above, so they count as neither kind.
        if(containsNucleotide && containsAminoAcid) {
            warnings.add(new CloningWarning(GroupLabels.MIXED_DOCUMENT_TYPES, "Performing parts cloning on amino acid and nucleotide sequences at the same time is not allowed.", true));
        }
        return warnings;
    }

    @Override
    public boolean isCircular() {
        if(getSelectedSequence() != null) {
            // a backbone sequence is selected
            return true;
        } else if(sequenceWrappers.size() == 0) {
            // An empty list is linear, and this check also keeps getOverhangBehavior from indexing
            // into an empty list.
            return false;
        }
        return getOverhangBehavior();
    }

    /**
     * Returns true only when the first wrapper's 5' reaction and the last wrapper's 3' reaction
     * both have non-null overhangs and the left one reports MATCHES_FORWARD against the right. Any
     * other matchedness, or a missing overhang, gives a linear product. With one wrapper, its own
     * two ends are compared. Requires a non-empty list.
     */
    private boolean getOverhangBehavior() {
        CloningReaction firstS = sequenceWrappers.get(0).getFivePrimeReaction();
        CloningReaction lastS = sequenceWrappers.get(sequenceWrappers.size() - 1).getThreePrimeReaction();
        if(firstS.hasOverhang() && lastS.hasOverhang()) {
            CloningOverhang leftOverhang = firstS.getOverhang();
            CloningOverhang rightOverhang = lastS.getOverhang();
            boolean valid = leftOverhang != null && rightOverhang != null;
            if(valid) {
                return leftOverhang.getMatchedness(rightOverhang) == CloningOverhang.Matchedness.MATCHES_FORWARD;
            }
        }
        return false;
    }
}
